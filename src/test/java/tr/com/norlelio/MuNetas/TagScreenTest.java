/*
 * Exercises the screens reached from a tag's row: the tabbed tag screen with its distance, map,
 * battery and temperature pages, its settings screen, and the single-tag PeripheralActivity. Each
 * test saves tags, starts the main screen and may connect a tag. It then opens a screen through a
 * list click and the recorded intent, or builds it directly. Time moves with tick on the paused
 * main looper. Dialogs, toasts, map fragments, chart data and the device table are read back to
 * check what the screens did.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TagScreenTest extends AppTest {

    /** Taps the tag's row in the main list and opens the screen the app starts. */
    private PeripheralTabBarActivity openTagScreen(int row) {
        // Rows follow uuid in descending order, so with MU-1 and MU-2 saved, row 0 is MU-2 and row
        // 1 is MU-1.
        ListView list = (ListView) main.findViewById(R.id.peripheral_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        return Robolectric.buildActivity(PeripheralTabBarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void tick(int seconds) {
        // Runs every main-looper task due within the given number of seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * idle runs the page switch before the selected page's views are read.
     */
    private static void selectTab(PeripheralTabBarActivity screen, int tab) {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
    }

    @Test
    public void connectedTagScreenShowsDistanceRingsBuzzerShowsBatteryAndWarnsOnDisconnection() {
        saveTag("Keys", "MU-1");
        startMain();
        BluetoothDevice device = tag("MU-1", "00:11:22:33:44:01");
        BluetoothGatt gatt = seeAndConnect(device, -40, 80, 21);
        PeripheralTabBarActivity screen = openTagScreen(0);

        // The action bar title is the tag's saved name.
        assertEquals("Keys", screen.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // Tab order is distance, map, battery, temperature; the indexes passed to selectTab follow
        // it.
        int[] icons = {R.drawable.ic_length, R.drawable.ic_map, R.drawable.ic_battery, R.drawable.ic_temperature};
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }

        // the service reads the RSSI on its 4 s round, the screen shows it on its next 1 s refresh
        tick(5);
        assertTrue(text(screen, R.id.proximityText).startsWith(app.getString(R.string.immediate)));
        ImageView proximityImage = (ImageView) screen.findViewById(R.id.proximityImage);
        assertEquals(R.drawable.signalimage, shadowOf(proximityImage.getDrawable()).getCreatedFromResId());

        ImageView buzzer = (ImageView) screen.findViewById(R.id.buzzerImage);
        // the tag is busy for a second: the tap is refused at once, not retried until it accepts
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // A second thread switches the result back after one second. If the tap retried until the
        // write was accepted, it would block for about that second and then start the animation,
        // which the next assertion rules out.
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        later.schedule(() -> shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS), 1, TimeUnit.SECONDS);
        later.shutdown();
        buzzer.performClick();
        assertFalse(((AnimationDrawable) buzzer.getBackground()).isRunning());
        // With writes accepted, the tap writes the byte 1 and starts the ring animation.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        buzzer.performClick();
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(((AnimationDrawable) buzzer.getBackground()).isRunning());

        selectTab(screen, 2);
        // Battery level 80 is shown as the band "25% - 50%".
        assertEquals("25% - 50%", text(screen, R.id.batteryText));

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The disconnection dialog appears on the screen's next one-second refresh, and its
        // positive button finishes the screen.
        tick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_disconnected_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    private static Location place(double latitude, double longitude) {
        // A network-provider fix stamped with the current time.
        Location place = new Location(LocationManager.NETWORK_PROVIDER);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setTime(System.currentTimeMillis());
        return place;
    }

    /** The map fragments of the screen and of its map page. */
    private static java.util.List<SupportMapFragment> maps(PeripheralTabBarActivity screen) {
        // Collects map fragments both at top level and inside MapViewFragment pages, so a count
        // above one reveals a duplicate map; the child list is null-checked before it is iterated.
        java.util.List<SupportMapFragment> maps = new java.util.ArrayList<>();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page instanceof SupportMapFragment) maps.add((SupportMapFragment) page);
            if (page instanceof PeripheralTabBarActivity.MapViewFragment && page.getChildFragmentManager().getFragments() != null) {
                for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
                    if (fragment instanceof SupportMapFragment) maps.add((SupportMapFragment) fragment);
                }
            }
        }
        return maps;
    }

    @Test
    public void mapTabMarksConnectedTagWhereThePhoneIsAndTellsWhenAPlaceIsUnknown() {
        saveTag("Keys", "MU-1");
        saveTag("Bag", "MU-2"); // never seen: no place; listed first (uuid descending)
        startMain();
        seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -60, 80, 21);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(place(41.0, 29.0)); // the phone's place is known already

        // Row 0 is Bag, never seen, so its screen toasts that the place is unknown.
        openTagScreen(0);
        assertEquals(app.getString(R.string.location_not_determined), ShadowToast.getTextOfLatestToast());

        // Row 1 is Keys, connected, so its circle is centred on the phone's latitude 41.0.
        PeripheralTabBarActivity screen = openTagScreen(1);
        idle();
        SupportMapFragment mapFragment = maps(screen).get(0);
        assertEquals(R.id.map, ((View) mapFragment.getView().getParent()).getId());
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback, so it is captured in an array and read after idle.
        mapFragment.getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(41.0, map[0].getCircles().get(0).getCenter().latitude, 1e-9);

        // swiped to the last page and back, the map page is rebuilt with one map and one listener
        ViewPager pager = (ViewPager) screen.findViewById(R.id.container);
        pager.setCurrentItem(3, false);
        idle();
        pager.setCurrentItem(1, false);
        idle();
        // One map fragment and one location listener after the round trip mean that rebuilding the
        // page left none of the old ones behind.
        assertEquals(1, maps(screen).size());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        mapFragment = maps(screen).get(0);
        mapFragment.getMapAsync(m -> map[0] = m);
        idle();

        // A new phone location moves the circle; after the one-second refresh the map holds one
        // marker titled Keys and one circle of radius 100 at the new place.
        shadowOf(locations).simulateLocation(place(41.0082, 28.9784));
        tick(1);
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Keys", map[0].getMarkers().get(0).getTitle());
        assertEquals(1, map[0].getCircles().size());
        Circle circle = map[0].getCircles().get(0);
        assertEquals(41.0082, circle.getCenter().latitude, 1e-9);
        assertEquals(28.9784, circle.getCenter().longitude, 1e-9);
        assertEquals(100, circle.getRadius(), 0);
    }

    @Test
    public void temperatureTabChartsConnectedTagAndSaysNotAvailableOtherwise() {
        saveTag("Keys", "MU-1");
        saveTag("Bag", "MU-2");
        startMain();
        seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -60, 80, 21);

        // Row 1 is MU-1, the connected tag.
        PeripheralTabBarActivity screen = openTagScreen(1);
        selectTab(screen, 3);
        // Temperature 23 is shown with a ± 2 °C margin and charted as a single bar on a 0 to 80
        // axis, with the notification view visible.
        assertEquals("23 °C ± 2 °C", text(screen, R.id.temperatureText));
        BarChart chart = (BarChart) screen.findViewById(R.id.temperatureChart);
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(1, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(23, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        assertEquals(0, chart.getAxisLeft().getAxisMinimum(), 0);
        assertEquals(80, chart.getAxisLeft().getAxisMaximum(), 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.temperatureNotification).getVisibility());

        // Row 0 is MU-2, never connected, so the page shows no temperature and hides the
        // notification view.
        PeripheralTabBarActivity other = openTagScreen(0);
        selectTab(other, 3);
        assertEquals(app.getString(R.string.temp_not_available), text(other, R.id.temperatureText));
        assertEquals(View.GONE, other.findViewById(R.id.temperatureNotification).getVisibility());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null
        // when there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a settings row and returns the input of the dialog it opens. */
    private static <T extends View> T dialogInput(ListView rows, int row, Class<T> type) {
        shadowOf(rows).performItemClick(row);
        // Searches the latest dialog's decor view, so the click must be what opened that dialog.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /**
     * The cast needs the latest dialog to be a support-library AlertDialog; idle runs the positive
     * button's handling.
     */
    private static void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String shown(ListView rows, int row) {
        // Reads the settingValue entry of the map the adapter holds for that row.
        return String.valueOf(((Map<?, ?>) rows.getItemAtPosition(row)).get("settingValue"));
    }

    private String stored(String column) {
        // Reads one column of the MU-1 row as text.
        try (Cursor c = new DatabaseHandler(app).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM device WHERE uuid = 'MU-1'", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void settingsRenameRetypeAndSetWarningsOfTheTag() {
        saveTag("Bag", "MU-1");
        startMain();
        PeripheralTabBarActivity screen = openTagScreen(0);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        DeviceSettingActivity settings = Robolectric.buildActivity(DeviceSettingActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.device_setting_list);
        // Rows 0 to 5 are used here: name, uuid, type, warning switch, warning time and warning
        // distance.
        assertEquals(8, rows.getCount());
        assertEquals("Bag", shown(rows, 0));
        assertEquals("MU-1", shown(rows, 1));

        // A rename reaches the table, the in-memory peripheral and the row's value.
        dialogInput(rows, 0, EditText.class).setText("Keys");
        ok();
        assertEquals("Keys", stored("name"));
        assertEquals("Keys", peripheral("MU-1").getName());
        assertEquals("Keys", shown(rows, 0));

        dialogInput(rows, 0, EditText.class).setText("12345678901234567890123456789012"); // 32 characters
        ok();
        // A 32-character name is refused with a toast giving the length, and the stored name stays
        // Keys.
        assertEquals(String.format(app.getString(R.string.device_setting_name_invalid_length), 32), ShadowToast.getTextOfLatestToast());
        assertEquals("Keys", stored("name"));

        // Spinner position 1 stores did 1 and shows the keychain type.
        dialogInput(rows, 2, Spinner.class).setSelection(1);
        ok();
        assertEquals("1", stored("did"));
        assertEquals(app.getString(R.string.device_type_keychain), shown(rows, 2));

        // Position 1 on the warning row enables warnings by writing warning_timestamp 0.
        dialogInput(rows, 3, Spinner.class).setSelection(1);
        ok();
        assertEquals("0", stored("warning_timestamp"));
        assertEquals(app.getString(R.string.enabled), shown(rows, 3));

        // The time 2.5 is stored and read back as the text "2.5".
        dialogInput(rows, 4, EditText.class).setText("2.5");
        ok();
        assertEquals("2.5", stored("warning_time"));
        dialogInput(rows, 4, EditText.class).setText("."); // not a number: nothing changes
        ok();
        assertEquals("2.5", stored("warning_time"));
        // The distance is read first, so the same unparsable input can be shown to leave it
        // unchanged.
        String distance = stored("warning_distance");
        dialogInput(rows, 5, EditText.class).setText(".");
        ok();
        assertEquals(distance, stored("warning_distance"));
    }

    @Test
    public void singleTagScreenShowsBatteryAndSwitchesBuzzer() {
        saveTag("Keys", "MU-1");
        saveTag("Bag", "MU-2");
        startMain();
        // Built directly with the uuidString extra, not through the main list.
        PeripheralActivity unseen = Robolectric.buildActivity(PeripheralActivity.class,
                new Intent(app, PeripheralActivity.class).putExtra("uuidString", "MU-2")).setup().get();
        tick(1);
        // An unseen tag shows the not-connected text with battery 0.
        assertEquals(app.getString(R.string.device_is_not_connected) + " battery: 0", text(unseen, R.id.proximityText));
        Switch unseenBuzzer = (Switch) unseen.findViewById(R.id.buzzerSwitch);
        // Turning on the buzzer of an unconnected tag shows a toast, and the switch is turned back
        // off.
        unseenBuzzer.setChecked(true);
        assertEquals(app.getString(R.string.toast_message_buzzer_is_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(unseenBuzzer.isChecked());

        BluetoothGatt gatt = seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -60, 80, 21);
        PeripheralActivity screen = Robolectric.buildActivity(PeripheralActivity.class,
                new Intent(app, PeripheralActivity.class).putExtra("uuidString", "MU-1")).setup().get();
        tick(1);
        // Once connected, the text ends with the battery level 80.
        assertTrue(text(screen, R.id.proximityText), text(screen, R.id.proximityText).endsWith(" battery: 80"));

        // MuGattCallback found the IO characteristic on discovery, so the first switch writes at once
        Switch buzzer = (Switch) screen.findViewById(R.id.buzzerSwitch);
        buzzer.setChecked(true);
        // Turning the switch on writes 4 and turning it off writes 0.
        assertArrayEquals(new byte[]{4}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(buzzer.isChecked());
        buzzer.setChecked(false);
        assertArrayEquals(new byte[]{0}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
