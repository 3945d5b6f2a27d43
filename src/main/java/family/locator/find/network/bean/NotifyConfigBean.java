package family.locator.find.network.bean;

import java.util.ArrayList;

/**
 * Reply listing the places with each member's notify flags:
 * {"ret", "msg", "data": {"regions": [RegionNotifyBean]}}.
 */
public class NotifyConfigBean {
    private int ret;
    private Data data;

    public int getRet() {
        return ret;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<RegionNotifyBean> regions;

        public ArrayList<RegionNotifyBean> getRegions() {
            return regions;
        }
    }
}
