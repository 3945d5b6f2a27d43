/*
 * Shows a person's route for today, yesterday or an earlier day, chosen by radio buttons, on a map
 * with a sliding details panel for one stop. Track data comes from DataManager by the uid extra.
 * For each day, marker options, polyline and bounds are built once and cached under the radio
 * button id. Switching day runs showTrack, which clears the map, draws markers, then the line,
 * then moves the camera. Drawing a day or tapping a marker fills the panel, resolving a missing
 * street in the background and looking up the nearest saved region on a one-thread executor.
 */
package family.locator.find.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.constraintlayout.motion.widget.MotionLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.SphericalUtil;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.ImageLoader;
import family.locator.find.util.AddressResolver;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.TimeUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.LocationHistoryBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.UserTrackBean;
import family.locator.find.contacts.DataManager;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 历史轨迹完整页面
 */
public class HistoricalTrackDetailsActivity extends SwipeBackActivity implements OnMapReadyCallback {
    private TextView streetView, timeRangeView, userNameView, regionNameView;
    private RoundedImageView avatarView;
    private MotionLayout detailsLayout;

    /**
     * Null until onMapReady; showTrack and the drawing methods return early while it is null.
     */
    private GoogleMap map;
    /**
     * Created lazily by loadRegionName with one thread and an unbounded queue, so region lookups
     * run one at a time in request order; shut down in onDestroy.
     */
    private ThreadPoolExecutor executor;
    /**
     * The pending address lookup, kept so a newer lookup or onDestroy can cancel it.
     */
    private Runnable geocodeTask;

    /**
     * Caches keyed by the day's radio button id; entries are filled on first use and never
     * removed, so each day is built at most once per activity.
     */
    private SparseArray<LatLngBounds> boundsCache;
    private SparseArray<List<MarkerOptions>> markerCache;
    private SparseArray<PolylineOptions> polylineCache;
    /**
     * Set when the map finishes loading; until then showTrack only recentres the camera instead of
     * animating to fit.
     */
    private boolean mapLoaded;

