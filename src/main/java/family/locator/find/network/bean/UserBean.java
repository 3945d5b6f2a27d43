/*
 * Holds a user's profile and live status as one Serializable record: identity strings, sharing
 * flags, battery, network and charging state, and several timestamps. Most string fields start as
 * "", and battery starts at -1. The getters for uid, username, avatar URL, mail, num, source and
 * uuid turn null or empty into "". The getters for date_end, network_status and
 * location_auth_status pass the raw value through, so they can return null. toString prints only a
 * subset of the fields, for debugging.
 */
package family.locator.find.network.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class UserBean implements Serializable {

    private String uid = "";
    private String username = "";
    private String avatar_url = "";
    private String user_mail = "";
    private String user_num = "";
    private String user_source = "";
    private String uuid = "";
    /**
     * The three sharing flags start true, so a new instance counts as sharing until told
     * otherwise.
     */
    private boolean share = true;
    private boolean group_share = true;
    private boolean status = false;
    private boolean is_special = false;
    private String date_end = "";
    private long date_end_timestamp = 0;
    /**
     * Starts at -1 rather than 0, so a value never set can be told apart from a zero reading.
     */
    private int battery = -1;
    private String network_status = "";
    private boolean is_charging = false;
    private long upload_timestamp = 0;
    private boolean group_battery_network_share = true;//群组共享
    /**
     * Unlike the other strings, this one starts as null, and its getter returns it unchanged.
     * Callers must handle null.
     */
    private String location_auth_status = null;//定位权限
    /**
     * Has no initializer, so it is 0 until set. It is also left out of toString.
     */
    private long joinGroupTime;

    public String getAvatarUrl() {
        // TextUtils.isEmpty is true for both null and "", so a null set through setAvatarUrl reads
        // back as "".
        return TextUtils.isEmpty(avatar_url) ? "" : avatar_url;
    }

    public int getBattery() {
        return battery;
    }

    public String getDateEnd() {
        // Not normalized like the identity getters, so this returns null if setDateEnd was given
        // null.
        return date_end;
    }

    public long getDateEndTimestamp() {
        return date_end_timestamp;
    }

    public long getJoinGroupTime() {
        return joinGroupTime;
    }

    public String getLocationAuthStatus() {
        return location_auth_status;
    }

    public String getNetworkStatus() {
        // Returns the raw value; may be null after setNetworkStatus(null).
        return network_status;
    }

    public String getUid() {
        return TextUtils.isEmpty(uid) ? "" : uid;
    }

    public long getUploadTimestamp() {
        return upload_timestamp;
    }

    public String getUserMail() {
        return TextUtils.isEmpty(user_mail) ? "" : user_mail;
    }

    public String getUserName() {
        return TextUtils.isEmpty(username) ? "" : username;
    }

    public String getUserNum() {
        return TextUtils.isEmpty(user_num) ? "" : user_num;
    }

    public String getUserSource() {
        return TextUtils.isEmpty(user_source) ? "" : user_source;
    }

    public String getUuid() {
        return TextUtils.isEmpty(uuid) ? "" : uuid;
    }

    public boolean isCharging() {
        return is_charging;
    }

    public boolean isGroupBatteryNetworkShare() {
        return group_battery_network_share;
    }

    public boolean isGroupShare() {
        return group_share;
    }

    public boolean isShare() {
        return share;
    }

    public boolean isSpecial() {
        return is_special;
    }

    public boolean isStatus() {
        return status;
    }

    public void setAvatarUrl(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * The setter is setCharging while the getter is isCharging, both backed by is_charging.
     */
    public void setCharging(boolean is_charging) {
        this.is_charging = is_charging;
    }

    public void setDateEnd(String date_end) {
        this.date_end = date_end;
    }

    public void setDateEndTimestamp(long date_end_timestamp) {
        this.date_end_timestamp = date_end_timestamp;
    }

    public void setGroupBatteryNetworkShare(boolean group_battery_network_share) {
        this.group_battery_network_share = group_battery_network_share;
    }

    public void setGroupShare(boolean group_share) {
        this.group_share = group_share;
    }

    /**
     * The setter is setIsSpecial while the getter is isSpecial.
     */
    public void setIsSpecial(boolean is_special) {
        this.is_special = is_special;
    }

    public void setJoinGroupTime(long joinGroupTime) {
        this.joinGroupTime = joinGroupTime;
    }

    public void setLocationAuthStatus(String location_auth_status) {
        this.location_auth_status = location_auth_status;
    }

    public void setNetworkStatus(String network_status) {
        this.network_status = network_status;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUploadTimestamp(long upload_timestamp) {
        this.upload_timestamp = upload_timestamp;
    }

    public void setUserMail(String user_mail) {
        this.user_mail = user_mail;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public void setUserNum(String user_num) {
        this.user_num = user_num;
    }

    public void setUserSource(String user_source) {
        this.user_source = user_source;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a null string shows as "null" even where its getter would give
        // "". Avatar URL, uuid, source, dates, upload time and join time are not printed.
        return "UserBean{" +
                " uid = " + uid +
                "; is_special = " + is_special +
                "; username = " + username +
                "; battery = " + battery +
                "; network_status = " + network_status +
                "; is_charging = " + is_charging +
                "; group_battery_network_share = " + group_battery_network_share +
                "; user_mail = " + user_mail +
                "; user_num = " + user_num +
                "; share = " + share +
                "; group_share = " + group_share +
                "; status = " + status +
                "; location_auth_status = " + location_auth_status +
                " }";
    }
}
