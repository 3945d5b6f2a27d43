/*
 * Holds one group's settings: its id, name and creator uid, plus on/off flags for auto-creation,
 * sharing and battery notices. The fields have defaults: empty strings, auto-create off, and
 * sharing and both battery flags on. So a bean that is never filled still reads as a shared group
 * with notices on. Being Serializable lets it travel inside other Serializable beans, such as
 * RegionBean and MemberNotifyBean's owners.
 */
package family.locator.find.network.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class GroupInfoBean implements Serializable {
    /**
     * The group id, set through setGroupId and read through getGroupId.
     */
    private String gid = "";
    private boolean group_auto_create = false;
    private boolean group_battery_network_share = true;
    private boolean group_battery_notify = true;
    private String group_create_uid = "";
    private String group_name = "";
    private boolean group_share = true;

    /**
     * Unlike the id and name getters, this returns the raw field, so a null passed to the setter
     * comes back as null.
     */
    public String getGroupCreateUid() {
        return this.group_create_uid;
    }

    public String getGroupId() {
        // TextUtils.isEmpty is true for both null and '', so a null gid set through setGroupId
        // still reads back as ''.
        return TextUtils.isEmpty(this.gid) ? "" : this.gid;
    }

    public String getGroupName() {
        return TextUtils.isEmpty(this.group_name) ? "" : this.group_name;
    }

    public boolean isGroupAutoCreate() {
        return this.group_auto_create;
    }

    public boolean isGroupBatteryNetworkShare() {
        return this.group_battery_network_share;
    }

    public boolean isGroupBatteryNotify() {
        return this.group_battery_notify;
    }

    public boolean isGroupShare() {
        return this.group_share;
    }

    public void setGroupAutoCreate(boolean group_auto_create) {
        this.group_auto_create = group_auto_create;
    }

    public void setGroupBatteryNetworkShare(boolean group_battery_network_share) {
        this.group_battery_network_share = group_battery_network_share;
    }

    public void setGroupBatteryNotify(boolean group_battery_notify) {
        this.group_battery_notify = group_battery_notify;
    }

    public void setGroupCreateUid(String group_create_uid) {
        this.group_create_uid = group_create_uid;
    }

    public void setGroupId(String group_id) {
        this.gid = group_id;
    }

    public void setGroupName(String group_name) {
        this.group_name = group_name;
    }

    public void setGroupShare(boolean group_share) {
        this.group_share = group_share;
    }

    @Override
    public String toString() {
        // group_create_uid and group_auto_create are left out of this text.
        return "GroupInfoBean{\n gid = " + this.gid + "; group_name = " + this.group_name + "; group_share = " + this.group_share + "; group_battery_notify = " + this.group_battery_notify + "; group_battery_network_share = " + this.group_battery_network_share + " }";
    }
}
