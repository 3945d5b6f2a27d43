package family.locator.find.net;

import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;

public class ReverseGeocodeRequest extends HttpTask<GeocodeResponse> {
    private double lat;
    private double lon;
    private int limit = 1;

    private ReverseGeocodeRequest(ReverseGeocodeBuilder builder) {
        super("https://photon.komoot.io/reverse?", RequestMethod.GET);
        lat = builder.lat;
        lon = builder.lon;

        request.add("lat", lat);
        request.add("lon", lon);
        request.add("limit", limit);
        request.add("lang", "en");
    }


    @Override
    public String toString() {
        return "NetSignOutRequest{" +
                "; lat = " + lat +
                "; lon = " + lon +
                "}";
    }

    public static class ReverseGeocodeBuilder {
        private double lat;
        private double lon;

        public ReverseGeocodeRequest build() {
            return new ReverseGeocodeRequest(this);
        }

        public ReverseGeocodeBuilder setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public ReverseGeocodeBuilder setLon(double lon) {
            this.lon = lon;
            return this;
        }

        // The limit is fixed at 1; the value passed in is ignored
        public ReverseGeocodeBuilder setLimit(int limit){
            return this;
        }
    }
}
