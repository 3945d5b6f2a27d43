package family.locator.find.network.bean;

import java.util.ArrayList;

/**
 * Reply listing the user's circles: {"ret", "msg", "data": {"groups": [GroupInfoBean]}}.
 */
public class AllGroupDetailsBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private ArrayList<GroupInfoBean> groups;

        public ArrayList<GroupInfoBean> getGroups() {
            return groups;
        }
    }
}
