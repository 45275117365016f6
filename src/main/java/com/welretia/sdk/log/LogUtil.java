/*
 * Prefixes each message with "[channel][module] " and logs it at info level under the shared
 * WelretiaSDK tag, the tag the tests filter on.
 */
package com.welretia.sdk.log;

import android.util.Log;

public class LogUtil {
    private final String prefix;

    private LogUtil(String channel, String module) {
        this.prefix = "[" + channel + "][" + module + "] ";
    }

    public static LogUtil of(String channel, String module) {
        return new LogUtil(channel, module);
    }

    public void parameter(String msg) {
        Log.i("WelretiaSDK", prefix + msg);
    }
}
