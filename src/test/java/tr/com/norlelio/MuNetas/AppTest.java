/*
 * Base class for the app's Robolectric tests. Before each test it clears the app's static fields
 * and enables the shadowed Bluetooth adapter. startMain opens the main screen and runs the service
 * that screen starts, and logIn gets a real token from the CloudServer that cloud() starts. tag
 * and seeAndConnect build shadowed devices and take one through scan, connection and service
 * discovery, while idle and waitFor move the main looper forward. startMain must come before
 * anything that reads BackgroundConnectionService.self, such as peripheral.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import cloudstub.CloudServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared set-up: the app's statics cleared, the stand-in cloud, the main screen with the service
 * it starts, and Robolectric's shadowed BLE tags with the services the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String USER = "user@example.com";
    static final String PASSWORD = "secret";
    /**
     * The standard Client Characteristic Configuration descriptor, added to each characteristic so
     * the app can switch notifications on.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so one server serves every test in the JVM; cloud() creates it on first use.
     */
    private static CloudServer cloud;

    Application app;
    MainActivity main;
    ActivityController<MainActivity> mainScreen;
    BackgroundConnectionService service;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test within the JVM, so each one the app publishes is reset. Otherwise
        // a screen or service from an earlier test would stay visible.
        MainActivity.self = null;
        MainActivity.isScanStarted = false;
        BackgroundConnectionService.self = null;
        BackgroundConnectionService.mediaPlayer = null;
        AddDeviceActivity.self = null;
        CameraActivity.self = null;
        PeripheralTabBarActivity.peripheral = null;
        LocationHandler.location = null;
        // Enabled so the app finds an adapter that reports Bluetooth as on and can get a scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers the raw button sound with a 400 ms duration and no preparation delay, so the
        // app can play it under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.button),
                new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** The stand-in cloud on the address of the app's cloud_url setting, started once. */
    static synchronized CloudServer cloud() {
        if (cloud == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.cloud_url);
            int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1"));
            try {
                // Starts the server with the one account these tests log in with, given as
                // "user:password".
                cloud = CloudServer.start(port, USER + ":" + PASSWORD);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return cloud;
    }

    /** Logs in to the stand-in cloud as InitialActivity does and stores the token. */
    String logIn() throws Exception {
        cloud();
        // A one-element array, so the lambda can write the reply back.
        final String[] reply = new String[1];
        new CloudHandler(output -> reply[0] = output).execute("login", USER, PASSWORD);
        // The reply arrives through onPostExecute on the main looper, which waitFor keeps running.
        waitFor(() -> reply[0] != null);
        // commit rather than apply, so the stored token is in place before the caller's next step.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", USER).putString("token", reply[0]).commit();
        return reply[0];
    }

    /** Opens the main screen with location granted and runs the service it starts. */
    MainActivity startMain() {
        // Granted before the screen is built, so the service's permission check before scanning
        // succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        // Robolectric records the service intent MainActivity started instead of running the
        // service, so the service is built and started here by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundConnectionService.class, intent).create().startCommand(0, 1).get();
        idle();
        return main;
    }

    static void saveTag(String name, String uuid) {
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addNewDeviceFromActivity(name, uuid);
    }

    /** A tag that advertises its uuid as its name. */
    static BluetoothDevice tag(String uuid, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(uuid);
        return device;
    }

    /** The scan callbacks registered with the platform scanner. */
    static List<ScanCallback> platformScanCallbacks() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A copy, so registrations or removals during a caller's loop do not disturb that loop.
        return new java.util.ArrayList<>(scanner.getScanCallbacks());
    }

    /**
     * The service's scan sees the tag; the tag accepts the connection and offers its battery
     * (level), key, IO and temperature services. Returns the GATT the app connected.
     */
    BluetoothGatt seeAndConnect(BluetoothDevice device, int rssi, int battery, int temperature) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : platformScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT in the list is the connection the app opened for this scan result.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).setRssi(rssi);
        // Services are added before the connection change, so the discovery that follows the
        // change finds them.
        shadowOf(gatt).addDiscoverableService(service(PeripheralActivity.BATTERY_SERVICE, PeripheralActivity.BATTERY_LEVEL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, battery));
        shadowOf(gatt).addDiscoverableService(service(PeripheralActivity.KEY_SERVICE, PeripheralActivity.KEY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(service(PeripheralActivity.IO_SERVICE, PeripheralActivity.IO_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service(PeripheralActivity.TEMPERATURE_SERVICE, PeripheralActivity.TEMPERATURE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, temperature));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    private static BluetoothGattService service(UUID serviceUuid, UUID characteristicUuid, int properties, int value) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The value is cast to a single byte, so 85 stays 85 while 200 is stored as -56.
        characteristic.setValue(new byte[]{(byte) value});
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    Peripheral peripheral(String uuid) {
        return BackgroundConnectionService.self.getPeripheralWithUuid(uuid);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as cloud calls). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds at most before the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to work; idle then runs whatever they posted
            // to the main looper.
            Thread.sleep(20);
            idle();
        }
    }
}
