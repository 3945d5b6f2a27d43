/*
 * Holds the parsed circles reply. Only data has a field here, so ret and msg are dropped when it
 * is filled.
 */
package family.locator.find.network.bean;

import java.util.ArrayList;

/**
 * Reply listing the user's circles: {"ret", "msg", "data": {"groups": [GroupInfoBean],
 * "groups_info": [GroupDetailsData]}}.
 */
public class AllGroupDetailsBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private ArrayList<GroupInfoBean> groups;
        /**
         * Named after the JSON key groups_info so that mapping by field name fills it; the getter
         * gives the camel-case name.
         */
        private ArrayList<GroupDetailsBean.GroupDetailsData> groups_info;

        public ArrayList<GroupInfoBean> getGroups() {
            return groups;
        }

        public ArrayList<GroupDetailsBean.GroupDetailsData> getGroupsInfo() {
            return groups_info;
        }
    }
}
