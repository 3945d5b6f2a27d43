/*
 * Event carrying one GroupInfoBean through a getter and setter; it stays null until set.
 */
package family.locator.find.event;

import family.locator.find.network.bean.GroupInfoBean;

public class RefreshLocationEvent {
    private GroupInfoBean groupInfo;

    public GroupInfoBean getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfoBean groupInfo) {
        this.groupInfo = groupInfo;
    }
}
