/*
 * Holds the reply to an invite-code request: a ret code, a message and an InviteCodeData part. The
 * data part carries the code, the group's id and name, and an end time in both string and numeric
 * form. ret starts at -102 and msg at '', so a bean that is never filled reads as that code rather
 * than 0. The data getters for end time, gid and group name turn null into '', while getInviteCode
 * returns its field as stored.
 */
package family.locator.find.network.bean;

import android.text.TextUtils;

public class InviteCodeBean {
    private InviteCodeData data;
    private String msg = "";
    /**
     * Kept until setRet or a filled reply overwrites it.
     */
    private int ret = -102;

    public InviteCodeData getInviteCodeData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getRet() {
        return this.ret;
    }

    public void setInviteCodeData(InviteCodeData inviteCodeData) {
        this.data = inviteCodeData;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    @Override
    public String toString() {
        // A null data part prints as an empty string.
        return "InviteCodeBean{ret = " + this.ret + ", inviteCodeData = " + (this.data != null ? this.data.toString() : "") + ", msg = " + this.msg + '}';
    }

    public static class InviteCodeData {
        /**
         * These fields have package access, so code in this package can read them directly and
         * skip the getters' null-to-'' handling.
         */
        String code_endtime = "";
        /**
         * Numeric end time, held as a double and 0.0 until set, kept alongside the string
         * code_endtime.
         */
        double code_endtime_timestamp;
        String gid = "";
        String group_name = "";
        String invite_code = "";

        public String getCodeEndtime() {
            return TextUtils.isEmpty(this.code_endtime) ? "" : this.code_endtime;
        }

        public double getCodeEndtimeTimestamp() {
            return this.code_endtime_timestamp;
        }

        public String getGid() {
            return TextUtils.isEmpty(this.gid) ? "" : this.gid;
        }

        public String getGroupName() {
            return TextUtils.isEmpty(this.group_name) ? "" : this.group_name;
        }

        /**
         * Returns the raw field, so a null set here stays null, unlike the other string getters.
         */
        public String getInviteCode() {
            return this.invite_code;
        }

        public void setCodeEndtime(String codeEndtime) {
            this.code_endtime = codeEndtime;
        }

        public void setCodeEndtimeTimestamp(double codeEndtimeTimestamp) {
            this.code_endtime_timestamp = codeEndtimeTimestamp;
        }

        public void setGid(String gid) {
            this.gid = gid;
        }

        public void setGroupName(String groupName) {
            this.group_name = groupName;
        }

        public void setInviteCode(String inviteCode) {
            this.invite_code = inviteCode;
        }

        @Override
        public String toString() {
            return "InviteCodeData{" + "invite_code = " + this.invite_code + ", gid = " + this.gid + ", group_name = " + this.group_name + ", code_endtime = " + this.code_endtime + ", code_endtime_timestamp = " + this.code_endtime_timestamp + '}';
        }
    }
}
