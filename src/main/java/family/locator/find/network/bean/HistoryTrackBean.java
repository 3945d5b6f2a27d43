/*
 * Holds the stays reply: ret gives the outcome, and data wraps the list of LocationHistoryBean
 * entries.
 */
package family.locator.find.network.bean;

import java.util.ArrayList;

/**
 * Reply with a member's stays: {"ret", "msg", "data": {"location_histories": [LocationHistoryBean]}}.
 */
public class HistoryTrackBean {
    private int ret;
    private DataBean data;

    public int getRet() {
        return ret;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Named after the JSON key location_histories; the list stays null when that key is
         * absent.
         */
        private ArrayList<LocationHistoryBean> location_histories;

        public ArrayList<LocationHistoryBean> getLocationHistories() {
            return location_histories;
        }
    }
}
