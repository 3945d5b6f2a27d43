/*
 * Lets the user check in to a group at a chosen place and reports the outcome to the calling
 * screen. onCreate uses the saved location from DataManager, or else looks one up:
 * fetchLastLocation tries the fused client and falls back to loadLastKnownLocation.
 * analyzeLocation then geocodes the fix on a background executor and passes it to
 * requestGeocoding. That request asks the server for up to five nearby places, and
 * refreshAddressList makes the first of them currentLocation and fills the list. Tapping the
 * check-in button or a list entry sends currentLocation through checkIn. Both requests carry
 * cancel tags that onDestroy uses.
 */
package family.locator.find.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.LocationAdapter;
import family.locator.find.util.EventLogger;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.CheckInRequest;
import family.locator.find.net.CheckInResponse;
import family.locator.find.net.GeocodeResponse;
import family.locator.find.net.ReverseGeocodeRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.PropertiesBean;
import family.locator.find.network.bean.ReverseGeocodBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.asynctask.AsyncTaskEx;
import family.locator.find.util.asynctask.BoundedTaskExecutor;

import toast.support.compat.widget.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CheckInActivity extends SwipeBackActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Both values are required: onCreate finishes at once if the intent has no "extra_group_info"
     * group or DataManager has no user.
     */
    private GroupInfoBean groupInfo;
    private UserBean currentUser;

    /**
     * The place that checkIn sends. It starts as the saved location, is replaced by the first
     * nearby result in refreshAddressList, and is replaced by the tapped entry in onItemClick.
     */
    private LocationBean currentLocation;
    /**
     * Filled from the reverse-geocoding reply and handed to the adapter by refreshAddressList. It
     * is cleared at the start of each successful reply.
     */
    private ArrayList<LocationBean> nearbyLocations = new ArrayList<>();

    private View backButton;
    private View checkInButton;
    private TextView addressView;
    private ListView listView;
    private LocationAdapter adapter;

    private FusedLocationProviderClient locationClient;

    /**
     * Created lazily by the first analyzeLocation call, so onDestroy only cancels tasks when a
     * device lookup actually ran.
     */
    private BoundedTaskExecutor asyncTask = null;

    /**
     * A null fix hides the progress and shows a toast without geocoding. Otherwise the coordinates
     * go to a background task, and its result is passed to requestGeocoding once the task
     * finishes.
     */
    private void analyzeLocation(Location location) {
        Logger.logError("analysisLocation()...\n\n" + "  location = " + location);


        if (location == null) {
            dismissProgress();
            ToastHelper.makeText(getApplicationContext(), getString(R.string.failed_to_get_location), Toast.LENGTH_SHORT).show();
            return;
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        if (asyncTask == null) {
            asyncTask = new BoundedTaskExecutor();
        }

        AsyncTaskEx<Void, Void, LocationBean> task = new AsyncTaskEx<Void, Void, LocationBean>() {
            @Override
            public LocationBean doInBackground(Void... params) {

                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                List<Address> addresses = null;

                // The bean is pre-filled with the raw coordinates. If the Geocoder finds nothing
                // or throws IOException, a bean with coordinates only still reaches
                // requestGeocoding.
                LocationBean locationInfo = new LocationBean();
                locationInfo.setLatitude(latitude);
                locationInfo.setLongitude(longitude);
                try {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {

                        Address address = addresses.get(0);
                        Logger.logDebug("address = " + address.toString());

                        String country = address.getCountryName();
                        String city = address.getLocality();
                        String street = address.getAddressLine(1);
                        String name = address.getAddressLine(0);
                        locationInfo.setCountry(country);
                        locationInfo.setCity(city);
                        locationInfo.setStreet(street);
                        locationInfo.setName(name);
                        locationInfo.setLatitude(address.getLatitude());
                        locationInfo.setLongitude(address.getLongitude());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logError("getAddress() exception : " + e.toString());
                }
                // Always non-null, so requestGeocoding's null branch is never reached from this
                // path.
                return locationInfo;
            }

            @Override
            public void onPostExecute(LocationBean locationBean) {
                super.onPostExecute(locationBean);
                requestGeocoding(locationBean);
            }
        };
        asyncTask.execute(task);
    }

    /**
     * Both outcomes use RESULT_OK; the caller tells them apart by "check_in_result", which is 0
     * here and 1 on success. Both outcomes close the screen.
     */
    private void returnCheckInFailed() {
        Intent intent = new Intent();
        intent.putExtra("check_in_result", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void returnCheckInSuccess() {
        Intent intent = new Intent();
        intent.putExtra("check_in_result", 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A fallback that uses the platform LocationManager. The permission gate only applies from
     * Android M, and it only stops when both fine and coarse access are denied. In that case a
     * toast is shown and progress is never started.
     */
    private void loadLastKnownLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ToastHelper.makeText(getApplicationContext(), getString(R.string.location_service_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        // Acquire a reference to the system Location Manager
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);

        // Only enabled providers are considered. If none matches the criteria, GPS is preferred,
        // then network, then the first enabled provider.
        provider = locationManager.getBestProvider(criteria, true);
        if (TextUtils.isEmpty(provider)) {
            List<String> providers = locationManager.getProviders(true);
            if (providers != null && providers.size() > 0) {
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                } else {
                    provider = providers.get(0);
                }
            } else {
                // An empty string marks "no provider", so the check below hides the progress and
                // returns.
                provider = "";
            }
        }

        if (TextUtils.isEmpty(provider)) {
            dismissProgress();
            ToastHelper.makeText(getApplicationContext(), getString(R.string.failed_to_get_location), Toast.LENGTH_SHORT).show();
            return;
        }
        // When the chosen provider has no cached fix and isn't the network provider, the network
        // provider's cached fix is tried. The result can still be null, which analyzeLocation
        // handles.
        Location location = locationManager.getLastKnownLocation(provider);
        if (!TextUtils.equals(provider, LocationManager.NETWORK_PROVIDER) && location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        analyzeLocation(location);
    }

    /**
     * A failed task, a null result or a SecurityException all fall back to loadLastKnownLocation,
     * which then runs its own permission check.
     */
    private void fetchLastLocation() {
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Logger.logDebug("getLastLocation() ---> " + "onComplete()");
                            if (task.isSuccessful() && task.getResult() != null) {
                                Location location = task.getResult();
                                analyzeLocation(location);
                            } else {

                                Logger.logError("Failed to get location.");
                                loadLastKnownLocation();
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Logger.logError("getLastLocation() " + "Lost location permission." + unlikely);
            loadLastKnownLocation();
        }
    }

    /**
     * The network check and a non-null currentLocation are preconditions. A missing user or group
     * becomes an empty id, and a Gson failure leaves the location as an empty string while the
     * request is still sent.
     */
    private void checkIn() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentLocation == null) {
            ToastHelper.makeText(this, getString(R.string.location_not_fetched), Toast.LENGTH_SHORT).show();
            return;
        }

        String uid = currentUser != null ? currentUser.getUid() : "";
        String gid = groupInfo != null ? groupInfo.getGroupId() : "";
        String location = "";
        try {
            Gson gson = new Gson();
            location = gson.toJson(currentLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showProgress();

        CheckInRequest.Builder builder = new CheckInRequest.Builder();
        builder.setUid(uid);
        builder.setGid(gid);
        builder.setLocation(location);
        HttpTask request = builder.build();

        CheckInResponse response = new CheckInResponse();
        // onMessage counts only a "ret" of 200 as success. Any other value, or a reply that
        // doesn't parse, is logged as a failure. onResponse is also treated as failure, so every
        // reply closes the screen.
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String response) {

                dismissProgress();
                try {
                    JSONObject object = new JSONObject(response);
                    int ret = object.getInt("ret");
                    if (ret == 200) {
                        EventLogger.logEvent(getApplicationContext(), "checkin_success");
                        returnCheckInSuccess();
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "checkin_fail");
                        returnCheckInFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogger.logEvent(getApplicationContext(), "checkin_fail");
                    returnCheckInFailed();
                }

            }

            @Override
            public void onResponse(int what, Response<String> response) {
                dismissProgress();
                EventLogger.logEvent(getApplicationContext(), "checkin_fail");
                returnCheckInFailed();
            }
        });
        // Tag the request so that onDestroy() can cancel it by the same tag.
        request.setCancelSign("CheckInActivity" + "2");
        request.execute(17, response);

    }

    /**
     * A null location skips the request and only refreshes the list. Otherwise the server is asked
     * for at most five places around the coordinates, and the progress shown by the caller is
     * hidden when the reply arrives.
     */
    private void requestGeocoding(final LocationBean location) {
        Logger.logError("requestGeocoding()----------------\n\n");

        if (location == null) {
            dismissProgress();
            refreshAddressList();
            return;
        }

        ReverseGeocodeRequest.ReverseGeocodeBuilder builder = new ReverseGeocodeRequest.ReverseGeocodeBuilder();
        builder.setLat(location.getLatitude());
        builder.setLon(location.getLongitude());
        builder.setLimit(5);
        HttpTask request = builder.build();

        GeocodeResponse response = new GeocodeResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String response) {

                try {
                    // The list is cleared before parsing. A failed parse leaves it empty, so
                    // refreshAddressList then falls back to currentLocation alone.
                    nearbyLocations.clear();
                    Gson gson = new Gson();
                    ReverseGeocodBean geocodingInfoBean = gson.fromJson(response, ReverseGeocodBean.class);
                    ArrayList<ReverseGeocodBean.FeaturesData> features = geocodingInfoBean.getFeatures();
                    if (features != null) {
                        for (ReverseGeocodBean.FeaturesData feature : features) {
                            PropertiesBean properties = feature.getProperties();
                            LocationBean locationInfo = new LocationBean();
                            // Every entry keeps the queried coordinates rather than the feature's
                            // own. The state is stored as the city, osm_value as the name, and the
                            // feature name as the street.
                            locationInfo.setLongitude(location.getLongitude());
                            locationInfo.setLatitude(location.getLatitude());
                            locationInfo.setCountry(properties.getCountry());
                            locationInfo.setCity(properties.getState());
                            locationInfo.setName(properties.getOsm_value());
                            locationInfo.setStreet(properties.getName());
                            nearbyLocations.add(locationInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug("requestGeocoding " + "  exception : " + e.toString());
                } finally {
                    dismissProgress();
                    refreshAddressList();
                }

            }

            @Override
            public void onResponse(int what, Response<String> response) {
                dismissProgress();
                refreshAddressList();

            }
        });
        // Tag the request so that onDestroy() can cancel it by the same tag.
        request.setCancelSign("CheckInActivity" + "1");
        request.execute(16, response);
    }

    /**
     * Shows the name and street separated by a space. A null field in the bean is rendered as the
     * text "null" by string concatenation.
     */
    private void updateAddressText() {
        if (currentLocation != null) {
            addressView.setText(currentLocation.getName() + " " + currentLocation.getStreet());
        } else {
            addressView.setText(getString(R.string.network_failed));
        }
    }

    /**
     * With no nearby results, the current location becomes the only entry. The first entry then
     * becomes currentLocation. For example, three server features make the first feature's bean
     * the check-in target, while zero features give a one-entry list of the existing
     * currentLocation.
     */
    private void refreshAddressList() {
        if (currentLocation != null && nearbyLocations.size() <= 0) {
            nearbyLocations.add(currentLocation);
        }
        if (nearbyLocations.size() > 0) {
            currentLocation = nearbyLocations.get(0);
        }
        updateAddressText();

        adapter.setLocations(nearbyLocations);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        currentUser = DataManager.getInstance(getApplicationContext()).getUserInfo();
        Intent intent = getIntent();
        if (intent != null) {
            groupInfo = (GroupInfoBean) intent.getSerializableExtra("extra_group_info");
        }
        // This returns before any view is bound, so no lookup or listener is set up for a screen
        // that can't check in.
        if (groupInfo == null || currentUser == null) {
            finish();
            return;
        }

        // Read the saved location first
        LocationBean locationBean = DataManager.getInstance(getApplicationContext()).getLastLocation();
        currentLocation = locationBean;
        // A coordinate of -1000 is treated the same as having no saved location, and a device
        // lookup is started instead.
        if (locationBean == null
                || locationBean.getLatitude() == -1000
                || locationBean.getLongitude() == -1000) {
            fetchLastLocation();
        } else {
            // Progress is shown here because requestGeocoding hides it but never shows it.
            showProgress();
            requestGeocoding(locationBean);
        }


        backButton = findViewById(R.id.cl_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        checkInButton = findViewById(R.id.check_in_layout);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });
        addressView = findViewById(R.id.current_address_text_view);
        // Runs before any lookup finishes, so the label shows the saved place, or the
        // network_failed string when nothing was saved.
        updateAddressText();

        listView = findViewById(R.id.check_in_locations_list_view);
        adapter = new LocationAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These names match the tags built in requestGeocoding ("1") and checkIn ("2").
        HttpManager.getInstance().cancel("CheckInActivity1");
        HttpManager.getInstance().cancel("CheckInActivity2");

        // Cancels pending geocoding tasks so their results don't start a server request after the
        // screen is gone.
        if (asyncTask != null) {
            asyncTask.cancelAll(true);
        }
        if (checkInButton != null) {
            checkInButton.setOnClickListener(null);
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        currentLocation = (LocationBean) adapter.getItem(position);
        checkIn();
    }
}
