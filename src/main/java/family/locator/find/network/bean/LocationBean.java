package family.locator.find.network.bean;

/**
 * A position with its address parts, sent and stored as JSON (Gson field names = keys).
 * -1000 lies outside every valid latitude and longitude and marks an unknown position.
 * timestamp is in seconds; duration is the seconds spent near the previous report point, -1
 * when the device moved.
 */
public class LocationBean {
    private double latitude = -1000.0d;
    private double longitude = -1000.0d;
    private String street = "";
    private String city = "";
    private String country = "";
    private String name = "";
    private long timestamp;
    private double duration;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "LocationBean{latitude=" + latitude + ", longitude=" + longitude + ", street=" + street
                + ", city=" + city + ", country=" + country + ", name=" + name
                + ", timestamp=" + timestamp + ", duration=" + duration + '}';
    }
}
