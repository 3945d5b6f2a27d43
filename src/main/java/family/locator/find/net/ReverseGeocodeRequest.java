/*
 * Builds an unsigned GET to a public reverse-geocoding service, asking for places near a latitude
 * and longitude, and types the result as GeocodeResponse. Unlike the other requests here, it adds
 * no headers and no md5. The query is lat, lon, limit and a fixed language.
 */
package family.locator.find.net;

import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;

public class ReverseGeocodeRequest extends HttpTask<GeocodeResponse> {
    private double lat;
    private double lon;
    private int limit;

    private ReverseGeocodeRequest(ReverseGeocodeBuilder builder) {
        super("https://photon.komoot.io/reverse?", RequestMethod.GET);
        lat = builder.lat;
        lon = builder.lon;
        limit = builder.limit;

        request.add("lat", lat);
        request.add("lon", lon);
        request.add("limit", limit);
        // The language is always en, whatever the device locale.
        request.add("lang", "en");
    }


    @Override
    public String toString() {
        // Prints only lat and lon; limit is left out.
        return "NetSignOutRequest{" +
                "; lat = " + lat +
                "; lon = " + lon +
                "}";
    }

    public static class ReverseGeocodeBuilder {
        /**
         * lat and lon default to 0.0, so a builder whose setters were never called asks for the
         * point 0,0.
         */
        private double lat;
        private double lon;
        private int limit = 1;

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

        // How many places to answer; 1 unless set
        public ReverseGeocodeBuilder setLimit(int limit){
            this.limit = limit;
            return this;
        }
    }
}
