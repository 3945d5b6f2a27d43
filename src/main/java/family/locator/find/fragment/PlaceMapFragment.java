/*
 * Shows the current group's saved places in two ways: as markers on a Google map and as a
 * swipeable list in a bottom sheet. From here the user can add, open and delete places and switch
 * a place's entry and exit notifications. onCreate reads the user, group and cached regions from
 * DataManager and starts two server fetches, setupViews builds the list and requests the map, and
 * onMapReady stores the map and draws it. Successful server replies are written into DataManager,
 * and refreshList then rereads the regions from it to update the list, the empty view, the
 * geofences and the markers. Network callbacks hide the host activity's progress indicator.
 */
package family.locator.find.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;

import toast.support.compat.widget.ToastHelper;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.database.NotificationDao;
import family.locator.find.event.UploadLocationEvent;
import family.locator.find.location.GeofenceManager;
import family.locator.find.net.AddPlaceRequest;
import family.locator.find.net.AllDestinationRequest;
import family.locator.find.net.AllPlaceInfoResponse;
import family.locator.find.net.DeletePlaceResponse;
import family.locator.find.net.RegionNotifyRequest;
import family.locator.find.net.RegionNotifyResponse;
import family.locator.find.net.UpdateRegionNotifyCallback;
import family.locator.find.net.UpdateRegionNotifyRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.AllPlaceBean;
import family.locator.find.network.bean.BaseBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.NotifyConfigBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.SwipeAdapter;
import family.locator.find.thirdparty.SwipeListView;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.MapTypeSelector;
import family.locator.find.util.NetworkUtils;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.CreatePlaceActivity;
import family.locator.find.view.InputCircleInvitationActivity;
import family.locator.find.view.PlaceDetailsActivity;

import java.util.ArrayList;

/**
 * Implements the map callback so onMapReady receives the map. It also implements the click
 * listener, so the four place-type buttons and the layers button all go through onClick.
 */
