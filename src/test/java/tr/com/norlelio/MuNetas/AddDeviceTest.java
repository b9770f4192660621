/*
 * Tests the add-device screen, the tag settings screen and the cloud using Robolectric's shadowed
 * Bluetooth and main looper. Each test opens screens the way a user does: it clicks menu items and
 * rows, then builds the activity from the intent that click started. It then feeds in scan results
 * or connection changes and moves the looper forward by set amounts of time to reach timeouts.
 * Cloud effects are checked through the server's stored tags, and local effects through the device
 * table and the service's peripheral list.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddDeviceTest extends AppTest {

    /** Opens the add screen from the main screen's menu as the app does. */
    private AddDeviceActivity openAddDevice() {
        // The main screen and its service must be running first, since the add screen is reached
        // only through its menu.
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        // Building from the started intent carries along whatever extras the menu action set.
        return Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Each tag advertises the battery service and its uuid as complete local name; the batch follows. */
    private static void advertise(BluetoothDevice... devices) {
        for (ScanCallback callback : platformScanCallbacks()) {
            // MuScanCallback instances are skipped, so only the other registered callbacks receive
            // these adverts.
            if (callback instanceof MuScanCallback) continue;
            for (BluetoothDevice device : devices) {
                byte[] name = device.getName().getBytes();
                // Six fixed bytes followed by the name, so "MU-2" gives a 10-byte record.
                byte[] adv = new byte[6 + name.length];
                System.arraycopy(new byte[]{0x03, 0x03, 0x0F, 0x18, (byte) (name.length + 1), 0x09}, 0, adv, 0, 6);
                System.arraycopy(name, 0, adv, 6, name.length);
                // Every tag is reported with the same signal strength of -60.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos()));
            }
        }
        // Moves the looper forward 1.5 seconds so that posted work, such as the list refresh, runs
        // on the delivered batch.
        idleFor(1500);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CharSequence latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void listsUnsavedAdvertisingTagsUntilTheyStop() {
        // MU-1 is already saved, so of the two advertising tags only MU-2 should be offered.
        saveTag("Keys", "MU-1");
        AddDeviceActivity add = openAddDevice();
        advertise(tag("MU-1", "00:11:22:33:44:01"), tag("MU-2", "00:11:22:33:44:02"));

        ListView list = (ListView) add.findViewById(R.id.add_device_list_view);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("MU-2", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Two more seconds with no adverts is enough for the screen to drop the tag.
        idleFor(2000);
        assertEquals(0, list.getCount());
    }

    @Test
    public void connectedTagIsNamedSavedAndSentToTheCloud() throws Exception {
        logIn();
        AddDeviceActivity add = openAddDevice();
        BluetoothDevice device = tag("MU-7", "00:11:22:33:44:07");
        advertise(device);
        shadowOf((ListView) add.findViewById(R.id.add_device_list_view)).performItemClick(0);
        ProgressDialog wait = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.please_wait_connection), shadowOf(wait).getMessage().toString());

        // A GATT object for the device shows that tapping the row started a connection.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertFalse(gatts.isEmpty());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleFor(2000);
        assertFalse(wait.isShowing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming while the name field is still empty must raise a toast and reopen the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Device Name can not be empty", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened dialog is a new instance, not the first one left showing.
        assertNotEquals(dialog, again);
        assertTrue(again.isShowing());

        ((EditText) shadowOf(again).getView()).setText("Wallet");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A newly added tag is stored with warning_timestamp -1 and did 0.
        Cursor row = new DatabaseHandler(app).getReadableDatabase().rawQuery(
                "SELECT name, warning_timestamp, did FROM device WHERE uuid = ?", new String[]{"MU-7"});
        assertTrue(row.moveToFirst());
        assertEquals("Wallet", row.getString(0));
        assertEquals(-1, row.getInt(1));
        assertEquals(0, row.getInt(2));
        row.close();
        assertNotNull(peripheral("MU-7"));
        assertTrue(add.isFinishing());
        // Polled because the upload runs on a background thread and finishes after the screen
        // closes.
        waitFor(() -> cloud().tags(USER).containsKey("MU-7"));
    }

    @Test
    public void noConnectionWithinTwentySecondsShowsCannotListen() {
        AddDeviceActivity add = openAddDevice();
        advertise(tag("MU-3", "00:11:22:33:44:03"));
        shadowOf((ListView) add.findViewById(R.id.add_device_list_view)).performItemClick(0);

        // At 20 seconds the wait dialog is still up, and the failure message appears by 22
        // seconds, so the timeout must fall between the two.
        idleFor(20000);
        assertEquals(add.getString(R.string.please_wait_connection), latestAlertMessage().toString());
        idleFor(2000);
        assertEquals(add.getString(R.string.cannot_listen_the_device), latestAlertMessage().toString());
    }

    /** Confirms "remove" (row 7) on the settings screen and waits for it to close. */
    private static void remove(DeviceSettingActivity settings) throws Exception {
        // Row 7 of the settings list is the remove action.
        shadowOf((ListView) settings.findViewById(R.id.device_setting_list)).performItemClick(7);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled because removal includes a cloud call that completes off the main thread.
        waitFor(settings::isFinishing);
    }

    @Test
    public void removedTagLeavesTheCloudUnlessTheTokenIsWrongAndAlwaysTheDatabase() throws Exception {
        saveTag("Keys", "MU-1");
        saveTag("Bag", "MU-2");
        String token = logIn();
        for (String uuid : new String[]{"MU-1", "MU-2"}) {
            // Registers both tags in the cloud directly with the stored token, before any screen
            // opens.
            new CloudHandler(null).execute("cp", USER, token, uuid);
        }
        waitFor(() -> cloud().tags(USER).keySet().containsAll(java.util.Arrays.asList("MU-1", "MU-2")));
        startMain();

        ListView list = (ListView) main.findViewById(R.id.peripheral_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1); // sorted by uuid descending: MU-1 is second
        PeripheralTabBarActivity tab = Robolectric.buildActivity(PeripheralTabBarActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(tab).clickMenuItem(R.id.action_settings);
        remove(Robolectric.buildActivity(DeviceSettingActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get());
        assertFalse(cloud().tags(USER).containsKey("MU-1"));
        assertNull(peripheral("MU-1"));
        assertFalse(new DatabaseHandler(app).getReadableDatabase()
                .rawQuery("SELECT 1 FROM device WHERE uuid = 'MU-1'", null).moveToFirst());

        // commit writes synchronously, so the next removal already sends the wrong token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "wrong").commit();
        // Opened straight from an intent rather than through the list, since only the uuid extra
        // matters here.
        remove(Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent(app, DeviceSettingActivity.class).putExtra("uuidString", "MU-2")).setup().get());
        // The cloud refuses the wrong token and keeps MU-2, yet the next lines show the tag still
        // leaves the service and the database.
        assertTrue(cloud().tags(USER).containsKey("MU-2"));
        assertNull(peripheral("MU-2"));
        assertFalse(new DatabaseHandler(app).getReadableDatabase()
                .rawQuery("SELECT 1 FROM device WHERE uuid = 'MU-2'", null).moveToFirst());
    }
}
