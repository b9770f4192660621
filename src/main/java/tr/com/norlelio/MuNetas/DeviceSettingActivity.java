/*
 * Shows one stored device's settings as a fixed eight-row list and lets the user edit them through
 * dialogs. loadSettings reads the device-table row for the uuid passed in the launching intent and
 * rebuilds the list. Each edit handler writes one column back by that uuid and copies the change
 * onto the live peripheral held by BackgroundConnectionService when that service is running. It
 * then calls loadSettings again so the list shows the stored value. The click handler picks a
 * setting by list position, so its position numbers depend on the order in which loadSettings adds
 * rows.
 */
package tr.com.norlelio.MuNetas;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DeviceSettingActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and used only by loadSettings; each edit method creates its own
     * DatabaseHandler and closes it after its single update.
     */
    private DatabaseHandler databaseHandler;
    /**
     * Key for every query, update and delete here and for the peripheral lookup, taken from the
     * intent extra "uuidString" before the first loadSettings call.
     */
    private String uuidString;
    private ListView listView;
    private SimpleAdapter listAdapter;
    /**
     * Backing list shared with listAdapter; loadSettings clears and refills this same instance, so
     * the adapter only needs notifyDataSetChanged rather than a new list.
     */
    private ArrayList<HashMap<String, Object>> values;
    /**
     * Device name cached by loadSettings so removeDeviceDB can show it in its toast after the row
     * is gone.
     */
    private String name;
    /**
     * Derived by loadSettings from the sign of warning_timestamp, and used to preselect the
     * warning spinner at position 3.
     */
    private boolean isWarningEnabled = false;
    /**
     * Last-seen coordinates cached by loadSettings for the map intent opened from row 6.
     */
    private double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        databaseHandler = new DatabaseHandler(this);

        listView = (ListView)findViewById(R.id.device_setting_list);
        // Must be read before loadSettings at the end of onCreate, because the query filters on
        // this value.
        uuidString = getIntent().getStringExtra("uuidString");

        // These keys must match the keys loadSettings puts in every row map; they bind each map to
        // the settingName and settingValue views of row_setting.
        String[] from = {"settingName", "settingValue"};
        values = new ArrayList<>();
        listAdapter = new SimpleAdapter (this, values, R.layout.row_setting, from, new int[]{R.id.settingName, R.id.settingValue});
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the row order built in loadSettings: 0 name, 1 uuid, 2 type, 3
                // warnings on, 4 warning time, 5 warning distance, 6 last seen, 7 remove.
                if (position == 0) {
                    // Change device name
                    AlertDialog.Builder alert = new AlertDialog.Builder(DeviceSettingActivity.this);

                    alert.setTitle(R.string.device_setting_name_change_request);

                    final EditText input = new EditText(DeviceSettingActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    alert.setView(input);

                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String newName = input.getText().toString();
                            // Length checking happens in changeName, so an empty or too-long entry
                            // still closes the dialog and only produces a toast.
                            changeName(newName);
                        }
                    });

                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();

                } else if (position == 1) {
                    // Nothing to change

                } else if (position == 2) {
                    // Device Type
                    String[] deviceTypeNames = new String[MainActivity.deviceTypes.size()];
                    // Spinner index equals the index in MainActivity.deviceTypes; the chosen index
                    // is stored as did, and loadSettings uses did to index that same list, so both
                    // must keep the same order.
                    for(int i = 0; i < deviceTypeNames.length; i++) {
                        deviceTypeNames[i] = MainActivity.deviceTypes.get(i).getName();
                    }
                    ArrayAdapter<String> adp = new ArrayAdapter<>(DeviceSettingActivity.this,
                            android.R.layout.simple_spinner_item, deviceTypeNames);

                    final Spinner sp = new Spinner(DeviceSettingActivity.this);
                    sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sp.setAdapter(adp);

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                    builder.setView(sp);
                    builder.setTitle(getString(R.string.please_select_device_type));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A local handler that shadows the field, opened only for this write
                            // and closed right after it.
                            DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
                            databaseHandler.changeDeviceType(uuidString, sp.getSelectedItemPosition());
                            databaseHandler.close();
                            if (BackgroundConnectionService.self != null) {
                                Peripheral peripheral = BackgroundConnectionService.self.getPeripheralWithUuid(uuidString);
                                // Keeps the live peripheral's did in step with the stored value so
                                // the service does not act on the old type.
                                peripheral.setDid(sp.getSelectedItemPosition());
                            }
                            loadSettings();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.create().show();

                } else if (position == 3) {
                    // Warning Preference
                    String[] preferences = new String[2];
                    preferences[0] = getString(R.string.disabled);
                    preferences[1] = getString(R.string.enabled);
                    ArrayAdapter<String> adp = new ArrayAdapter<>(DeviceSettingActivity.this,
                            android.R.layout.simple_spinner_item, preferences);

                    final Spinner sp = new Spinner(DeviceSettingActivity.this);
                    sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sp.setAdapter(adp);
                    // Preselects the current state read by the last loadSettings, so pressing OK
                    // without a change writes the same value back.
                    if (isWarningEnabled) {
                        sp.setSelection(1);
                    } else {
                        sp.setSelection(0);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                    builder.setView(sp);
                    builder.setTitle(getString(R.string.please_select_warning_prefence));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Spinner position 0 is the disabled entry and 1 the enabled entry,
                            // matching the order of the preferences array above.
                            if (sp.getSelectedItemPosition() == 0) {
                                setDeviceWarningPreference(false);
                            } else {
                                setDeviceWarningPreference(true);
                            }
                            loadSettings();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.create().show();

                } else if (position ==4) {
                    // Warning time
                    AlertDialog.Builder alert = new AlertDialog.Builder(DeviceSettingActivity.this);

                    alert.setTitle(R.string.device_setting_warning_time_change_request);

                    final EditText input = new EditText(DeviceSettingActivity.this);
                    // The numeric decimal keyboard only shapes input; changeWarningTime still
                    // filters the text with a pattern before storing it.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    alert.setView(input);

                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String warningTimeString = input.getText().toString();
                            // true asks for a success toast; rejected text is dropped without any
                            // message.
                            changeWarningTime(warningTimeString, true);
                        }
                    });

                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();

                } else if (position ==5) {
                    // Warning Distance
                    AlertDialog.Builder alert = new AlertDialog.Builder(DeviceSettingActivity.this);

                    alert.setTitle(R.string.device_setting_warning_distance_change_request);

                    final EditText input = new EditText(DeviceSettingActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    alert.setView(input);

                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String warningDistanceString = input.getText().toString();
                            changeWarningDistance(warningDistanceString, true);
                        }
                    });

                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();

                } else if (position ==6) {
                    // Last Seen

                    Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH,
                            "geo:%.4f,%.4f",
                            latitude, longitude));
                    // Builds a geo URI with four decimals and the ENGLISH locale, which keeps a
                    // dot as the decimal separator; for example, 41.01234 and 28.97654 become
                    // geo:41.0123,28.9765.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Restricts the intent to one maps app package, and the resolveActivity check
                    // below skips the launch when no installed activity can handle it.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }

                } else if (position == 7) {
                    // Remove device
                    AlertDialog.Builder alert = new AlertDialog.Builder(DeviceSettingActivity.this);

                    alert.setTitle(R.string.device_setting_remove_alert_title);
                    alert.setMessage(getString(R.string.device_setting_remove_warning_2));

                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Removal runs only after this confirmation; Cancel leaves the device
                            // untouched.
                            removeDevice();
                        }
                    });

                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();
                }
            }
        });

        // The first fill runs after the adapter and click listener are set, so the list appears
        // already bound.
        loadSettings();
    }

    /**
     * Rebuilds values from every device row whose uuid equals uuidString, appending eight maps per
     * row in the fixed order the click handler relies on. If no row matches, the list stays empty
     * and the cached fields keep their previous values.
     */
    private void loadSettings() {
        values.clear();
        SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();

        // Columns are read back by index 0 to 7 in exactly this order, so reordering this array
        // means changing every cursor getter below.
        String[] projection = {"name",
                "did",
                "warning_time",
                "warning_distance",
                "warning_timestamp",
                "latitude",
                "longitude",
                "seen_at"};

        String[] searchedUUID = new String[1];
        searchedUUID[0] = uuidString;
        Cursor cursor = sqLiteDatabase.query("device",
                projection,
                "uuid = ?",
                searchedUUID,
                null,
                null,
                "uuid DESC");

        while(cursor.moveToNext()) {
            name = cursor.getString(0);
            HashMap<String, Object> map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_device_name));
            map.put("settingValue", name);
            values.add(map);

            map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_device_uuid));
            map.put("settingValue", uuidString);
            values.add(map);

            map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_device_type));
            // The stored did is used directly as an index into MainActivity.deviceTypes, so it
            // must lie within that list's range.
            map.put("settingValue", MainActivity.deviceTypes.get(cursor.getInt(1)).getName());
            values.add(map);

            // A negative timestamp means warnings are off and zero or above means on;
            // setDeviceWarningPreference writes -1 or 0 to match this test.
            int warningTimestamp = cursor.getInt(4);
            map = new HashMap<>();
            map.put("settingName", getString(R.string.warnings_on));
            if (warningTimestamp < 0.0) {
                map.put("settingValue", getString(R.string.disabled));
                isWarningEnabled = false;
            } else {
                map.put("settingValue", getString(R.string.enabled));
                isWarningEnabled = true;
            }
            values.add(map);

            map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_warning_time));
            // Stored as a Double, so the row shows its text form, for example 5.0 for a stored 5.
            map.put("settingValue", cursor.getDouble(2));
            values.add(map);

            map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_warning_distance));
            map.put("settingValue", cursor.getDouble(3));
            values.add(map);

            // Cached for row 6, where they become the map URI.
            latitude = cursor.getDouble(5);
            longitude = cursor.getDouble(6);

            map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_last_seen));
            String seenAt = cursor.getString(7);
            // Null or a value shorter than two characters counts as never seen; otherwise the
            // stored text is placed into the last-seen format string.
            if (seenAt == null || seenAt.length() < 2) {
                map.put("settingValue", getString(R.string.device_never_seen));
            } else {
                map.put("settingValue", String.format(Locale.ENGLISH,
                        getString(R.string.device_setting_last_seen_time),
                        cursor.getString(7)));
            }
            values.add(map);

            map = new HashMap<>();
            map.put("settingName", getString(R.string.device_setting_remove));
            map.put("settingValue", getString(R.string.device_setting_remove_warning_1));
            values.add(map);
        }

        cursor.close();
        // Must follow the refill so the ListView redraws from the rebuilt list.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Accepts 1 to 31 characters; an empty name or a 32-character name is rejected with a toast
     * showing its length, 0 or 32, and nothing is stored.
     */
    private void changeName(String newName) {
        if ((newName.length() > 0) && (newName.length() < 32)) {
            // Builds its handler from MainActivity.self's application context rather than this
            // activity's, so that instance must exist when a name is saved.
            DatabaseHandler databaseHandler = new DatabaseHandler(MainActivity.self.getApplicationContext());
            SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", newName);
            sqLiteDatabase.update("device",
                    values,
                    "uuid = ?",
                    new String[]{ uuidString });
            databaseHandler.close();

            Toast.makeText(getApplicationContext(),
                    String.format(Locale.ENGLISH, getString(R.string.device_setting_name_change_succeed), newName),
                    Toast.LENGTH_LONG).show();

            // Update the device info on the active scan list
            if (BackgroundConnectionService.self != null) {
                Peripheral peripheral = BackgroundConnectionService.self.getPeripheralWithUuid(uuidString);
                // Updates the name on the live peripheral too, so the running scan list shows it
                // without a reload.
                peripheral.setName(newName);
            }

            // Reloads so row 0 shows the stored name and the name field is ready for the removal
            // toast.
            loadSettings();
        } else {
            Toast.makeText(getApplicationContext(),
                    String.format(getString(R.string.device_setting_name_invalid_length), newName.length()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Warnings are encoded in warning_timestamp rather than in a separate flag: -1 turns them off
     * and 0 turns them on, the sign that loadSettings tests.
     */
    private void setDeviceWarningPreference(boolean warningPreference) {
        int warningTimestamp = -1;
        if (warningPreference) {
            warningTimestamp = 0;
        }

        DatabaseHandler databaseHandler = new DatabaseHandler(
                getApplicationContext());
        SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("warning_timestamp", warningTimestamp);
        sqLiteDatabase.update("device",
                values,
                "uuid = ?",
                new String[]{ uuidString });
        databaseHandler.close();

        // Update the device info on the active scan list
        if (BackgroundConnectionService.self != null) {
            Peripheral peripheral = BackgroundConnectionService.self.getPeripheralWithUuid(uuidString);
            // Copies the same encoded value to the live peripheral so its state matches the
            // database.
            peripheral.setWarningTimestamp(warningTimestamp);
        }
        loadSettings();
    }

    /**
     * notify controls only the success toast; the database write, peripheral update and reload
     * happen only when the text passes the pattern.
     */
    private void changeWarningTime(String warningTimeString, boolean notify) {
        // Only a plain decimal number is stored; an empty string, a lone "." or another
        // non-number skips the update.
        if (warningTimeString.matches("\\d+\\.?\\d*|\\.\\d+")) {
            // Inputs such as "5", "5.", "2.5" and ".5" pass the pattern and parse to 5.0, 5.0, 2.5
            // and 0.5; "-1" fails because the pattern allows no sign, so no negative time is
            // stored.
            double warningTime = Double.parseDouble(warningTimeString);

            DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
            SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("warning_time", warningTime);
            sqLiteDatabase.update("device",
                                    values,
                                    "uuid = ?",
                                    new String[] { uuidString });
            databaseHandler.close();

            // Update the device info on the active scan list
            if (BackgroundConnectionService.self != null) {
                Peripheral peripheral = BackgroundConnectionService.self.getPeripheralWithUuid(uuidString);
                peripheral.setWarningTime(warningTime);
            }

            if (notify) {
                // The format string receives the parsed double rather than the typed text, so "5."
                // is reported from the value 5.0.
                Toast.makeText(getApplicationContext(),
                        String.format(Locale.ENGLISH,
                                getString(R.string.device_setting_warning_time_change_succeed),
                                warningTime),
                        Toast.LENGTH_LONG).show();
            }
            loadSettings();
        }
    }

    private void changeWarningDistance(String warningDistanceString, boolean notify) {
        // Uses the same pattern as changeWarningTime, so "12.5" is stored as 12.5 while "-3" or
        // "1e3" is dropped without a message.
        if (warningDistanceString.matches("\\d+\\.?\\d*|\\.\\d+")) {
            double warningDistance = Double.parseDouble(warningDistanceString);

            DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
            SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("warning_distance", warningDistance);
            sqLiteDatabase.update("device",
                    values,
                    "uuid = ?",
                    new String[] { uuidString });
            databaseHandler.close();

            // Update the device info on the active scan list
            if (BackgroundConnectionService.self != null) {
                Peripheral peripheral = BackgroundConnectionService.self.getPeripheralWithUuid(uuidString);
                // Keeps the live peripheral's distance in step with the stored one.
                peripheral.setWarningDistance(warningDistance);
            }

            if (notify) {
                Toast.makeText(getApplicationContext(),
                        String.format(Locale.ENGLISH,
                                getString(R.string.device_setting_warning_distance_change_succeed),
                                warningDistance),
                        Toast.LENGTH_LONG).show();
            }
            loadSettings();
        }
    }

    /**
     * The cloud callback calls removeDeviceDB whatever output string it receives, so the local
     * delete does not depend on the reply.
     */
    private void removeDevice() {
        CloudHandler cloudHandler = new CloudHandler(new AsyncResponse() {
            @Override
            public void processFinish(String output) {
                removeDeviceDB();
            }
        });
        // Both values come from the default shared preferences; a missing value comes back as
        // null.
        String username = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("username", null);
        String token = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("token", null);
        if (username != null && token != null) {
            // Sends the "rd" command with the account values and this device's uuid; the local
            // delete waits for processFinish.
            cloudHandler.execute("rd", username, token, uuidString);
        } else {
            // No stored account credentials, so only delete locally
            removeDeviceDB();
        }
    }

    /**
     * Deletes the device row or rows for uuidString. The disconnect, peripheral reload, toast and
     * exit happen only when at least one row was actually deleted; otherwise the screen stays open
     * and nothing else changes.
     */
    private void removeDeviceDB() {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = databaseHandler.getWritableDatabase();
        if (sqLiteDatabase.delete("device",
                "uuid = ?",
                new String[] { uuidString }) > 0) {
            if (BackgroundConnectionService.self != null) {
                Peripheral peripheral = BackgroundConnectionService.self.getPeripheralWithUuid(uuidString);
                if (peripheral.isConnected()) {
                    // Disconnects before closing the GATT handle, and only when the peripheral
                    // reports a connection and has a handle.
                    if (peripheral.getGatt() != null) {
                        peripheral.getGatt().disconnect();
                        peripheral.getGatt().close();
                    }
                }

                // Makes the service rebuild its peripheral list from the database, which no longer
                // holds this uuid.
                BackgroundConnectionService.self.loadPeripherals();
            }

            // Uses the name cached by the last loadSettings, because the row it came from has just
            // been deleted.
            Toast.makeText(getApplicationContext(),
                    String.format(Locale.ENGLISH, getString(R.string.device_setting_device_removed), name),
                    Toast.LENGTH_SHORT).show();
            // Leaves this screen, since its uuid no longer refers to a stored device.
            onBackPressed();
        }
        // Closed on both outcomes, whether or not a row was deleted.
        databaseHandler.close();
    }
}
