/*
 * Shows one peripheral, picked from the background connection service's list by the "uuidString"
 * intent extra, across four swipeable tabs: proximity, map, battery and temperature. The activity
 * runs a UI refresh every second that updates the proximity tab through static view fields, which
 * the proximity fragment fills in when it builds its view. The fragments read the peripheral from
 * a static field of the activity. When a peripheral that was seen connected drops, the refresh
 * clears the proximity views and shows a dialog whose OK button runs the back action. The battery
 * and temperature tabs are filled only when their views are created, and the map tab requests
 * network location updates while its view exists.
 */
package tr.com.norlelio.MuNetas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

public class PeripheralTabBarActivity extends AppCompatActivity {

    /**
     * Set true on the first refresh that sees a connection and back to false once the
     * disconnection warning is shown, so the warning appears once per drop instead of every
     * second.
     */
    boolean isPreviouslyConnected = false; //indicates if peripheral is disconnected before.
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager; // The {@link ViewPager} that will host the section contents.

    /**
     * Static so the static fragment classes can read it; onCreate assigns it the listed peripheral
     * whose UUID matches the intent extra.
     */
    public static Peripheral peripheral; // Showing peripheral obj.

    // Views to be used during connection updates.
    protected static TextView proximityText;
    /**
     * Assigned by the battery tab when its view is built; the refresh runnable does not update
     * these two.
     */
    protected static TextView batteryText;
    protected static ImageView batteryImage;
    protected static ImageView proximityImage;
    /**
     * Assigned by the proximity tab; the disconnected branch of the refresh writes to it and to
     * proximityImage and proximityText without null checks, so it relies on the proximity view
     * having been built.
     */
    protected static ImageView buzzerImage;

    private Handler handler; // handler to refresh UI periodically
    private Runnable runnable; // refresh runnable
    private boolean connection = false;

