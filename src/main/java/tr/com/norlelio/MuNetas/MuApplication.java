/*
 * Holds the process-wide Bluetooth callbacks: it creates one MuGattCallback and one MuScanCallback
 * on first request, and hands the application context to CloudHandler at startup.
 */
package tr.com.norlelio.MuNetas;

import android.app.Application;

public class MuApplication extends Application {

    private MuScanCallback muScanCallback = null;
    private MuGattCallback muGattCallback = null;

    @Override
    public void onCreate() {
        super.onCreate();
        CloudHandler.context = getApplicationContext();
    }

    public MuGattCallback getMuGattCallback() {
        if (muGattCallback == null) {
            muGattCallback = new MuGattCallback();
        }
        return muGattCallback;
    }



    public MuScanCallback getBluetoothScanCallback() {
        if (muScanCallback == null) {
            muScanCallback = new MuScanCallback();
        }
        // Rewired on each call, so the scan callback always reports connections to the shared GATT
        // callback.
        muScanCallback.setMuGattCallback(this.getMuGattCallback());
        return muScanCallback;
    }


}
