/*
 * Shows where a Bluetooth device is on a Google map together with its name and how long ago it was
 * seen. Intent extras supply the device record, an optional location and an address text; once the
 * map is ready the given location is marked, or, with no location, the phone's last known location
 * is fetched, marked and resolved to an address. While the screen is open, a listener on the
 * shared BluetoothManager copies newer scan data for the same address into deviceInfo, and a
 * one-second timer redraws the info line. onDestroy releases the lookup, timer and listener.
 */
package family.locator.find.bluetooth;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.util.AddressResolver;
import family.locator.find.util.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceLocationActivity extends SwipeBackActivity {
    /**
     * Handle returned by AddressResolver, kept so onDestroy can cancel the lookup; stays null if
     * no lookup was started.
     */
    private Runnable addressRequest;
    private Timer timer;
    private TextView infoText;
    private TextView addressText;
    private BluetoothDeviceInfo deviceInfo;
    private GoogleMap googleMap;
    private BluetoothManager.DeviceFoundListener deviceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_location);
        // bindViews ends by calling initFromIntent, so all setup runs inside onCreate.
        bindViews();
    }

    private void bindViews() {
        infoText = findViewById(R.id.info);
        addressText = findViewById(R.id.address);
        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });
        initFromIntent();
    }
    private void loadLocation(){
        fetchLastLocation();
    }
    /**
     * A null address shows the "unknown" string; resolveAddress passes null first so this
     * placeholder shows while the lookup runs.
     */
    private void showAddress(String address){
        if(address==null){
            address = getString(R.string.unknown);

        }
        addressText.setText(address);
    }

    /**
     * Builds "name, age" from the timestamp in seconds; it is run once at start and then every
     * second, so the age text advances even when no new scan data arrives.
     */
    private void refreshInfo(){
        if(deviceInfo ==null){
            return;
        }
        String time = TimeUtils.timeAgo(this,deviceInfo.timestamp,true);
        String info = deviceInfo.name+", "+time;
        infoText.setText(info);
    }

    private void listenForDeviceUpdates(){
        // Every found device reaches this listener; only the one with a matching address is
        // copied, and the timestamp is then reset to the current time in seconds because copyFrom
        // brings over the found record's timestamp.
        deviceListener = foundDevice -> {
            if(TextUtils.equals(deviceInfo.address,foundDevice.address)){
                deviceInfo.copyFrom(foundDevice);
                deviceInfo.timestamp = System.currentTimeMillis()/1000;
            }
        };
        BluetoothManager.getInstance().addDeviceFoundListener(deviceListener);
    }

    /**
     * The marker is anchored at (0.5, 0.9) so a point near the bottom centre of the icon sits on
     * the location, and a 200 m circle is drawn around it.
     */
    private void showLocationOnMap(LatLng latLng){
        if(googleMap!=null){
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark))
                .anchor(0.5f, 0.9f);
        googleMap.addMarker(markerOptions);

        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)
                .radius(200)
                // in meters
                .strokeWidth(2f)
                .strokeColor(getColor(R.color.color_8ab9df))
                .fillColor(getColor(R.color.color_c6dcef));
        googleMap.addCircle(circleOptions);
    }

    private void resolveAddress(LatLng latLng){
        showAddress(null);
        // The callback updates the address text when the lookup finishes.
        addressRequest = AddressResolver.getInstance().resolveAddress(this,latLng, address->{
            showAddress(address);
        });
    }

    /**
     * Runs only from the map-ready callback when no location extra was given.
     */
    private void fetchLastLocation(){
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        //获取最新位置
        try {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // The last known location can be null when none is cached, in which case
                        // the map and the placeholder address stay as they are.
                        if (location == null) {
                            return;
                        }
                        LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                        showLocationOnMap(latLng);
                        resolveAddress(latLng);
                    })
                    .addOnFailureListener(e -> {
                        showAddress(null);
                    });
        } catch (SecurityException e) {
            showAddress(null);

            e.printStackTrace();
        }

    }

    /**
     * Reads the extras "location", "device_info" and "address"; the map callback runs later, after
     * the rest of this method has returned.
     */
    private void initFromIntent(){
        Location location = getIntent().getParcelableExtra("location");
        deviceInfo = getIntent().getParcelableExtra("device_info");
        String address = getIntent().getStringExtra("address");
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(map -> {
            googleMap = map;
            int mapType = DataManager.getInstance(getApplicationContext()).getMapType();
            googleMap.setMapType(mapType);

            if(location!=null){
                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                showLocationOnMap(latLng);
                addressText.setText(address);
                // Centres on the point at zoom 15, replacing the plain camera move done inside
                // showLocationOnMap.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15F));
            }else{
               loadLocation();
            }
        });

        // Without a device record the map is still shown, but no listener, info line or timer is
        // set up; onDestroy then finds timer null and deviceListener null.
        if(deviceInfo==null) return;
        listenForDeviceUpdates();
        refreshInfo();
        startRefreshTimer();
    }

    /**
     * First run after 1000 ms, then every 1000 ms; the TimerTask runs on the Timer's own thread,
     * so runOnUiThread moves refreshInfo back to the main thread where views may be changed.
     */
    private void startRefreshTimer(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(()->{
                    refreshInfo();
                });
            }
        },1000,1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending address lookup and the timer so neither touches the views after
        // destruction, and stops the shared manager calling into this finished activity.
        AddressResolver.getInstance().cancelTask(addressRequest);
        if(timer!=null){
            timer.cancel();
        }
        BluetoothManager.getInstance().removeDeviceFoundListener(deviceListener);
    }
}
