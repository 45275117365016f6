/*
 * Holds one process-wide SDK instance whose init reads welretia_config.properties from the
 * Activity's assets into a new SDKParams, publishes it, then starts the ad channel's AdSDK, which
 * reads its settings back through getSDKParams. runOnMainThread lets code on any thread reach the
 * main looper.
 */
package com.welretia.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welretia.sdk.channel.ohayooo.ad.AdSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class WelretiaSDK {
    private SDKParams sdkParams = new SDKParams();

    public static WelretiaSDK getInstance() {
        return WelretiaSDKHolder.sInstance;
    }

    /**
     * The holder class idiom creates the instance on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class WelretiaSDKHolder {
        private static final WelretiaSDK sInstance = new WelretiaSDK();
    }

    /**
     * The start a game calls from its Activity. A missing welretia_config.properties leaves the
     * params empty; the ad channel then logs the missing key.
     */
    public void init(Activity activity) {
        // Loading into a new object rather than the current one means a second init drops every
        // key left from the first.
        SDKParams params = new SDKParams();
        try (InputStream in = activity.getAssets().open("welretia_config.properties")) {
            // Properties.load on a bare InputStream would decode ISO-8859-1, so the UTF-8 reader
            // is what keeps the Chinese values intact.
            params.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("WelretiaSDK", "welretia_config.properties 读取失败", e);
        }
        // Assigned before AdSDK starts, so the channel reads the new params and not the old ones.
        sdkParams = params;
        AdSDK.getInstance().getParamsAndInit(activity);
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Queued, not run, so on a background thread the runnable has not necessarily run when
            // this returns.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
