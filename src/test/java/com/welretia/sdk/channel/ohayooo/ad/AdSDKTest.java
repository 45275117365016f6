/*
 * Drives AdSDK through WelretiaSDK.init on Robolectric Activities and checks its behaviour mostly
 * by counting WelretiaSDK-tagged log lines, which include every analytics event. The ad service
 * answers loads by posting to the main looper, so tests idle the looper to deliver those answers.
 * They also really sleep past the 3-second preload gate before each new request. The static
 * LGMediationAdRewardVideoAd.nextEnding chooses how the next shown video ends.
 */
package com.welretia.sdk.channel.ohayooo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdRewardVideoAd;
import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdRewardVideoAd.Ending;
import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.channel.ohayoo.upload.oHayooTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs the SDK as a game does, from WelretiaSDK.init on its Activity. AdSDK keeps its state between tests. */
@RunWith(RobolectricTestRunner.class)
public class AdSDKTest {
    /**
     * JUnit builds a new test object per method, so each test gets a fresh Activity that setup()
     * has taken through create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Rewards rewards = new Rewards();

    /** A game that ships no welretia_config.properties. */
    public static class GameWithoutConfig extends Activity {
        @Override
        public AssetManager getAssets() {
            // System assets do not hold the game's config file, so the open in WelretiaSDK.init
            // fails and the params stay empty.
            return Resources.getSystem().getAssets();
        }
    }

    static class Rewards implements IAdsListener, IPlayAgainAdsListener {
        int complete, completeAgain;
        /**
         * Stays -1 until onAdsComplete runs; after that it holds the number of close callbacks
         * logged when the reward arrived.
         */
        long closesAtReward = -1;

        @Override
        public void onAdsLoaded() {
        }

        @Override
        public void onAdsComplete() {
            complete++;
            // The CLICKED test expects 1 here, so the reward is paid only after the video's close
            // has been logged.
            closesAtReward = count("onRewardedAdClosed");
        }

        @Override
        public void onAdsCompleteAgain() {
            completeAgain++;
        }
    }

    static long count(String part) {
        // Matches substrings over every line with that tag, so "gt_ad_send" also counts longer
        // messages that contain it.
        return ShadowLog.getLogsForTag("WelretiaSDK").stream().filter(item -> item.msg.contains(part)).count();
    }

