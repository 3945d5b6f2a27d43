package family.locator.find.network.bean;

import java.util.ArrayList;

/**
 * Reply listing all of the user's circles: {"ret", "msg", "data": [GroupInfoBean]}.
 */
public class GroupsBean {
    private ArrayList<GroupInfoBean> data;

    public ArrayList<GroupInfoBean> getData() {
        return data;
    }
}
