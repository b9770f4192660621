/*
 * Holds the runtime and stored state of one Bluetooth LE peripheral: its GATT connection, the
 * characteristics found on it, warning settings, last location and a "seen at" timestamp. It is
 * built either from a scanned BluetoothDevice or from the values of a stored device row. Signal
 * strength readings passed to calculateAccuracy are averaged into a distance estimate and a
 * proximity label. increaseExcessTime uses that estimate to track how long the device has been
 * beyond its warning distance. The record is written back to the SQLite device table at most once
 * per PERIPHERAL_DB_UPDATE_TIME, and the list and widget read it through the cached maps.
 */
package tr.com.norlelio.MuNetas;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.BaseColumns;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Peripheral {

    /**
     * Label texts are read from MainActivity.self when this nested class first loads, which
     * happens on the first initializeCommons call, so MainActivity.self must already be set before
     * any Peripheral is constructed.
     */
    private static class ProximityLabel {
        protected static final String UNK = MainActivity.self.getApplicationContext().getString(R.string.unknown);
        protected static final String FAR = MainActivity.self.getApplicationContext().getString(R.string.far);
        protected static final String IMM = MainActivity.self.getApplicationContext().getString(R.string.immediate);
        protected static final String NEAR = MainActivity.self.getApplicationContext().getString(R.string.near);
    }

    /**
     * Table and column names of the device table, shared by the query in isSaved and the update in
     * updateDBRecord.
     */
    public static abstract class DeviceEntry implements BaseColumns {
        public static final String TABLE_NAME = "device";
        public static final String COLUMN_NAME_ENTRY_ID = "id";
        public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_WARNING_DISTANCE = "warning_distance";
        public static final String COLUMN_NAME_WARNING_TIME = "warning_time";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DID = "did";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_SEEN_AT = "seen_at";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_WARNING_TIMESTAMP = "warning_timestamp";
    }
    /**
     * Table and column names of the device_type table.
     */
    public static abstract class DeviceTypeEntry implements BaseColumns {
        public static final String TABLE_NAME = "device_type";
        public static final String COLUMN_NAME_ENTRY_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SYMBOL = "symbol";
    }

    public static final int NOT_INITIALIZED = -1;
    // Client
    private BluetoothGatt gatt;
    private DatabaseHandler dh;

    // Server
    private BluetoothDevice device;

    public boolean isInProgress = false;
    protected Location location;
    private String timestamp;

    private String uuidString;
    private String name;
    protected boolean hidden = true;
    private double warningDistance;
    private double warningTime;
    private int warningTimestamp;

    /**
     * Built on first request and then reused, so the list and widget keep getting the same map
     * object with only some entries refreshed.
     */
    private HashMap<String, Object> deviceMap = null;
    private HashMap<String, Object> deviceMapForWidget = null;
    private boolean isConnected;

    /**
     * Write position in the rssis ring buffer; it wraps to 0 after TOTAL_NUMBER_OF_RSSI_VALS
     * entries, so the buffer holds the last ten stored readings.
     */
    private int lastRSSIIndex = 0;
    private int rssis[] = new int[TOTAL_NUMBER_OF_RSSI_VALS];
    private static final int TOTAL_NUMBER_OF_RSSI_VALS = 10;

    private int batteryLevel = 0;
    private int temperature = 0;

    private int did = 0;

    // In case peripheral has buzzer
    private boolean buzzerOn = false;

    // In case the peripheral is warned
    private boolean warned = false;

    private long lastDBUpdate = 0;
    /**
     * Minimum gap in milliseconds between two writes by updateDBRecord.
     */
    public static final long PERIPHERAL_DB_UPDATE_TIME = 30000;

    // Proximity
    private double lastAccuracy;
    /**
     * Counts every call to calculateAccuracy, including the first one, whose reading is not stored
     * in rssis.
     */
    private int numberOfReadRSSI;
    private String proximity;
    private String proximityTag;
    private double rssi;
    /**
     * Seconds spent in a row beyond the warning distance, compared against warningTime by
     * isExceeded.
     */
    private double excessTimeInSeconds;
    protected double notAvailableTime = 0.0;

    /**
     * Estimates below 20 are labelled immediate, estimates below 40 near, and anything else far.
     */
    private final static double DISTANCE_LIMIT_NEAR = 40.0;
    private final static double DISTANCE_LIMIT_IMMEDIATE = 20.0;
    /**
     * Signal strength used as the divisor of the measured RSSI when forming the ratio fed to
     * calculateAccuracyFromRatio.
     */
    private final static double REFERENCE_TX_VAL = -54.0;

    protected BluetoothGattCharacteristic ioDataCharacteristic;
    protected BluetoothGattCharacteristic batteryLevelCharacteristic;
    protected BluetoothGattCharacteristic temperatureCharacteristic;

    /**
     * Scanned-device constructor: both the display name and the uuid key are taken from the device
     * name, and warning settings stay at zero until they are set.
     */
    Peripheral(BluetoothDevice device, DatabaseHandler dh) {
        this.name = device.getName();
        this.uuidString = device.getName();
        this.device = device;
        this.dh = dh;

        initializeCommons();
    }


    /**
     * Constructor for a stored device: the saved coordinates are kept in a Location so
     * updateDBRecord can write them back, and the peripheral starts disconnected.
     */
    Peripheral(String name, String uuid, double warningTime, double warningDistance, int warningTimestamp, int did, double latitude, double longitude, String timestamp) {
        this.name = name;
        this.uuidString = uuid;
        this.warningTime = warningTime;
        this.warningDistance = warningDistance;
        this.warningTimestamp = warningTimestamp;

        this.isConnected = false;

        this.did = did;
        this.location = new Location("provider");
        this.location.setLatitude(latitude);
        this.location.setLongitude(longitude);

        this.timestamp = timestamp;

        initializeCommons();
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    boolean isConnected() {
        return isConnected;
    }

    void setConnected(boolean val) {
        isConnected = val;
    }

    boolean isWarned() {
        return warned;
    }

    void setWarned(boolean val) {
        warned = val;
    }

    boolean isBuzzerOn() {
        return buzzerOn;
    }

    String getTimestamp() {
        return timestamp;
    }

    /**
     * Builds a day, full month name and year part, then a 12-hour time with AM/PM marker and full
     * zone name, both in the default locale.
     */
    void setTimestamp() {
        Date date = new Date();

        DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        timestamp = dateFormat.format(date) + " ";

        DateFormat timeFormat = new SimpleDateFormat("hh:mm a zzzz");
        timestamp += timeFormat.format(date);
    }

    public void setWarningTimestamp(int val) {
        this.warningTimestamp = val;
    }

    public int getWarningTimestamp() {
        return this.warningTimestamp;
    }

    /**
     * Writes 1 to switch the buzzer on and 0 to switch it off; without an IO data characteristic
     * nothing is written and false is returned.
     */
    boolean setBuzzer(boolean on) {
        boolean isSuccess = false;
        if (getIoDataCharacteristic() != null)
            if (on) {
                ioDataCharacteristic.setValue(new byte[]{1});
                isSuccess = gatt.writeCharacteristic(ioDataCharacteristic);
            } else {
                ioDataCharacteristic.setValue(new byte[]{0});
                isSuccess = gatt.writeCharacteristic(ioDataCharacteristic);
            }

        // buzzerOn changes only when the write was accepted for sending, so a failed call leaves
        // the previous state.
        if (isSuccess)
            buzzerOn = on;

        return isSuccess;
    }

    int getTemperature() {
        return temperature;
    }

    /**
     * Smooths readings with the stored value weighted two thirds, after adding 2 to each reading;
     * for example, a first reading of 20 stores 22, and a next reading of 25 gives 22·2/3 + 27/3 ≈
     * 23.67, truncated to 23.
     */
    void setTemperature(int temperature) {
        if (this.temperature == 0)
            this.temperature = temperature + 2;
        else
            this.temperature = (int) (this.temperature * (2.0 / 3.0) + (temperature + 2) / 3.0);
    }

    void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    int getBatteryLevel() {
        return batteryLevel;
    }

    int getDid() {
        return did;
    }

    void setDid(int did) {
        this.did = did;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWarningTime(double warningTime) {
        this.warningTime = warningTime;
    }

    public void setWarningDistance(double warningDistance) {
        this.warningDistance = warningDistance;
    }

    BluetoothGattCharacteristic getIoDataCharacteristic() {
        return ioDataCharacteristic;
    }

    void setIoDataCharacteristic(BluetoothGattCharacteristic ioDataCharacteristic) {
        this.ioDataCharacteristic = ioDataCharacteristic;
    }

    BluetoothGattCharacteristic getBatteryLevelCharacteristic() {
        return batteryLevelCharacteristic;
    }

    void setBatteryLevelCharacteristic(BluetoothGattCharacteristic batteryLevelCharacteristic) {
        this.batteryLevelCharacteristic = batteryLevelCharacteristic;
    }

    BluetoothGattCharacteristic getTemperatureCharacteristic() {
        return temperatureCharacteristic;
    }

    void setTemperatureCharacteristic(BluetoothGattCharacteristic temperatureCharacteristic) {
        this.temperatureCharacteristic = temperatureCharacteristic;
    }


    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public synchronized void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    String getUuidString() {
        return this.uuidString;
    }

    /**
     * Distance warnings need both a positive distance and a positive time; a zero in either turns
     * them off.
     */
    boolean isWarningEnabled() {
        return warningDistance > 0 && warningTime > 0;
    }

    /**
     * True for any warningTimestamp of zero or more, false only for negative values.
     */
    boolean isDCWarningEnabled() {
        return warningTimestamp < 0 ? false : true;
    }

    /**
     * Resets the proximity state shared by both constructors; lastAccuracy -1 marks that no
     * reading has been taken yet, which calculateAccuracy checks.
     */
    private void initializeCommons() {
        lastAccuracy = -1;
        proximity = ProximityLabel.UNK;
        proximityTag = "UNK";
        numberOfReadRSSI = 0;
        excessTimeInSeconds = 0.0;
    }


    /**
     * Reports whether any row of the device table has this peripheral's uuid. The cursor, database
     * and handler are closed on both paths, so dh has to be reopened by its next user.
     */
    boolean isSaved() {
        String[] projection = {
                DeviceEntry.COLUMN_NAME_UUID
        };

        String selection = DeviceEntry.COLUMN_NAME_UUID + " = ?";
        String[] selectionArgs = {uuidString};

        String sortOrder =
                DeviceEntry.COLUMN_NAME_UUID + " DESC";

        SQLiteDatabase db = dh.getReadableDatabase();
        Cursor c = db.query(
                DeviceEntry.TABLE_NAME,  // The table to query
                projection,             // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        boolean result;
        // moveToFirst is true when at least one row matched.
        if (c.moveToFirst()) {
            c.close();
            db.close();
            dh.close();
            result = true;
        } else {
            c.close();
            db.close();
            dh.close();
            result = false;
        }

        return result;
    }

    /**
     * On first use fills name, proximity, uuid, did and an image picked from did: 1 to 4 get their
     * own drawables, and 0 or any other value gets the generic one. Later calls refresh only the
     * proximity text and the image, so name and uuid keep the values they had on creation.
     */
    HashMap<String, Object> getDeviceMap() {
        if (deviceMap == null) {
            deviceMap = new HashMap<>();
            deviceMap.put("name", name);
            deviceMap.put("proximity", getProximityText());
            deviceMap.put("uuid", uuidString);
            deviceMap.put("did", did);

            switch (did) {
                case 0:
                    deviceMap.put("image", R.drawable.ic_ble);
                    break;
                case 1:
                    deviceMap.put("image", R.drawable.ic_keychain);
                    break;
                case 2:
                    deviceMap.put("image", R.drawable.ic_wallet);
                    break;

                case 3:
                    deviceMap.put("image", R.drawable.ic_pc);
                    break;
                case 4:
                    deviceMap.put("image", R.drawable.ic_case);
                    break;
                default:
                    deviceMap.put("image", R.drawable.ic_ble);
                    break;
            }

        } else {
            deviceMap.put("proximity", getProximityText());
            // The image is only looked up again when did differs from the value cached in the map,
            // and the new did is then cached.
            if (did != (Integer) deviceMap.get("did")) {
                switch (did) {
                    case 0:
                        deviceMap.put("image", R.drawable.ic_ble);
                        break;
                    case 1:
                        deviceMap.put("image", R.drawable.ic_keychain);
                        break;
                    case 2:
                        deviceMap.put("image", R.drawable.ic_wallet);
                        break;

                    case 3:
                        deviceMap.put("image", R.drawable.ic_pc);
                        break;
                    case 4:
                        deviceMap.put("image", R.drawable.ic_case);
                        break;
                    default:
                        deviceMap.put("image", R.drawable.ic_ble);
                        break;
                }
                deviceMap.put("did", did);
            }
        }

        return deviceMap;
    }

    /**
     * Builds the widget map once with a drawable found by resource name, then refreshes its
     * proximity_text on every call.
     */
    HashMap<String, Object> getDeviceMapForWidget() {
        if (deviceMapForWidget == null) {
            deviceMapForWidget = new HashMap<>();
            deviceMapForWidget.put("name", name);
            deviceMapForWidget.put("uuid", uuidString);

            int id = MainActivity.self.getApplicationContext().getResources().getIdentifier(MainActivity.self.getApplicationContext().getPackageName() + ":drawable/symbolkeychain", null, null);
            deviceMapForWidget.put("image", id);
        }

        System.out.println("" + proximity + " asdasd " + getProximityText());
        deviceMapForWidget.put("proximity_text", getProximityText());
        return deviceMapForWidget;
    }

    /**
     * Averages the recent RSSI readings, estimates the distance from the
     * ratio to the reference TX value and updates the proximity label.
     */
    void calculateAccuracy(int rssi) {

        // The first reading is used as it is and is not stored in the ring buffer.
        if (lastAccuracy == -1)
            this.rssi = rssi;
        else {
            this.rssi = 0;

            // Later readings go into the ring buffer, and the whole buffer is summed, including
            // slots that are still zero.
            rssis[lastRSSIIndex++] = rssi;

            if (lastRSSIIndex == TOTAL_NUMBER_OF_RSSI_VALS)
                lastRSSIIndex = 0;

            for (int i = 0; i < TOTAL_NUMBER_OF_RSSI_VALS; i++) {
                this.rssi += rssis[i];
            }

            // Until the buffer is full, the divisor is the count before this call, which equals
            // the number of stored readings. For example, readings -50, -60, -70 give -50 first,
            // then -60/1 = -60, then (-60 - 70)/2 = -65.
            if (numberOfReadRSSI < TOTAL_NUMBER_OF_RSSI_VALS)
                this.rssi /= numberOfReadRSSI;
            else
                this.rssi /= TOTAL_NUMBER_OF_RSSI_VALS;
        }

        numberOfReadRSSI++;

        // Both the averaged RSSI and the reference are negative, so a weaker signal gives a ratio
        // above 1 and a larger distance estimate.
        lastAccuracy = calculateAccuracyFromRatio(this.rssi / REFERENCE_TX_VAL);

        // With the power curve, an average of -80 gives an estimate of about 18.7 (immediate), -85
        // about 29.8 (near) and -90 about 46.3 (far).
        if (lastAccuracy < 0) {
            proximity = ProximityLabel.UNK;
            proximityTag = "UNK";
        } else if (lastAccuracy < DISTANCE_LIMIT_IMMEDIATE) {
            proximity = ProximityLabel.IMM + " " + '\u2264' + " " + DISTANCE_LIMIT_IMMEDIATE + "m";
            proximityTag = "IMM";
        } else if (lastAccuracy < DISTANCE_LIMIT_NEAR) {
            proximity = ProximityLabel.NEAR + " " + '\u2264' + " " + DISTANCE_LIMIT_NEAR + "m";
            proximityTag = "NEAR";
        } else {
            proximity = ProximityLabel.FAR + " " + '\u2265' + " " + DISTANCE_LIMIT_NEAR + "m";
            proximityTag = "FAR";
        }
    }

    private double calculateAlpha() {
        return (numberOfReadRSSI < 20) ? 1.0 - (0.95 / numberOfReadRSSI) : 0.95;
    }

    /**
     * A ratio below 1 uses the tenth power, so an RSSI of -40 gives about 0.74^10 ≈ 0.05. A ratio
     * of 1 or more uses the fitted power curve, so an RSSI of -54 gives 0.89976 + 0.111 ≈ 1.01.
     */
    private double calculateAccuracyFromRatio(double ratio) {
        double accuracy;

        if (ratio < 1.0) {
            accuracy = Math.pow(ratio, 10.0);
        } else {
            accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }

        return accuracy;
    }

    /**
     * While disconnected the connection message is shown instead of the label, or an empty string
     * when there is no MainActivity to read it from.
     */
    String getProximityText() {
        return isConnected ? proximity : (MainActivity.self != null) ? MainActivity.self.getApplicationContext().getString(R.string.device_is_not_connected) : "";
    }

    String getProximityTag() {
        return proximityTag;
    }

    /**
     * Setting a non-null gatt starts service discovery right away, which has to happen before the
     * IO, battery and temperature characteristics can be looked up; null just clears the handle.
     */
    synchronized void setGatt(BluetoothGatt value) {
        gatt = value;

        if (gatt != null)
            gatt.discoverServices();
    }

    double getWarningTime() {
        return warningTime;
    }

    double getWarningDistance() {
        return warningDistance;
    }

    /**
     * Any estimate under the warning distance resets the count, so only an unbroken stretch beyond
     * it adds up. For example, with steps of 2 s the count runs 2, 4, 6.
     */
    protected void increaseExcessTime(double time) {
        if (this.lastAccuracy < this.warningDistance) {
            excessTimeInSeconds = 0;
        } else {
            excessTimeInSeconds += time;
        }
    }

    /**
     * With warningTime 5 and 2 s steps, the third step beyond the distance (6 s) is the first that
     * reports true.
     */
    protected boolean isExceeded() {
        return (excessTimeInSeconds > warningTime);
    }

    /**
     * Writes the current settings, location and timestamp to the row matching uuidString. The
     * update changes existing rows only, so a peripheral without a saved row is not written.
     */
    protected void updateDBRecord() {
        if (MainActivity.self != null) {
            // lastDBUpdate starts at 0, so the first call always writes; later calls within 30000
            // ms do nothing.
            if ((System.currentTimeMillis() - lastDBUpdate) > PERIPHERAL_DB_UPDATE_TIME) {
                // A new handler is opened from the activity context on each write instead of using
                // dh.
                DatabaseHandler dh = new DatabaseHandler(MainActivity.self.getApplicationContext());
                SQLiteDatabase db = dh.getReadableDatabase();


                ContentValues values = new ContentValues();
                values.put(Peripheral.DeviceEntry.COLUMN_NAME_NAME, name);
                values.put(Peripheral.DeviceEntry.COLUMN_NAME_UUID, uuidString);
                values.put(Peripheral.DeviceEntry.COLUMN_NAME_WARNING_DISTANCE, warningDistance);
                values.put(Peripheral.DeviceEntry.COLUMN_NAME_WARNING_TIME, warningTime);
                values.put(Peripheral.DeviceEntry.COLUMN_NAME_WARNING_TIMESTAMP, warningTimestamp);
                values.put(Peripheral.DeviceEntry.COLUMN_NAME_DID, did);

                // Without a location, the stored coordinates are left as they were.
                if (location != null) {
                    values.put(Peripheral.DeviceEntry.COLUMN_NAME_LATITUDE, location.getLatitude());
                    values.put(Peripheral.DeviceEntry.COLUMN_NAME_LONGITUDE, location.getLongitude());

                }

                values.put(Peripheral.DeviceEntry.COLUMN_NAME_SEEN_AT, timestamp);

                String selection = DeviceEntry.COLUMN_NAME_UUID + " = ?";
                String[] selectionArgs = {uuidString};

                db.update(
                        DeviceEntry.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);

                db.close();

                lastDBUpdate = System.currentTimeMillis();
            }
        } else {
            System.err.println("MainActivity is not active and can't connect to db.");
        }
    }
}