    /**
     * The runnable posts itself again on every run, so removing the pending callback here is what
     * ends the loop; without it the refresh would keep running against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        //remove refresh jobs
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPreviouslyConnected = false;
        setContentView(R.layout.activity_peripheral_tab_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Attach tabs to view pager.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Set tab icons.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The adapter's getCount returns 4, so only indices 0 to 3 occur here; the order
            // matches the page order in getItem and getPageTitle.
            if (i == 0) tabLayout.getTabAt(i).setIcon(R.drawable.ic_length);
            else if (i == 1) tabLayout.getTabAt(i).setIcon(R.drawable.ic_map);
            else if (i == 2) tabLayout.getTabAt(i).setIcon(R.drawable.ic_battery);
            else if (i == 3) tabLayout.getTabAt(i).setIcon(R.drawable.ic_temperature);
            else tabLayout.getTabAt(i).setIcon(R.drawable.ic_about);
        }

        // Get peripheral that we are connecting to.
        String uuidString = getIntent().getStringExtra("uuidString");
        // The service instance must already exist here, because its list is read without a null
        // check. The first peripheral whose UUID matches the extra, ignoring case, wins. A missing
        // extra matches nothing, since equalsIgnoreCase returns false for null.
        for (Peripheral _peripheral : BackgroundConnectionService.self.peripherals) {
            if (_peripheral.getUuidString().equalsIgnoreCase(uuidString)) {
                peripheral = _peripheral;
                break;
            }
        }


        // Set action bar title.
        if (getSupportActionBar() != null) {
            if (peripheral != null)
                getSupportActionBar().setTitle(peripheral.getName());
            else
                getSupportActionBar().setTitle("ERROR");
        }

        // Start the refresh jobs of UI.
        handler = new Handler();
        // Runs on the main thread through the handler, so it may touch views directly; each run
        // handles either the connected case or a single connected-to-disconnected transition.
        runnable = new Runnable() {
            @Override
            public void run() {
                // The finally block queues the next run even when the body throws, so the loop
                // keeps going after a failed update.
                try {
                    if (peripheral != null && peripheral.isConnected()) {
                        // device is connected successfully.
                        if (!isPreviouslyConnected) {
                            isPreviouslyConnected = true;
                        }
                        // Only the proximity tab is refreshed, and only while it is selected and
                        // its views exist; battery and temperature keep the values read when their
                        // views were built.
                        if (tabLayout.getSelectedTabPosition() == 0 && proximityText != null && proximityImage != null) {

                            // Set proper proximity text.
                            proximityText.setText(peripheral.getProximityText());

                            // Set proper proximity image.
                            switch (peripheral.getProximityTag()) {
                                // An unknown proximity leaves whichever image was shown last.
                                case "UNK":
                                    break;
                                case "FAR":
                                    proximityImage.setImageResource(R.drawable.farimage);
                                    break;
                                case "NEAR":
                                    proximityImage.setImageResource(R.drawable.nearimage);
                                    break;
                                case "IMM":
                                    proximityImage.setImageResource(R.drawable.signalimage);
                                    break;
                                default:
                                    System.err.println("Impossible.");
                            }

                            // Set buzzer image
                            buzzerImage.setBackgroundResource(R.drawable.buzzer_animation);
                            buzzerImage.setScaleX(0.5F);
                            buzzerImage.setScaleY(0.5F);
                        }
                    } else {
                        // device is not connected.
                        if (isPreviouslyConnected) {

                            // Disable editing on device.
                            proximityImage.setImageDrawable(null);
                            // Clearing the images and disabling the buzzer view stops further taps
                            // from sending buzzer commands to a device that is gone.
                            buzzerImage.setImageDrawable(null);
                            buzzerImage.setEnabled(false);

                            proximityText.setText(getString(R.string.device_is_not_connected));

                            // Reset before the dialog, so later runs skip this branch until a new
                            // connection sets the flag again.
                            isPreviouslyConnected = false;

                            // Show disconnection warning.
                            showDisconnectionWarning();
                        }
                    }
                } finally {
                    // load again 1 second later.
                    handler.postDelayed(runnable, 1000);
                }
            }
        };
        // Start update jobs.
        runnable.run();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_peripheral_tab_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // settings button is clicked.
        if (id == R.id.action_settings) {
            openDeviceSettingActivity();
            return true;
        }
        // When disconnected only an information dialog appears; otherwise the camera screen
        // starts. Either way the method returns the superclass result rather than true.
        if(id==R.id.menuCamera){
            // Reads the static peripheral without a null check, so the menu expects onCreate to
            // have found one.
            if(!peripheral.isConnected()) {
                AlertDialog.Builder a_builder = new AlertDialog.Builder(this);
                a_builder.setMessage(getString(R.string.connect_to_use_camera));
                a_builder.setPositiveButton(getString(R.string.ok), null);

                a_builder.show();
            }else {
                startActivity(new Intent(getApplicationContext(), CameraActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Opens device setting activity to change device name.
    private void openDeviceSettingActivity() {
        // Passes the UUID under the same "uuidString" key that onCreate reads, so the settings
        // screen can find the same peripheral in the service list.
        Intent intent = new Intent(this, DeviceSettingActivity.class);
        intent.putExtra("uuidString", peripheral.getUuidString());
        startActivity(intent);
    }

    // Show disconnection alert dialog, goes back when OK is pressed.
    protected void showDisconnectionWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set title, message, positive button
        builder.setTitle(getString(R.string.device_disconnected_title));
        builder.setMessage(getString(R.string.device_disconnected_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Runs the activity's back action, leaving this screen after the user acknowledges
                // the disconnection.
                onBackPressed();
            }
        });

        builder.show();
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages. Each page is 1 of 4 different type: proximity, map, battery, temperature
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 1 yields the map fragment; every other position yields a placeholder with
         * section number position + 1. For example, position 2 gives section 3, which the
         * placeholder builds as the battery tab, and position 0 gives section 1, the proximity
         * tab.
         */
        @Override
        public Fragment getItem(int position) {
            // Return proper fragment for given page.
            // Page 0 is proximity, page 1 is map, page 2 is battery, page 3 is temperature.

            if (position == 1) {
                return MapViewFragment.newInstance();
            }
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // 4 pages for tabs: proximity, map, battery, temperature.
            return 4;
        }

