/*
 * Shows the saved peripherals as a list rebuilt every second from the peripherals of
 * BackgroundConnectionService.self, and opens PeripheralTabBarActivity with the tapped row's uuid.
 * onCreate publishes the screen through self and registers it with the application's GATT
 * callback. It then requests location and camera permissions and starts the service. The service
 * drives scanning through startScan and stopScan, which share the application's single scan
 * callback. The static flags tell other code whether the screen is in front and whether a scan is
 * running.
 */
package tr.com.norlelio.MuNetas;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen: the list of saved peripherals with their proximity. It starts the background
 * service, which calls back into it through self, and hands itself to the shared GATT callback.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and left set afterwards; other code reaches this screen's methods and
     * context through it.
     */
    public static MainActivity self;
    public static boolean isResumed = false;
    /**
     * Follows the last startScan or stopScan, so callers can tell whether the shared scan callback
     * is registered.
     */
    public static boolean isScanStarted = false;
    /**
     * Device types in id order, so index i holds type id i.
     */
    public static ArrayList<DeviceType> deviceTypes = new ArrayList<>();

    /**
     * Backs the adapter. Each map comes from Peripheral.getDeviceMap and must hold "image", "name"
     * and "proximity" for display and "uuid" for the click handler.
     */
    private ArrayList<HashMap<String, Object>> values;
    private SimpleAdapter listAdapter;
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        values = new ArrayList<>();
        listAdapter = new SimpleAdapter(this, values, R.layout.row_peripheral,
                new String[]{"image", "name", "proximity"}, new int[]{R.id.image, R.id.name, R.id.proximity});
        ListView listView = (ListView) findViewById(R.id.peripheral_list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PeripheralTabBarActivity.class);
                // The row position indexes values directly, which matches the list because the
                // adapter is built on this same list.
                intent.putExtra("uuidString", (String) values.get(position).get("uuid"));
                startActivity(intent);
            }
        });

        ((MuApplication) getApplication()).getMuGattCallback().setMainActivity(this);

        // The service checks the location permission before every scan.
        // The camera is asked for too, for the picture taken by a tag's button.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 1);
        startService(new Intent(this, BackgroundConnectionService.class));

        // Refresh the list once a second so the proximity texts stay current.
        handler = new Handler();
        // Reposts itself after each run, giving one refresh per second until onDestroy removes it.
        runnable = new Runnable() {
            @Override
            public void run() {
                updatePeripheralValues();
                handler.postDelayed(runnable, 1000);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // self stays set: the service, the widget and the tags outlive this screen and use it as
        // the app's context.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Reflects the stored flag, which reads false until the item is first toggled.
        menu.findItem(R.id.action_panic_button).setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isPanicButtonActivated", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_device) {
            startActivity(new Intent(this, AddDeviceActivity.class));
            return true;
        } else if (id == R.id.action_support || id == R.id.action_about) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("isSupport", id == R.id.action_support);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_panic_button) {
            // Android does not toggle a checkable options item by itself, so the state is flipped
            // here and the new value stored.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("isPanicButtonActivated", item.isChecked()).apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the device types from the database in id order.
     */
    public void loadOnCreate() {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        Cursor cursor = db.query("device_type", new String[]{"id", "symbol"}, null, null, null, null, "id ASC");
        ArrayList<DeviceType> types = new ArrayList<>();
        while (cursor.moveToNext()) {
            types.add(new DeviceType(cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();
        db.close();
        // The finished list replaces the old one in a single assignment, so readers never see a
        // half-filled list. Index i matches id i only while ids run 0, 1, 2 without gaps; with ids
        // 1 and 2, index 0 holds type 1.
        deviceTypes = types;
    }

    /**
     * Rebuilds the list rows from the service's peripherals; may be called from a Bluetooth thread.
     */
    public void updatePeripheralValues() {
        // Posts to the UI thread because values and the adapter may only be touched there,
        // whatever thread calls in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                values.clear();
                if (BackgroundConnectionService.self != null) {
                    // Holds the lock on the service's list while copying rows out; CloudHandler
                    // takes the same lock when it reads that list.
                    synchronized (BackgroundConnectionService.self.peripherals) {
                        for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                            values.add(peripheral.getDeviceMap());
                        }
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    public void startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            // Both methods pass the one callback object from the application, so stopScan
            // unregisters exactly what startScan registered.
            scanner.startScan(((MuApplication) getApplication()).getBluetoothScanCallback());
            // Set only when a scanner was obtained, so the flag stays false if Bluetooth is
            // missing or off.
            isScanStarted = true;
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(((MuApplication) getApplication()).getBluetoothScanCallback());
        }
        // Cleared even without a scanner, so the flag is false after this call in every case.
        isScanStarted = false;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getAdapter is null on devices without Bluetooth, and getBluetoothLeScanner returns null
        // while Bluetooth is off; either way callers get null.
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
