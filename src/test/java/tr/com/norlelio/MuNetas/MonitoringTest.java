/*
 * Runs the background service's monitoring loop on Robolectric's paused main looper. tick moves it
 * forward four seconds, one round, while seeAndConnect, key and the connection changes on the
 * device shadow play the tag's side. Results are read from the main list, the device table, the
 * posted notifications, the audio and media player state, and the cloud's recorded tags and
 * panics. Helpers write warning settings straight into the device table and feed button values to
 * the application's GATT callback. Static fields such as LocationHandler.location and
 * BackgroundConnectionService.mediaPlayer are shared with the app and are set or read directly.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The service's monitoring loop, its warnings and the tag's button (alert, panic, camera). */
public class MonitoringTest extends AppTest {

    @Test
    public void seenTagIsConnectedReadAndItsProximityFollowsTheSignal() throws Exception {
        saveTag("Keys", "MU-1");
        startMain();
        // With these arguments the peripheral ends up reporting battery 80 and temperature 23.
        BluetoothGatt gatt = seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -40, 80, 21);
        // The static location is set before the round, so that round stores it on the peripheral.
        LocationHandler.location = new Location("test");
        LocationHandler.location.setLatitude(41.0);
        tick();
        assertThat(rowProximity(), startsWith(app.getString(R.string.immediate)));
        assertEquals(80, peripheral("MU-1").getBatteryLevel());
        assertEquals(23, peripheral("MU-1").getTemperature());
        // seen_at in the device table is written on the round that reads the tag.
        assertFalse(dbRow("MU-1", "seen_at").isEmpty());
        assertEquals(41.0, peripheral("MU-1").location.getLatitude(), 0);