        /**
         * Positions outside 0 to 3 leave the title null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.proximity);
                    break;
                case 1:
                    title = getString(R.string.map);
                    break;
                case 2:
                    title = getString(R.string.battery);
                    break;
                case 3:
                    title = getString(R.string.temperature);
                    break;


            }
            return title;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Fragments are re-created by the framework through this no-argument constructor, which is
         * why the section number travels in the arguments bundle instead.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The arguments bundle is kept when the framework re-creates the fragment, so
            // onCreateView can still read the section number afterwards.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;

            Bundle args = new Bundle();
            // Section numbers come from getItem as position + 1: 1 is proximity, 3 is battery and
            // 4 is temperature. Section 2 never reaches this class because position 1 is the map
            // fragment, and the default case inflates the proximity layout without wiring any
            // views.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 1: // Proximity tab
                    rootView = inflater.inflate(R.layout.content_peripheral, container, false);

                    // These assignments overwrite the static fields the activity's refresh reads,
                    // so a newly built proximity view replaces the references to any earlier one.
                    proximityText = (TextView) rootView.findViewById(R.id.proximityText);
                    proximityImage = (ImageView) rootView.findViewById(R.id.proximityImage);
                    proximityImage.setScaleX(0.9F);
                    proximityImage.setScaleY(0.9F);

                    buzzerImage = (ImageView) rootView.findViewById(R.id.buzzerImage);
                    buzzerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The cast expects the background to be the buzzer animation, which is
                            // set below when connected and on each connected refresh.
                            final AnimationDrawable buzzerAnimation = (AnimationDrawable) buzzerImage.getBackground();
                            // Whether the animation is running stands for whether the buzzer is
                            // on; the two branches keep this in step by changing the animation
                            // only when the command is accepted.
                            if (!buzzerAnimation.isRunning()) {
                                // Animation is stopped: turn the buzzer on and start the animation.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Disabling the view while the command is sent blocks
                                        // repeated taps; it is re-enabled whether or not the
                                        // command was accepted.
                                        buzzerImage.setEnabled(false);
                                        // One try: a refused command leaves the buzzer and its
                                        // animation as they were.
                                        boolean isAccepted = peripheral.setBuzzer(true);

                                        buzzerImage.setEnabled(true);
                                        if (isAccepted)
                                            buzzerAnimation.start();
                                    }
                                });
                            } else {
                                // Animation is running: turn the buzzer off and stop the animation.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buzzerImage.setEnabled(false);
                                        // One try: a refused command leaves the buzzer and its
                                        // animation as they were.
                                        boolean isAccepted = peripheral.setBuzzer(false);

                                        buzzerImage.setEnabled(true);
                                        if (isAccepted) {
                                            buzzerAnimation.stop();
                                            // Display always first image while reset.
                                            buzzerAnimation.selectDrawable(0);
                                        }
                                    }
                                });
                            }
                        }
                    });


                    if (peripheral.isConnected()) {
                        // Initial state of the page; later updates are done by the activity's refresh runnable.
                        proximityImage.setImageResource(R.drawable.nearimage);  //initialized
                        proximityText.setText(peripheral.getProximityText());

                        switch (peripheral.getProximityTag()) {
                            case "UNK":
                                break;
                            case "FAR":
                                proximityImage.setImageResource(R.drawable.farimage);
                                break;
                            case "NEAR":
                                proximityImage.setImageResource(R.drawable.nearimage);
                                break;
                            case "IMM":
                                proximityImage.setImageResource(R.drawable.signalimage);
                                break;
                            default:
                                System.err.println("Impossible.");
                        }

                        buzzerImage.setBackgroundResource(R.drawable.buzzer_animation);
                        buzzerImage.setScaleX(0.5F);
                        buzzerImage.setScaleY(0.5F);
                        // If the buzzer is already on, starting the animation makes the running
                        // animation match the buzzer state that the click handler relies on.
                        final AnimationDrawable buzzerAnimation = (AnimationDrawable) buzzerImage.getBackground();
                        if (peripheral.isBuzzerOn()) {
                            buzzerAnimation.start();
                        }
                    } else {
                        // Only the text is set; the buzzer keeps no animated background until a
                        // connected refresh adds one.
                        proximityText.setText(getString(R.string.device_is_not_connected));
                    }
                    break;
                case 3: // Battery tab
                    rootView = inflater.inflate(R.layout.content_battery, container, false);
                    batteryImage = (ImageView) rootView.findViewById(R.id.batteryImage);
                    batteryText = (TextView) rootView.findViewById(R.id.batteryText);
                    if (peripheral.isConnected()) {
                        // A single linear transform of the raw reading, compared against fixed
                        // bands below. For example, a raw 80 gives 30 × 80 − 2000 = 400, which
                        // falls in the 250 to 500 band; a raw 100 gives 1000, the top band.
                        int batteryLevel = 30 * peripheral.getBatteryLevel() - 2000;

                        String text = "";

                        // Any result below 250, including negative ones from low raw readings,
                        // lands in the lowest band.
                        if (batteryLevel < 250) {
                            batteryImage.setImageResource(R.drawable.battery0);
                            text = "0% - 25%";
                        } else if (batteryLevel < 500) {
                            batteryImage.setImageResource(R.drawable.battery1);
                            text = "25% - 50%";
                        } else if (batteryLevel < 750) {
                            text = "50% - 75%";
                            batteryImage.setImageResource(R.drawable.battery2);
                        } else {
                            text = "75% - 100%";
                            batteryImage.setImageResource(R.drawable.battery3);
                        }

                        batteryText.setText(text);
                    } else
                        batteryText.setText(getString(R.string.battery_not_available));

                    break;
                case 4: //temperature tab
                    rootView = inflater.inflate(R.layout.content_temperature, container, false);

                    final BarChart mChart = (BarChart) rootView.findViewById(R.id.temperatureChart);
                    final TextView temperatureText = (TextView) rootView.findViewById(R.id.temperatureText);

                    final TextView temperatureNotification = (TextView) rootView.findViewById(R.id.temperatureNotification);


                    // An empty no-data text keeps the chart blank when the disconnected branch
                    // sets no data.
                    mChart.setNoDataText("");
                    mChart.setTouchEnabled(false);

                    if (peripheral.isConnected()) {
                        // Read once here; this tab shows the value from when its view was built.
                        final int temperature = peripheral.getTemperature();

                        mChart.setDescription(null);
                        mChart.getLegend().setEnabled(false);
                        mChart.getXAxis().setEnabled(false);

                        mChart.getAxisRight().setEnabled(false);
                        YAxis leftAxis = mChart.getAxisLeft();

                        // Fixes the left axis at 0 to 80 with about four labels, and disables the
                        // right axis and x-axis so only the one bar and its scale show.
                        leftAxis.setAxisMaximum(80);
                        leftAxis.setLabelCount(4, false);
                        leftAxis.setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                // Appends the unit to the float label, so 20 shows as "20.0 °C".
                                return value + " °C";
                            }
                        });
                        leftAxis.setTextColor(Color.WHITE);
                        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);



                        leftAxis.setSpaceTop(100);
                        leftAxis.setAxisMinimum(0);
                        leftAxis.setAxisLineWidth(3);

                        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
                        // A single bar at x = 1 holds the reading.
                        yVals1.add(new BarEntry(1, temperature));

                        // If the chart already holds a data set, its values are replaced and the
                        // chart is notified; otherwise a new red data set is built and attached.
                        if (mChart.getData() != null &&
                                mChart.getData().getDataSetCount() > 0) {
                            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
                            set1.setValues(yVals1);
                            mChart.getData().notifyDataChanged();
                            mChart.notifyDataSetChanged();
                        } else {
                            BarDataSet set1 = new BarDataSet(yVals1, "");
                            set1.setColor(Color.RED);

                            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                            dataSets.add(set1);

                            BarData data = new BarData(dataSets);
                            data.setValueTextSize(10f);
                            data.setValueTextColor(Color.WHITE);
                            data.setBarWidth(0.9f);

                            mChart.setData(data);
                        }

                        // For a reading of 23 the text is "23 °C ± 2 °C".
                        String tempText = temperature + " °C" + " ± 2 °C";
                        temperatureText.setText(tempText);
                        // The notification is shown only when a reading is present and hidden
                        // while disconnected.
                        temperatureNotification.setVisibility(View.VISIBLE);
                    } else {
                        String tempText = getString(R.string.temp_not_available);
                        temperatureText.setText(tempText);
                        temperatureNotification.setVisibility(View.GONE);
                    }

                    break;
                default:
                    rootView = inflater.inflate(R.layout.content_peripheral, container, false);
                    break;
            }

            return rootView;
        }


    }

    /**
     * Hosts a map as a child fragment and, unless the disconnected peripheral has no usable last
     * location, passes network location updates and the map-ready callback to one LocationHandler
     * that also receives the page's progress bar; onDestroyView removes the location updates
     * requested for that view.
     */
    public static class MapViewFragment extends Fragment {

