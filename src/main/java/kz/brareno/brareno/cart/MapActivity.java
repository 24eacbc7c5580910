/*
 * Lets the user pick a point on a map and returns it together with a one-line street address
 * looked up by the platform Geocoder. Callers start it through showForResult with an optional
 * starting point and read the reply through extractLocation and extractAddress, which use the same
 * extra keys as save. When the map is ready it asks for location permission if needed. After the
 * map loads it places a marker at the starting point or at a fixed fallback, and each tap moves
 * that single marker. Saving geocodes the marker off the main thread and returns RESULT_OK only
 * when an address line was found.
 */
package kz.brareno.brareno.cart;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

public final class MapActivity extends ToolbarAppCompatActivity implements OnMapReadyCallback {
    /**
     * The same keys carry the starting point in and the chosen point and address back out.
     */
    private static final String EXTRA_LOCATION = "location";
    private static final String EXTRA_ADDRESS = "address";
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;

    private GoogleMap mMap;
    /**
     * The single marker. It stays null until the map has loaded, and its presence is what enables
     * saving.
     */
    private Marker mMarker;
    /**
     * Captured in onPrepareOptionsMenu, so it can still be null when checkButtonsState first runs.
     */
    private MenuItem mSave;

    /**
     * A null location is allowed; after the map loads a fixed fallback coordinate is used instead.
     */
    public static void showForResult(@NonNull Activity activity, LatLng location, int requestCode) {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.putExtra(EXTRA_LOCATION, location);

        activity.startActivityForResult(intent, requestCode);
    }

    @Nullable
    public static LatLng extractLocation(Intent intent) {
        // A null intent yields null rather than throwing, so callers can pass the result data
        // straight in.
        return intent != null ? (LatLng) intent.getParcelableExtra(EXTRA_LOCATION) : null;
    }

    @Nullable
    public static String extractAddress(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_ADDRESS) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setupToolbar();

        mMarker = null;
        mSave = null;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // mSave is still null at this point, so this does nothing; the state is applied again from
        // onPrepareOptionsMenu.
        checkButtonsState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.save) {
                mSave = item;
                // After tinting, checkButtonsState sets the item's enabled state from whether a
                // marker exists.
                mSave.setIcon(UtilitiesHelper.setTintColor(this, mSave.getIcon(), R.color.white_to_disable));
            }
        }

        checkButtonsState();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without setting a result, so the caller sees a cancellation and leaves its
        // fields alone.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.save:
                save();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (PERMISSIONS_REQUEST_LOCATION == requestCode) {
            // The my-location layer is turned on as soon as any one of the requested permissions,
            // fine or coarse, is granted.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    //noinspection MissingPermission
                    mMap.setMyLocationEnabled(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        try {
            // Permission counts as missing only when neither fine nor coarse location is granted.
            // No request is made if the system says a rationale should be shown, and the layer
            // then stays off.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_REQUEST_LOCATION);
                }

            } else {
                //noinspection MissingPermission
                mMap.setMyLocationEnabled(true);
            }

            // Tap handling and the first marker wait until the map has finished loading, so
            // mMarker stays null and Save stays disabled until then.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng point) {
                                try {
                                    displayMarker(point);

                                } catch (Exception e) {
                                    ExceptionHelper.displayException(MapActivity.this, e);
                                }
                            }
                        });

                        LatLng location = extractLocation(getIntent());
                        if (location == null) {
                            // Fallback start used when the caller passed no location; the camera
                            // then moves to it at zoom level 14.
                            location = new LatLng(42.34306655848759, 69.58671569824219);
                        }

                        displayMarker(location);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 14));

                    } catch (Exception e) {
                        ExceptionHelper.displayException(MapActivity.this, e);
                    }
                }
            });

        } catch (Exception e) {
            ExceptionHelper.displayException(this, e);
        }
    }

    /**
     * Creates the marker on first use and moves it afterwards, so there is at most one. Each call
     * re-evaluates the Save item.
     */
    private void displayMarker(@NonNull LatLng latLng) {
        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(latLng));

        } else {
            mMarker.setPosition(latLng);
        }

        checkButtonsState();
    }

    private void checkButtonsState() {
        if (mSave != null) {
            mSave.setEnabled(mMarker != null);
        }
    }

    /**
     * Checks that a marker exists and that a geocoder backend is present before the wait dialog is
     * shown, so these failures never leave the dialog open.
     */
    private void save() {
        try {
            if (mMarker == null) {
                throw new Exception(getString(R.string.no_location));

            } else if (!Geocoder.isPresent()) {
                throw new Exception(getString(R.string.geocoder_not_present));
            }

            WaitHelper.show(this);
            AsyncTask<LatLng, Void, String> task = new AsyncTask<LatLng, Void, String>() {
                // Carries a failure from the background thread to onPostExecute, which runs on the
                // main thread and rethrows it there.
                private Exception mException = null;

                @Override
                protected String doInBackground(LatLng... params) {
                    try {
                        Geocoder geocoder = new Geocoder(MapActivity.this, Locale.getDefault());
                        // Asks for a single result and uses its first address line. A null or
                        // empty list returns null, which onPostExecute reports with the
                        // cant_get_address message.
                        List<Address> addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            return addresses.get(0).getAddressLine(0);
                        }

                    } catch (Exception e) {
                        mException = e;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        WaitHelper.dismiss(MapActivity.this);
                        if (mException != null) {
                            throw mException;

                        } else if (TextUtils.isEmpty(result)) {
                            throw new Exception(getString(R.string.cant_get_address));
                        }

                        //
                        // return result
                        //

                        Intent intent = new Intent();
                        // The returned coordinates are read from the marker again here, not taken
                        // from the value passed to the task.
                        intent.putExtra(EXTRA_LOCATION, mMarker.getPosition());
                        intent.putExtra(EXTRA_ADDRESS, result);
                        setResult(RESULT_OK, intent);
                        finish();

                    } catch (Exception e) {
                        ExceptionHelper.displayException(MapActivity.this, e);
                    }
                }
            };

            // The marker position is the task's single parameter, read in the background as
            // params[0].
            task.execute(mMarker.getPosition());

        } catch (Exception e) {
            UtilitiesHelper.handleException(this, e);
        }
    }
}
