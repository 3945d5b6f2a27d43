/*
 * Holds one server reply as a numeric ret code, a msg text and a nested DataBean payload. DataBean
 * carries the signed-in user, the list of groups, the members of the current group, the current
 * group itself and a receipt owner string. Both classes are plain holders with getters and setters
 * and no checks, so any field may be null. Their toString methods build a debug string in which
 * DataBean renders its two lists as JSON through Gson.
 */
package family.locator.find.network.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ReportInfoBean {

    private int ret;
    private DataBean data;
    private String msg;

    public DataBean getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getRet() {
        return ret;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    @Override
    public String toString() {
        // A null data shows as empty text here, not as the word "null".
        return "ReportInfoBean{" + "ret=" + ret + ", data=" + (data != null ? data.toString() : "") + ", msg=" + msg + '}';
    }

    public static class DataBean {
        private UserBean user_info;
        private ArrayList<GroupInfoBean> groups_info;
        private ArrayList<GroupUserBean> group_users_info;
        private GroupInfoBean group_info;//当前群组信息
        /**
         * Starts as an empty string, so a reply that never sets it yields "" rather than null from
         * getReceiptOwner.
         */
        private String receipt_owner = "";

        public GroupInfoBean getGroupInfo() {
            return group_info;
        }

        public ArrayList<GroupUserBean> getGroupUsersInfo() {
            return group_users_info;
        }

        public ArrayList<GroupInfoBean> getGroupsInfo() {
            return groups_info;
        }

        public String getReceiptOwner() {
            return receipt_owner;
        }

        public UserBean getUserInfo() {
            return user_info;
        }

        public void setGroupInfo(GroupInfoBean group_info) {
            this.group_info = group_info;
        }

        public void setGroupUsersInfo(ArrayList<GroupUserBean> group_users_info) {
            this.group_users_info = group_users_info;
        }

        public void setGroupsInfo(ArrayList<GroupInfoBean> groups_info) {
            this.groups_info = groups_info;
        }

        public void setReceiptOwner(String receipt_owner) {
            this.receipt_owner = receipt_owner;
        }

        public void setUserInfo(UserBean user_info) {
            this.user_info = user_info;
        }

        /**
         * Serializes the member list with a new Gson instance each call. Any exception is printed
         * and turned into "", so callers never see a throw. A null list gives Gson's "null" text,
         * which toString avoids by checking first.
         */
        public String toCurGroupUser() {
            try {
                return new Gson().toJson(group_users_info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Works like toCurGroupUser but for the groups list: JSON on success, "" if serialization
         * throws.
         */
        public String toGroups() {
            try {
                return new Gson().toJson(groups_info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public String toString() {
            // Each null field shows as empty text. Lists go through the JSON helpers, while single
            // objects use their own toString.
            return "DataBean{" + "receipt_owner = " + receipt_owner + "user_info=" + (user_info != null ? user_info.toString() : "") + ", \ngroups_info=" + (groups_info != null ? toGroups() : "") + ", \ngroup_users_info=" + (group_users_info != null ? toCurGroupUser() : "") + ", \ngroup_info=" + (group_info != null ? group_info.toString() : "") + '}';
        }
    }
}
