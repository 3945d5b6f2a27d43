/*
 * Stand-in for com.google.android.gms.location.Geofence (play-services-location): geofences are
 * watched by the Google Play services app, which no machine here has. A circular region with
 * the transitions of interest, named by its request id.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** The radius is in metres. */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Unlike the Play services builder, which throws IllegalArgumentException when the request
         * id, region or transition types are unset, this stub builds the geofence anyway, leaving
         * them null or zero.
         */
        public Geofence build() {
            final String id = requestId;
            final String region = latitude + "," + longitude + " r=" + radius + " transitions="
                    + transitionTypes + " expires=" + expirationDuration;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return "Geofence[" + id + " " + region + "]";
                }
            };
        }
    }
}
