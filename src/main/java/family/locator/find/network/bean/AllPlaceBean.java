/*
 * Holds the places reply as a result code plus data. getData stays null when the reply has no data
 * object.
 */
package family.locator.find.network.bean;

import java.util.ArrayList;

/**
 * Reply listing the places: {"ret", "msg", "data": {"regions": [RegionBean]}}.
 */
public class AllPlaceBean {
    private int ret;
    private Data data;

    public int getRet() {
        return ret;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<RegionBean> regions;

        public ArrayList<RegionBean> getRegions() {
            return regions;
        }
    }
}
