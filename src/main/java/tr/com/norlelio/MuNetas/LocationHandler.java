/*
 * Shows the selected peripheral's position on a Google Map as a marker titled with its name,
 * inside a 100 m circle, and keeps a static copy of that position for other classes. The
 * constructor connects a GoogleApiClient for the fused location API. onConnected and onMapReady
 * can arrive in either order, and drawing happens in whichever comes second, because moveMarker
 * needs both a location and the map. While PeripheralTabBarActivity.peripheral is connected, each
 * onLocationChanged writes the new fix into both the peripheral and the static field, glides the
 * marker there, recenters the camera and redraws the circle.
 */
package tr.com.norlelio.MuNetas;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    /**
     * Used for the permission checks and the toast; the API client is built on the application
     * context instead.
     */
    private Context context;
    private GoogleApiClient googleApiClient;
    private GoogleMap googleMap;
    /**
     * At most one marker and one circle are kept on the map; each redraw removes the old ones
     * through these references first.
     */
    private Marker marker;
    private ProgressBar progressBar;
    /**
     * Static, so it is shared by every instance and outlives this one. It is written by
     * onConnected, onLocationChanged and onLocationChangedd, and onMapReady reads it to seed the
     * peripheral's location.
     */
    protected static Location location;
    private Circle circle;

    /**
     * Returns the last location shown, or null before any location has been set.
     */
    public static Location getLocation(){
        return location;
    }


    public LocationHandler(Context context, ProgressBar progressBar) {
        this.context = context;
        googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect() returns at once; onConnected or onConnectionFailed reports the outcome later.
        googleApiClient.connect();
        this.progressBar = progressBar;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Either fine or coarse permission is enough; without one, or without a peripheral, nothing
        // happens and the progress bar stays hidden.
        if (PeripheralTabBarActivity.peripheral != null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            progressBar.setVisibility(View.VISIBLE);
            if (PeripheralTabBarActivity.peripheral.isConnected()) {
                // With the device connected it is near the phone, so the phone's last fused fix
                // stands for it, and the peripheral's stored location is the fallback. When the
                // device is disconnected, only its stored location is used: the last place
                // onLocationChanged recorded while it was still connected.
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location == null) {
                    location = PeripheralTabBarActivity.peripheral.location;
                }
                moveMarker();
            } else {
                location = PeripheralTabBarActivity.peripheral.location;
                moveMarker();
            }
            Log.e("LOCATION", "location is onCOnnected.!+S+S");
        }
    }

    /**
     * Replaces the marker and circle with new ones at location. Before onMapReady has set googleMap
     * nothing is drawn; onMapReady calls this again once the client is connected.
     */
    private void moveMarker(){
            if (location != null && googleMap != null) {
                LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());
                if (marker != null)
                    marker.remove();
                if (circle != null)
                    circle.remove();
                marker = googleMap.addMarker(new MarkerOptions().position(latLong));
                // Both callers check that the peripheral is not null before calling, which this
                // line relies on.
                marker.setTitle(PeripheralTabBarActivity.peripheral.getName());
                marker.showInfoWindow();

                circle = googleMap.addCircle(new CircleOptions()
                        .center(latLong)
                        .radius(100) // set radius 100 meter
                        .strokeColor(Color.BLUE)
                        .fillColor(0x2F0099A8).strokeWidth(1));

                // Zoom level 17 frames the streets around the 100 m circle.
                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17));
            }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("LOCATION", "location is onConnectionSuspended.!+S+S");

    }

    @Override
    public void onLocationChanged(Location location) {
        // The bar shown in onConnected is hidden on the first fix, whether or not the device is
        // connected.
        if(progressBar!=null)
        if(progressBar.getVisibility()== View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }
        Log.e("LOCATION", "onLocationChanged");
        // Fixes that arrive while the device is disconnected are dropped, so both stored locations
        // keep the last place the device was seen.
        if (PeripheralTabBarActivity.peripheral != null && PeripheralTabBarActivity.peripheral.isConnected()) {
            Log.e("LOCATION", "onLocationChanged Connected Device");
            PeripheralTabBarActivity.peripheral.location = location;
            // The parameter shadows the static field, hence the class-qualified name.
            LocationHandler.location = location;
            if (location != null && googleMap != null) {
                LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());
                // The marker is created only when moveMarker has not made one; after that it is
                // moved rather than replaced, while the circle is replaced on every fix.
                if (marker == null) {
                    marker = googleMap.addMarker(new MarkerOptions().position(latLong));
                    marker.setTitle(PeripheralTabBarActivity.peripheral.getName());
                    marker.showInfoWindow();
                }
                animateMarker(marker, location);
                if (circle != null)
                    circle.remove();

                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17));

                circle = googleMap.addCircle(new CircleOptions()
                        .center(latLong)
                        .radius(100) // set radius 100 meter
                        .strokeColor(Color.BLUE)
                        .fillColor(0x2F0099A8).strokeWidth(1));
            } else {
                Log.e("LOCATION", "onLocationChanged NULL MAP OR LOCATION");
            }
        }

    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v("LOCATION", "Status changed: " + provider);
    }


    @Override
    public void onProviderEnabled(String provider) {
        Log.e("LOCATION", "PROVIDER DISABLED: " + provider);
    }



    @Override
    public void onProviderDisabled(String provider) {
        Log.e("LOCATION", "PROVIDER DISABLED: " + provider);
    }



    /**
     * Glides the marker from its current position to the given location over 500 ms by linear
     * interpolation of latitude and longitude. The Handler is bound to the calling thread's
     * Looper, so this must be called on a thread that has one, and the marker is changed on that
     * same thread. At 16 ms a frame the runnable runs about 31 times before t reaches 1.
     */
    public void animateMarker(final Marker marker, final Location location) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // The start position is read once, so every frame interpolates from the same origin.
        final LatLng startLatLng = marker.getPosition();
        final double startRotation = marker.getRotation();
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // For example, at elapsed = 250 t is 0.5 and the marker sits halfway. t stops at 1
                // on the last frame, so the marker ends on the target.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed/duration));
                double lng = t * location.getLongitude() + (1 - t) * startLatLng.longitude;
                double lat = t * location.getLatitude() + (1 - t) * startLatLng.latitude;
                float rotation = (float) (t * location.getBearing() + (1 - t) * startRotation);
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }






    /**
     * Records the location in the static field and the peripheral, then adds a marker for it. Both
     * the peripheral and googleMap must be set; no earlier marker is removed.
     */
    public void onLocationChangedd(Location location) {
        Log.e("LOCATION", "location is changed.!+S+S");
        LocationHandler.location = location;
        PeripheralTabBarActivity.peripheral.location = location;
        googleMap.addMarker(new MarkerOptions().position(new LatLng(PeripheralTabBarActivity.peripheral.location.getLatitude(), PeripheralTabBarActivity.peripheral.location.getLongitude())).title(PeripheralTabBarActivity.peripheral.getName()));

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            System.out.println("connection is failed!123");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that moveMarker and onLocationChanged can draw later.
        this.googleMap = googleMap;


        if (PeripheralTabBarActivity.peripheral != null) {
            // A location chosen in onConnected before the map was ready is copied to a peripheral
            // that has none of its own.
            if (PeripheralTabBarActivity.peripheral.location == null) {
                PeripheralTabBarActivity.peripheral.location = location;
            }
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
            // The client connected first: the place onConnected chose is drawn now.
            if (googleApiClient.isConnected())
                moveMarker();
        } else {
            // With no selected peripheral, the map is left empty.
            Toast.makeText(context, context.getString(R.string.device_is_not_connected), Toast.LENGTH_SHORT).show();
        }
    }
}