        // Dropping the RSSI from -40 to -90 turns the text from immediate to far on the next
        // round.
        shadowOf(gatt).setRssi(-90);
        tick();
        assertThat(rowProximity(), startsWith(app.getString(R.string.far)));
    }

    @Test
    public void droppedTagIsWarnedOnceNotOnEveryTick() {
        saveTag("Keys", "MU-1");
        // Warnings are enabled with zero distance and zero time.
        warnings("MU-1", 0, 0);
        startMain();
        BluetoothDevice device = tag("MU-1", "00:11:22:33:44:01");
        BluetoothGatt gatt = seeAndConnect(device, -40, 80, 21);
        tick();
        // Notifications from the first round are cleared, so only those raised after the
        // disconnection are counted.
        notifications().cancelAll();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The disconnection closes the GATT at once, before any round runs.
        assertTrue(shadowOf(gatt).isClosed());
        tick();
        // One not-connected warning follows on the next round; after clearing, two more rounds add
        // nothing, so a disconnection is warned once and not on every round.
        assertEquals(Collections.singletonList(app.getString(R.string.device_is_not_connected)), texts());
        notifications().cancelAll();
        tick();
        tick();
        assertEquals(Collections.emptyList(), texts());
    }

    @Test
    public void tagFartherThanItsDistanceForLongerThanItsTimeIsWarned() {
        saveTag("Keys", "MU-1");
        // Distance 30 and time 4: the tag at -90 is beyond the distance at once, but the warning
        // waits until it has stayed there longer than 4 seconds.
        warnings("MU-1", 30, 4);
        startMain();
        // the main screen opened once more starts the running service again: still one loop
        service.onStartCommand(new Intent(app, BackgroundConnectionService.class), 0, 2);
        seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -90, 80, 21);
        notifications().cancelAll();
        // The first round only starts the count, so nothing is shown; one more 4 s round passes
        // the time and the warning text is formatted with 30.0 and 4.0 in Locale.ENGLISH.
        tick();
        assertEquals(Collections.emptyList(), texts());
        tick();
        assertEquals(Collections.singletonList(String.format(Locale.ENGLISH, app.getString(R.string.device_is_too_far), 30.0, 4.0)), texts());

        // a destroyed service warns no more
        service.onDestroy();
        // Cleared after onDestroy, so any notification raised afterwards would show.
        notifications().cancelAll();
        tick();
        assertEquals(Collections.emptyList(), texts());
    }

    @Test
    public void tagConnectedBeforeTheStartIsReconnectedByOneAttemptAtATime() {
        saveTag("Keys", "MU-1");
        BluetoothDevice device = tag("MU-1", "00:11:22:33:44:01");
        // The tag is already listed as connected to the system before the app starts.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
        startMain();
        tick();
        tick();
        tick();
        // Three rounds still give one GATT: a pending attempt is not replaced by a new one on each
        // round.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Once that attempt connects, the peripheral keeps the same GATT object.
        assertEquals(shadowOf(device).getBluetoothGatts().get(0), peripheral("MU-1").getGatt());
    }

    @Test
    public void buttonPressAlertsUntilTheNotificationIsDismissed() throws Exception {
        saveTag("Keys", "MU-1");
        startMain();
        BluetoothGatt gatt = seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -40, 80, 21);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is the level that dismissing the alert must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // A press (1) and a release (0) make one button press, which starts the looping alert
        // sound.
        key(gatt, 1, 0);
        waitFor(() -> BackgroundConnectionService.mediaPlayer != null && BackgroundConnectionService.mediaPlayer.isPlaying());
        assertEquals(Collections.singletonList(app.getString(R.string.button_is_pressed)), texts());
        // While alerting, the music stream is raised to one below its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(BackgroundConnectionService.mediaPlayer.isLooping());

        // Sending the notification's delete intent is the dismissal; idle runs the app's handling
        // before the volume and player are checked.
        shadowOf(notifications()).getAllNotifications().get(0).deleteIntent.send();
        idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(BackgroundConnectionService.mediaPlayer);
    }

    @Test
    public void loggedInServiceSendsItsTagsToTheCloudAlsoWithoutTheMainScreen() throws Exception {
        saveTag("Sync", "MU-SYNC");
        logIn();
        // The service is built and started with no main screen, so the upload depends only on the
        // logged-in account.
        Robolectric.buildService(BackgroundConnectionService.class).create().startCommand(0, 1);
        waitFor(() -> cloud().tags(USER).containsKey("MU-SYNC"));
        // The cloud keeps tags per user, keyed by uuid, with the saved name.
        assertEquals("Sync", cloud().tags(USER).get("MU-SYNC").get("name"));
    }

    @Test
    public void doublePressSendsPanicOnlyWithThePreferenceOn() throws Exception {
        // Counted first, so only the panics sent in this test are compared.
        int sent = cloud().panics().size();
        saveTag("Keys", "MU-1");
        logIn();
        startMain();
        BluetoothGatt gatt = seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -40, 80, 21);

        // Two press and release pairs make a double press.
        key(gatt, 1, 0, 1, 0);
        // Waits 2.6 s of real time and then runs the main looper, so anything the presses
        // scheduled has had its chance; with the preference off nothing is notified or sent.
        Thread.sleep(2600);
        idle();
        assertEquals(Collections.emptyList(), texts());
        assertEquals(sent, cloud().panics().size());

        // The menu turns the panic preference on, so the same double press now sends exactly one
        // panic.
        shadowOf(main).clickMenuItem(R.id.action_panic_button);
        key(gatt, 1, 0, 1, 0);
        waitFor(() -> cloud().panics().size() > sent);
        List<String> panics = cloud().panics();
        assertEquals(sent + 1, panics.size());
        // The panic record is the user followed by 23, the temperature this tag reports.
        assertEquals(USER + " 23", panics.get(sent));
    }

    @Test
    public void buttonTakesAPictureWhileTheCameraScreenIsOpen() throws Exception {
        saveTag("Keys", "MU-1");
        startMain();
        BluetoothDevice device = tag("MU-1", "00:11:22:33:44:01");
        BluetoothGatt gatt = seeAndConnect(device, -40, 80, 21);
        ListView list = (ListView) main.findViewById(R.id.peripheral_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        PeripheralTabBarActivity tagScreen = Robolectric.buildActivity(PeripheralTabBarActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Registers one camera so that the camera screen can open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(tagScreen).clickMenuItem(R.id.menuCamera);
        // The camera screen is started through the application, so its intent is read from app and
        // not from the tag screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // A press alone, while the camera screen is resumed, saves one jpg in the app's pictures
        // directory.
        key(gatt, 1);
        File[] pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));

        // the press was not counted: its release after the camera closes raises no alert
        camera.pause();
        // The release comes after the camera screen has paused; waiting 2.6 s and idling shows
        // that no alert followed.
        key(gatt, 0);
        Thread.sleep(2600);
        idle();
        assertEquals(Collections.emptyList(), texts());

        // Once disconnected, the camera item raises a dialog asking to connect instead of opening
        // the camera.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(tagScreen).clickMenuItem(R.id.menuCamera);
        assertEquals(app.getString(R.string.connect_to_use_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Four seconds of main-looper time, one round of the service loop.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The proximity text of the main list's first row once the list has refreshed. */
    private String rowProximity() {
        // One more second lets the list's refresh run before its row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) main.findViewById(R.id.peripheral_list);
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(R.id.proximity)).getText().toString();
    }

    private String dbRow(String uuid, String column) {
        // Opens a new readable database on each call and closes both it and the cursor before
        // returning the column's text.
        SQLiteDatabase db = new DatabaseHandler(app).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM device WHERE uuid = ?", new String[]{uuid});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        db.close();
        return value;
    }

    /** Turns the tag's warnings on (warning_timestamp 0) with the given distance and time. */
    private void warnings(String uuid, double distance, double time) {
        // Writes through a new handler; each test that uses it calls it before startMain.
        SQLiteDatabase db = new DatabaseHandler(app).getWritableDatabase();
        db.execSQL("UPDATE device SET warning_timestamp = 0, warning_distance = ?, warning_time = ? WHERE uuid = ?",
                new Object[]{distance, time, uuid});
        db.close();
    }

    /** The tag's button: 1 pressed, 0 released, as the tag notifies them. */
    private void key(BluetoothGatt gatt, int... values) {
        // The characteristic is looked up on the GATT's key service, so the tag must already be
        // connected with its services found.
        BluetoothGattCharacteristic key = gatt.getService(PeripheralActivity.KEY_SERVICE).getCharacteristic(PeripheralActivity.KEY_CHARACTERISTIC);
        for (int value : values) {
            // Each value is set and handed to the application's callback in order on this thread,
            // so key(gatt, 1, 0) is one complete press and release.
            key.setValue(new byte[]{(byte) value});
            ((MuApplication) app).getMuGattCallback().onCharacteristicChanged(gatt, key);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes the EXTRA_TEXT of each posted notification in the order the shadow returns them; a
     * missing text becomes "null".
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
