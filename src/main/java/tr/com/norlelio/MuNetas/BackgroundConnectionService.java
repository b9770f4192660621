/*
 * Runs as an unbound Android service that loads the saved peripherals from the local device table
 * and then polls them on a 4-second Handler loop. onStartCommand fills peripherals through
 * loadPeripherals, which matches each saved row to a device already connected over GATT. When a
 * Bluetooth adapter exists, it also starts the loop. Each tick starts or stops the scan through
 * MainActivity and calls updateBackgroundPeripherals. That method reconnects or reads each
 * peripheral, raises notifications through warn, and starts a CloudHandler
 * "update_all_peripherals" request at most once a minute. The static self and mediaPlayer fields
 * let other classes reach the running service and the looping alert sound.
 */
package tr.com.norlelio.MuNetas;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BackgroundConnectionService extends Service {
    private BluetoothLeScanner bluetoothLeScanner;
    private Handler handler;
    private Runnable runnable;

    /**
     * Devices that are saved to database are loaded when BackgroundConnectionService is started.
     */
    protected List<Peripheral> peripherals;
    protected ArrayList<Peripheral> connectedBackgroundPeripherals;
    /**
     * Set by each start command and cleared in onDestroy, so other classes see null once the
     * service is gone.
     */
    public static BackgroundConnectionService self;
    /**
     * Warning types also pick the notification ID as type + 3000 (101 gives 3101, 201 gives 3201),
     * so a new warning of a type replaces the one already shown.
     */
    public static final int WARNING_TYPE_BUTTON = 101;
    public static final int WARNING_TYPE_DEVICE_STATUS = 201;
    /**
     * Kept across warn calls, so repeated button warnings reuse one looping player instead of
     * starting another.
     */
    public static MediaPlayer mediaPlayer = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        self = this;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Both lists are rebuilt on every start, dropping the state of an earlier start;
        // loadPeripherals replaces peripherals again right after.
        peripherals = Collections.synchronizedList(new ArrayList<Peripheral>());
        connectedBackgroundPeripherals = new ArrayList<>();

        // Without a Bluetooth adapter the saved peripherals are still loaded, but no polling loop
        // is set up.
        if(bluetoothAdapter == null) {
            //MainActivity.self is @Nullable
            if(MainActivity.self != null) MainActivity.self.loadOnCreate();
            loadPeripherals();
        }
        else {
            if(MainActivity.self != null) MainActivity.self.loadOnCreate();
            loadPeripherals();
            if(MainActivity.self != null) MainActivity.self.updatePeripheralValues();

            // A later start replaces the loop of an earlier one instead of running beside it.
            if(handler != null) handler.removeCallbacks(runnable);
            //4 seconds of interval
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Scanning is started only while the main screen exists and the add-device
                        // screen does not; while AddDeviceActivity.self is set, the scan is
                        // stopped instead.
                        if(MainActivity.self != null && AddDeviceActivity.self == null) {

                            // Adapter and scanner are fetched again on each tick, because
                            // getBluetoothLeScanner returns null while Bluetooth is off, and then
                            // the scan start is skipped.
                            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

                            if (!MainActivity.isScanStarted && bluetoothLeScanner != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                    // On Android 6.0 and later, scanning needs the coarse-location
                                    // runtime permission; without it this tick skips the start.
                                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        MainActivity.self.startScan();
                                    }
                                } else {
                                    MainActivity.self.startScan();
                                }
                            }
                        }
                        else if(MainActivity.self != null && AddDeviceActivity.self != null) {
                            MainActivity.self.stopScan();
                        }

                        //check if devices is connected in background service.
                        updateBackgroundPeripherals();
                    }
                    finally {
                        // Placed in finally so a tick that throws still schedules the next one
                        // 4000 ms later; the loop ends only when onDestroy or a later start
                        // removes the callback.
                        CloudHandler.context = getApplicationContext();
                        handler.postDelayed(runnable, 4000);
                    }
                }
            };

            // The first tick runs synchronously inside onStartCommand; later ticks come from
            // postDelayed.
            runnable.run();
        }

        // Runs after both branches, including when no adapter exists, with the same permission
        // rule as the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (MainActivity.self != null && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                MainActivity.self.startScan();
            }
        } else if (MainActivity.self != null) {
            MainActivity.self.startScan();
        }

        // After being killed the service is not recreated by the system; it runs again only on a
        // new start command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        self = null;
        // Removes queued ticks so polling does not go on after the service is destroyed.
        if(handler != null) handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Button warnings raise the music stream to one step below its maximum, post a high-priority
     * notification whose click and dismiss broadcasts carry the earlier volume, and start the
     * looping button sound; every other type posts a plain notification with title and text.
     */
    protected void warn(int type, String title, String messageBody) {
        if(type == WARNING_TYPE_BUTTON) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Read before the volume change so the notification intents can hand it back. Example:
            // with a maximum of 15, a volume of 6 is saved and 14 is set.
            final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1, 0);

            final Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("isWarning", true);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.netas)
                    .setContentTitle(title)
                    .setContentIntent(getContentIntent(originalVolume))
                    .setContentText(messageBody)
                    .setDeleteIntent(getDeleteIntent(originalVolume))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(type + 3000, mBuilder.build());

            //alert sound loops until it is stopped
            if(mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.button);
                mediaPlayer.setLooping(true);
            }

            // A second button warning while the sound is playing neither restarts it nor doubles
            // it.
            if(!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }

            if(MainActivity.self != null && MainActivity.isResumed) {
            }
        }
        else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.netas);
            mBuilder.setContentText(messageBody);
            mBuilder.setContentTitle(title);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(type + 3000, mBuilder.build());
        }
    }

    /**
     *
     * Returns deleteIntent of a notification.
     *
     * @param orgVolume Volume of device before an alert was started for a device. This should be assigned back on notification cancel.
     */
    protected PendingIntent getDeleteIntent(int orgVolume) {
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        intent.putExtra("orgVolume", orgVolume);
        // The delete and content intents both use request code 0 but differ by action, so they
        // stay separate; FLAG_CANCEL_CURRENT makes each new warning replace the earlier intent of
        // the same action, so it carries the latest orgVolume.
        return PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     *
     * Returns contentIntent of a notification.
     *
     * @param orgVolume Volume of device before an alert was started for a device. This should be assigned back on notification cancel.
     */
    protected PendingIntent getContentIntent(int orgVolume) {
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction("notification_clicked");
        intent.putExtra("orgVolume", orgVolume);
        return PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Peripherals are loaded into peripherals list from local database.
     */
    protected void loadPeripherals() {
        System.out.println("i am loading peripherals from db.");
        DatabaseHandler DBHandler = new DatabaseHandler(getApplicationContext());
        SQLiteDatabase db = DBHandler.getReadableDatabase();

        String[] cols = new String[] {"name", "uuid", "warning_time", "warning_distance", "warning_timestamp", "did", "latitude", "longitude", "seen_at"};
        String[] args = new String[] {};
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Queried once before the row loop; a row whose uuid equals a connected device's name,
        // ignoring case, gets that device and starts out marked connected.
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);

        // A fresh list on each load keeps a reload from adding rows a second time.
        peripherals = Collections.synchronizedList(new ArrayList<Peripheral>());

        // Reads the rows of the device table in descending uuid order; the getters below use
        // column positions from cols, 0 being name and 8 seen_at.
        Cursor cursor = db.query("device", cols, "", args, null, null, "uuid DESC");
        while(cursor.moveToNext()) {
            Peripheral p = new Peripheral(cursor.getString(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4), cursor.getInt(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getString(8));
            for(BluetoothDevice d : devices) {
                // Devices with no name are skipped, since they cannot match a uuid.
                if(d.getName() != null && d.getName().equalsIgnoreCase(p.getUuidString())) {
                    p.setDevice(d);
                    p.setConnected(true);
                }
            }
            peripherals.add(p);
        }

        System.out.println("okay it's finished here " + Arrays.toString(peripherals.toArray()));

        // The cursor is closed before the database and helper that own it.
        cursor.close();
        db.close();
        DBHandler.close();

        System.out.println("everything is closed, bye bye");
    }

    /**
     * Loops through peripherals, reconnects or reads connected ones, raises warnings
     * and periodically updates peripherals to the cloud.
     */
    private void updateBackgroundPeripherals() {
        // Called once per 4-second tick, which is why 4000 ms is added to the excess time below.
        for (int i = 0; i < peripherals.size(); i++) {
            final Peripheral peripheral = peripherals.get(i);

            Log.e("Mu-Logs", (peripheral.getGatt() == null ? "Gatt Null For Device:" : "Gatt Ok For Device:") + peripheral.getName());

            // A peripheral marked connected but without a GATT is reconnected through the shared
            // application callback; with no device known it is only logged. One attempt runs at a
            // time: the callback clears isInProgress when the link comes up or drops.
            if(peripheral.getGatt() == null && peripheral.isConnected() && !peripheral.isInProgress) {
                if(peripheral.getDevice() != null) {
                    peripheral.isInProgress = true;
                    peripheral.getDevice().connectGatt(BackgroundConnectionService.this, false, ((MuApplication) getApplicationContext()).getMuGattCallback());
                }else {
                    Log.e("Mu-Logs", "Gatt && Device Null For Device:" + peripheral.getName());
                }
            }else
            if(peripheral.isConnected() && peripheral.getGatt() != null) {
                // Keeps the stored device in step with the live GATT, so a later reconnect targets
                // the same device.
                peripheral.setDevice(peripheral.getGatt().getDevice());
            }
            if(peripheral.getGatt() != null) {
                // RSSI and battery reads are asynchronous; their results arrive in the GATT
                // callback, not here.
                peripheral.getGatt().readRemoteRssi();

                // A live GATT counts as reachable: the warned flag is cleared so a later
                // disconnect can warn again, and the timestamp and database record are refreshed.
                peripheral.setWarned(false);
                peripheral.setTimestamp();

                //UPDATE THE DATABASE WITH LAST SEEN INFO.
                peripheral.updateDBRecord();

                //BATTERY LEVEL READ
                BluetoothGattCharacteristic c = peripheral.getBatteryLevelCharacteristic();
                if(c != null)
                    peripheral.getGatt().readCharacteristic(c);

                //LOCATION UPDATE
                if(LocationHandler.location != null) {
                    peripheral.location = LocationHandler.location;
                }
                else {
                    // With no known fix, the peripheral gets an empty Location with the provider
                    // name "no-location" rather than null.
                    peripheral.location = new Location("no-location");
                    System.out.println("location handler's location is null");
                }

            }

            // The disconnect warning fires once per disconnect, because setWarned(true) blocks
            // repeats until a live GATT clears it. Otherwise, when the peripheral is connected or
            // already warned, 4 seconds are added and the distance warning repeats on every tick
            // while isExceeded holds.
            if(peripheral.isDCWarningEnabled()) {
                if (!peripheral.isConnected() && !peripheral.isWarned()) {
                    warn(WARNING_TYPE_DEVICE_STATUS, peripheral.getName(), getString(R.string.device_is_not_connected));
                    peripheral.setWarned(true);
                } else {
                    peripheral.increaseExcessTime(((double) 4000) / 1000);
                    if(peripheral.isWarningEnabled() && peripheral.isExceeded()) {
                        // Locale.ENGLISH fixes the number format of the distance and time filled
                        // into the string resource.
                        warn(WARNING_TYPE_DEVICE_STATUS, peripheral.getName(), String.format(Locale.ENGLISH, getString(R.string.device_is_too_far), peripheral.getWarningDistance(), peripheral.getWarningTime()));
                    }
                }
            }
        }

        //update peripherals to cloud with 1-minute time interval
        if(!isUpdatingPeripheralsToCloud && System.currentTimeMillis() - lastCloudUpdate > PERIPHERAL_CLOUD_UPDATE_TIME) {
            CloudHandler mCloudHandler = new CloudHandler(new AsyncResponse() {
                @Override
                public void processFinish(String result) {
                    // Both values are reset when the request finishes. With no saved username or
                    // token the flag is never set, so the check repeats on the next tick.
                    isUpdatingPeripheralsToCloud = false;
                    lastCloudUpdate = System.currentTimeMillis();
                }
            });

            String username = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .getString("username", null);
            String token = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .getString("token", null);
            if(username != null && token != null) {
                mCloudHandler.execute("update_all_peripherals", username, token);
                isUpdatingPeripheralsToCloud = true;
            }
        }
    }

    /**
     * Returns Peripheral with corresponding uuid in peripherals.
     * @param uuid UUID of peripheral.
     * @return Peripheral, or null if none matches
     */
    protected Peripheral getPeripheralWithUuid(String uuid) {
        // Compares ignoring case, as loadPeripherals does, and returns the first match.
        for(Peripheral p : peripherals) {
            if(p.getUuidString().equalsIgnoreCase(uuid))
                return p;
        }
        return null;
    }

    /**
     * Minimum gap in milliseconds between cloud updates, one minute.
     */
    private final long PERIPHERAL_CLOUD_UPDATE_TIME = 60000;
    private boolean isUpdatingPeripheralsToCloud = false;
    private long lastCloudUpdate = 0;

}
