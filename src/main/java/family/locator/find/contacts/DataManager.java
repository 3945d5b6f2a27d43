/*
 * Holds one process-wide store for the signed-in user's account, groups, group details, regions,
 * notification switches, location history and profile edits. Values sit in memory fields and are
 * persisted through PrefsHelper as Gson JSON or through NotificationDao tables. Most getters are
 * lazy: when a field is null or empty they reload it from storage, and the matching save methods
 * replace the field and rewrite the stored copy, so writes should go through those savers to keep
 * both in step. Sign-out and clear paths remove stored keys, drop the cached user, stop
 * AppService, cancel scheduled jobs and relaunch the app's launch activity. Only instance creation
 * is synchronized; no other member takes a lock.
 */
package family.locator.find.contacts;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import family.locator.find.database.NotificationDao;
import family.locator.find.http.request.HttpTask;
import family.locator.find.net.LogoutRequest;
import family.locator.find.net.SignOutCallback;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.ProfileBean;
import family.locator.find.network.bean.ReceivedLoveBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.RegionNotifyBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.network.bean.UserTrackBean;
import family.locator.find.service.AppService;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {
    /**
     * volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile DataManager instance;
    /**
     * Cached group list; it starts empty, so the first getAllGroups call loads it from prefs, and
     * that load can replace it with null when nothing is stored.
     */
    private ArrayList<GroupInfoBean> groupInfoList = new ArrayList<>();
    private UserBean userBean;
    /**
     * Group details keyed by group id, filled by saveAllGroupDetails or lazily from prefs by
     * getAllGroupDetails.
     */
    private Map<String, GroupDetailsBean.GroupDetailsData> groupDetailsMap;
    private GroupDetailsBean.GroupDetailsData curGroupDetails;
    /**
     * Region notification switches read from NotificationDao; every update method clears and
     * refills it through clearNotifyStates.
     */
    private Map<String, Boolean> notifyStates;
    private ProfileBean profileBean;
    private LocationBean lastLocation;
    private ArrayList<RegionBean> regionList;
    private boolean pendingUpdate;
    private Context appContext;
    /**
     * -1 means not checked yet, 0 means no stored base info was found, and 1 means stored base
     * info exists; clearUserData sets it back to -1.
     */
    private int baseInfoState = -1;

    /**
     * These three selections are held only in memory: nothing persists them and resetSession
     * leaves them set.
     */
    private GroupDetailsBean.GroupDetailsData selectedGroupDetails;
    private GroupUserBean selectedGroupUser;
    private GroupInfoBean selectedGroupInfo;

    private DataManager(Context context) {
        appContext = context;
    }

    /**
     * The first call keeps the application context rather than the context passed in, so an
     * Activity given here is not retained; later calls ignore the argument.
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            // 单例模式 --> double check
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * @param uid 新账户的 Uid
     * @return true 与上次保存的 Uid 相同
     */
    public boolean authenticationUser(String uid) {
        // The previous uid is read before it is overwritten, so the result compares against
        // whatever uid was stored last. Example: stored "a" and call with "a" gives true; on a
        // fresh install nothing is stored, so the call returns false but stores "a", and the next
        // call with "a" returns true.
        String preUid = PrefsHelper.getUserInfoString(appContext, "pref_string_user_identity_key");
        // 保存 User Uid
        PrefsHelper.saveUserInfo(appContext, "pref_string_user_identity_key", uid);
        Logger.logError("authenticationUser()  preUid = " + preUid + "     uid = " + uid);
        if (TextUtils.isEmpty(preUid)) {
            return false;
        } else {
            if (TextUtils.equals(preUid, uid)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Writes the uid only when none is stored or the stored text is the literal "null", so an
     * existing key is never replaced here; authenticationUser is the method that overwrites it.
     */
    private void updateUserIdentityKey(String uid) {
        String preUid = PrefsHelper.getUserInfoString(appContext, "pref_string_user_identity_key");
        if (TextUtils.isEmpty(preUid) || TextUtils.equals(preUid, "null")) {
            // 保存 User Uid
            Logger.logError("updateUserIdentityKey()  preUid = " + preUid + "     uid = " + uid);
            PrefsHelper.saveUserInfo(appContext, "pref_string_user_identity_key", uid);
        }
    }

    public boolean hasUserBaseInfo() {
        // A result of 1 is cached until clearUserData resets the state, while 0 is re-read from
        // prefs on every call, so base info saved later is still picked up.
        if (baseInfoState == -1 || baseInfoState == 0) {
            // 首次判断 baseInfoState 从 SharedPrefs 中获取，操作正常后不再获取
            baseInfoState = !TextUtils.isEmpty(PrefsHelper.getUserInfoString(
                    appContext, "pref_user_base_info")) ? 1 : 0;
        }
        return baseInfoState == 1;
    }

    public boolean isSpecialUser() {
        // With no stored user this returns false.
        UserBean base = getUserInfo();
        return base == null ? false : base.isSpecial();
    }

    /**
     * An invite-code account comes from InviteLogin, which sends no user source; a Google or phone
     * login, and a bound account, carry one.
     */
    public boolean isInviteCodeUser() {
        UserBean base = getUserInfo();
        return base != null && TextUtils.isEmpty(base.getUserSource());
    }

    /**
     * A user who is neither subscribed nor special may not use the app; MainActivity and
     * AppService sign such a user out.
     */
    public boolean isAccountBlocked() {
        // False when no user is stored, so a missing user is never treated as blocked.
        UserBean base = getUserInfo();
        return base != null && !base.isStatus() && !base.isSpecial();
    }

    public void setNewUser(boolean newUser) {
        // The flag lives in the default prefs and is removed by none of the clear methods in this
        // class.
        PrefsHelper.putValue(appContext, "pref_bool_new_user", newUser);
    }

    /**
     * True while the server reports the user as new, so the profile still has to be filled in.
     */
    public boolean needEditProfile() {
        return (Boolean) PrefsHelper.getValue(appContext, "pref_bool_new_user", false);
    }

    public String getDeviceUuid() {
        return (String) PrefsHelper.getValue(appContext, "pref_device_uuid", "");
    }

    public void setDeviceUuid(String uuid) {
        PrefsHelper.putValue(appContext, "pref_device_uuid", uuid);
    }

    public boolean isFreeFlavor() {
        return AppFlavorUtils.isPremiumUser(appContext) ? true : false;
    }

    public boolean shouldShowAds() {
        // Ads show only without a subscription and for a non-special user; a missing user counts
        // as non-special.
        return !AppFlavorUtils.isPremiumUser(appContext)
                && !DataManager.getInstance(appContext).isSpecialUser();
    }

    public boolean isSubState() {
        // Defaults to true, so a fresh install reads as subscribed until saveUserBean or
        // setSubState writes the real state.
        return PrefsHelper.settingPrefs(appContext).getBoolean("pref_bool_user_sub_state", true);
    }

    public void setSubState(boolean state) {
        // AppFlavorUtils keeps the state in the settings prefs under the key isSubState reads.
        AppFlavorUtils.setSubscriptionState(appContext, state);
    }

    /**
     * Removes the stored group list, map type, group user prefs, location history and received
     * likes, and drops the notification config and region tables. The in-memory groupInfoList,
     * regionList and notifyStates are left as they are; only the stored copies go.
     */
    public void cleanCacheData() {
        Logger.logError("cleanCacheData()  更换账户登录,清除换粗数据");
        PrefsHelper.removeUserInfo(appContext, "pref_user_groups_info");
        PrefsHelper.removeDefaultValue(appContext, "pref_map_type");
        PrefsHelper.clearGroupUsers(appContext);
        PrefsHelper.clearLocationHistory(appContext);
        clearReceivedLove();
        NotificationDao.deleteTable(appContext, "Notification_Config");
        NotificationDao.deleteTable(appContext, "Regions");
    }

    public void clearReceivedLove() {
        PrefsHelper.removeReceivedLove(appContext, "pref_json_received_love");
    }

    public boolean hasBindId() {
        // Both the check and getBindId read the user-info prefs; clearUserData removes this key on
        // sign-out.
        return !TextUtils.isEmpty(PrefsHelper.getUserInfoString(appContext, "pref_string_user_bind_id"));
    }

    public String getBindId() {
        return PrefsHelper.getUserInfoString(appContext, "pref_string_user_bind_id");
    }

    public void setBindId(String bindId) {
        PrefsHelper.saveUserInfo(appContext, "pref_string_user_bind_id", bindId);
    }

    public boolean isPendingUpdate() {
        // Held only in memory, so it reads false again after the process restarts.
        return pendingUpdate;
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public void setSelectedGroupDetails(GroupDetailsBean.GroupDetailsData selectedGroupDetails) {
        this.selectedGroupDetails = selectedGroupDetails;
    }

    public void setSelectedGroupUser(GroupUserBean selectedGroupUser) {
        this.selectedGroupUser = selectedGroupUser;
    }

    public void setSelectedGroupInfo(GroupInfoBean selectedGroupInfo) {
        this.selectedGroupInfo = selectedGroupInfo;
    }

    public GroupDetailsBean.GroupDetailsData getSelectedGroupDetails() {
        return selectedGroupDetails;
    }

    public GroupUserBean getSelectedGroupUser() {
        return selectedGroupUser;
    }

    public GroupInfoBean getSelectedGroupInfo() {
        return selectedGroupInfo;
    }

    public void clearSession() {
        // 清除userInfo
        resetSession();
    }

    /**
     * Stored user data and device settings are removed before AppService is stopped and the
     * relaunch is requested; the current group details are then dropped from memory only, and
     * their stored copy is not touched here.
     */
    private void resetSession() {
        clearUserData();
        clearDeviceSettings();
        stopAppService();
        restartApp();
        curGroupDetails = null;
    }

    /**
     * Removes the device uuid, the Google connection flag, the first-login flag and the
     * subscription receipt from the default prefs.
     */
    private void clearDeviceSettings() {
        PrefsHelper.removeDefaultValue(appContext, "pref_device_uuid");
        PrefsHelper.removeDefaultValue(appContext, "pref_bool_google_connect_status");
        PrefsHelper.removeDefaultValue(appContext, "login_first");
        PrefsHelper.removeDefaultValue(appContext, "pref_sub_receipt");
    }

    /**
     * Nulling userBean and resetting baseInfoState forces getUserInfo and hasUserBaseInfo to
     * re-read prefs, which now hold no base info.
     */
    public void clearUserData() {
        PrefsHelper.removeUserInfo(appContext, "pref_user_base_info");
        PrefsHelper.removeUserInfo(appContext, "pref_json_user_previous_location_info");
        PrefsHelper.removeUserInfo(appContext, "pref_json_user_last_location_info");
        PrefsHelper.removeUserInfo(appContext, "pref_string_user_bind_id");
        userBean = null;
        baseInfoState = -1;
    }

    /**
     * Best effort: when offline or when no uid can be found it returns without sending anything,
     * and any exception while building or starting the request is printed and swallowed.
     */
    private void signOutRemote() {
        try {
            if (!NetworkUtils.isNetworkConnected(appContext)) return;
            String uid = "";
            // getInstance returns this same object, so this reads the cached or stored user of
            // this store.
            DataManager dataManager = DataManager.getInstance(appContext);
            UserBean baseInfo = dataManager.getUserInfo();
            if (baseInfo != null) uid = baseInfo.getUid();
            if (TextUtils.isEmpty(uid)) {
                return;
            }

            LogoutRequest.Builder builder = new LogoutRequest.Builder();
            builder.setUid(uid);

            HttpTask httpTask = builder.build();
            SignOutCallback httpCallback = new SignOutCallback();
            httpTask.setCancelSign("QuitSignOutAccount");
            // Tagging the task with a cancel sign gives HttpTask a name it can be cancelled under.
            httpTask.execute(4, httpCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void signOut() {
        // The remote sign-out must run first because clearSession removes the stored user, and
        // getUserInfo would then return no uid for the request.
        signOutRemote();
        clearSession();
    }

    public void clearAllData() {
        // Settings and permission prefs and the cached data are cleared before resetSession, which
        // stops the service and relaunches the app as its last steps.
        PrefsHelper.clearSettings(appContext);
        PrefsHelper.clearPermission(appContext);
        cleanCacheData();
        resetSession();
    }

    public void clearNotifyStates() {
        // The map object is kept and refilled by getNotifyStates straight away, so callers holding
        // a reference to it see the new switches.
        if (null != notifyStates) notifyStates.clear();
        getNotifyStates();
    }

    public void clearProfile() {
        // The next getProfile call or profile setter builds a fresh empty ProfileBean.
        profileBean = null;
    }

    /**
     * Loads the stored user, groups and current group details back into memory.
     */
    public void restoreState() {
        // Each getter loads only when its field is empty, so calling this again after the data is
        // loaded only returns the cached values.
        getUserInfo();
        getAllGroups();
        getCurGroupDetails();
    }

    /**
     * Only cleared so far (ViewLocationActivity.onStop); nothing registers one.
     */
    private Object listener;

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public void restartApp() {
        try {
            // The launch intent from PackageManager already carries FLAG_ACTIVITY_NEW_TASK, which
            // lets it start from the application context; adding CLEAR_TASK finishes the existing
            // task first. Any exception, including a missing launch intent, is printed and
            // swallowed.
            Intent intent = appContext.getPackageManager()
                    .getLaunchIntentForPackage(appContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAppService() {
        // The finally block makes sure scheduled jobs are cancelled even when stopService throws.
        try {
            Intent i = new Intent(appContext, AppService.class);
            appContext.stopService(i);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("stopAppService() ---------  Exception : " + e.toString());
        } finally {
            // 关闭定时
            cancelJobs();
        }
    }

    private void cancelJobs() {
        try {
            // JobScheduler exists only from API 21, hence the version check; cancelAll cancels
            // every job this app has scheduled, and failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler jobScheduler = (JobScheduler) appContext
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.cancelAll();
                }
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    public void setMapType(int type) {
        PrefsHelper.putValue(appContext, "pref_map_type", type);
    }

    public int getMapType() {
        // Defaults to 1 when unset; cleanCacheData removes the key, which brings this default
        // back.
        return (Integer) PrefsHelper.getValue(appContext, "pref_map_type", 1);
    }

    public void saveSubReceipt(String receipt) {
        // The receipt is kept in the default prefs until clearDeviceSettings removes it on
        // sign-out.
        PrefsHelper.putValue(appContext, "pref_sub_receipt", receipt);
    }

    public String getSubReceipt() {
        return (String) PrefsHelper.getValue(appContext, "pref_sub_receipt", "");
    }

    // ########################################### Regions Start #########################################
    public void saveRegions(ArrayList<RegionBean> regions) {
        // The memory list and the Regions table are both emptied before new rows are written, so
        // no stale region survives; a null argument leaves both empty.
        if (regionList == null) {
            regionList = new ArrayList<>();
        }
        regionList.clear();
        NotificationDao.deleteTable(appContext, "Regions");
        if (regions != null) {
            regionList.addAll(regions);
            NotificationDao.saveRegions(appContext, regions);
        }
    }

    public ArrayList<RegionBean> getAllRegions() {
        // An empty list also triggers a reload, so with no stored regions the table is queried on
        // every call; the finally block guarantees a non-null result even when the query throws.
        if (regionList == null || regionList.size() == 0) {
            try {
                regionList = NotificationDao.getAllRegions(appContext);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("DataManager --> getAllPlacesInfo() exception : " + e.toString());
            } finally {
                if (regionList == null) regionList = new ArrayList<>();
            }
        }
        return regionList;
    }

    public ArrayList<RegionBean> getRegionsByGroup(String groupId) {
        // Read straight from the table with no caching; the caller always gets a list, never null.
        ArrayList<RegionBean> regions = NotificationDao.getRegionsByGroup(appContext, groupId);
        if (regions == null || regions.size() == 0) {
            return new ArrayList<>();
        }
        return regions;
    }

    // ########################################### Regions End #########################################

    // ########################################### Group Start #######################################
    public void saveGroups(ArrayList<GroupInfoBean> groups) {
        // A null argument removes the stored key, while an empty list is stored as an empty JSON
        // array. Either way an empty result also clears the current group details in memory and in
        // prefs.
        if (groupInfoList == null) {
            groupInfoList = new ArrayList<>();
        }
        groupInfoList.clear();
        if (groups != null) {
            groupInfoList.addAll(groups);
            String jsonString = new Gson().toJson(groupInfoList);
            PrefsHelper.saveUserInfo(appContext, "pref_user_groups_info", jsonString);
        } else {
            PrefsHelper.removeUserInfo(appContext, "pref_user_groups_info");
        }
        if (groupInfoList.size() <= 0) {
            setCurGroupDetails(null);
        }
    }

    public ArrayList<GroupInfoBean> getAllGroups() {
        // Gson returns null for a missing or empty JSON string, so this can return null when no
        // groups were ever saved. The load replaces the field with a new list, so references taken
        // before the reload do not see it.
        if (groupInfoList == null || groupInfoList.size() == 0) {
            try {
                String jsonString = PrefsHelper.getUserInfoString(
                        appContext, "pref_user_groups_info");
                groupInfoList = new Gson().fromJson(jsonString, new TypeToken<List<GroupInfoBean>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("DataManager --> getAllGroupsInfo() exception : " + e.toString());
            }
        }
        return groupInfoList;
    }

    public GroupDetailsBean.GroupDetailsData getCurGroupDetails() {
        // When nothing is stored this stays null and prefs are read again on the next call.
        if (curGroupDetails == null) {
            try {
                String jsonString = PrefsHelper.getGroupUserInfo(appContext,
                        "pref_cur_group_details_info");
                curGroupDetails = new Gson().fromJson(jsonString, GroupDetailsBean.GroupDetailsData.class);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("DataManager --> getCurGroupDetailsData() exception : " + e.toString());
            }
        }
        return curGroupDetails;
    }

    /**
     * Prefers the group inside the current group details; otherwise the cached group list is
     * passed to CommonUtils.sortGroupsById and its first entry is returned. With no details and no
     * groups it returns null.
     */
    public GroupInfoBean getCurGroupInfo() {
        GroupInfoBean curGroup = null;
        GroupDetailsBean.GroupDetailsData groupDetails = getCurGroupDetails();
        if (groupDetails != null) {
            curGroup = groupDetails.getGroupInfo();
        }
        if (curGroup != null) return curGroup;

        ArrayList<GroupInfoBean> groups = getAllGroups();
        if (curGroup == null && groups != null && groups.size() > 0) {
            CommonUtils.sortGroupsById(groups);
            curGroup = groups.get(0);
        }
        return curGroup;
    }

    /**
     * Passing null removes the stored copy as well as the memory field.
     */
    public void setCurGroupDetails(GroupDetailsBean.GroupDetailsData groupDetails) {
        curGroupDetails = groupDetails;
        if (curGroupDetails != null) {
            String jsonString = new Gson().toJson(curGroupDetails);
            PrefsHelper.saveGroupUser(appContext, "pref_cur_group_details_info", jsonString);
        } else {
            PrefsHelper.removeGroupUser(appContext, "pref_cur_group_details_info");
        }
    }

    public void saveAllGroupDetails(ArrayList<GroupDetailsBean.GroupDetailsData> groupList) {
        // Entries are keyed by group id, so two details with the same id keep the later one. Every
        // entry needs non-null group info, or the put throws; an empty result removes the stored
        // key.
        if (groupDetailsMap == null) {
            groupDetailsMap = new HashMap<>();
        }
        groupDetailsMap.clear();
        if (groupList != null) {
            for (GroupDetailsBean.GroupDetailsData group : groupList) {
                groupDetailsMap.put(group.getGroupInfo().getGroupId(), group);
            }
        }
        if (groupDetailsMap.size() > 0) {
            String jsonString = new Gson().toJson(groupDetailsMap);
            PrefsHelper.saveGroupUser(appContext, "pref_all_group_details_info", jsonString);
        } else {
            PrefsHelper.removeGroupUser(appContext, "pref_all_group_details_info");
        }
    }

    public Map<String, GroupDetailsBean.GroupDetailsData> getAllGroupDetails() {
        // Reloads from prefs when the map is null or empty and may return null when nothing is
        // stored or parsing fails.
        if (groupDetailsMap == null || groupDetailsMap.size() == 0) {
            try {
                String jsonString = PrefsHelper.getGroupUserInfo(appContext,
                        "pref_all_group_details_info");
                groupDetailsMap = new Gson().fromJson(jsonString, new TypeToken<Map<String,
                        GroupDetailsBean.GroupDetailsData>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return groupDetailsMap;
    }

    /**
     * The current group details are checked first so that the common case skips the map.
     * Map.getOrDefault needs API 24; the test "greater than M" means API 24 or higher, and with a
     * null default it returns the same value as get.
     */
    public GroupDetailsBean.GroupDetailsData getGroupDetails(String groupId) {
        GroupDetailsBean.GroupDetailsData details = null;
        if (!TextUtils.isEmpty(groupId)) {
            details = getCurGroupDetails();
            if (details != null && details.getGroupInfo() != null
                    && TextUtils.equals(groupId, details.getGroupInfo().getGroupId())) {
                return details;
            } else {
                Map<String, GroupDetailsBean.GroupDetailsData> allDetails = getAllGroupDetails();
                if (allDetails != null && allDetails.size() != 0) {
                    return Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                            ? allDetails.getOrDefault(groupId, null) : allDetails.get(groupId);
                }
            }
        }
        return null;
    }

    /**
     * The id "cur_group_flag" selects the current group instead of a lookup. Members whose uid
     * equals the signed-in user's are skipped, for example members u1, u2 and me give u1 and u2;
     * with no stored user the uid is "" and only members with an empty uid are skipped.
     */
    public List<GroupUserBean> getGroupUsers(String groupId) {
        List<GroupUserBean> users = new ArrayList<>();
        GroupDetailsBean.GroupDetailsData details;
        if (TextUtils.equals(groupId, "cur_group_flag")) {
            details = getCurGroupDetails();
        } else {
            details = getGroupDetails(groupId);
        }
        if (details == null) return users;
        UserBean base = getUserInfo();
        String uid = base == null ? "" : base.getUid();
        // Assumes the details hold a non-null member list and that each member has non-null user
        // info.
        for (GroupUserBean user : details.getGroupUsersInfo()) {
            if (!TextUtils.equals(uid, user.getUserInfo().getUid())) {
                users.add(user);
            }
        }
        return users;
    }
    // ########################################### Group End #########################################

    // ########################################### Location Start ########################################
    public void saveLocationPrevious(String jsonString) {
        // Stores the JSON string as given, without parsing it.
        PrefsHelper.saveUserInfo(
                appContext, "pref_json_user_previous_location_info", jsonString);
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse.
     */
    public LocationBean getPreviousLocation() {
        try {
            String jsonString = PrefsHelper.getUserInfoString(
                    appContext, "pref_json_user_previous_location_info");
            return new Gson().fromJson(jsonString, LocationBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes only to prefs; the in-memory value used by getLastLocation is set separately through
     * setLastLocation.
     */
    public void saveLastLocation(LocationBean lastLocation) {
        try {
            String jsonString = new Gson().toJson(lastLocation);
            PrefsHelper.saveUserInfo(
                    appContext, "pref_json_user_last_location_info", jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LocationBean getLastLocationStored() {
        try {
            String jsonString = PrefsHelper.getUserInfoString(
                    appContext, "pref_json_user_last_location_info");
            return new Gson().fromJson(jsonString, LocationBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public LocationBean getLastLocation() {
        // Memory only: null until setLastLocation has been called in this process.
        return lastLocation;
    }

    public void setLastLocation(LocationBean lastLocation) {
        // A null argument is ignored, so the last known location is kept.
        if (lastLocation != null) this.lastLocation = lastLocation;
    }

    /**
     * The whole history map is read, changed and written back, holding one track per uid. Example:
     * the history {a: t1} with a new track t2 for uid a becomes {a: t2}. A null track or empty uid
     * is ignored.
     */
    public void saveUserTrack(UserTrackBean userTrack) {
        if (userTrack == null || TextUtils.isEmpty(userTrack.getUid())) return;

        Map<String, UserTrackBean> userTrackHistory = getLocationHistory();
        if (userTrackHistory == null) {
            userTrackHistory = new HashMap<>();
        } else if (userTrackHistory.containsKey(userTrack.getUid())) {
            userTrackHistory.remove(userTrack.getUid());
        }
        userTrackHistory.put(userTrack.getUid(), userTrack);

        if (userTrackHistory != null) {
            String jsonString = new Gson().toJson(userTrackHistory);
            PrefsHelper.saveLocationHistory(
                    appContext, "pref_json_location_history_key", jsonString);
        } else {
            PrefsHelper.removeLocationHistory(appContext, "pref_json_location_history_key");
        }
    }

    /**
     * Parses a new map from prefs on every call with no caching; returns null when nothing is
     * stored or parsing fails.
     */
    public Map<String, UserTrackBean> getLocationHistory() {
        try {
            String jsonString = PrefsHelper.getLocationHistoryString(
                    appContext, "pref_json_location_history_key");
            return new Gson().fromJson(jsonString, new TypeToken<Map<String, UserTrackBean>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public UserTrackBean getUserTrack(String uid) {
        // Returns null for an empty uid, an empty or missing history, or a uid with no track.
        if (TextUtils.isEmpty(uid)) return null;

        Map<String, UserTrackBean> temp = getLocationHistory();
        if (temp != null && temp.size() > 0) {
            if (temp.containsKey(uid)) {
                return temp.get(uid);
            }
        }

        return null;
    }
    // ########################################### Location End #######################################

    public ProfileBean getProfile() {
        // Kept in memory only and never returns null; profile edits gather here until clearProfile
        // drops them.
        if (profileBean == null) {
            profileBean = new ProfileBean();
        }
        return profileBean;
    }

    public void setAvatarPath(String avatarPath) {
        // Each profile setter creates the bean lazily, so the setters can be called before
        // getProfile.
        if (profileBean == null) {
            profileBean = new ProfileBean();
        }
        profileBean.setAvatarPath(avatarPath);
    }

    public void setAvatarUrl(String avatarUrl) {
        if (profileBean == null) {
            profileBean = new ProfileBean();
        }
        profileBean.setAvatarUrl(avatarUrl);
    }

    public void setUserName(String userName) {
        if (profileBean == null) {
            profileBean = new ProfileBean();
        }
        profileBean.setUserName(userName);
    }

    public void saveReceivedLove(List<ReceivedLoveBean.DataBean.ReceiveLoveBean> receiveLove) {
        // A null list is stored as the JSON text "null", which getReceivedLoves reads back as an
        // empty list.
        PrefsHelper.saveReceivedLove(
                appContext, "pref_json_received_love", new Gson().toJson(receiveLove));
    }

    public void saveNotifyConfigs(ArrayList<RegionNotifyBean> notifyConfigs) {
        // Refreshing the cached switches right after the write keeps getNotifyStates in step with
        // the table.
        NotificationDao.saveNotifyConfig(appContext, notifyConfigs);
        clearNotifyStates();
    }

    public void updateMemberNotify(String uid, boolean enter, boolean leave) {
        NotificationDao.updateMemberNotifyConfig(appContext, uid, enter, leave);
        clearNotifyStates();
    }

    public void updateRegionNotify(String regionId, boolean state) {
        NotificationDao.updateRegionNotifyState(appContext, regionId, state);
        clearNotifyStates();
    }

    public void removeGroupNotify(String groupId) {
        // These delete calls, unlike the update methods above, leave notifyStates as it is until
        // the next clearNotifyStates.
        NotificationDao.deleteGroupNotifyConfig(appContext, groupId);
    }

    public void removeGroupMemberNotify(String groupId, String uid) {
        NotificationDao.deleteGroupMemberNotifyConfig(appContext, groupId, uid);
    }

    public void removeRegionNotify(String groupId, String regionId) {
        NotificationDao.deleteRegionNotifyConfig(appContext, groupId, regionId);
    }

    public Map<String, Boolean> getNotifyStates() {
        if (notifyStates == null) {
            notifyStates = new HashMap<>();
        }
        // Refills only when empty, so with no stored configs the table is queried on every call.
        if (notifyStates.size() <= 0) {
            notifyStates.putAll(NotificationDao.getRegionNotifyConfig(appContext));
        }
        return notifyStates;
    }

    /**
     * Always returns a list: a missing key, the stored text "null" and parse failures all give an
     * empty list.
     */
    public List<ReceivedLoveBean.DataBean.ReceiveLoveBean> getReceivedLoves() {
        try {
            String jsonString = PrefsHelper.getReceivedLoveString(
                    appContext, "pref_json_received_love");
            Type type = new TypeToken<List<ReceivedLoveBean.DataBean.ReceiveLoveBean>>() {
            }.getType();
            List<ReceivedLoveBean.DataBean.ReceiveLoveBean> list = new Gson().fromJson(jsonString, type);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DataManager --> getReceivedLoveList() exception : " + e.toString());
        }
        return new ArrayList<>();
    }

    public void saveUserBean(UserBean bean) {
        // A null bean clears only the memory field; the stored copy stays, so the next getUserInfo
        // loads the old user back.
        userBean = bean;
        if (userBean != null) {
            String jsonString = new Gson().toJson(userBean);
            PrefsHelper.saveUserInfo(appContext, "pref_user_base_info", jsonString);
            // 保存订阅状态
            setSubState(bean.isStatus());
            // key 只要是新安装为空，就去设置一次
            updateUserIdentityKey(bean.getUid());
        }
    }

    public UserBean getUserInfo() {
        // Loads once from prefs; parse failures are logged and the result stays null, so the load
        // is tried again on the next call.
        if (userBean == null) {
            try {
                String jsonString = PrefsHelper.getUserInfoString(
                        appContext, "pref_user_base_info");
                userBean = new Gson().fromJson(jsonString, UserBean.class);
            } catch (Exception e) {
                Logger.logError("DataManager --> getUserInfo() exception : " + e.toString());
            }
        }
        return userBean;
    }
}