        /**
         * Both are set only in the branch that starts location updates, which lets onDestroyView
         * tell whether there is anything to remove.
         */
        LocationHandler locationHandler;
        LocationManager locationManager;

        public static MapViewFragment newInstance() {
            return new MapViewFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.content_map, container, false);

            // The map is added as a child fragment in this fragment's own container view,
            // R.id.map, through this fragment's child fragment manager. It replaces the map that
            // manager kept from an earlier view of this page.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map, mapFragment);
            fragmentTransaction.commit();

            // A disconnected peripheral without a known last location cannot be shown on the map.
            if (!peripheral.isConnected() && (peripheral.location == null || peripheral.location.getProvider().equalsIgnoreCase("no-location") ||
                    peripheral.location.getLatitude() == 0 && peripheral.location.getLongitude() == 0)) {
                // Reached only when disconnected and the stored location is null, has the
                // "no-location" provider, or sits exactly at latitude 0 and longitude 0. A
                // connected peripheral always takes the else branch.
                Toast.makeText(getContext(), getString(R.string.location_not_determined), Toast.LENGTH_LONG).show();
            } else {

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                ProgressBar markerProgress = (ProgressBar) rootView.findViewById(R.id.marker_progress);
                // The same handler receives both the location updates and the map-ready callback,
                // along with the page's progress bar.
                locationHandler = new LocationHandler(getContext(),markerProgress);

                // The map path proceeds if either fine or coarse location is granted; with
                // neither, getMapAsync is not called, so the handler never receives the map.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("LOCATION","LOCATION PERMISSON ERROR");
                }
                
                else {
                    Log.e("LOCATION","LOCATION FINE");
                    // A minimum time of 0 and a distance of 0 ask for every network fix; without
                    // an explicit looper, updates arrive on this thread's looper, here the main
                    // thread.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationHandler);
                    mapFragment.getMapAsync(locationHandler);
                }
            }
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The updates that onCreateView requested end with its view. Both fields are set only
            // in the branch that starts location updates, so this check skips removal when none
            // were requested.
            if (locationHandler != null && locationManager != null) {
                locationManager.removeUpdates(locationHandler);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

        }
    }

}
