/*
 * Represents one entry in a location history. It holds a location string, a timestamp, a duration,
 * a formatted time, a cross-day count and start/end marks. The location stays a string until
 * getLocation parses it, first as plain JSON and then, if that throws, after decrypting it with
 * the native key. copy builds a second bean with the same values, so either entry can then be
 * changed on its own. Being Serializable lets entries be passed whole.
 */
package family.locator.find.network.bean;

import android.text.TextUtils;

import com.cipher.CipherUtils;
import com.google.gson.Gson;

import family.locator.find.util.Logger;
import family.locator.find.util.crypto.StringDecryptor;

import java.io.Serializable;

public class LocationHistoryBean implements Serializable {
    /**
     * Starts at 0; copy carries it over, but toString leaves it out.
     */
    private int crossDay = 0;
    private double duration;
    private boolean end = false;
    private String format_time = "";
    private String location = "";
    private boolean start = false;
    private double timestamp;

    /**
     * Tries the string as JSON first and falls back to decrypting it. It yields null when both
     * attempts throw; the first error is printed and the second is logged.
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

    /**
     * Sets every field through its setter. Each field is a primitive or an immutable String, so no
     * later change to the copy reaches this bean.
     */
    public LocationHistoryBean copy() {
        LocationHistoryBean locationHistoryBean = new LocationHistoryBean();
        locationHistoryBean.setCrossDay(this.crossDay);
        locationHistoryBean.setLocation(this.location);
        locationHistoryBean.setDuration(this.duration);
        locationHistoryBean.setEnd(this.end);
        locationHistoryBean.setStart(this.start);
        locationHistoryBean.setFormatTime(this.format_time);
        locationHistoryBean.setTimestamp(this.timestamp);
        return locationHistoryBean;
    }

    public int getCrossDay() {
        return this.crossDay;
    }

    public double getDuration() {
        return this.duration;
    }

    public String getFormatTime() {
        return this.format_time;
    }

    public LocationBean getLocation() {
        // A null or empty location gives null; otherwise each call parses the string again and
        // returns a new LocationBean.
        return TextUtils.isEmpty(this.location) ? null : analysisLocation(this.location);
    }

    public double getTimestamp() {
        return this.timestamp;
    }

    public boolean isEnd() {
        return this.end;
    }

    public boolean isStart() {
        return this.start;
    }

    public void setCrossDay(int crossDay) {
        this.crossDay = crossDay;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public void setFormatTime(String format_time) {
        this.format_time = format_time;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // crossDay is not part of this text.
        return "LocationHistoryBean{location='" + this.location + '\'' + ", duration=" + this.duration + ", timestamp=" + this.timestamp + ", format_time=" + this.format_time + ", start=" + this.start + ", end=" + this.end + '}';
    }
}
