/*
 * Stand-in for com.google.android.gms.common.api.Api (play-services-base): names an API a
 * GoogleApiClient connects to. The real one binds to the Google Play services app, which no
 * machine here has; see GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
