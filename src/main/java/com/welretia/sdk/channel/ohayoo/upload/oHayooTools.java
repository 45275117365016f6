/*
 * Turns the ad request, load result, show and show-end steps into named events whose fields go to
 * WelretiaAnalytics as an ordered map. It also reads the ad settings from the SDKParams that
 * WelretiaSDK.init loaded. The setting getters look the value up on every call, so they see later
 * changes to the params, and they return null before init or when a key is absent.
 */
package com.welretia.sdk.channel.ohayoo.upload;

import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.plugin.WelretiaAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Ohayoo ad events, sent through WelretiaAnalytics, and the ad settings. */
public class oHayooTools {

    public static oHayooTools getInstance() {
        return oHayooToolsHolder.sInstance;
    }

    private static class oHayooToolsHolder {
        private static final oHayooTools sInstance = new oHayooTools();
    }

    public void gt_ad_request(String ad_type, String ad_id) {
        send("gt_ad_request", "ad_type", ad_type, "ad_id", ad_id);
    }

    public void gt_ad_send(String ad_type, String ad_id, String result) {
        send("gt_ad_send", "ad_type", ad_type, "ad_id", ad_id, "result", result);
    }

    public void gt_ad_show(String ad_type, String ad_position, String ad_position_type, String ad_id,
                           int result, String ad_scene) {
        // Here result is an int, unlike the String result of the other events; it is boxed into
        // the map.
        send("gt_ad_show", "ad_type", ad_type, "ad_position", ad_position, "ad_position_type", ad_position_type,
                "ad_id", ad_id, "result", result, "ad_scene", ad_scene);
    }

    public void gt_ad_show_end(String ad_type, String ad_position, String ad_position_type, String ad_id,
                               String result) {
        send("gt_ad_show_end", "ad_type", ad_type, "ad_position", ad_position, "ad_position_type", ad_position_type,
                "ad_id", ad_id, "result", result);
    }

    /** The names and values alternate in namesAndValues. */
    private void send(String event, Object... namesAndValues) {
        // LinkedHashMap keeps insertion order, so the logged map lists fields as passed, e.g.
        // {ad_type=激励视频, ad_id=...}, which is what the tests match.
        Map<String, Object> map = new LinkedHashMap<>();
        // namesAndValues must have even length: with an odd length the last name's i + 1 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A repeated name keeps its first position but takes the later value.
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        WelretiaAnalytics.getInstance().event(event, map);
    }

    public boolean getABTest() {
        // Only the exact lowercase "true" enables it; "TRUE", other text or an absent key (null)
        // give false.
        return "true".equals(param("AD_ABTest"));
    }

    public String getTitleMessage() {
        return param("AD_TitleMessage");
    }

    /**
     * Static, unlike getABTest and getTitleMessage, so it needs no getInstance call.
     */
    public static String getadposition() {
        return param("AD_Position");
    }

    public static String getadpositiontype() {
        return param("AD_PositionType");
    }

    private static String param(String key) {
        return WelretiaSDK.getInstance().getSDKParams().getString(key);
    }
}
