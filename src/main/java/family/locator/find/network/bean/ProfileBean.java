/*
 * Holds a user's profile: the username, an avatar URL and local path, and a share flag that
 * defaults to true. The string getters return '' for null or empty values. The fields have package
 * access.
 */
package family.locator.find.network.bean;

import android.text.TextUtils;

public class ProfileBean {
    String avatar_path = "";
    String avatar_url = "";
    boolean share = true;
    String username = "";

    public String getAvatarPath() {
        // TextUtils.isEmpty treats null and '' alike, so after setAvatarPath(null) the getter
        // returns ''.
        return TextUtils.isEmpty(this.avatar_path) ? "" : this.avatar_path;
    }

    public String getAvatarUrl() {
        return TextUtils.isEmpty(this.avatar_url) ? "" : this.avatar_url;
    }

    public String getUserName() {
        return TextUtils.isEmpty(this.username) ? "" : this.username;
    }

    public boolean isShare() {
        return this.share;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatar_path = avatarPath;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatar_url = avatarUrl;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public void setUserName(String userName) {
        this.username = userName;
    }

    @Override
    public String toString() {
        return "ProfileBean{\n username = " + this.username + "; avatar_url = " + this.avatar_url + "; avatar_path = " + this.avatar_path + "; share = " + this.share + " }";
    }
}
