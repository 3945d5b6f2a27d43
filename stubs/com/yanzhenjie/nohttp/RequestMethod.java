/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.RequestMethod: NoHttp 1.1.x is not served by any
 * registry reachable here, so this small client over HttpURLConnection takes its place.
 * Only the members the app calls.
 */
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
