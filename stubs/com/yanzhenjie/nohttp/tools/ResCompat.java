/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.tools.ResCompat: NoHttp 1.1.x is not served by any
 * registry reachable here. Reads a color from the context given to NoHttp.initialize.
 */
package com.yanzhenjie.nohttp.tools;

import com.yanzhenjie.nohttp.NoHttp;

public class ResCompat {

    public static int getColor(int color) {
        return NoHttp.getContext().getResources().getColor(color);
    }
}
