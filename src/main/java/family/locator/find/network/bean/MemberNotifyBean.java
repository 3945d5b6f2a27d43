/*
 * Pairs a member's UserBean with two flags saying whether region entry and exit pushes are on,
 * plus an identity key string. Both flags default to true and identity_key to '', so an unset
 * entry means pushes are on. RegionNotifyBean keeps a list of these, one per member.
 */
package family.locator.find.network.bean;

import java.io.Serializable;

public class MemberNotifyBean implements Serializable {
    private String identity_key = "";
    private boolean region_push_in = true;
    private boolean region_push_out = true;
    private UserBean user_info;

    public String getIdentityKey() {
        return this.identity_key;
    }

    public UserBean getUserInfo() {
        return this.user_info;
    }

    public boolean isRegionPushIn() {
        return this.region_push_in;
    }

    public boolean isRegionPushOut() {
        return this.region_push_out;
    }

    public void setIdentityKey(String identityKey) {
        this.identity_key = identityKey;
    }

    public void setRegionPushIn(boolean regionPushIn) {
        this.region_push_in = regionPushIn;
    }

    public void setRegionPushOut(boolean regionPushOut) {
        this.region_push_out = regionPushOut;
    }

    public void setUserInfo(UserBean userBean) {
        this.user_info = userBean;
    }

    @Override
    public String toString() {
        // user_info is appended directly, so a null user prints as 'null'.
        return "MemberNotify{" + this.user_info + ", region_push_in=" + this.region_push_in + ", region_push_out=" + this.region_push_out + ", identity_key=" + this.identity_key + '}';
    }
}
