/*
 * Shows one peripheral, chosen by the "uuidString" extra, from the peripherals held by
 * BackgroundConnectionService. It starts service discovery and then posts a runnable every second
 * that shows the proximity text and battery level and reads the battery characteristic. The
 * runnable keeps rescheduling itself until onDestroy removes it. A switch drives the buzzer
 * through the IO data characteristic, which is looked up on first use.
 */
package tr.com.norlelio.MuNetas;

import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.UUID;

public class PeripheralActivity extends AppCompatActivity {

    @Deprecated
    private Switch buzzerSwitch;
    private ImageView proximityImage;
    private TextView proximityText;

    protected static final UUID IO_SERVICE = UUID.fromString("f0001110-0451-4000-b000-000000000000");
    protected static final UUID IO_DATA = UUID.fromString("f0001111-0451-4000-b000-000000000000");

    /**
     * Standard Bluetooth Battery Service and its one-byte Battery Level characteristic.
     */
    protected static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    protected static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    protected static final UUID KEY_SERVICE = UUID.fromString("f0001120-0451-4000-b000-000000000000");
    protected static final UUID KEY_CHARACTERISTIC = UUID.fromString("f0001121-0451-4000-b000-000000000000");

    /**
     * Standard Health Thermometer service and its Temperature Measurement characteristic.
     */
    protected static final UUID TEMPERATURE_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    protected static final UUID TEMPERATURE_CHARACTERISTIC = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");

    private Peripheral peripheral;

    private Handler proximityHandler;
    private Runnable proximityRunnable;

    /**
     * Last battery value taken from the cached characteristic, shown next to the proximity text; 0
     * until a one-byte value arrives.
     */
    private int batteryLevel = 0;

    private String lastProximityImageTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peripheral);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        proximityImage = (ImageView) findViewById(R.id.proximityImage);
        proximityText = (TextView) findViewById(R.id.proximityText);
        buzzerSwitch = (Switch) findViewById(R.id.buzzerSwitch);

        // The uuid is matched without regard to case; if none matches, peripheral stays null and
        // the screen shows "ERROR" as its title.
        String uuid = getIntent().getStringExtra("uuidString");

        for (Peripheral candidate : BackgroundConnectionService.self.peripherals) {
            if (candidate.getUuidString().equalsIgnoreCase(uuid)) {
                peripheral = candidate;
                break;
            }
        }

        // A uuid that matches no peripheral, or a peripheral without a gatt, discovers nothing.
        if (peripheral != null && peripheral.getGatt() != null)
            peripheral.getGatt().discoverServices();

        proximityHandler = new Handler();

        proximityRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (peripheral != null) {
                        proximityText.setText(peripheral.getProximityText() + " battery: " + batteryLevel);

                        // Remembers the tag last seen so the switch below only runs when the tag
                        // has changed.
                        if (peripheral.getProximityTag() != lastProximityImageTag) {
                            lastProximityImageTag = peripheral.getProximityTag();

                            switch (peripheral.getProximityTag()) {
                                case "UNK":
                                    break;
                                case "FAR":
                                    break;
                                case "NEAR":
                                    break;
                                case "IMM":
                                    break;
                                default:
                                    System.err.println("Impossible.");
                                    break;
                            }
                        }

                        // Battery reads need an open gatt; without one the text is still
                        // refreshed.
                        if (peripheral.getGatt() != null)
                            readBatteryLevel();
                    }

                } finally {
                    // Rescheduling in finally keeps the one-second loop alive even when the body
                    // throws.
                    proximityHandler.postDelayed(proximityRunnable, 1000);
                }
            }
        };

        // Running once directly gives an immediate first refresh instead of waiting one second.
        proximityRunnable.run();

        buzzerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean mode) {
                buzzer(mode);
            }
        });

        if (getSupportActionBar() != null) {
            if (peripheral != null)
                getSupportActionBar().setTitle(peripheral.getName());
            else
                getSupportActionBar().setTitle("ERROR");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-rescheduling loop; without this it keeps running after the activity is
        // gone.
        proximityHandler.removeCallbacks(proximityRunnable);
    }

    /**
     * Writes 0x04 to switch the buzzer on and 0x00 to switch it off, once the characteristic is
     * known.
     */
    private void buzzer(boolean mode) {
        // Without a gatt the buzzer is not available either.
        if (peripheral.ioDataCharacteristic == null || peripheral.getGatt() == null) {
            BluetoothGattService ioService = peripheral.getGatt() == null ? null : peripheral.getGatt().getService(IO_SERVICE);
            if (ioService != null)
                peripheral.ioDataCharacteristic = ioService.getCharacteristic(IO_DATA);
            else
                Toast.makeText(getApplicationContext(), R.string.toast_message_buzzer_is_not_available, Toast.LENGTH_SHORT).show();

            // Nothing was written on this call, so a switch turned on is set back off.
            // setChecked(false) calls this method again with mode false, and if the lookup just
            // succeeded that call writes 0x00, so the user has to switch it on again.
            if (mode)
                buzzerSwitch.setChecked(false);
        } else {
            if (mode) {
                peripheral.ioDataCharacteristic.setValue(new byte[]{0x04});
                peripheral.getGatt().writeCharacteristic(peripheral.ioDataCharacteristic);
            } else {
                peripheral.ioDataCharacteristic.setValue(new byte[]{0x00});
                peripheral.getGatt().writeCharacteristic(peripheral.ioDataCharacteristic);
            }
        }
    }

    /**
     * The first call looks up the characteristic and requests a read. Later calls only take the
     * value cached on the characteristic, which the asynchronous read fills in.
     */
    private void readBatteryLevel() {
        if (peripheral.batteryLevelCharacteristic == null) {
            BluetoothGattService batteryService = peripheral.getGatt().getService(BATTERY_SERVICE);

            if (batteryService != null) {
                peripheral.batteryLevelCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);

                if (peripheral.batteryLevelCharacteristic != null) {
                    // The read result arrives later, so the getValue check just below usually
                    // still sees the old cached value.
                    peripheral.getGatt().readCharacteristic(peripheral.batteryLevelCharacteristic);

                    if (peripheral.batteryLevelCharacteristic.getValue() != null) {
                        System.out.println("value " + Arrays.toString(peripheral.batteryLevelCharacteristic.getValue()));
                    } else {
                        System.out.println("value is null");
                    }
                } else {
                    System.out.println("characteristic is null");
                }
            } else {
                System.out.println("battery service is nul");
            }
        } else {
            byte[] value = peripheral.batteryLevelCharacteristic.getValue();
            System.out.println(Arrays.toString(value));

            // Only a one-byte value is taken as the battery level, which for the standard
            // characteristic is a percentage from 0 to 100.
            if (value != null && value.length == 1)
                batteryLevel = value[0];
        }
    }

}