    /**
     * Null when initData found no intent; every day then reads as having no history.
     */
    private UserTrackBean trackBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_track_fullpage);

        initViews();
        // initData creates the caches that showTrack reads, so it has to run before the map can
        // become ready.
        initData();
        setupMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdownNow interrupts a running region lookup and drops queued ones; the address lookup
        // belongs to AddressResolver and is cancelled separately.
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (geocodeTask != null) {
            AddressResolver.getInstance().cancelTask(geocodeTask);
        }
    }

    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_container);

        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (available == ConnectionResult.SUCCESS && mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(available, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        streetView = findViewById(R.id.address);
        timeRangeView = findViewById(R.id.time_range);
        userNameView = findViewById(R.id.user_name);
        avatarView = findViewById(R.id.user_avatar);
        regionNameView = findViewById(R.id.region_name);

        detailsLayout = findViewById(R.id.container);

        RadioGroup mTabRadio = findViewById(R.id.tab_radio);
        RadioButton earliestBtn = findViewById(R.id.earliest_btn);
        RadioButton yesterdayBtn = findViewById(R.id.yesterday_btn);

        // Fires on each change of selection and redraws that day; before the map is ready
        // showTrack does nothing.
        mTabRadio.setOnCheckedChangeListener((group, checkedId) -> {
            EventLogger.logEvent(getApplicationContext(), "historical_route_date_change");
            showTrack(checkedId);
        });

        // lastDays(2) supplies two labels: index 0 for the yesterday button and index 1 for the
        // earliest button, while the today button keeps its layout text.
        List<String> datas = TimeUtils.lastDays(2);

        yesterdayBtn.setText(datas.get(0));
        earliestBtn.setText(datas.get(1));
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        initMap(googleMap);
    }

    private void initMap(GoogleMap googleMap) {
        if (googleMap == null) return;

        map = googleMap;

        map.setMapType(DataManager.getInstance(this).getMapType());

        // Markers carry their LocationHistoryBean as tag, set in drawMarkers; returning false lets
        // the map's default marker-click handling run too.
        map.setOnMarkerClickListener(marker -> {
            if(marker.getTag() instanceof LocationHistoryBean) {
                showLocationDetail((LocationHistoryBean) marker.getTag());
                EventLogger.logEvent(getApplicationContext(), "historical_route_point_click");
            }
            return false;
        });

        // Today is drawn first; because the map has not loaded yet, this only centres the camera
        // on today's points.
        showTrack(R.id.today_btn);

        // Read after showTrack, so it normally comes from the cache showTrack just filled.
        final LatLngBounds bounds = getBounds(R.id.today_btn);
        map.setOnMapLoadedCallback(() -> {
            mapLoaded = true;
            if(bounds != null) {
                // The bounds diagonal in metres decides the framing: under 500 m, for example a
                // 200 m spread, the camera zooms to 15 at the centre; otherwise it fits the bounds
                // with padding.
                double distance = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);
                if (distance < 500) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15.0f));
                } else {
                    animateCameraToBounds(bounds, 420);
                }
            }
        });
    }

    private void showLocationDetail(final LocationHistoryBean history) {
        // A null history, or one without a location, collapses the panel instead of leaving the
        // previous stop's text visible.
        if(history == null) {
            setDetailsExpanded(false);
            return;
        }

        LocationBean location = history.getLocation();
        if(location == null) {
            setDetailsExpanded(false);
            return;
        }

        // With no stored street, a short placeholder is shown at once and replaced when the
        // reverse lookup calls back; any earlier lookup is cancelled first, so at most one is
        // tracked at a time.
        if (TextUtils.isEmpty(location.getStreet())) {
            streetView.setText(getString(R.string.address_unknown_short));

            if(geocodeTask != null) {
                AddressResolver.getInstance().cancelTask(geocodeTask);
            }

            geocodeTask = AddressResolver.getInstance().resolveAddress(this, new LatLng(location.getLatitude(), location.getLongitude()),
                    new AddressResolver.AddressCallback() {
                        @Override
                        public void onAddressResolved(String address) {
                            if(streetView != null) {
                                streetView.setText(address);
                            }
                        }
                    });
        } else {
            streetView.setText(location.getStreet());
        }

        // The stop lasts from its timestamp to timestamp plus duration, and the duration is also
        // formatted on its own for the range string.
        String startTime = TimeUtils.formatTime((long) history.getTimestamp());
        String endTime = TimeUtils.formatTime((long) history.getTimestamp() + (long) history.getDuration());

        timeRangeView.setText(getString(R.string.history_route_time_range,
                startTime, endTime,
                TimeUtils.formatDuration(this, history.getDuration())));

        // Region lookup runs in the background; the panel opens right away and the region label
        // updates when the lookup finishes.
        loadRegionName(location);

        setDetailsExpanded(true);
    }

    private void loadRegionName(LocationBean location) {
        // Created on first use so screens where no stop is ever shown start no thread.
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingDeque<Runnable>());
        }

        executor.execute(() -> {
            // Runs on the executor thread and loads the saved regions of the current group from
            // DataManager.
            List<RegionBean> regions = DataManager.getInstance(HistoricalTrackDetailsActivity.this)
                    .getRegionsByGroup(DataManager.getInstance(HistoricalTrackDetailsActivity.this).getCurGroupInfo().getGroupId());

            // 1000 is a sentinel meaning no region; only a region within 500 m can replace it, and
            // the nearest one wins. With regions at 450 m and 300 m the 300 m one is chosen; if
            // every region is beyond 500 m the value stays 1000 and the label is hidden.
            double distance = 1000;
            String regionName = "";

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            for (RegionBean region : regions) {
                LatLng latLng2 = new LatLng(region.getRegionLatitude(), region.getRegionLongitude());
                double distanceBetween = SphericalUtil.computeDistanceBetween(latLng, latLng2);
                if (distanceBetween <= 500 && distanceBetween < distance) {
                    distance = distanceBetween;
                    regionName = region.getRegionName();
                }
            }

            double finalDistance = distance;
            String finalRegionName = regionName;

            // The label is changed only on the UI thread.
            runOnUiThread(() -> {
                if (finalDistance == 1000) {
                    regionNameView.setVisibility(View.GONE);
                } else {
                    regionNameView.setText(getString(R.string.location_detail_in_region, finalRegionName));
                    regionNameView.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Expanded and collapsed are the end and start states of the MotionLayout scene.
     */
    private void setDetailsExpanded(boolean expand) {
        if (expand) {
            detailsLayout.transitionToEnd();
        } else {
            detailsLayout.transitionToStart();
        }
    }

    /**
     * Retries the bounds animation with 50 less padding each time it throws, stopping once padding
     * would be negative: 420, 370, … 20.
     */
    private void animateCameraToBounds(LatLngBounds bounds, int padding) {
        if(padding < 0) return;

        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } catch (Exception e) {
            animateCameraToBounds(bounds, padding - 50);
        }
    }

    /**
     * Builds and caches the day's marker options, adds them to the map tagged with their history,
     * then shows the first stop in the panel, or collapses the panel when the day is empty or
     * missing.
     */
    private void drawMarkers(@IdRes int checkedId) {
        List<MarkerOptions> markers = markerCache.get(checkedId);
        List<LocationHistoryBean> historyList = getLocationHistory(checkedId);
        if(historyList == null) {
            showLocationDetail(null);
            return;
        }

        // Options are built in history order, skipping entries without a location; the drawing
        // loop below applies the same skip, so index i lines up with the cached list.
        if(markers == null) {
            markers = new ArrayList<>();

            for (LocationHistoryBean history : historyList) {
                LocationBean location = history.getLocation();
                if(location == null) continue;

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()));

                if (history.isEnd()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_route_end))
                            .anchor(0.5f, 0.8f);
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_route_start))
                            .anchor(0.5f, 0.5f);
                }
                markers.add(markerOptions);
            }

            markerCache.put(checkedId, markers);
        }

        // Building the cache does not need the map; adding markers does.
        if(map == null) return;

        int i = 0;
        for (LocationHistoryBean history : historyList) {
            if (history.getLocation() == null) continue;
            MarkerOptions marker = markers.get(i);
            Marker addedMarker = map.addMarker(marker);
            addedMarker.setTag(history);
            // Z-indexes 0, -1, -2, … put earlier stops above later ones where markers overlap.
            addedMarker.setZIndex(i * -1);
            i++;
        }

        if(historyList.isEmpty()) {
            showLocationDetail(null);
        } else {
            showLocationDetail(historyList.get(0));
        }
    }

    /**
     * Joins every located point of the day into one polyline; the options object is cached and
     * added again after each clear.
     */
    private void drawPolyline(@IdRes int checkedId) {
        if(map == null) return;

        PolylineOptions polylineOptions = polylineCache.get(checkedId);
        if(polylineOptions == null) {
            List<LocationHistoryBean> historyList = getLocationHistory(checkedId);
            if(historyList == null) return;

            polylineOptions = new PolylineOptions()
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .color(getColor(R.color.color_00c2a0))
                    .width(DimenUtils.convertDimension(this, getResources().getDimension(R.dimen.dimen_5)));

            for (LocationHistoryBean history : historyList) {
                LocationBean location = history.getLocation();
                if(location == null) continue;

                polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            polylineCache.put(checkedId, polylineOptions);
        }

        if(map == null) return;

        map.addPolyline(polylineOptions);
    }

    private void showTrack(@IdRes int checkedId) {
        if(map == null) return;

        // Clearing removes the previous day's markers and line, which is why both are re-added
        // from the caches on every switch.
        map.clear();

        // 显示marker
        drawMarkers(checkedId);

        // 显示线
        drawPolyline(checkedId);

        // 显示地图范围
        LatLngBounds bounds = getBounds(checkedId);
        // No bounds means the day has no located points, so the camera stays where it is.
        if (bounds == null) return;

        if (mapLoaded) {
            double distance = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);
            if (distance < 500) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15.0f));
            } else {
                animateCameraToBounds(bounds, 420);
            }
        } else {
            // Before loading, only the centre is set, because a bounds update needs the map's
            // size; initMap's loaded callback frames today's points later.
            map.moveCamera(CameraUpdateFactory.newLatLng(bounds.getCenter()));
        }
    }

    /**
     * Bounds of the day's located points, built once and cached. LatLngBounds.Builder.build throws
     * when no point was included, so such a day yields null, is not cached and is rebuilt on each
     * call.
     */
    private LatLngBounds getBounds(@IdRes int checkedId) {
        LatLngBounds bounds = boundsCache.get(checkedId);
        if(bounds == null) {
            List<LocationHistoryBean> historyList = getLocationHistory(checkedId);
            if(historyList == null) return null;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LocationHistoryBean history : historyList) {
                LocationBean location = history.getLocation();
                if(location == null) continue;

                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            try {
                bounds = builder.build();
                boundsCache.put(checkedId, bounds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bounds;
    }

    /**
     * Maps a radio button id to that day's list; any id other than earliest or yesterday falls
     * back to today. Returns null when there is no track data.
     */
    private List<LocationHistoryBean> getLocationHistory(@IdRes int checkedId) {
        if(trackBean == null) return null;

        switch (checkedId) {
            case R.id.earliest_btn:
                return trackBean.getEarliestList();
            case R.id.yesterday_btn:
                return trackBean.getYesterdayList();
            case R.id.today_btn:
            default:
                return trackBean.getTodayList();
        }
    }

    private void initData() {
        // The caches are created before the intent check so they exist even when there is no
        // intent.
        boundsCache = new SparseArray<>();
        markerCache = new SparseArray<>();
        polylineCache = new SparseArray<>();

        Intent intent = getIntent();
        if (intent == null) return;

        String avatarUrl = intent.getStringExtra("avatar_url");
        String username = intent.getStringExtra("username");
        String uid = intent.getStringExtra("uid");

        // Track data is read by uid; its three day lists feed every cache.
        trackBean = DataManager.getInstance(this).getUserTrack(uid);

        userNameView.setText(username);
        ImageLoader.loadImage(avatarView, avatarUrl);
    }
}
