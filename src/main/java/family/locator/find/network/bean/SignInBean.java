/*
 * Holds a sign-in reply as ret, msg and a DataBean payload with the user, their groups, a time
 * string, a new-user flag and a receipt owner. Both classes are plain holders whose toString
 * methods print one field per line for debugging. The groups list is flattened through a private
 * helper rather than printed as a raw list.
 */
package family.locator.find.network.bean;

import java.util.ArrayList;

public class SignInBean {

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
        // A null data prints as "null".
        return "SignInBean{" +
                "\n ret = " + ret +
                "\n' msg = " + msg +
                "\n' data = " + data +
                "\n' }";
    }

    public static class DataBean {

        private UserBean user_info;
        private ArrayList<GroupInfoBean> groups_info;
        private String ret_time;
        /**
         * Defaults to false, so a reply that omits the flag reads as an existing user.
         */
        private boolean is_new_user = false;
        /**
         * Starts as an empty string, so getReceiptOwner gives "" rather than null if never set.
         */
        private String receipt_owner = "";

        /**
         * Returns "" for a null or empty list. Otherwise each group's toString is prefixed with ";
         * ", so groups A and B give "; A; B". Strings are joined with +=, which copies the text on
         * every pass.
         */
        private String groupsToString() {
            if (groups_info == null || groups_info.size() == 0) {
                return "";
            }
            String result = "";
            for (int i = 0; i < groups_info.size(); i++) {
                result += "; " + groups_info.get(i);
            }
            return result;
        }

        public ArrayList<GroupInfoBean> getGroupsInfo() {
            return groups_info;
        }

        public String getReceiptOwner() {
            return receipt_owner;
        }

        public String getRetTime() {
            return ret_time;
        }

        public UserBean getUserInfo() {
            return user_info;
        }

        /**
         * The getter is isIsNewUser and its pair is setIsNewUser; renaming either changes the
         * bean's property name.
         */
        public boolean isIsNewUser() {
            return is_new_user;
        }

        public void setGroupsInfo(ArrayList<GroupInfoBean> groups_info) {
            this.groups_info = groups_info;
        }

        public void setIsNewUser(boolean is_new_user) {
            this.is_new_user = is_new_user;
        }

        public void setReceiptOwner(String receipt_owner) {
            this.receipt_owner = receipt_owner;
        }

        public void setRetTime(String ret_time) {
            this.ret_time = ret_time;
        }

        public void setUserInfo(UserBean user_info) {
            this.user_info = user_info;
        }

        @Override
        public String toString() {
            // A null user_info prints as "null".
            return "DataBean{" +
                    "\n is_new_user = " + is_new_user +
                    "\n' user_info = " + user_info +
                    "\n' ret_time = " + ret_time +
                    "\n' groups_info = " + groupsToString() +
                    "\n' }";
        }
    }
}
