/*
 * Scans for Bluetooth LE devices advertising MuGattCallback.BATTERY_SERVICE and lists, by
 * advertised name, those the Peripheral check reports as unsaved. Tapping a row stops the scan and
 * starts a GATT connection. A main-thread Handler runnable ticks every 2 s, reads the volatile
 * flags the GATT callback sets, shows or times out the please-wait dialog, and otherwise empties
 * the list. Once connected, a dialog asks for a device name. The device is then stored through
 * DatabaseHandler, BackgroundConnectionService is told to reload, and the device is sent to the
 * cloud when credentials are stored. Scanning restarts whenever a dialog closes without a save.
 */
package tr.com.norlelio.MuNetas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class AddDeviceActivity extends AppCompatActivity {
    /**
     * Parallel to values: entry i of both lists is the same device, so a clicked list position
     * indexes this list directly.
     */
    protected ArrayList<Peripheral> peripherals;
    protected SimpleAdapter listAdapter;
    /**
     * Backing rows of listAdapter, each map holding "name" and "image" keys; the same list object
     * is given to the adapter, so changing it and notifying updates the view.
     */
    protected ArrayList<HashMap<String,Object>> values;
    /**
     * Placeholder row showing the "scan is running" text; clear() leaves it as the only row after
     * a device is saved.
     */
    private HashMap<String,Object> header;
    protected ListView listView;
    protected DatabaseHandler databaseHandler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * These flags are written by GATT and scan callbacks and by click handlers, and read by the
     * runnable on the main thread.
     */
    private volatile boolean isConnectionOccurred = false;
    private volatile boolean isConnectionRequested = false;
    private volatile boolean isConnectionPleaseWaitShown = false;
    /**
     * Milliseconds counted toward MAX_WAIT_TIME_FOR_CONNECTION, in 2000 ms steps per tick.
     */
    private volatile int connectionWaitTime = 0;
    private Peripheral connectionRequestedPeripheral= null;
    /**
     * Kept so a connection attempt that times out can be closed.
     */
    private BluetoothGatt connectionRequestedGatt = null;
    /**
     * Holds the connected device's Bluetooth name, passed in by the GATT callback.
     */
    private String uuid = "";
    private ProgressDialog pleaseWaitDialog=null;

    private Handler addDeviceActivityHandler;

    /**
     * Polls connection state once per tick: a completed connection is handled before a pending
     * request, and with neither, the list is emptied.
     */
    private Runnable addDeviceActivityRunnable= new Runnable() {
        @Override
        public void run() {
            try{
                if(isConnectionOccurred){
                    Log.e("MuRun","İsConnectionOccured:true");
                    isConnectionRequested = false;
                    isConnectionPleaseWaitShown = false;
                    clearPleaseWait(pleaseWaitDialog);

                    // Opens the naming dialog; the flag is reset after it, so the next tick does
                    // not open a second dialog.
                    AddDeviceActivity.this.onConnectionOccurred(uuid);
                    resetConnectionOccurred();
                    clearList();
                }else if(isConnectionRequested){
                    Log.e("MuRun","İsConnectionRequested:true");
                    // Trace: the click sets the counter to 0, and ticks 1 to 10 raise it to 20000.
                    // Tick 11 times out, roughly 20 to 22 s after the tap, depending on when the
                    // first tick falls.
                    if(connectionWaitTime >= MAX_WAIT_TIME_FOR_CONNECTION){
                        // The timeout acts only when a dialog exists; otherwise the flags stay set
                        // and are checked again on the next tick.
                        if(pleaseWaitDialog!=null){
                            Log.e("MuRun","MAX_WAIT_TIME_FOR_CONNECTION Expired:"+connectionWaitTime);
                            clearPleaseWait(pleaseWaitDialog);
                            // The attempt that never connected is released.
                            if (connectionRequestedGatt != null) connectionRequestedGatt.close();
                            AlertDialog.Builder builder= new AlertDialog.Builder(AddDeviceActivity.this);
                            builder.setMessage(getString(R.string.cannot_listen_the_device));
                            builder.setPositiveButton(getString(R.string.ok),null);
                            // Closing the failure alert is what restarts scanning after a timeout.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    startScan();
                                }
                            });
                            builder.show();
                            connectionWaitTime =0;
                            isConnectionRequested = false;
                            isConnectionPleaseWaitShown =false;
                        }
                    }else{
                        if(isConnectionPleaseWaitShown){
                            connectionWaitTime = connectionWaitTime+2000;
                        }else{
                            // When a request is raised without the dialog, it is shown here, and
                            // counting starts on the next tick.
                            isConnectionPleaseWaitShown = true;
                            pleaseWaitDialog = showPleaseWait();

                            if(connectionRequestedPeripheral!=null){
                            }
                            Log.e("MuRun","Trying to connect Mu Device");
                        }
                    }
                }else{
                    // While idle, each tick empties the list, so the rows shown come from scan
                    // batches reported since the last tick.
                    clearList();
                }
            }finally {
                // Reposting in finally keeps the loop alive even if a step throws; only onDestroy
                // removes it.
                addDeviceActivityHandler.postDelayed(addDeviceActivityRunnable, 2000);
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Clearing the static reference and the callbacks lets this instance be released. Removing
        // the runnable ends the 2 s loop.
        self = null;
        mScanCallback = null;
        mGattCallBack = null;
        if (addDeviceActivityHandler != null) {
            addDeviceActivityHandler.removeCallbacks(addDeviceActivityRunnable);
        }
        super.onDestroy();
    }

    /**
     * Set on create and resume, and cleared on pause and destroy.
     */
    static AddDeviceActivity self;
    /**
     * At 2000 ms per tick, this limit is ten increments of connectionWaitTime.
     */
    public final static int MAX_WAIT_TIME_FOR_CONNECTION = 20 * 1000;     // 20 sec.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self=this;
        setContentView(R.layout.activity_add_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        peripherals= new ArrayList<Peripheral>();
        values = new ArrayList<>();
        header=new HashMap<String,Object>();
        header.put("name",getString(R.string.scan_is_running));
        header.put("image","");
        final String[] from=new String[]{"name","image"};
        listAdapter= new SimpleAdapter(this,values,R.layout.row_peripheral,from,new int[]{R.id.name,R.id.image});
        databaseHandler= new DatabaseHandler(getApplicationContext());

        addDeviceActivityHandler = new Handler();
        // Calling run directly executes the first tick at once, which clears the still-empty
        // lists, and schedules the following ticks through the finally block.
        addDeviceActivityRunnable.run();

        listView = (ListView)findViewById(R.id.add_device_list_view);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Scanning stops before the connect attempt, and the position indexes peripherals.
                // This relies on peripherals and values holding the same rows in the same order.
                // The header row left after a save stands for no device.
                if (values.get(position) == header) return;
                stopScan();
                final Peripheral peripheral =peripherals.get(position);

                // The pending request and a shown dialog are recorded before connectGatt, so the
                // runnable starts counting toward the timeout on its next tick.
                isConnectionRequested = true;
                isConnectionOccurred = false;
                connectionWaitTime  = 0;
                connectionRequestedPeripheral = peripheral;
                isConnectionPleaseWaitShown = true;
                pleaseWaitDialog = showPleaseWait();
                Log.e("MuRun","Mu Device Selected");
                // autoConnect false asks for a direct connection attempt. The result arrives in
                // mGattCallBack, and the returned handle is kept for closing on timeout.
                connectionRequestedGatt = peripheral.getDevice().connectGatt(getApplicationContext(), false, mGattCallBack);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        self= this;
        // onStop nulls both callbacks, so they are recreated here before scanning; the returned
        // values are not used.
        getGattForAddDevice();
        getScannerForAddDevice();
        Log.i("Mu Logs","onResume");
        // A fresh list; startScan also clears values, so the two lists start out aligned.
        peripherals= new ArrayList<Peripheral>();
        if(bluetoothManager==null){
            bluetoothManager= (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter=bluetoothManager.getAdapter();
        // With no adapter, the user is told and the activity finishes.
        if(bluetoothAdapter==null){
            Toast.makeText(this,"Device Does Not Support BLueTooth",Toast.LENGTH_LONG).show();
            finish();
        }else{
            if(!bluetoothAdapter.isEnabled()){
                Intent enableBluetooth= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 is matched in onActivityResult, which finishes on cancel and
                // scans otherwise.
                startActivityForResult(enableBluetooth,1);
            }else{
                startScan();
            }
        }
    }

    /**
     * Guards against starting a second scan with the same callback.
     */
    boolean isScanStarted=false;
    private void startScan(){
        // A running scan is stopped first, which resets the flag so the start below goes ahead.
        if(isScanStarted){
            stopScan();
        }
        if(peripherals != null && values != null && listAdapter != null){
            peripherals.clear();
            values.clear();
            listAdapter.notifyDataSetChanged();
        }
        Log.i("Mu Logs","startScan");

        if(bluetoothAdapter==null){
            Log.i("Mu Logs","bluetoothAdapter == null");
        }else{
            BluetoothLeScannerCompat scanner =BluetoothLeScannerCompat.getScanner();
            if(scanner !=null){
                // With a 1500 ms report delay, results arrive in batches through
                // onBatchScanResults rather than one at a time through onScanResult.
                final ScanSettings settings= new ScanSettings.Builder().setReportDelay(1500L).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // Only advertisements that include this service UUID are reported.
                final ScanFilter   filter= new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MuGattCallback.BATTERY_SERVICE)).build();
                if(!isScanStarted){
                    scanner.startScan(Arrays.asList(filter),settings, mScanCallback);
                    isScanStarted=true;
                }
            }
        }
    }
    private void stopScan(){
        if(bluetoothManager==null){
            bluetoothManager= (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        // The adapter is refreshed here, although only the scanner is used below.
        bluetoothAdapter=bluetoothManager.getAdapter();

        BluetoothLeScannerCompat scanner =BluetoothLeScannerCompat.getScanner();
        // After onStop has nulled the callback, the stop call is skipped, but the flag is still
        // reset.
        if(scanner !=null && mScanCallback !=null){
            scanner.stopScan( mScanCallback);
        }
        isScanStarted=false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the static reference and stopping the scan happen whenever the screen leaves
        // the foreground.
        self= null;
        stopScan();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode ==1){
            if(resultCode == Activity.RESULT_CANCELED){
                finish();
            }else{
                startScan();
            }
        }
    }

    public void clearList() {
        peripherals.clear();
        values.clear();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Initial scan callback; onResume replaces it from createScanCallBack, which behaves the same,
     * once onStop has nulled it.
     */
    private ScanCallback mScanCallback= new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Each batch, empty or not, resets the connection wait counter.
            connectionWaitTime  = 0;

            if( !results.isEmpty()){
                Log.i("Mu-Logs","Mu Batch Scan Result");
                for(ScanResult result: results){
                    // Results with no advertised name are skipped, because the name is the only
                    // identifier used below.
                    if(result.getScanRecord().getDeviceName() != null){
                        Log.i("Mu-Logs","Device: "+result.getDevice().getAddress());
                        Log.i("Mu-Logs","DeviceName: "+result.getScanRecord().getDeviceName());

                        Peripheral peripheral= new Peripheral(result.getDevice(),databaseHandler);
                        peripheral.setName(result.getScanRecord().getDeviceName());
                        // The advertised name also serves as the uuid string, so saved-device
                        // checks and duplicate checks compare names.
                        peripheral.setUuidString(result.getScanRecord().getDeviceName());

                        // Devices the Peripheral reports as already saved are not offered again.
                        if(!peripheral.isSaved()){

                            boolean deviceFound=false;
                            for(Peripheral peripheralItem: peripherals){
                                // Names are compared ignoring case, so a device seen in several
                                // batches is listed once.
                                if(peripheralItem.getUuidString().equalsIgnoreCase(peripheral.getUuidString())){
                                    deviceFound=true;
                                    break;
                                }
                            }
                            if(!deviceFound){
                                peripherals.add(peripheral);
                                 // Added to both lists together, preserving the index alignment
                                 // the click handler relies on.
                                 values.add(peripheral.getDeviceMap());
                                 AddDeviceActivity.this.listAdapter.notifyDataSetInvalidated();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * On connection, hands the device name to connectionOccurred and then disconnects and closes
     * at once. The connection only proves the device is reachable; the runnable picks up the
     * result on its next tick.
     */
    private BluetoothGattCallback mGattCallBack= new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("Mu-Log","onConnectionStateChange -- Status:"+ status+"--New State:"+newState);
            if(newState == BluetoothGatt.STATE_CONNECTED){
                AddDeviceActivity.this.connectionOccurred( gatt.getDevice().getName());
                gatt.disconnect();
                gatt.close();
            }
        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("Mu-Log","onMtuChanged -- Status:"+ status+"--Mtu:"+mtu);
        }
    };

    protected void connectionOccurred(String uuid){
        // The name is written before the volatile flag that publishes it to the runnable.
        this.uuid = uuid;
        this.isConnectionOccurred=true;
    }
    /**
     * Called after the naming dialog opens, so the runnable's next tick does not repeat it.
     */
    private void resetConnectionOccurred(){
        this.isConnectionOccurred=false;
    }

    /**
     * Shared by every naming dialog, including reopened ones, and reset to false each time one
     * opens. The dismiss listener uses it to tell a save from a cancel.
     */
    boolean dialogIsPositive;
    protected void onConnectionOccurred(final String uuid) {
        dialogIsPositive=false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title uses the field, and the save uses the parameter; the runnable passes the field
        // as the parameter, so both hold the same name.
        builder.setTitle(getString(R.string.please_enter_device_name)+":"+this.uuid);
        // One-element arrays let the anonymous listeners write values declared in this method.
        final String[] deviceName= {""};
        // Set when this dialog hands over to a new one, so its dismissal does not restart scanning.
        final boolean[] isReopened = {false};
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deviceName[0] = input.getText().toString();
                // An empty name shows a toast and opens a fresh dialog with the same uuid.
                // isReopened keeps this dialog's dismissal from restarting the scan.
                if(deviceName[0].isEmpty()){
                    Toast.makeText(AddDeviceActivity.this,"Device Name can not be empty", Toast.LENGTH_LONG).show();
                    isReopened[0] = true;
                    onConnectionOccurred(uuid);
                }else{
                    dialogIsPositive =true;
                    // The rows are replaced by the header only; peripherals keeps its entries,
                    // which is why the click handler ignores the header row.
                    clear();
                    listAdapter.notifyDataSetChanged();
                    DatabaseHandler databaseHandler= new DatabaseHandler(getApplicationContext());
                    // Stores the typed name together with the connected device's name.
                    databaseHandler.addNewDeviceFromActivity(deviceName[0],uuid);
                    // Reloading and leaving through the back action happen only when a
                    // BackgroundConnectionService instance is running; otherwise this screen stays
                    // open.
                    if(BackgroundConnectionService.self!=null){
                        BackgroundConnectionService.self.loadPeripherals();
                        onBackPressed();
                    }
                    //If logged in, send the device to the Cloud Server
                    CloudHandler cloudHandler = new CloudHandler(new AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                        }
                    });
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String username = sharedPreferences.getString("username", null);
                    String password = sharedPreferences.getString("token", null);
                    if (username != null && password != null) {
                        // The "cp" request sends the stored username, the token and the device's
                        // Bluetooth name, not the name typed by the user.
                        cloudHandler.execute("cp", username, password, uuid);
                    }



                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Scanning restarts only when the dialog closes without a save and was not
                // replaced by a reopened dialog.
                if(!dialogIsPositive && !isReopened[0]){
                    startScan();
                }
            }
        });
        builder.show();
    }

    protected ProgressDialog showPleaseWait() {
        // Indeterminate progress dialog with an empty title; the caller keeps the returned dialog
        // so the runnable can dismiss it.
        return ProgressDialog.show(this,"",getString(R.string.please_wait_connection),true);
    }
    private void clearPleaseWait(ProgressDialog dialog) {
        // Null-safe, so the runnable can call it before any dialog has been shown.
        if(dialog!=null){
            dialog.dismiss();
        }

    }

    private void clear() {
        // After this, values holds only the header row, and the caller notifies the adapter.
        this.values.clear();
        values.add(header);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both callbacks are dropped here; onResume rebuilds them through the get methods below.
        mGattCallBack=null;
        mScanCallback=null;
    }

    private ScanCallback getScannerForAddDevice(){
        // Creates the callback only when it is missing, so an existing one is reused.
        if(this.mScanCallback==null ){
            this.mScanCallback= createScanCallBack();
        }
        return this.mScanCallback;
    }

    private BluetoothGattCallback getGattForAddDevice(){
        if(this.mGattCallBack == null ){
            this.mGattCallBack= this.createGattCallBack();
        }
        return this.mGattCallBack;
    }


    /**
     * Builds a GATT callback that behaves the same as the field initializer, for use after onStop
     * has nulled the field.
     */
    private BluetoothGattCallback createGattCallBack(){
        return new BluetoothGattCallback(){
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i("Mu-Log","onConnectionStateChange -- Status:"+ status+"--New State:"+newState);
                if(newState == BluetoothGatt.STATE_CONNECTED){
                    AddDeviceActivity.this.connectionOccurred( gatt.getDevice().getName());
                    gatt.disconnect();
                    gatt.close();
                }
            }


            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Log.i("Mu-Log","onMtuChanged -- Status:"+ status+"--Mtu:"+mtu);
            }
        };
    }

    /**
     * Builds a scan callback with the same batch handling as the field initializer; it reads
     * peripherals, values and listAdapter when each batch arrives.
     */
    private ScanCallback createScanCallBack(){
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

            }

            @Override
            public void onBatchScanResults(final List<ScanResult> results) {
                connectionWaitTime  = 0;

                if( !results.isEmpty()){
                    Log.i("Mu-Logs","Mu Batch Scan Result");
                    for(ScanResult result: results){
                        if(result.getScanRecord().getDeviceName() != null){
                            Log.i("Mu-Logs","Device: "+result.getDevice().getAddress());
                            Log.i("Mu-Logs","DeviceName: "+result.getScanRecord().getDeviceName());

                            Peripheral peripheral= new Peripheral(result.getDevice(),databaseHandler);
                            peripheral.setName(result.getScanRecord().getDeviceName());
                            peripheral.setUuidString(result.getScanRecord().getDeviceName());

                            if(!peripheral.isSaved()){

                                boolean deviceFound=false;
                                for(Peripheral peripheralItem: peripherals){
                                    if(peripheralItem.getUuidString().equalsIgnoreCase(peripheral.getUuidString())){
                                        deviceFound=true;
                                        break;
                                    }
                                }
                                if(!deviceFound){
                                    peripherals.add(peripheral);
                                    values.add(peripheral.getDeviceMap());
                                    AddDeviceActivity.this.listAdapter.notifyDataSetInvalidated();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };
    }
}