public class PlaceMapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Behavior of the places panel. Its state is flipped once in setupViews, and every later state
     * change closes any open swipe row.
     */
    private BottomSheetBehavior bottomSheet;
    // Google map.
    private GoogleMap map;
    /**
     * List of places. Its footer holds the add-place buttons, and rows can slide to reveal
     * right-side actions.
     */
    private SwipeListView listView;
    // Data.
    private SwipeAdapter adapter;
    /**
     * Read once in onCreate. Its uid is required by every request here, and an empty uid makes
     * each request return before sending.
     */
    private UserBean user;
    /**
     * Current group. setGroup and setGroupAndRefresh can replace it. Its id selects which regions
     * are listed and is sent with the notify and delete requests.
     */
    private GroupInfoBean group;
    /**
     * Regions of the current group, reloaded from DataManager in refreshList. Stays null when no
     * group is set, which shows the empty view and the fallback camera.
     */
    private ArrayList<RegionBean> regions;
    // Widgets.
    private View shareButton;
    private View workButton;
    private View otherButton;
    private View schoolButton;
    private View homeButton;
    private View emptyView;
    /**
     * Kept in a field so onDestroy can remove the same instance from the singleton selector.
     */
    private MapTypeSelector.MapTypeListener mapTypeListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_place_map;
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {
        // Must run before the bottom-sheet callback below is added, because that callback uses
        // listView.
        initViews(view);
        // Requests the map asynchronously when Play services is available. Otherwise it shows the
        // services error dialog, and the map stays null.
        isActive();
        RelativeLayout panel = view.findViewById(R.id.panel_map_option);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) panel.getLayoutParams();
        // Multiplication binds first, so the panel height is the screen height minus seven
        // navigation-bar heights. For a 2000 px screen and a 100 px bar this gives 2000 - 700 =
        // 1300 px.
        params.height = (DimenUtils.getScreenHeight(getActivity()) - DimenUtils.getNavBarHeight(getActivity())
                * 7);
        panel.setLayoutParams(params);
        // Toggle the places panel.
        bottomSheet = BottomSheetBehavior.from(panel);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any state change closes an open swipe row, so its right-side buttons don't stay
                // out while the panel moves.
                listView.hideRightIfIsShowing();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // Flips the sheet from its current state. An expanded sheet collapses and any other state
        // expands, so a sheet that starts collapsed opens when the view is first set up.
        bottomSheet.setState(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED
                ? BottomSheetBehavior.STATE_COLLAPSED
                : BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a place is created, the list is reloaded from the cache and the rate prompt may
        // appear. A cancelled creation changes nothing.
        if (requestCode == REQ_CREATE_PLACE) {
            if(resultCode == Activity.RESULT_OK) {
                refreshList();
                refreshLocation();
            }
        } else if(requestCode == REQ_PLACE_DETAILS) {
            // After the details screen, RESULT_OK reloads the whole list. Any other result only
            // redraws the notification toggles from the adapter's state.
            if(resultCode == Activity.RESULT_OK) {
                // Refresh.
                refreshList();
            } else {
                if(adapter != null) {
                    adapter.updateNotifyState();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Stays -1 for the layers button, so only the four place buttons reach addPlace. Values 0
        // to 3 stand for home, school, work and others, and travel as the "place_type" extra.
        int type = -1;
        switch (view.getId()) {
            case R.id.view_home_data:
                type = 0;
                break;
            case R.id.view_school_data:
                type = 1;
                break;
            case R.id.view_work_data:
                type = 2;
                break;
            case R.id.view_others_data:
                type = 3;
                break;
            case R.id.view_place_layers:
                // The layers view serves as the anchor for the map type selector.
                MapTypeSelector.getInstance().show(getActivity(), shareButton);
                break;
        }
        if(type >= 0) {
            addPlace(type);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the user, group and cached regions. It then starts both server fetches, whose
        // replies go through refreshList; refreshList skips a missing adapter, empty view or map.
        user = DataManager.getInstance(getActivity()).getUserInfo();
        group = DataManager.getInstance(getActivity()).getCurGroupInfo();
        // Without a group, regions stays null until a group is set.
        if (group != null) {
            regions = DataManager.getInstance(getActivity()).getRegionsByGroup(group.getGroupId());
        }
        fetchAllPlaces();
        fetchNotifyConfig();
        registerMapTypeListener();
    }

    @Override
    public void onDestroy() {
        // Cancels only the all-places request, matched through the cancel sign set in
        // fetchAllPlaces.
        HttpManager.getInstance().cancel(TAG_REQUEST_ALL_PLACE);
        super.onDestroy();
        // Clears markers, then detaches each click listener that was set, and unregisters from the
        // map type selector.
        clearMap();
        if(shareButton != null) {
            shareButton.setOnClickListener(null);
        }
        if(workButton != null) {
            workButton.setOnClickListener(null);
        }
        if(otherButton != null) {
            otherButton.setOnClickListener(null);
        }
        if(schoolButton != null) {
            schoolButton.setOnClickListener(null);
        }
        if(homeButton != null) {
            homeButton.setOnClickListener(null);
        }
        if(listView != null) {
            listView.setOnItemClickListener(null);
        }
        MapTypeSelector.getInstance().removeListener(mapTypeListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // dismissProgress enables zoom controls and applies the saved map type. refreshMap then
        // draws markers for the regions already loaded.
        map = googleMap;
        dismissProgress();
        // Refresh.
        refreshMap();
        if(map != null) {
            // Hides the info window and opens details for the RegionBean that moveMapCamera stored
            // as the marker's tag.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    marker.hideInfoWindow();
                    RegionBean region = (RegionBean) marker.getTag();
                    openPlaceDetails(region);
                }
            });
        }
    }

    /**
     * Switches the group and redraws from cached regions only, without a network call.
     */
    public void setGroup(GroupInfoBean group) {
        this.group = group;
        refreshList();
    }

    /**
     * Shows progress only while the fragment is visible to the user, then refetches notification
     * settings. The reply handler hides progress and redraws the list.
     */
    public void setGroupAndRefresh(GroupInfoBean group) {
        this.group = group;
        if(getUserVisibleHint()) {
            showLoading();
        }
        fetchNotifyConfig();
    }

    /**
     * Query places
     */

    public void fetchAllPlaces() {
        // Returns silently when offline or when the uid is empty. Nothing is shown or refreshed in
        // that case.
        if(!NetworkUtils.isNetworkConnected(getActivity())) {
            return;
        }
        String uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        AllDestinationRequest.Builder builder = new AllDestinationRequest.Builder();
        builder.setUid(uid);
        HttpTask httpTask = builder.build();
        AllPlaceInfoResponse response = new AllPlaceInfoResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String what) {
                try {
                    Gson gson = new Gson();
                    AllPlaceBean bean = gson.fromJson(what, AllPlaceBean.class);
                    // Only ret 200 replaces the cached regions and redraws. Other codes, and parse
                    // errors caught below, leave the cache as it was.
                    if (bean != null && bean.getRet() == 200) {
                        AllPlaceBean.Data data = bean.getData();
                        DataManager.getInstance(getActivity()).saveRegions(data.getRegions());
                        refreshList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(int code, Response<String> response) {
                // Do nothing.
            }
        });
        // This tag is the one onDestroy cancels.
        httpTask.setCancelSign(TAG_REQUEST_ALL_PLACE);
        httpTask.execute(22, response);
    }

    public void fetchNotifyConfig() {
        // Offline or without a uid, the request is skipped, but progress is still hidden and the
        // list redrawn. This keeps a spinner started by setGroupAndRefresh from staying up.
        if(!NetworkUtils.isNetworkConnected(getActivity())) {
            setupSwipePanel();
            refreshList();
            return;
        }
        String uid = user != null ? user.getUid() : "";
        // An empty gid is still sent. Only the uid is required here.
        String gid = group != null ? group.getGroupId() : "";
        if(TextUtils.isEmpty(uid)) {
            setupSwipePanel();
            refreshList();
            return;
        }
        RegionNotifyRequest.Builder builder = new RegionNotifyRequest.Builder();
        builder.setUid(uid);
        builder.setGid(gid);
        HttpTask httpTask = builder.build();
        RegionNotifyResponse response = new RegionNotifyResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String what) {
                try {
                    Gson gson = new Gson();
                    NotifyConfigBean bean = gson.fromJson(what, NotifyConfigBean.class);
                    if (bean != null && bean.getRet() == 200) {
                        NotifyConfigBean.Data data = bean.getData();
                        // Only a ret 200 reply stores the per-region notify settings.
                        DataManager.getInstance(getActivity()).saveNotifyConfigs(data.getRegions());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after both success and parse failure. Progress is hidden while visible,
                    // and the list and toggles are redrawn in either case.
                    if(getUserVisibleHint()) {
                        setupSwipePanel();
                    }
                    refreshList();
                    if(adapter != null) {
                        adapter.updateNotifyState();
                    }
                }
            }

            @Override
            public void onResponse(int code, Response<String> response) {
                // Hides progress and redraws without saving anything from this path.
                if(getUserVisibleHint()) {
                    setupSwipePanel();
                }
                refreshList();
            }
        });
        httpTask.execute(26, response);
    }

    /**
     * isOff true sets both the entry and exit push flags to false. It also stores false as the
     * region's notify state after success; for example, isOff = true sends pushIn = false, pushOut
     * = false.
     */
    private void setRegionNotify(final String regionId, final boolean isOff) {
        // The guards run in order: network (silent), uid and gid, a group-level notify config in
        // NotificationDao, then region id. Progress starts only after all of them pass, so early
        // returns leave no spinner.
        if(!NetworkUtils.isNetworkConnected(getActivity())) {
            return;
        }

        final String uid = user != null ? user.getUid() : "";
        final String gid = group != null ? group.getGroupId() : "";
        if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(gid)) {
            showToast(getString(R.string.toast_param_missing));
            return;
        }

        if(!NotificationDao.hasGroupNotifyConfig(getActivity(), gid)) {
            showToast(getString(R.string.toast_group_notify_off));
            return;
        }

        if(TextUtils.isEmpty(regionId)) {
            showToast(getString(R.string.toast_region_off_failed));
            return;
        }

        showLoading();

        UpdateRegionNotifyRequest.Builder builder = new UpdateRegionNotifyRequest.Builder();
        builder.setUid(uid);
        builder.setGid(gid);
        builder.setRegionId(regionId);
        builder.setRegionPushIn(!isOff);
        builder.setRegionPushOut(!isOff);
        HttpTask httpTask = builder.build();
        UpdateRegionNotifyCallback response = new UpdateRegionNotifyCallback();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String what) {
                try {
                    Gson gson = new Gson();
                    BaseBean bean = gson.fromJson(what, BaseBean.class);
                    // On ret 200 the new state is written to DataManager and the toggles are
                    // redrawn. Any other reply shows the failure toast and leaves the stored state
                    // unchanged.
                    if (bean != null && bean.getRet() == 200) {
                        // Update database.
                        DataManager.getInstance(getActivity()).updateRegionNotify(regionId, !isOff);
                        // Refresh list.
                        if(adapter != null) {
                            adapter.updateNotifyState();
                        }
                    } else {
                        showToast(getString(R.string.toast_region_off_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.toast_region_off_failed));
                } finally {
                    // Hides progress on success, on failure and on a parse error alike.
                    setupSwipePanel();
                }
            }

            @Override
            public void onResponse(int code, Response<String> response) {
                setupSwipePanel();
                showToast(getString(R.string.toast_region_off_failed));
            }
        });
        httpTask.execute(27, response);
    }

    /**
     * View methods
     */

    private void initViews(View view) {
        listView = view.findViewById(R.id.invisible_list);
        emptyView = view.findViewById(R.id.view_empty_layout);
        shareButton = view.findViewById(R.id.view_place_layers);

        // The header layout holds the four place-type buttons. It is attached below as a list
        // footer, so it appears after the places.
        View header = View.inflate(getActivity(), R.layout.item_place_operation, null);
        workButton = header.findViewById(R.id.view_work_data);
        otherButton = header.findViewById(R.id.view_others_data);
        schoolButton = header.findViewById(R.id.view_school_data);
        homeButton = header.findViewById(R.id.view_home_data);
        // Set listener.
        workButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
        schoolButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Add.
        listView.addFooterView(header);
        // Create adapter.
        adapter = new SwipeAdapter(getActivity(), listView.getRightViewWidth(), new SwipeAdapter.IOnItemRightClickListener() {
            @Override
            public void onRightClick(View v, int position) {
                // Closes the open row before the options dialog appears. A null region still
                // reaches the dialog, and deletePlace rejects it later with a toast.
                listView.hideRightIfIsShowing();
                RegionBean region = null;
                if(adapter != null) {
                    region = (RegionBean) adapter.getItem(position);
                }
                showRegionOptionsDialog(region);
            }

            @Override
            public void onNotifyClick(View v, int position, boolean isSet) {
                RegionBean region = null;
                if(adapter != null) {
                    region = (RegionBean) adapter.getItem(position);
                }
                if(region != null) {
                    // isSet is passed as isOff, so isSet true turns the region's pushes off.
                    setRegionNotify(region.getRegionId(), isSet);

                    Bundle params = new Bundle();
                    // Logs the resulting on state, which is the opposite of isSet.
                    params.putBoolean("notify_on", !isSet);
                    EventLogger.logEventWithParams(getContext(), "place_notify_master_switch_change", params);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RegionBean region = null;
                if(adapter != null) {
                    region = (RegionBean) adapter.getItem(position);
                }
                // A position with no region behind it opens nothing.
                if(region == null) {
                    return;
                }
                openPlaceDetails(region);
            }
        });
        // First fill from cached regions, before any server reply arrives.
        refreshList();
    }

    private void refreshList() {
        if(group != null) {
            // Without a group, regions keeps its previous value instead of being cleared.
            regions = DataManager.getInstance(getActivity()).getRegionsByGroup(group.getGroupId());
        }
        // Shown only when there are no places.
        if(emptyView != null) {
            // Visible when regions is null or empty, hidden otherwise.
            emptyView.setVisibility(regions == null || regions.size() == 0 ? View.VISIBLE : View.GONE);
        }

        if(adapter != null) {
            // Passes the group id, or an empty string when there is no group.
            adapter.setGid(group != null ? group.getGroupId() : "");
            adapter.setData(regions);
        }
        // Update service.
        updateLocationService();
        // Refresh map.
        refreshMap();
    }

    private void refreshMap() {
        // No-op until onMapReady. Otherwise it clears all markers, and moveMapCamera adds them
        // back from regions, so the markers mirror the list.
        if(!isMapReady()) {
            return;
        }
        // Clear map.
        clearMap();
        // Update camera.
        moveMapCamera();
    }

    private void clearMap() {
        // Errors from clearing are printed, not thrown, so onDestroy continues its cleanup.
        try {
            if (!isMapReady()) {
                return;
            }
            map.clear();
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    private boolean isMapReady() {
        return map != null;
    }

    /**
     * Utils methods
     */

    private void notifyPlacesChanged() {
        // Redraws only while the activity is alive and not finishing. The EventBus post happens in
        // either case, so other pages learn of the change.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            refreshList();
        }
        // Notify other pages.
        try {
            UploadLocationEvent event = new UploadLocationEvent();
            event.setRaw(200);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLocationService() {
        // Hands all regions to the geofence manager, then asks it to add the geofences.
        GeofenceManager.getInstance(getActivity()).setRegions(DataManager
                .getInstance(getActivity()).getAllRegions());
        GeofenceManager.getInstance(getActivity()).addGeofences();
    }

    private void moveMapCamera() {
        try {
            if (map == null) {
                return;
            }
            // With no regions there are no markers. Without a last location, the camera jumps to a
            // fixed coordinate at zoom 3; with one, it animates to that spot at zoom 15.
            if (regions == null || regions.size() == 0) {
                LocationBean lastLocation = DataManager.getInstance(getActivity()).getLastLocation();
                if(lastLocation == null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(24.0, -100.0), 3);
                    map.moveCamera(cameraUpdate);
                } else {
                    LatLng center = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, 15);
                    map.animateCamera(cameraUpdate);
                }
            } else {
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (RegionBean region : regions) {
                    LatLng latLng = new LatLng(region.getRegionLatitude(), region.getRegionLongitude());
                    // The z-index equals the region's list position, so later regions draw above
                    // earlier ones. The icon is chosen by the region's type.
                    MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                            .zIndex(regions.indexOf(region)).anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(
                                    CommonUtils.iconForType(region.getRegionType())));
                    Marker marker = map.addMarker(markerOptions);
                    marker.setTitle(region.getRegionName());
                    marker.setSnippet(region.getRegionAddress());
                    // Installs the same map-wide adapter again for each marker; one adapter serves
                    // all markers.
                    setupInfoWindow();
                    // The tag is what the info-window click handler in onMapReady casts back to
                    // RegionBean.
                    marker.setTag(region);
                    bounds.include(latLng);
                }
                // Adjust camera.
                LatLngBounds bound = bounds.build();
                LatLng center = bound.getCenter();
                // Diagonal of the bounds. A single place gives 0 m, and two places 300 m apart
                // give 300 m; both zoom to 15 on the center instead of fitting the bounds.
                double meters = SphericalUtil.computeDistanceBetween(bound.northeast, bound.southwest);
                if(meters < 500) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, 15);
                    map.animateCamera(cameraUpdate);
                } else {
                    // Larger spreads, such as two places 3 km apart, fit the bounds inside a 100
                    // px margin.
                    int padding = 100; // offset from edges of the map in pixels
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bound, padding);
                    map.animateCamera(cameraUpdate);
                }
            }
        } catch (Exception e) {
            // Any failure while adding markers or moving the camera is printed, leaving the map as
            // it stands.
            e.printStackTrace();
        }
    }

    private void setupInfoWindow() {
        // getInfoWindow returns a full custom view showing the marker's title and snippet. The
        // Maps API therefore never falls back to getInfoContents, which returns null.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Nullable
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Nullable
            @Override
            public View getInfoWindow(Marker marker) {
                View view = View.inflate(getContext(), R.layout.item_marker_info, null);
                TextView title = view.findViewById(R.id.text_marker_title);
                TextView subtitle = view.findViewById(R.id.text_marker_subitle);
                title.setText(marker.getTitle());
                subtitle.setText(marker.getSnippet());
                return view;
            }
        });
    }

    private void showAddPlaceDialog() {
        // Offered when the user has no group yet. Create starts circle creation tagged "region",
        // and join opens invitation input; both close the dialog first.
        View view = View.inflate(getContext(), R.layout.dialog_add_place, null);
        if(view == null) {
            return;
        }

        TextView create = view.findViewById(R.id.text_btn_create);
        TextView join = view.findViewById(R.id.text_btn_join);

        final Dialog dialog = new Dialog(getContext(), R.style.Theme_AppCompat_Light_Dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.show();

        create.setOnClickListener(v -> {
            dialog.dismiss();
            CreateCircleActivity.start(getActivity(), "region");
        });

        join.setOnClickListener(v -> {
            dialog.dismiss();
            openInvitation();
        });
    }

    private void addPlace(int placeType) {
        // Does nothing when the fragment is detached, since DataManager needs a context.
        if (getContext() == null) {
            return;
        }
        // Reads the group fresh from DataManager instead of the field, so a group created since
        // onCreate still counts.
        GroupInfoBean group = DataManager.getInstance(getContext()).getCurGroupInfo();
        // With no group or an empty group id, the user is sent to create or join one instead of
        // creating a place.
        if (group == null || TextUtils.isEmpty(group.getGroupId())) {

            showAddPlaceDialog();
            return;

        }
        openCreatePlace(placeType);
    }

    private void setupSwipePanel() {
        try {
            // Hides the host's progress. A host that is not a SwipeBackActivity, or a detached
            // fragment, throws inside the try and is ignored.
            SwipeBackActivity activity = (SwipeBackActivity) getActivity();
            activity.dismissProgress();
        } catch (Exception e) {
            e.toString();
        }
    }

    private void showLoading() {
        try {
            // Same cast and catch as setupSwipePanel, here showing the host's progress.
            SwipeBackActivity activity = (SwipeBackActivity) getActivity();
            activity.showProgress();
        } catch (Exception e) {
            e.toString();
        }
    }

    private void showToast(String message) {
        Activity activity = getActivity();
        // Skipped when detached or finishing, so late network callbacks don't raise toasts.
        if (activity != null && !activity.isFinishing()) {
            ToastHelper.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshLocation() {
        // Only asks AppDialogs whether to show the rating prompt after a region was created.
        AppDialogs appDialogs = new AppDialogs();
        appDialogs.maybeShowRateUsAfterCreateRegion(getActivity());
    }

    /**
     * Open pages
     */

    private void openCreatePlace(int placeType) {
        Intent intent = new Intent(getActivity(), CreatePlaceActivity.class);
        // Carries the 0 to 3 type chosen in onClick.
        intent.putExtra("place_type", placeType);
        startActivityForResult(intent, REQ_CREATE_PLACE);
    }

    private void openInvitation() {
        Bundle bundle = new Bundle();
        // Marks the invitation screen as opened with the "setting" source.
        bundle.putString("extra_from", "setting");
        InputCircleInvitationActivity.launch(getActivity(), bundle);
    }

    private void openPlaceDetails(RegionBean region) {
        Intent intent = new Intent(getActivity(), PlaceDetailsActivity.class);
        // Compiles only because RegionBean is Serializable or Parcelable. The details screen
        // receives the whole region under this key.
        intent.putExtra("key_place_detail", region);
        startActivityForResult(intent, REQ_PLACE_DETAILS);
    }

    private void showRegionOptionsDialog(final RegionBean region) {
        try {
            View view = View.inflate(getActivity(), R.layout.dialog_region_options, null);
            if(view == null) {
                return;
            }

            // Neither back nor an outside touch closes the dialog; only Cancel or Remove do.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog).setView(view).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();

            view.findViewById(R.id.text_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            view.findViewById(R.id.text_btn_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Delete region.
                    deletePlace(region);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deletePlace(final RegionBean region) {
        // Offline it shows a toast. The guards then check uid and gid, then the region id, and
        // progress starts only after all pass.
        if(!NetworkUtils.isNetworkConnected(getActivity())) {
            showToast(getString(R.string.toast_logout_failed_no_network));
            return;
        }

        String uid = user != null ? user.getUid() : "";
        String gid = group != null ? group.getGroupId() : "";
        if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(gid)) {
            showToast(getString(R.string.toast_param_missing));
            return;
        }

        if(region == null || TextUtils.isEmpty(region.getRegionId())) {
            showToast(getString(R.string.toast_region_delete_failed));
            return;
        }

        showLoading();

        // The delete is built with AddPlaceRequest.AddPlaceBuilder, carrying uid, gid and region
        // id, and is sent with a DeletePlaceResponse handler.
        AddPlaceRequest.AddPlaceBuilder builder = new AddPlaceRequest.AddPlaceBuilder();
        builder.setUid(uid);
        builder.setGid(gid);
        builder.setRegionId(region.getRegionId());
        HttpTask httpTask = builder.build();
        DeletePlaceResponse response = new DeletePlaceResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String what) {
                try {
                    Gson gson = new Gson();
                    AllPlaceBean bean = gson.fromJson(what, AllPlaceBean.class);
                    // On ret 200 the reply's region list replaces the cache. That region's notify
                    // setting is then removed, keyed by the region's own group id rather than the
                    // gid field.
                    if (bean != null && bean.getRet() == 200) {
                        AllPlaceBean.Data data = bean.getData();
                        // Save data.
                        DataManager.getInstance(getActivity()).saveRegions(data.getRegions());
                        DataManager.getInstance(getActivity())
                            .removeRegionNotify(region.getGroupInfo().getGroupId(), region.getRegionId());
                        // Refresh.
                        notifyPlacesChanged();
                        EventLogger.logEvent(getContext(), "delete_place");
                    } else {
                        showToast(getString(R.string.toast_region_delete_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.toast_region_delete_failed));
                } finally {
                    // Hides progress on every outcome of the reply.
                    setupSwipePanel();
                }
            }

            @Override
            public void onResponse(int what, Response<String> response) {
                // Hides progress and shows the delete-failed toast.
                setupSwipePanel();
                showToast(getString(R.string.toast_region_delete_failed));
            }
        });
        httpTask.execute(24, response);
    }

    private void registerMapTypeListener() {
        mapTypeListener = new MapTypeSelector.MapTypeListener() {
            @Override
            public void onMapTypeSelected(int type) {
                // Sets the type only when it differs. Selections made before the map exists are
                // ignored here, but onMapReady applies the saved type.
                if (map != null && map.getMapType() != type) {
                    map.setMapType(type);
                }
            }
        };
        // Registered in onCreate and removed in onDestroy with the same instance.
        MapTypeSelector.getInstance().addListener(mapTypeListener);
    }

    private void dismissProgress() {
        try {
            // Enables zoom controls and applies the map type saved in DataManager. A failure is
            // printed and leaves the defaults.
            map.getUiSettings().setZoomControlsEnabled(true);
            map.setMapType(DataManager.getInstance(getActivity()).getMapType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the create screen from the details screen.
     */
    private final static int REQ_CREATE_PLACE = 1020;
    private final static int REQ_PLACE_DETAILS = 1021;
    /**
     * Cancel sign shared by fetchAllPlaces and onDestroy.
     */
    private final static String TAG_REQUEST_ALL_PLACE = "request_all_place";

    private void isActive() {
        // Looks up the framework MapFragment by id through the activity's fragment manager, not
        // the child fragment manager.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.places_map_v2);
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Any status other than SUCCESS shows the error dialog, when one is returned, and never
        // requests the map. The map then stays null and every map step is a no-op.
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    status,
                    getActivity(),
                    0);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            mapFragment.getMapAsync(this);
        }
    }
}
