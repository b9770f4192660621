/*
 * Connects to saved peripherals found by a BLE scan. Each named scan result is matched to a
 * peripheral whose UUID string equals the device name, ignoring case. The match gets the device,
 * is unhidden and marked in progress, and a GATT connection is started that reports to the
 * MuGattCallback set through setMuGattCallback. Batch results and scan failures are only logged.
 */
package tr.com.norlelio.MuNetas;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

public class MuScanCallback extends ScanCallback {

    private MuGattCallback muGattCallback;

    /**
     * Must be called before scanning starts, since connectGatt passes this callback;
     * MuApplication.getBluetoothScanCallback does so.
     */
    public void setMuGattCallback(MuGattCallback muGattCallback) {
        this.muGattCallback = muGattCallback;
    }

    MuScanCallback() {
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        // Matching uses the device name, so nameless devices can never match a peripheral.
        if (bluetoothDevice.getName() != null) {
            Log.i("Mu-Logs", "MuScanCallBack: I will consider the device " + bluetoothDevice.getName());
            for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                if (peripheral.getUuidString().equalsIgnoreCase(result.getDevice().getName())) {
                    peripheral.setDevice(result.getDevice());
                    peripheral.hidden = false;
                    peripheral.isInProgress = true;
                    // autoConnect false asks for a direct connection attempt now rather than
                    // waiting in the background. Only the first matching peripheral is connected.
                    result.getDevice().connectGatt(BackgroundConnectionService.self.getApplicationContext(), false, muGattCallback);
                    return;
                }
            }
        }else{
            Log.i("Mu-Logs", "MuScanCallBack: Ignoring device (device name NULL)");
        }
    }


    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            Log.i("ScanResult - Results", result.toString());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("Scan Failed", "Error Code: " + errorCode);
    }
}
