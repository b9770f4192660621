/*
 * Handles GATT events for the peripherals saved in BackgroundConnectionService.self.peripherals,
 * matching each event to a peripheral whose UUID string equals the device name, ignoring case.
 * Connection changes set the peripheral's connected flag and its gatt, then refresh mainActivity.
 * Service discovery stores the characteristics and enables key and temperature notifications,
 * chaining the descriptor writes and a temperature read through onDescriptorWrite, since only one
 * request runs at a time. Reads and notifications store the battery level and temperature. Key
 * notifications either take a picture while CameraActivity.self exists, or drive a press-counting
 * state machine that sends a delayed button warning for one press and a panic request for two.
 * This state is shared by every device using this one instance, and the timer thread reads the
 * volatile fields.
 */
package tr.com.norlelio.MuNetas;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MuGattCallback extends BluetoothGattCallback {

    protected final UUID IO_SERVICE = UUID.fromString("f0001110-0451-4000-b000-000000000000");
    protected final UUID IO_DATA = UUID.fromString("f0001111-0451-4000-b000-000000000000");

    protected final static UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    protected final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    protected final UUID KEY_SERVICE = UUID.fromString("f0001120-0451-4000-b000-000000000000");
    protected final UUID KEY_CHARACTERISTIC = UUID.fromString("f0001121-0451-4000-b000-000000000000");

    protected final UUID TEMPERATURE_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    protected final UUID TEMPERATURE_CHARACTERISTIC = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");

    private MainActivity mainActivity;

    /**
     * Set true by a second press from the same device within the window. The warning timer reads
     * it on its own thread, so a pending single-press warning is skipped.
     */
    private volatile boolean isPanic = false;
    /**
     * 0 when no sequence is running, 1 after the first press, then incremented for each press from
     * the same device within the window. It is reset to 0 after a warning, a panic request, a
     * timeout or a release from another device.
     */
    private volatile int buttonPressedCount = 0;
    /**
     * Time of the last release of a counted press; the next press must follow within
     * PANIC_BUTTON_RELEASE_TIME_DIFF to keep counting.
     */
    private long buttonReleasedTime = 0;
    /**
     * Time of the latest counted press; the warning timer compares its own copy with this to see
     * whether a newer press came after it.
     */
    private volatile long buttonPressedTime = 0;
    /**
     * Name of the device that made the latest counted press; a press or release from another name
     * restarts or resets the count.
     */
    private String buttonPressedDeviceID = "";

    /**
     * Milliseconds allowed between a release and the next press; it also sets the warning delay,
     * 1500 + 1500 / 2 = 2250 ms.
     */
    private long PANIC_BUTTON_RELEASE_TIME_DIFF = 1500;
    /**
     * A single press held for less than this many milliseconds counts as short.
     */
    private final long PANIC_BUTTON_TIME_DIFF = 1500;
    /**
     * Number of presses in one sequence that triggers the panic request.
     */
    private final int PANIC_BUTTON_PRESSED_COUNT = 2;


    /**
     * May stay null; UI refreshes are then skipped.
     */
    void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // Only the first matching peripheral is updated. Besides the distance estimate from the
        // RSSI, it also takes the device and gatt from this callback.
        for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
            if (peripheral.getUuidString().equalsIgnoreCase(gatt.getDevice().getName())) {
                peripheral.calculateAccuracy(rssi);
                peripheral.setDevice(gatt.getDevice());
                peripheral.setGatt(gatt);

                Log.i("Mu-Logs", "MuGattCallBack:onReadRemoteRssi: " + rssi + ": " + gatt.getDevice().getName());
                break;
            }
        }
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        System.out.println("Conn state changed: " + newState + " 0");
        // On disconnect, the gatt is closed and the peripheral is cleared, so reconnecting needs a
        // new connectGatt, such as the one MuScanCallback makes on a later scan result.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            System.out.println("IVE DISCONNECTED!");
            for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                if (peripheral.getUuidString().equalsIgnoreCase(gatt.getDevice().getName())) {
                    peripheral.setConnected(false);
                    // A dropped link is no longer seen: the service's loop then warns once.
                    peripheral.setGatt(null);
                    gatt.close();
                    // Cleared on both outcomes; MuScanCallback sets it before starting a
                    // connection. A device that matches no saved peripheral changes nothing.
                    peripheral.isInProgress = false;
                    if (mainActivity != null) {
                        mainActivity.updatePeripheralValues();
                    }
                    return;
                }
            }
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                if (peripheral.getUuidString().equalsIgnoreCase(gatt.getDevice().getName())) {
                    peripheral.setConnected(true);
                    peripheral.setGatt(gatt);
                    peripheral.isInProgress = false;
                    if (mainActivity != null) {
                        mainActivity.updatePeripheralValues();
                    }
                    return;
                }
            }
        }
    }


    // discovering services when connected
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Peripheral peripheral = null;
        // With no break, the last matching peripheral is the one used.
        for (Peripheral _peripheral : BackgroundConnectionService.self.peripherals) {
            if (_peripheral.getUuidString().equalsIgnoreCase(gatt.getDevice().getName())) {
                peripheral = _peripheral;
            }
        }
        if (peripheral == null) {
            System.err.println("I connected to a device which is not SAVED!");
        } else {
            // Each service is optional; a missing one leaves that characteristic on the peripheral
            // as it was.
            BluetoothGattService ioService = gatt.getService(PeripheralActivity.IO_SERVICE);
            if (ioService != null) {
                peripheral.setIoDataCharacteristic(ioService.getCharacteristic(PeripheralActivity.IO_DATA));
            }

            BluetoothGattService batteryService = gatt.getService(PeripheralActivity.BATTERY_SERVICE);
            if (batteryService != null) {
                peripheral.setBatteryLevelCharacteristic(batteryService.getCharacteristic(PeripheralActivity.BATTERY_LEVEL_CHARACTERISTIC));
            }

            // enable notifications for key presses
            BluetoothGattService keyService = gatt.getService(PeripheralActivity.KEY_SERVICE);
            if (keyService != null) {
                BluetoothGattCharacteristic keyCharacteristic = keyService.getCharacteristic(PeripheralActivity.KEY_CHARACTERISTIC);
                // Turning notification on locally is not enough: writing ENABLE_NOTIFICATION_VALUE
                // to the standard Client Characteristic Configuration descriptor (0x2902) tells
                // the device to send them. The key characteristic and this descriptor must both
                // exist here.
                gatt.setCharacteristicNotification(keyCharacteristic, true);

                UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = keyCharacteristic.getDescriptor(uuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }

            BluetoothGattService temperatureService = gatt.getService(PeripheralActivity.TEMPERATURE_SERVICE);
            if (temperatureService != null) {
                BluetoothGattCharacteristic temperatureCharacteristic = temperatureService.getCharacteristic(PeripheralActivity.TEMPERATURE_CHARACTERISTIC);
                peripheral.setTemperatureCharacteristic(temperatureCharacteristic);

                // The value is set even when the write is deferred, because onDescriptorWrite
                // fetches this descriptor again from the same characteristic and writes it without
                // setting a value.
                gatt.setCharacteristicNotification(temperatureCharacteristic, true);
                UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = temperatureCharacteristic.getDescriptor(uuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // One GATT request runs at a time: after a key descriptor write this write, and
                // after it the read, start from onDescriptorWrite.
                if (keyService == null)
                    gatt.writeDescriptor(descriptor);
            }
        }
    }


    // The temperature descriptor is written once the key one is, then the temperature is read;
    // the read triggers onCharacteristicRead, which stores the temperature.
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // The status is not checked, so the chain moves on after a failed write too. The key
        // characteristic is matched by UUID and the temperature one by reference.
        BluetoothGattService temperatureService = gatt.getService(PeripheralActivity.TEMPERATURE_SERVICE);
        if (temperatureService != null) {
            BluetoothGattCharacteristic temperatureCharacteristic = temperatureService.getCharacteristic(PeripheralActivity.TEMPERATURE_CHARACTERISTIC);
            if (descriptor.getCharacteristic().getUuid().equals(PeripheralActivity.KEY_CHARACTERISTIC))
                gatt.writeDescriptor(temperatureCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")));
            else if (descriptor.getCharacteristic() == temperatureCharacteristic)
                gatt.readCharacteristic(temperatureCharacteristic);
        }
    }


    // when any characteristic is read
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // A failed read leaves the stored values as they were.
        if (status != BluetoothGatt.GATT_SUCCESS)
            return;
        for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
            if (peripheral.getUuidString().equalsIgnoreCase(gatt.getDevice().getName())) {
                // The first byte is taken as a signed value, so it ranges from -128 to 127. A
                // battery read is followed by a temperature read on the peripheral's gatt. Every
                // other characteristic's first byte is stored as the temperature.
                if (characteristic.getUuid().equals(PeripheralActivity.BATTERY_LEVEL_CHARACTERISTIC)) {
                    peripheral.setBatteryLevel(characteristic.getValue()[0]);
                    BluetoothGattCharacteristic temperatureCharacteristic = peripheral.getTemperatureCharacteristic();
                    if (temperatureCharacteristic != null) {
                        peripheral.getGatt().readCharacteristic(temperatureCharacteristic);
                    }
                } else {
                    peripheral.setTemperature(characteristic.getValue()[0]);
                }
                break;
            }
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }


    // listener for physical buttons on mu
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        System.out.println("a characteristic is changed.");
        super.onCharacteristicChanged(gatt, characteristic);
        // A first byte of 1 is a press; any other value is a release.
        if (characteristic.getUuid().equals(PeripheralActivity.KEY_CHARACTERISTIC)) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                if (value[0] == 1) {
                    // While the camera screen is open, a press only takes a picture, and the
                    // release is ignored, leaving the count untouched.
                    if(CameraActivity.self!=null){
                        CameraActivity.self.takePicture();
                    }else {
                        if (buttonPressedCount == 0) {
                            buttonPressedCount = 1;
                            isPanic = false;
                        } else {
                            // A press more than 1500 ms after the last release ends the sequence
                            // and returns without recording this press, so it starts nothing. For
                            // example, with a release at 0 and a press at 2000, 2000 > 1500 drops
                            // that press, and the press after it counts as the first.
                            if ((System.currentTimeMillis() - buttonReleasedTime) > PANIC_BUTTON_RELEASE_TIME_DIFF) {
                                buttonPressedCount = 0;
                                isPanic = false;
                                return;
                            } else {
                                // Within the window, a press from the same device raises the
                                // count, to 2 after one earlier press. A press from another device
                                // starts a new count at 1.
                                if (buttonPressedDeviceID.equalsIgnoreCase(gatt.getDevice().getName())) {
                                    buttonPressedCount++;
                                    isPanic = true;
                                } else {
                                    buttonPressedCount = 1;
                                    isPanic = false;
                                }
                            }
                        }
                        // Recorded for every counted press; the release handling below measures
                        // from these.
                        buttonPressedTime = System.currentTimeMillis();
                        buttonPressedDeviceID = gatt.getDevice().getName();

                    }
                } else {
                    if(CameraActivity.self!=null){

                    }else{
                        // No sequence is running, for example after a press dropped above, so the
                        // release does nothing.
                        if (buttonPressedCount == 0) {
                            isPanic = false;
                        } else {
                            // Starts the window in which a further press keeps counting.
                            buttonReleasedTime = System.currentTimeMillis();
                            if (buttonPressedDeviceID.equalsIgnoreCase(gatt.getDevice().getName())) {
                                if (buttonPressedCount == 1) {
                                    // After a single press is released, a single-press warning is
                                    // sent 2250 ms later (1500 + 750) unless a second press set
                                    // isPanic first or a newer press started another sequence. The
                                    // timer's thread ends after its one run.
                                    final Timer panicTimer = new Timer();
                                    final long pressedTime = buttonPressedTime;
                                    panicTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            panicTimer.cancel();
                                            if (!isPanic && pressedTime == buttonPressedTime) {
                                                buttonPressedCount = 0;
                                                if (BackgroundConnectionService.self != null) {
                                                    BackgroundConnectionService.self.warn(BackgroundConnectionService.WARNING_TYPE_BUTTON, "Mu", BackgroundConnectionService.self.getString(R.string.button_is_pressed));
                                                } else {
                                                    System.out.println("background service is not active.");
                                                }
                                            }
                                        }
                                    }, PANIC_BUTTON_RELEASE_TIME_DIFF+PANIC_BUTTON_RELEASE_TIME_DIFF/2);
                                }
                                // For example, a press at 0 and a release at 400: 400 < 1500 with
                                // a count of 1 leaves only the warning timer pending. A second
                                // press at 900 (500 ms after the release) makes the count 2, and
                                // its release takes the panic branch. A single press held for 1500
                                // ms or longer has a count of 1, not 2, so it also leaves only the
                                // timer.
                                if ((System.currentTimeMillis() - buttonPressedTime) < PANIC_BUTTON_TIME_DIFF && buttonPressedCount == 1) {
                                    isPanic = false;
                                } else {
                                    if (buttonPressedCount == PANIC_BUTTON_PRESSED_COUNT) {
                                        // try to send panic mail
                                        boolean isPanicButtonActivated = PreferenceManager.getDefaultSharedPreferences(BackgroundConnectionService.self.getBaseContext()).getBoolean("isPanicButtonActivated", false);
                                        if (isPanicButtonActivated) {
                                            CloudHandler cloudHandler = new CloudHandler(new AsyncResponse() {
                                                @Override
                                                public void processFinish(String output) {
                                                    System.out.println("I sent the panic mail.");
                                                }
                                            });
                                            // The request is sent only when both a username and a
                                            // token are stored. The temperature comes from the
                                            // peripheral that was pressed, or 0 when none matches.
                                            String username = PreferenceManager.getDefaultSharedPreferences(BackgroundConnectionService.self.getBaseContext()).getString("username", null);
                                            String token = PreferenceManager.getDefaultSharedPreferences(BackgroundConnectionService.self.getBaseContext()).getString("token", null);
                                            int temperature = 0;
                                            for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                                                if (peripheral.getUuidString().equalsIgnoreCase(gatt.getDevice().getName())) {
                                                    temperature = peripheral.getTemperature();
                                                    break;
                                                }
                                            }
                                            if (username != null && token != null) {
                                                cloudHandler.execute("panic", username, token, Integer.toString(temperature));
                                            }
                                        } else {
                                            System.err.println("panic is not actived sorry:(");
                                        }
                                        // Reset whether or not a request was sent; isPanic stays
                                        // true, so the pending single-press warning is still
                                        // skipped.
                                        buttonPressedCount = 0;
                                    }
                                }
                            } else {
                                // A release from a device other than the one that pressed ends the
                                // sequence.
                                buttonPressedCount = 0;
                                isPanic = false;
                            }
                        }
                    }
                }
            }
        } else if (characteristic.getUuid().equals(PeripheralActivity.TEMPERATURE_CHARACTERISTIC)) {
            // A temperature notification is stored as a read temperature is.
            onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }
    }
}
