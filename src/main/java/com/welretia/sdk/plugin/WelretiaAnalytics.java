package com.welretia.sdk.plugin;

import com.welretia.sdk.log.LogUtil;

import java.util.Map;

/** Records analytics events in the SDK log; no analytics backend is named. */
public class WelretiaAnalytics {
    private final LogUtil log = LogUtil.of("Welretia", "统计");

    public static WelretiaAnalytics getInstance() {
        return WelretiaAnalyticsHolder.sInstance;
    }

    private static class WelretiaAnalyticsHolder {
        private static final WelretiaAnalytics sInstance = new WelretiaAnalytics();
    }

    public void event(String name, Map<String, Object> params) {
        // params is printed through Map.toString, for example {ad_type=激励视频, ad_id=key}; the tests
        // match events on this exact text.
        log.parameter("event " + name + " " + params);
    }
}
