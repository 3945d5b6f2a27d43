/*
 * Holds a parsed group-details reply made of a numeric ret code, a message and a data part. The
 * data part pairs one GroupInfoBean with a list of GroupUserBean members. Apart from the toString
 * methods, the class only gets and sets its fields. Each toString calls the toString of the
 * objects it holds, so the whole reply prints as one string.
 */
package family.locator.find.network.bean;

import java.util.ArrayList;

public class GroupDetailsBean {
    private GroupDetailsData data;
    private String msg;
    private int ret;

    public GroupDetailsData getData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getRet() {
        return this.ret;
    }

    public void setData(GroupDetailsData data) {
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
        // A null data part prints as an empty string, but msg is appended as it is, so a null
        // message shows as null.
        return "GroupDetailsBean{ ret = " + this.ret + ", data=" + (this.data != null ? this.data.toString() : "") + ", msg='" + this.msg + '}';
    }

    public static class GroupDetailsData {
        private GroupInfoBean group_info;
        private ArrayList<GroupUserBean> group_users_info;

        /**
         * Joins each member's toString and puts '; ' plus a newline before every entry, so two
         * members A and B give '; \nA; \nB'. A null or empty list gives ''.
         */
        private String groupUsersToString() {
            if (this.group_users_info == null || this.group_users_info.size() == 0) {
                return "";
            }
            String result = "";
            for (int i = 0; i < this.group_users_info.size(); i++) {
                result = result + "; \n" + this.group_users_info.get(i).toString();
            }
            return result;
        }

        public GroupInfoBean getGroupInfo() {
            return this.group_info;
        }

        public ArrayList<GroupUserBean> getGroupUsersInfo() {
            return this.group_users_info;
        }

        public void setGroupInfo(GroupInfoBean group_info) {
            this.group_info = group_info;
        }

        public void setGroupUsersInfo(ArrayList<GroupUserBean> group_users_info) {
            this.group_users_info = group_users_info;
        }

        @Override
        public String toString() {
            // Both parts fall back to an empty string when null, so neither prints as 'null'.
            return "GroupDetailsData{ group_users_info = " + (this.group_users_info != null ? groupUsersToString() : "") + ", group_info = " + (this.group_info != null ? this.group_info.toString() : "") + '}';
        }
    }
}
