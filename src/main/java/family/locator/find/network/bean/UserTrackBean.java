/*
 * Groups one user's uid with three lists of LocationHistoryBean, split into today, yesterday and
 * earliest points. It has a no-arg constructor, setters and no checks, so any list may be null
 * until filled. Java serialization of an instance requires both the list implementations and
 * LocationHistoryBean to be Serializable.
 */
package family.locator.find.network.bean;

import java.io.Serializable;
import java.util.List;

public class UserTrackBean implements Serializable {

    /**
     * uid starts as "", but the three lists start as null; code that reads a list must check for
     * null first.
     */
    private String uid = "";
    private List<LocationHistoryBean> todayList;
    private List<LocationHistoryBean> yesterdayList;
    private List<LocationHistoryBean> earliestList;

    public UserTrackBean() {
    }

    public List<LocationHistoryBean> getEarliestList() {
        return earliestList;
    }

    public List<LocationHistoryBean> getTodayList() {
        return todayList;
    }

    public String getUid() {
        return uid;
    }

    public List<LocationHistoryBean> getYesterdayList() {
        return yesterdayList;
    }

    public void setEarliestList(List<LocationHistoryBean> earliestList) {
        this.earliestList = earliestList;
    }

    public void setTodayList(List<LocationHistoryBean> todayList) {
        this.todayList = todayList;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setYesterdayList(List<LocationHistoryBean> yesterdayList) {
        this.yesterdayList = yesterdayList;
    }

    @Override
    public String toString() {
        // Lists print through List.toString, which calls each element's toString. A list that was
        // never set prints as "null".
        return "UserTrackBean{" + "uid='" + uid + '\'' + ", todayList=" + todayList + ", yesterdayList=" + yesterdayList + ", earliestList=" + earliestList + '}';
    }
}
