/*
 * Hosts the app's four main pages (map, circle, locations and settings) in a view pager driven by
 * a tab bar, plus a top bar with a circle-picker popup, a billing entry and a check-in entry. The
 * child fragments are created in onCreate and copied into MainPagerAdapter when the views are
 * built. After that, the public methods here forward refresh calls to them through the fragment
 * fields. The selected circle is held in currentGroup, which is loaded from DataManager (or from
 * pendingGroup) on resume, changed by the popup list or setSelectedGroup, and then pushed to the
 * map and place fragments. Check-in runs as an activity for result under request code 1010.
 */
package family.locator.find.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import family.locator.find.R;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.EventLogger;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.adapter.GroupListAdapter2;
import family.locator.find.contacts.DataManager;
import family.locator.find.thirdparty.CustomToast;
import family.locator.find.thirdparty.NoScrollViewPager;
import family.locator.find.view.CheckInActivity;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.InputCircleInvitationActivity;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Tab titles by position: 0 map, 1 circle, 2 locations, 3 settings. The index must line up
     * with tabIconIds and with the order in which initFragments fills the fragments list, because
     * tab position i selects pager page i.
     */
    private final int[] tabTitleIds = new int[] {
        R.string.map, R.string.circle, R.string.locations, R.string.setting
    };
    private final int[] tabIconIds = {
        R.drawable.ic_nav_map_selected, R.drawable.ic_nav_circle_selected,
        R.drawable.ic_nav_locations_selected, R.drawable.ic_nav_mine_selected
    };

    private NoScrollViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * initViews copies this list into the pager adapter, so it has to be filled before the views
     * are built. onCreate does this by calling initFragments.
     */
    private LinkedList<BaseFragment> fragments = new LinkedList<>();
    private MainPagerAdapter pagerAdapter;

    private MapFragment2 mapFragment;
    private ContactFragment contactFragment;
    private PlaceMapFragment placeFragment;
    private SettingFragment settingFragment;
    private PopupWindow popupWindow;
    private View joinCircleItem;
    private View createCircleItem;
    private TextView groupNameText;
    private View dismissButton;
    private ListView circleListView;
    private GroupListAdapter2 circleAdapter;
    private TextView emptyHintText;

    private View billingEntry;
    private View checkInEntry;
    private int currentTab = 0;
    private GroupInfoBean currentGroup;
    private GroupDetailsBean.GroupDetailsData groupDetails;
    private View contentLayout;
    /**
     * A circle handed in by setSelectedGroup. The next loadCurrentGroup takes it once in place of
     * the stored current circle and then clears it.
     */
    private GroupInfoBean pendingGroup;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void setupViews(View v, Bundle savedInstanceState) {
        // Arguments can ask to open on the places tab or the map tab; jumpToPlace wins when both
        // flags are set.
        initViews(v);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getBoolean("jumpToPlace", false)) {
                jumpToPlace();
            } else if (bundle.getBoolean("jumpToMap", false)) {
                jumpToMap();
            }
        }
    }

    public void reloadMap() {
        if (mapFragment != null) {
            mapFragment.showGuideTip();
        }
    }

    /**
     * Returns true only when a showing popup was actually closed, which lets a caller tell whether
     * anything was dismissed.
     */
    public boolean dismissPopup() {
        boolean ret = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            ret = true;
        }
        return ret;
    }

    public void jumpToMap() {
        selectTab(0);
    }

    public void jumpToPlace() {
        selectTab(2);
    }

    /**
     * Does nothing before the views exist or when the tab is already selected; otherwise selecting
     * the tab fires the tab listener built in initViews, which moves the pager.
     */
    private void selectTab(int tabIndex) {
        if (tabLayout == null) {
            return;
        }
        int currentIndex = tabLayout.getSelectedTabPosition();
        if (currentIndex == tabIndex) {
            return;
        }

        tabLayout.selectTab(tabLayout.getTabAt(tabIndex));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 is the request code used by openCheckIn. The result extra defaults to -1 when no
        // data or no extra comes back, and -1 produces no toast.
        if (requestCode == 1010) {
            int checkInResult = -1;
            if (data != null) {
                checkInResult = data.getIntExtra("check_in_result", -1);
            }
            // 1 means the check-in was confirmed: show the success toast, then possibly offer the
            // rate prompt. 0 means it is still submitting and only gets a loading toast.
            if (checkInResult == 1) {
                CustomToast.show(getString(R.string.checkin_confirmation_received_toast), R.drawable.ic_check_in_success, 1);
                refreshAfterCheckIn();
            } else if (checkInResult == 0) {
                CustomToast.show(getString(R.string.checkin_submitting_toast), R.drawable.ic_check_in_loading, 1);
            }
        }
    }

    private void refreshAfterCheckIn() {
        AppDialogs dialogs = new AppDialogs();
        dialogs.maybeShowRateUsAfterCheckIn(getActivity());
    }

    @Override
    public void onClick(View v) {
        // Each branch logs its own event before acting. The join, create and check-in actions
        // close the circle popup first so it is not left open behind the new screen.
        switch (v.getId()) {
            case R.id.main_top_circles_layout:
                EventLogger.logEvent(getActivity(), "main_top_circles_click");
                togglePopup();
                break;
            case R.id.main_billing_entry:
                EventLogger.logEvent(getActivity(), "main_billing_click");
                openBilling("from_tool_bar");
                break;
            case R.id.main_join_circle:
                EventLogger.logEvent(getActivity(), "main_pop_join_circle");
                dismissPopup();
                openJoinCircle("main_pop");
                break;
            case R.id.main_create_circle:
                EventLogger.logEvent(getActivity(), "main_pop_create_circle");
                dismissPopup();
                openCreateCircle("map_pop");
                break;
            case R.id.main_popup_dismiss:
                dismissPopup();
                break;
            case R.id.main_check_in:
                EventLogger.logEvent(getActivity(), "main_checkin_click");
                dismissPopup();
                openCheckIn();
                break;
            default:
                break;
        }
    }

    /**
     * Guards against views not yet built or a detached fragment. Premium users never see the
     * billing entry.
     */
    public void updateBillingVisibility() {
        if (billingEntry == null || getActivity() == null) {
            return;
        }
        if (AppFlavorUtils.isPremiumUser(getActivity())) {
            billingEntry.setVisibility(View.GONE);
        } else {
            billingEntry.setVisibility(View.VISIBLE);
        }
    }

    public void refreshContact() {
        if (contactFragment != null) {
            contactFragment.fetchAllGroups();
        }
    }

    public void refreshContactList() {
        if (contactFragment != null) {
            contactFragment.refreshPermissionState();
        }
    }

    public void resetPlaceFragment() {
        if (placeFragment != null) {
            placeFragment.fetchAllPlaces();
        }
    }

    public void setMapEnabled(boolean enabled) {
        if (mapFragment != null) {
            mapFragment.setProgressVisible(enabled);
        }
    }

    /**
     * With no current circle the id is empty, so updateGroupSelection leaves the stored details
     * alone, but the map and place fragments still receive the null group.
     */
    private void refreshGroupData() {
        if (mapFragment != null) {
            String groupId = currentGroup != null ? currentGroup.getGroupId() : "";
            updateGroupSelection(groupId);
            mapFragment.switchGroup(currentGroup);
            mapFragment.showGuideTip();
        }
        if (placeFragment != null) {
            placeFragment.setGroupAndRefresh(currentGroup);
        }
    }

    /**
     * Reloads currentGroup (a pending selection wins) and the title before the map handles the
     * upload of the given type.
     */
    public void onGroupPositionChanged(int type) {
        if (mapFragment != null) {
            loadCurrentGroup();
            mapFragment.onLocationUploaded(type);
        }
    }

    public void clearMapMarkers() {
        if (mapFragment != null) {
            mapFragment.updatePermissionTip();
        }
    }

    private void initViews(View v) {
        contentLayout = v.findViewById(R.id.fmm_content_layout);

        billingEntry = v.findViewById(R.id.main_billing_entry);
        billingEntry.setOnClickListener(this);
        groupNameText = v.findViewById(R.id.main_top_circles_layout);
        groupNameText.setOnClickListener(this);
        checkInEntry = v.findViewById(R.id.main_check_in);
        checkInEntry.setOnClickListener(this);

        viewPager = v.findViewById(R.id.pager);
        tabLayout = v.findViewById(R.id.tab_layout);
        // Tabs are added before the pager gets its adapter. The offscreen limit of length minus
        // one, which is 3 here, keeps every page alive so none of the fragments is torn down while
        // switching tabs.
        addTabs(tabLayout, getLayoutInflater(), tabTitleIds, tabIconIds);
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(tabTitleIds.length - 1);
        viewPager.setPagerEnabled(false);
        // Keeps the tab bar in sync when the pager changes page, for example from
        // setSelectedGroup's setCurrentItem.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // The map tab and the circle tab both refresh the circle groups; only the circle
                // tab logs a click.
                currentTab = tab.getPosition();
                if (currentTab == 1 || currentTab == 0) {
                    refreshContact();
                    if (currentTab == 1) {
                        EventLogger.logEvent(getActivity(), "contact_tab_click");
                    }
                }
                applyTabState(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                // Leaving any tab closes the circle popup, so it never stays over a page it was
                // not opened from.
                dismissPopup();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
        // Matches the initial state to tab 0, which is the tab selected by default, since no
        // selection event fires for it.
        applyTabState(0);
        updateGroupName();
    }

    // The top bar is shown only on the map and places tabs.
    private void applyTabState(int tabIndex) {
        // Returns until the views exist and the fragment is attached. Tab 0 shows billing
        // according to premium state and shows check-in. Tab 2 refreshes places and hides both
        // entries. Tabs 1 and 3 hide the whole content layout.
        if (contentLayout == null || getActivity() == null) {
            return;
        }
        if (tabIndex == 0) {
            contentLayout.setVisibility(View.VISIBLE);
            updateBillingVisibility();
            checkInEntry.setVisibility(View.VISIBLE);
        } else if (tabIndex == 2) {
            resetPlaceFragment();
            stopPlaceUpdates();

            contentLayout.setVisibility(View.VISIBLE);
            billingEntry.setVisibility(View.GONE);
            checkInEntry.setVisibility(View.GONE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    private void stopPlaceUpdates() {
        if (placeFragment != null) {
            placeFragment.fetchNotifyConfig();
        }
    }

    private void initFragments() {
        mapFragment = new MapFragment2();
        contactFragment = new ContactFragment();
        placeFragment = new PlaceMapFragment();
        settingFragment = new SettingFragment();

        fragments.add(mapFragment);
        fragments.add(contactFragment);
        fragments.add(placeFragment);
        fragments.add(settingFragment);
    }

    /**
     * Loops over iconIds, so titleIds needs at least as many entries. Each tab gets an inflated
     * item_tab view holding its title and icon, added in index order.
     */
    private void addTabs(TabLayout tabLayout, LayoutInflater inflater, int titleIds[], int iconIds[]) {
        for (int i = 0; i < iconIds.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View view = inflater.inflate(R.layout.item_tab, null);
            tab.setCustomView(view);
            TextView title = view.findViewById(R.id.it_title);
            title.setText(titleIds[i]);
            ImageView image = view.findViewById(R.id.it_image);
            image.setImageResource(iconIds[i]);

            tabLayout.addTab(tab);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefers the circle carried by the stored current group details. If there are no details,
        // or they hold no circle, the details are dropped and the circle is read directly from
        // DataManager.
        groupDetails = DataManager.getInstance(getActivity()).getCurGroupDetails();
        if (groupDetails != null) {
            currentGroup = groupDetails.getGroupInfo();
        }
        if (currentGroup == null) {
            if (groupDetails != null) {
                groupDetails = null;
            }
            currentGroup = DataManager.getInstance(getActivity()).getCurGroupInfo();
        }
        initFragments();
        EventLogger.logEvent(getActivity(), "main_in");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (tabLayout != null) {
            tabLayout.setOnTabSelectedListener(null);
        }
        if (billingEntry != null) {
            billingEntry.setOnClickListener(null);
        }
        if (checkInEntry != null) {
            checkInEntry.setOnClickListener(null);
        }
        if (joinCircleItem != null) {
            joinCircleItem.setOnClickListener(null);
        }
        if (createCircleItem != null) {
            createCircleItem.setOnClickListener(null);
        }
        if (circleListView != null) {
            circleListView.setOnItemClickListener(null);
        }
        if (circleAdapter != null) {
            circleAdapter.setClickListener(null);
        }
        if (dismissButton != null) {
            dismissButton.setOnClickListener(null);
        }
    }

    /**
     * Builds the popup only once. If inflation yields nothing it returns with popupWindow still
     * null. The adapter's own group click also closes the popup, alongside the list's item click
     * handled in onItemClick.
     */
    private void initPopup() {
        if (popupWindow == null) {
            View content = View.inflate(getActivity(), R.layout.popup_circle_list, null);
            if (content == null) {
                return;
            }
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            joinCircleItem = content.findViewById(R.id.main_join_circle);
            createCircleItem = content.findViewById(R.id.main_create_circle);
            dismissButton = content.findViewById(R.id.main_popup_dismiss);
            joinCircleItem.setOnClickListener(this);
            createCircleItem.setOnClickListener(this);
            dismissButton.setOnClickListener(this);
            circleListView = content.findViewById(R.id.main_circle_list);
            circleAdapter = new GroupListAdapter2(getActivity());
            circleAdapter.setClickListener(new GroupListAdapter2.OnGroupClickListener() {
                @Override
                public void onGroupClick() {
                    dismissPopup();
                }
            });
            circleListView.setAdapter(circleAdapter);
            circleListView.setOnItemClickListener(this);
            circleAdapter.refreshGroups();
            emptyHintText = content.findViewById(R.id.main_empty_hint);

            popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable so the popup takes input while shown and reacts to
            // touches outside it.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * Creates the popup on first use, then toggles it. Before each show it recounts circles to
     * decide whether the empty hint appears, and reloads the adapter so the list is current, then
     * drops the popup below the content layout.
     */
    private void togglePopup() {
        if (popupWindow == null) {
            initPopup();
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            ArrayList<GroupInfoBean> circles = DataManager.getInstance(getActivity()).getAllGroups();
            boolean hasCircles = circles != null && circles.size() > 0;
            emptyHintText.setVisibility(hasCircles ? View.GONE : View.VISIBLE);
            circleAdapter.refreshGroups();
            popupWindow.showAsDropDown(contentLayout, 0, 0, Gravity.LEFT);
        }
    }

    private void openBilling(String from) {
        Intent intent = new Intent(getActivity(), BillingActivity.class);
        intent.putExtra("extra_from", from);
        startActivity(intent);
    }

    private void openJoinCircle(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_from", from);
        InputCircleInvitationActivity.launch(getActivity(), bundle);
    }

    private void openCreateCircle(String from) {
        CreateCircleActivity.start(getActivity(), from);
    }

    /**
     * With no circles at all, check-in is replaced by the create-circle flow. Otherwise the
     * current circle is passed along and the result comes back to onActivityResult under 1010.
     */
    private void openCheckIn() {
        ArrayList<GroupInfoBean> circles = DataManager.getInstance(getActivity()).getAllGroups();
        if (circles == null || circles.size() == 0) {
            openCreateCircle("main_create");
            return;
        }
        Intent intent = new Intent(getActivity(), CheckInActivity.class);
        intent.putExtra("extra_group_info", currentGroup);
        startActivityForResult(intent, 1010);
    }

    /**
     * Picking a circle from the popup makes it current, updates the title, closes the popup, then
     * pushes the choice to the map and place fragments and stores its details as the current ones.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (circleAdapter == null) {
            return;
        }
        currentGroup = (GroupInfoBean) circleAdapter.getItem(position);

        updateGroupName();
        dismissPopup();
        refreshGroupData();
        EventLogger.logEvent(getActivity(), "main_pop_switch_circle");
    }

    /**
     * Looks up the cached details for the circle id and stores them as DataManager's current group
     * details. An empty id or a missing map fragment leaves them unchanged.
     */
    private void updateGroupSelection(String groupId) {
        if (mapFragment == null || TextUtils.isEmpty(groupId)) {
            return;
        }

        GroupDetailsBean.GroupDetailsData details = DataManager.getInstance(getActivity()).getGroupDetails(groupId);
        DataManager.getInstance(getActivity()).setCurGroupDetails(details);
    }

    /**
     * Shows the current circle's name, or the no_img_paper string when there is no current circle.
     */
    private void updateGroupName() {
        if (groupNameText == null) {
            return;
        }
        String text;
        if (currentGroup == null) {
            text = getResources().getString(R.string.no_img_paper);
        } else {
            text = currentGroup.getGroupName();
        }
        groupNameText.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Despite the name, this only asks the map fragment to update its rate-us visibility.
     */
    public void pauseMapFragment() {
        if (mapFragment != null) {
            mapFragment.updateRateUsVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current circle on every resume, so a choice made elsewhere or handed in
        // through setSelectedGroup shows up in the title.
        loadCurrentGroup();
    }

    public void resumeMapFragment() {
        if (settingFragment != null) {
            settingFragment.refreshUserInfo();
        }
        if (mapFragment != null) {
            mapFragment.updateUserInfo();
        }
    }

    /**
     * A pending circle is used exactly once. For example, after setSelectedGroup(g) the next call
     * sets currentGroup to g and clears pendingGroup, and the call after that reads DataManager
     * again.
     */
    private void loadCurrentGroup() {
        if (pendingGroup != null) {
            currentGroup = pendingGroup;
            pendingGroup = null;
        } else {
            currentGroup = DataManager.getInstance(getActivity()).getCurGroupInfo();
        }
        updateGroupName();
    }

    /**
     * Records the circle for the next loadCurrentGroup, stores its details as current, hands it to
     * the map and place fragments and moves the pager to the map page with animation. A null group
     * gives an empty id, so the stored details are left alone.
     */
    public void setSelectedGroup(GroupInfoBean group) {
        pendingGroup = group;
        String groupId = group != null ? group.getGroupId() : "";
        updateGroupSelection(groupId);
        if (mapFragment != null) {
            mapFragment.setPendingGroup(group);
        }
        if (viewPager != null) {
            viewPager.setCurrentItem(0, true);
        }
        if (placeFragment != null) {
            placeFragment.setGroup(group);
        }
    }
}
