/*
 * Describes a region in a group: its id, name, address, centre coordinates, radius, type number
 * and the GroupInfoBean it belongs to. Latitude and longitude start at -1000.0, which no real
 * coordinate can hold, since latitude lies in -90..90 and longitude in -180..180. So -1000.0 marks
 * a coordinate that was never set. GroupUserBean holds one of these as a member's nearby region.
 */
package family.locator.find.network.bean;

import java.io.Serializable;

public class RegionBean implements Serializable {
    private GroupInfoBean group_info;
    private String region_address = "";
    /**
     * Unlike name and address, the id has no default and stays null until set.
     */
    private String region_id;
    private double region_latitude = -1000.0d;
    private double region_longitude = -1000.0d;
    private String region_name = "";
    /**
     * Stays 0.0 until set; this class fixes no unit for it.
     */
    private float region_radius;
    private int region_type;

    public GroupInfoBean getGroupInfo() {
        return this.group_info;
    }

    public String getRegionAddress() {
        return this.region_address;
    }

    public String getRegionId() {
        return this.region_id;
    }

    public double getRegionLatitude() {
        return this.region_latitude;
    }

    public double getRegionLongitude() {
        return this.region_longitude;
    }

    public String getRegionName() {
        return this.region_name;
    }

    public float getRegionRadius() {
        return this.region_radius;
    }

    public int getRegionType() {
        return this.region_type;
    }

    public void setGroupInfo(GroupInfoBean groupInfoBean) {
        this.group_info = groupInfoBean;
    }

    public void setRegionAddress(String regionAddress) {
        this.region_address = regionAddress;
    }

    public void setRegionId(String regionId) {
        this.region_id = regionId;
    }

    public void setRegionLatitude(double regionLatitude) {
        this.region_latitude = regionLatitude;
    }

    public void setRegionLongitude(double regionLongitude) {
        this.region_longitude = regionLongitude;
    }

    public void setRegionName(String regionName) {
        this.region_name = regionName;
    }

    public void setRegionRadius(float regionRadius) {
        this.region_radius = regionRadius;
    }

    public void setRegionType(int regionType) {
        this.region_type = regionType;
    }

    @Override
    public String toString() {
        // group_info prints through its own toString, or as 'null' when unset.
        return "RegionBean{group_info=" + this.group_info + "region_id=" + this.region_id + ", region_latitude=" + this.region_latitude + ", region_longitude=" + this.region_longitude + ", region_radius=" + this.region_radius + ", region_name='" + this.region_name + '\'' + ", region_address='" + this.region_address + '\'' + ", region_type=" + this.region_type + '}';
    }
}