    /** Answers the ad loads the stand-in has posted. */
    @After
    public void idle() {
        // Robolectric's paused main looper holds posted tasks until idled, so tests also call this
        // mid-run to deliver a load answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** preLoadVideo sends a request only 3 s after its last call. */
    static void passGate() throws InterruptedException {
        // 3100 ms leaves 100 ms of margin over the gate; each call adds a real three seconds to
        // the run.
        Thread.sleep(3100);
    }

    /** Starts as a game does and caches the rewarded video. */
    private void startAndCacheVideo() throws Exception {
        WelretiaSDK.getInstance().init(activity);
        // The gate's last-call time lives in the AdSDK singleton and may come from an earlier
        // test, so the sleep comes before the preload.
        passGate();
        AdSDK.getInstance().preLoadVideo();
        idle();
    }

    @Test
    public void initReadsTheSettingsAndPreloadCachesTheVideo() throws Exception {
        WelretiaSDK.getInstance().init(activity);
        assertEquals(0, count("APPID为空"));
        // The test Activity's config has an APPID, so init logs no empty-APPID line, and exactly
        // one line mentions portrait.
        assertEquals(1, count("portrait"));
        passGate();
        AdSDK.getInstance().preLoadVideo();
        assertEquals(1, count("event gt_ad_request {ad_type=激励视频, ad_id=your_reward_video_code_id}"));
        // The request event is logged inside preLoadVideo, but gt_ad_send waits for the posted
        // load answer, so it stays 0 until idle.
        assertEquals(0, count("gt_ad_send"));
        idle();
        assertEquals(1, count("event gt_ad_send {ad_type=激励视频, ad_id=your_reward_video_code_id, result=2000}"));
    }

    @Test
    public void missingSettingsLeaveNoKeyAndPreloadRefuses() {
        // No gate sleep is needed here: the test expects the empty-VideoKey refusal and no request
        // event at all.
        WelretiaSDK.getInstance().init(Robolectric.buildActivity(GameWithoutConfig.class).setup().get());
        assertNull(WelretiaSDK.getInstance().getSDKParams().getString("AD_VideoKey"));
        assertEquals(1, count("APPID为空，无法初始化"));
        AdSDK.getInstance().preLoadVideo();
        assertEquals(1, count("VideoKey为空 无法播放激励视频"));
        assertEquals(0, count("gt_ad_request"));
    }

    @Test
    public void preloadWaitsThreeSecondsAndForTheRequestInFlight() throws Exception {
        WelretiaSDK.getInstance().init(activity);
        passGate();
        AdSDK.getInstance().preLoadVideo();
        // The first request's answer is still queued because the looper was not idled, so this
        // call past the gate and the next one are both refused: two refusal lines, one request.
        passGate();
        AdSDK.getInstance().preLoadVideo();
        AdSDK.getInstance().preLoadVideo();
        assertEquals(2, count("请求广告还未成功，请稍后再试"));
        assertEquals(1, count("gt_ad_request"));
    }

    @Test
    public void loadErrorClearsTheRequestInFlight() throws Exception {
        WelretiaSDK.getInstance().init(activity);
        // getParamsAndInit runs again so the channel reads the emptied key, and the service then
        // answers the empty code id with error -1.
        WelretiaSDK.getInstance().getSDKParams().setProperty("AD_VideoKey", "");
        AdSDK.getInstance().getParamsAndInit(activity);
        passGate();
        AdSDK.getInstance().preLoadVideo();
        idle();
        assertEquals(1, count("请求广告出错：code-1"));
        // After that error the in-flight mark is cleared, so the next call past the gate sends a
        // second request.
        passGate();
        AdSDK.getInstance().preLoadVideo();
        assertEquals(2, count("gt_ad_request"));
    }

    @Test
    public void showVideoPaysOnceAfterVerifyAndCloseThenReloads() throws Exception {
        startAndCacheVideo();
        passGate();
        // CLICKED makes one show produce a click, a full play, a verified reward and a close.
        LGMediationAdRewardVideoAd.nextEnding = Ending.CLICKED;
        AdSDK.getInstance().showVideo(rewards);
        assertEquals(1, rewards.complete);
        assertEquals(1, rewards.closesAtReward);
        assertEquals(1, count("onRewardVerify true"));
        for (String event : new String[] {"event 激励-展示 {广告渠道=Ohayoo}", "event 激励-点击", "event 激励-完整播放",
                "event gt_ad_show {ad_type=激励视频, ad_position=game_reward, ad_position_type=reward",
                "event gt_ad_show_end {ad_type=激励视频, ad_position=game_reward, ad_position_type=reward, ad_id=your_reward_video_code_id, result=完整播放}"}) {
            assertEquals(event, 1, count(event));
        }
        // Showing starts the reload at once: the second request is logged before idle, and its
        // gt_ad_send arrives only after it.
        assertEquals(2, count("gt_ad_request"));
        idle();
        assertEquals(2, count("gt_ad_send"));
    }

    @Test
    public void skippedOrFailedVideoPaysNothingAndNoReadyVideoOnlyLoads() throws Exception {
        startAndCacheVideo();
        LGMediationAdRewardVideoAd.nextEnding = Ending.SKIPPED;
        AdSDK.getInstance().showVideo(rewards);
        assertEquals(1, count("result=跳过"));
        passGate();
        // No video is ready after the skip, so this call logs no new show event and only sends the
        // second request.
        AdSDK.getInstance().showVideo(rewards);
        assertEquals(1, count("event gt_ad_show {"));
        assertEquals(2, count("gt_ad_request"));
        idle();
        // The idle above delivered the reloaded video; ERROR then ends it with 播放失败, and neither
        // the skipped nor the failed play pays.
        LGMediationAdRewardVideoAd.nextEnding = Ending.ERROR;
        AdSDK.getInstance().showVideo(rewards);
        assertEquals(1, count("result=播放失败"));
        assertEquals(0, rewards.complete);
    }

    @Test
    public void preLoadVideo2LoadsThePlayAgainVideoOnTheMainThread() throws Exception {
        WelretiaSDK.getInstance().init(activity);
        // Called from a background thread; the load answer still comes through the main looper,
        // which idle then runs.
        Thread game = new Thread(() -> AdSDK.getInstance().preLoadVideo2());
        game.start();
        game.join();
        idle();
        assertEquals(1, count("event gt_ad_send {ad_type=激励视频, ad_id=REWARD_VIDEO_CODE_ID, result=2000}"));
    }

    @Test
    public void adEventsGoThroughTheAnalyticsTaggedWithTheChannel() {
        WelretiaSDK.getInstance().init(activity);
        AdSDK.getInstance().UploadMessage("激励-展示");
        // The position getters read game_reward and reward from the config, as the expected event
        // text shows.
        oHayooTools.getInstance().gt_ad_show_end("激励视频", oHayooTools.getadposition(), oHayooTools.getadpositiontype(), "key", "跳过");
        assertEquals(1, count("[Welretia][统计] event 激励-展示 {广告渠道=Ohayoo}"));
        assertEquals(1, count("event gt_ad_show_end {ad_type=激励视频, ad_position=game_reward, ad_position_type=reward, ad_id=key, result=跳过}"));
    }

    @Test
    public void highlightColoursTheFirstTitleAndSkipsBlankOrAbsentOnes() {
        TextView textView = new TextView(activity);
        // Example: 再看一次视频获得 is 8 chars, so the first 10金币 spans 8 to 12; the second occurrence
        // gets no span, and 0xFF0000FF is opaque blue in ARGB.
        AdSDK.stringInterceptionChangeRed(textView, "10金币", "再看一次视频获得10金币，10金币");
        Spanned text = (Spanned) textView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0xFF0000FF, spans[0].getForegroundColor());
        assertEquals(8, text.getSpanStart(spans[0]));
        assertEquals(12, text.getSpanEnd(spans[0]));
        textView.setText("old");
        // Both a blank title and one that is absent from the text leave the TextView unchanged.
        AdSDK.stringInterceptionChangeRed(textView, " ", "new");
        AdSDK.stringInterceptionChangeRed(textView, "10金币", "new");
        assertEquals("old", textView.getText().toString());
    }

