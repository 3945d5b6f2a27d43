/*
 * Describes one group member: a UserBean, a location kept as a string, and an optional nearby
 * region with its distance. The location is parsed only when getLocation is called. The string is
 * first read as plain JSON into a LocationBean. If that throws, it is decrypted with a key taken
 * from native code and parsed again. Each call builds a new LocationBean, so callers that need the
 * value more than once should keep the result.
 */
package family.locator.find.network.bean;

import android.text.TextUtils;

import com.cipher.CipherUtils;
import com.google.gson.Gson;

import family.locator.find.util.Logger;
import family.locator.find.util.crypto.StringDecryptor;

public class GroupUserBean {
    private String location;
    private RegionBean nearbyRegion;
    /**
     * Distance that goes with nearbyRegion; it stays 0.0 until setNearbyRegionDistance is called.
     */
    private double nearbyRegionDistance;
    private UserBean user_info;

    public GroupUserBean() {
    }

    /**
     * Builds a member from a user and a raw location string; the string is not parsed until
     * getLocation.
     */
    public GroupUserBean(UserBean userBean, String location) {
        this.user_info = userBean;
        this.location = location;
    }

    /**
     * Returns null only when both the direct parse and the decrypt-then-parse attempt throw. The
     * first failure's stack trace is printed, and only the second failure goes to Logger.
     */
    private LocationBean analysisLocation(String locationString) {
        LocationBean locationBean;
        Gson gson = new Gson();

        try {
            locationBean = gson.fromJson(locationString, LocationBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Plain JSON failed, so the stored location is encrypted
                String decrypt = StringDecryptor.decrypt(locationString, CipherUtils.getCipherKeyFromJNI());
                locationBean = gson.fromJson(decrypt, LocationBean.class);
            } catch (Exception e1) {
                Logger.logError("analysisLocation Exception : " + e1.toString());
                locationBean = null;
            }
        }
        return locationBean;
    }

    public LocationBean getLocation() {
        // A null or empty location gives null without any parse attempt.
        return TextUtils.isEmpty(this.location) ? null : analysisLocation(this.location);
    }

    public RegionBean getNearbyRegion() {
        return this.nearbyRegion;
    }

    public double getNearbyRegionDistance() {
        return this.nearbyRegionDistance;
    }

    public UserBean getUserInfo() {
        return this.user_info;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNearbyRegion(RegionBean regionBean) {
        this.nearbyRegion = regionBean;
    }

    public void setNearbyRegionDistance(double nearbyRegionDistance) {
        this.nearbyRegionDistance = nearbyRegionDistance;
    }

    public void setUserInfo(UserBean userBean) {
        this.user_info = userBean;
    }

    @Override
    public String toString() {
        return "GroupUserBean{ user_info = " + (this.user_info != null ? this.user_info.toString() : "") + ", location = " + this.location + '}';
    }
}