    /** Caches both videos, then plays the first one through loadAgainVideo; returns the offer shown, if any. */
    private AlertDialog watchFirstVideo(String abTest) throws Exception {
        startAndCacheVideo();
        // The getter reads the params on each call, so setting the flag after init takes effect
        // without another init.
        WelretiaSDK.getInstance().getSDKParams().setProperty("AD_ABTest", abTest);
        AdSDK.getInstance().preLoadVideo2();
        idle();
        AdSDK.getInstance().loadAgainVideo(activity, rewards);
        assertEquals(1, rewards.complete);
        // Returns null when no AlertDialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private <T extends View> T view(AlertDialog dialog, String name) {
        // A name that getIdentifier cannot resolve gives id 0, and findViewById then returns null.
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void watchAgainOfferPlaysTheSecondVideoForASecondReward() throws Exception {
        AlertDialog dialog = watchFirstVideo("true");
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) this.<TextView>view(dialog, "textView").getText();
        assertEquals("恭喜您获得此次奖励\n再看一次视频获得10金币", text.toString());
        // 恭喜您获得此次奖励 plus the newline is 10 chars and 再看一次视频获得 is 8 more, so the title span starts
        // at 18.
        assertEquals(18, text.getSpanStart(text.getSpans(0, text.length(), ForegroundColorSpan.class)[0]));
        view(dialog, "bt_show_again").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, rewards.completeAgain);
        // The second video's show event carries 再看一次激励视频 as ad_position instead of game_reward.
        assertEquals(1, count("event gt_ad_show {ad_type=激励视频, ad_position=再看一次激励视频"));
        idle();
        // Two sends with the second code id: the earlier preload and the reload after this play.
        assertEquals(2, count("ad_id=REWARD_VIDEO_CODE_ID, result=2000"));
    }

    @Test
    public void watchAgainOfferNeedsTheABTestFlag() throws Exception {
        assertNull(watchFirstVideo("false"));
    }

    @Test
    public void unverifiedVideosPayNoReward() throws Exception {
        AlertDialog dialog = watchFirstVideo("true");
        // Unverified endings on both videos pay nothing more: completeAgain stays 0 and complete
        // stays at 1 from the first play.
        LGMediationAdRewardVideoAd.nextEnding = Ending.UNVERIFIED;
        view(dialog, "bt_show_again").performClick();
        assertEquals(0, rewards.completeAgain);
        passGate();
        AdSDK.getInstance().preLoadVideo();
        idle();
        LGMediationAdRewardVideoAd.nextEnding = Ending.UNVERIFIED;
        AdSDK.getInstance().showVideo(rewards);
        assertEquals(2, count("onRewardVerify false"));
        assertEquals(1, rewards.complete);
    }

    @Test
    public void refusingTheOfferClosesItWithNoSecondReward() throws Exception {
        AlertDialog dialog = watchFirstVideo("true");
        // Cancelling closes the offer and plays no second video, so no second reward is paid.
        view(dialog, "tv_cancel").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, rewards.completeAgain);
    }
}
