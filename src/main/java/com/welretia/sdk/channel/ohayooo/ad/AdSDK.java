/*
 * Loads and shows rewarded video ads through the mediation ad service, from a singleton that
 * getParamsAndInit must set up first by storing the activity, reading the ad key and recording
 * screen orientation. preLoadVideo caches the main ad and attaches its interaction callback, and
 * showVideo plays that cached ad or starts a new load. The reward is deferred: onRewardVerify only
 * records a static flag, and the close callback calls RewardVerify, which notifies the stored
 * listener once and then resets the flag. loadAgainVideo chains a second "watch again" ad, loaded
 * separately by preLoadVideo2, which a dialog offers after the first reward when that ad is ready
 * and the A/B flag allows it.
 */
package com.welretia.sdk.channel.ohayooo.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.channel.ohayoo.upload.oHayooTools;
import com.welretia.sdk.log.LogUtil;
import com.welretia.sdk.plugin.WelretiaAnalytics;
import com.ss.union.game.sdk.ad.LGAdManager;
import com.ss.union.game.sdk.ad.ad_mediation.LGMediationAdService;
import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdRewardVideoAdDTO;
import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdRewardVideoAd;

import java.util.HashMap;
import java.util.Map;

public class AdSDK {
    Activity m_activity;
    public LogUtil log;
    /**
     * Stays null until getParamsAndInit reads it from the SDK params, and while it is null
     * preLoadVideo refuses to load.
     */
    private static String VideoKey;
    private static String VideoKey2;
    /**
     * Replaced on every showVideo call, so only the most recent caller is notified of a reward.
     */
    private static IAdsListener iAdsListener;
    private static IPlayAgainAdsListener iPlayAgainAdsListener;



    /**
     * Set when an ad is cached and set back to null on error, verify, complete, skip and close, so
     * the next showVideo after a playback always starts a fresh load.
     */
    private static LGMediationAdRewardVideoAd rewardVideoAd;
    private static LGMediationAdRewardVideoAd rewardVideoAd2;

    /**
     * Null until the first verify callback, then true or false; RewardVerify turns true back into
     * false after notifying, so a later close with no new verification does not notify again.
     */
    private static Boolean rewardVerified = null;
    private static Boolean rewardVerified2 = null;
    /**
     * Static and shared by every preLoadVideo call; compared against MIN_CLICK_DELAY_TIME in
     * milliseconds.
     */
    private static long lastClickTime = 0;
    /**
     * Limits preLoadVideo to one load in flight; only onError and onRewardVideoCached reset it to
     * 0.
     */
    private int loadingCount = 0;
    private final static int MIN_CLICK_DELAY_TIME = 3000;
    private int videoOrientation = 1;

    TextView tvCancel;
    TextView tvMessage;
    Button btnShowAgain;

    /**
     * Holds the view inflated by the most recent openDialog call; openScreen looks up its buttons
     * here, so it must be read after openDialog.
     */
    static View m_View;
    static AlertDialog againVideo;
    FullPopupwindow mPopupWindow;

    /**
     * The holder class is initialized by the JVM on first access, which creates the single
     * instance lazily and once.
     */
    public static AdSDK getInstance() {
        return AdSDKHolder.sInstance;
    }

    private static class AdSDKHolder {
        private static final AdSDK sInstance = new AdSDK();
    }

    /**
     * Must run before any other method, because m_activity and log stay null until here.
     * Orientation is sampled only at this moment, so a later rotation does not change
     * videoOrientation.
     */
    public void getParamsAndInit(Activity activity) {
        this.m_activity = activity;


        log = LogUtil.of("Ohayoo", "广告");
        VideoKey = WelretiaSDK.getInstance().getSDKParams().getString("AD_VideoKey");
        videoOrientation = checkScreen();

        // A missing key is only logged here; the effect appears later, when preLoadVideo returns
        // early.
        if (VideoKey == null) {
            log.parameter("APPID为空，无法初始化");
        }
    }

    /**
     * Stores the watch-again listener statically for RewardVerify(2), then goes through showVideo,
     * which either plays the cached first ad or only starts loading it. It does not load the
     * second ad; preLoadVideo2 must have cached it already for the dialog to appear.
     */
    public void loadAgainVideo(Activity context, IPlayAgainAdsListener listener){
        iPlayAgainAdsListener = listener;
        getInstance().showVideo(new IAdsListener() {
            @Override
            public void onAdsLoaded() {
                log.parameter("第一次激励视频加载成功");
            }

            @Override
            public void onAdsComplete() {
                log.parameter("第一次播放激励视频成功,发放奖励");
                iPlayAgainAdsListener.onAdsComplete();
                if (rewardVideoAd2 != null){
                    if (rewardVideoAd2.isReady() && oHayooTools.getInstance().getABTest()){
                        //弹出弹窗
                        openScreen();
                    }
                }
            }
        });
    }

    /***
     * 检测屏幕
     * @return
     */
    private int checkScreen() {
        //视频反向  1-竖屏   2-横屏
        int WelretiaVideoOrientation = 1;
        // Any orientation other than landscape, including an undefined one, leaves the value at 1.
        if (m_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("WelretiaSDK", "landscape");
            WelretiaVideoOrientation = 2;
        } else if (m_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("WelretiaSDK", "portrait");
        }

        return WelretiaVideoOrientation;
    }

    /**
     * 预加载视频
     */
    public void preLoadVideo() {
        if (VideoKey == null) {
            log.parameter("VideoKey为空 无法播放激励视频");
            return;
        }
        // Two gates must both pass. Example: a call at t=0 passes and loadingCount goes from 0 to
        // 1; a call at t=1000 fails the delay; a call at t=5000 passes the delay but still returns
        // because loadingCount is 1, until a load callback resets it.
        if (hasClickDelayPassed()) {
            if (loadingCount < 1) {
                loadingCount++;
            } else {
                log.parameter("请求广告还未成功，请稍后再试");
                return;
            }
        } else {
            log.parameter("请求广告还未成功，请稍后再试");
            return;
        }

        LGMediationAdRewardVideoAdDTO lgMediationAdRewardVideoAdDTO = new LGMediationAdRewardVideoAdDTO();
        lgMediationAdRewardVideoAdDTO.context = m_activity;
        lgMediationAdRewardVideoAdDTO.codeID = VideoKey;
        lgMediationAdRewardVideoAdDTO.userID = "WelreTiaUser";
        lgMediationAdRewardVideoAdDTO.rewardName = "金币";
        lgMediationAdRewardVideoAdDTO.rewardAmount = 1;
        lgMediationAdRewardVideoAdDTO.videoPlayOrientation = videoOrientation;
        // Reports the request to analytics before the load is issued, so failed loads are counted
        // too.
        oHayooTools.getInstance().gt_ad_request("激励视频",VideoKey);
        LGAdManager.getMediationAdService().loadRewardVideoAd(m_activity, lgMediationAdRewardVideoAdDTO, new LGMediationAdService.MediationRewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                log.parameter("请求广告出错：code" +
                        code + " message:" + message);
                // Resetting the counter lets the next preLoadVideo call start another load;
                // nothing retries automatically.
                loadingCount = 0;
            }

            // Left empty because the ad is kept only once it is cached and ready to play.
            @Override
            public void onRewardVideoAdLoad(LGMediationAdRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoCached(LGMediationAdRewardVideoAd ad) {
                log.parameter("onRewardVideoCached");
                // Storing the ad and clearing the counter here lets showVideo find it; each newly
                // cached instance gets its own interaction callback below.
                rewardVideoAd = ad;
                loadingCount = 0;

                oHayooTools.getInstance().gt_ad_send("激励视频",VideoKey,"2000");


                if (rewardVideoAd == null) {
                    log.parameter("rewardVideoAd为空 请先加载广告");
                    return;
                }



                rewardVideoAd.setInteractionCallback(new LGMediationAdRewardVideoAd.InteractionCallback() {
                    @Override
                    public void onVideoError() {
                        log.parameter("激励视频播放出错");
                        // Clears the ad without calling RewardVerify, so no listener hears of the
                        // failed playback.
                        oHayooTools.getInstance().gt_ad_show_end("激励视频",oHayooTools.getadposition(),oHayooTools.getadpositiontype(),VideoKey,"播放失败");
                        rewardVideoAd = null;
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, float rewardAmount, String rewardName) {
                        log.parameter("onRewardVerify " + rewardVerify);
                        // This only marks whether the reward was verified. The listener is called
                        // later from onRewardedAdClosed through RewardVerify(1).
                        rewardVerified = rewardVerify;
                        rewardVideoAd = null;
                    }

                    @Override
                    public void onRewardClick() {
                        log.parameter("onVideoClick");
                        UploadMessage("激励-点击");

                    }

                    @Override
                    public void onRewardedAdClosed() {
                        log.parameter("onRewardedAdClosed");
                        RewardVerify(1);
                        rewardVideoAd = null;
                        preLoadVideo();
                    }

                    @Override
                    public void onVideoComplete() {
                        UploadMessage("激励-完整播放");
                        oHayooTools.getInstance().gt_ad_show_end("激励视频",oHayooTools.getadposition(),oHayooTools.getadpositiontype(),VideoKey,"完整播放");
                        rewardVideoAd = null;
                    }

                    @Override
                    public void onSkippedVideo() {
                        oHayooTools.getInstance().gt_ad_show_end("激励视频",oHayooTools.getadposition(),oHayooTools.getadpositiontype(),VideoKey,"跳过");
                        rewardVideoAd = null;
                    }

                    @Override
                    public void onRewardedAdShow() {
                        log.parameter("onVideoShow");
                        UploadMessage("激励-展示");
                        oHayooTools.getInstance().gt_ad_show("激励视频",oHayooTools.getadposition(),oHayooTools.getadpositiontype(),VideoKey,0,oHayooTools.getadposition());
                    }

                    @Override
                    public void onRewardedAdShowFail(int code, String message) {
                        log.parameter("onRewardedAdShowFail:"+code+" "+message);
                    }
                });
            }
        });


    }

    /**
     * Posted to the main thread and, unlike preLoadVideo, has no key check, delay gate or loading
     * counter. It uses a fixed code ID string and portrait orientation regardless of
     * videoOrientation, and reports "再看一次激励视频" as the ad position in its analytics.
     */
    public void preLoadVideo2() {

        WelretiaSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {

        LGMediationAdRewardVideoAdDTO lgMediationAdRewardVideoAdDTO = new LGMediationAdRewardVideoAdDTO();
        lgMediationAdRewardVideoAdDTO.context = m_activity;
        lgMediationAdRewardVideoAdDTO.codeID = "REWARD_VIDEO_CODE_ID";
        lgMediationAdRewardVideoAdDTO.userID = "WelreTiaUser";
        lgMediationAdRewardVideoAdDTO.rewardName = "金币";
        lgMediationAdRewardVideoAdDTO.rewardAmount = 1;
        lgMediationAdRewardVideoAdDTO.videoPlayOrientation = 1; //视频反向  1-竖屏   2-横屏
        LGAdManager.getMediationAdService().loadRewardVideoAd(m_activity, lgMediationAdRewardVideoAdDTO, new LGMediationAdService.MediationRewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                // No retry and no change to rewardVideoAd2, so an earlier cached ad, if any, stays
                // in place.
                log.parameter("再一次看广告请求广告出错：code："+code+" message:" + message);
            }

            @Override
            public void onRewardVideoAdLoad(LGMediationAdRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoCached(LGMediationAdRewardVideoAd ad) {
                log.parameter("onRewardVideoCached");
                rewardVideoAd2 = ad;
                oHayooTools.getInstance().gt_ad_send("激励视频","REWARD_VIDEO_CODE_ID","2000");                                      //上传缓存成功

                if (rewardVideoAd2 == null) {
                    log.parameter("rewardVideoAd为空 请先加载广告");
                    return;
                }

                rewardVideoAd2.setInteractionCallback(new LGMediationAdRewardVideoAd.InteractionCallback() {
                    @Override
                    public void onVideoError() {
                        log.parameter("激励视频播放出错");
                        oHayooTools.getInstance().gt_ad_show_end("激励视频","再看一次激励视频",oHayooTools.getadpositiontype(),"REWARD_VIDEO_CODE_ID","播放失败");
                        rewardVideoAd2 = null;
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, float rewardAmount, String rewardName) {
                        log.parameter("onRewardVerify " + rewardVerify);
                        // Only records the result; the watch-again listener is called later from
                        // onRewardedAdClosed through RewardVerify(2).
                        rewardVerified2 = rewardVerify;
                        rewardVideoAd2 = null;

                    }

                    @Override
                    public void onRewardClick() {
                        log.parameter("onVideoClick");
                        UploadMessage("激励-点击");
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // RewardVerify reads only the flag, so clearing the ad before it does not
                        // affect the reward. The reload runs straight away, with nothing limiting
                        // how often it is called.
                        rewardVideoAd2 = null;
                        RewardVerify(2); //关闭后在回调，防止你播放失败了也返回了奖励
                        preLoadVideo2();
                    }

                    @Override
                    public void onVideoComplete() {
                        UploadMessage("激励-完整播放");
                        oHayooTools.getInstance().gt_ad_show_end("激励视频","再看一次激励视频",oHayooTools.getadpositiontype(),"REWARD_VIDEO_CODE_ID","完整播放");
                        rewardVideoAd2 = null;
                    }

                    @Override
                    public void onSkippedVideo() {
                        oHayooTools.getInstance().gt_ad_show_end("激励视频","再看一次激励视频",oHayooTools.getadpositiontype(),"REWARD_VIDEO_CODE_ID","跳过");
                        rewardVideoAd2 = null;
                    }

                    @Override
                    public void onRewardedAdShow() {
                        log.parameter("onVideoShow");
                        UploadMessage("激励-展示");
                        oHayooTools.getInstance().gt_ad_show("激励视频","再看一次激励视频",oHayooTools.getadpositiontype(),"REWARD_VIDEO_CODE_ID",0,"再看一次激励视频");
                    }

                    @Override
                    public void onRewardedAdShowFail(int code, String message) {
                        log.parameter("onRewardedAdShowFail:"+code+" "+message);
                    }
                });
            }
        });
            }
        });
    }

    /**
     * Three paths: a cached and ready ad is played; a cached but not ready ad, or no ad at all,
     * triggers preLoadVideo, and in those cases nothing plays on this call.
     */
    public void showVideo(IAdsListener listener) {
        this.iAdsListener = listener;
        if (rewardVideoAd != null) {
            if (rewardVideoAd.isReady()) {
                rewardVideoAd.showRewardVideoAd(m_activity);
            }else {
                preLoadVideo();
            }
        }else {
            preLoadVideo();
        }
    }

    /**
     * Selects which flag and listener to use: 1 is the main ad, 2 the watch-again ad, and any
     * other value only logs. Case 1 notifies only when the flag is true and a listener is set;
     * both cases reset a true flag to false before notifying.
     */
    private void RewardVerify(int what){
        switch (what){
            case 1:
                    if (rewardVerified != null) {
                        if (rewardVerified && iAdsListener != null) {
                            rewardVerified = false;
                            iAdsListener.onAdsComplete();
                        }
                    }
                break;
            case 2:
                    if (rewardVerified2 != null) {
                        if (rewardVerified2) {
                            rewardVerified2 = false;
                            iPlayAgainAdsListener.onAdsCompleteAgain();
                        }
                    }
                break;
            default:
                log.parameter("发放奖励失败");
                break;
        }
    }

    /**
     * lastClickTime is updated on both branches, so closely spaced calls keep pushing the window
     * out. Example with calls at 0, 2000, 4000 and 7000 ms: the first passes, 2000 fails (2000 <
     * 3000), 4000 fails because it is measured from 2000, and 7000 passes.
     */
    private boolean hasClickDelayPassed() {
        long currentTime = System.currentTimeMillis();
        long time = currentTime - lastClickTime;
        if (time >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }


    /**
     * Sends an analytics event named by the title, with a single entry that labels the ad channel.
     */
    public void UploadMessage(String title) {
        Map<String, Object> map = new HashMap<>();
        map.put("广告渠道", "Ohayoo");
        WelretiaAnalytics.getInstance().event(title, map);
    }



    /**
     * 展示弹窗
     */
    private void showPopwindow() {
        // The layout is inflated on every call, but it becomes the popup's content only when the
        // popup is first created; later calls reuse the first content view.
        View m_pop = LayoutInflater.from(m_activity).inflate(m_activity.getResources().getIdentifier("item_pop_video_main", "layout", m_activity.getPackageName()), null);
        if (mPopupWindow == null) {
            mPopupWindow = new FullPopupwindow(m_activity);
            mPopupWindow.setContentView(m_pop); // 填充布局
        }

        //弹窗展示内容
        TextView textView = mPopupWindow.getContentView().findViewById(getViewId("textView"));
        // Only the first occurrence of the title message is colored. If that message is blank or
        // missing from the text, the TextView is left unchanged.
        stringInterceptionChangeRed(textView, oHayooTools.getInstance().getTitleMessage(), "恭喜您获得此次奖励\n再看一次视频获得" + oHayooTools.getInstance().getTitleMessage());


        TextView tvCancel = mPopupWindow.getContentView().findViewById(getViewId("tv_cancel"));
        ImageView ima_close = mPopupWindow.getContentView().findViewById(getViewId("ima_close"));
        Button btnShowAgain = mPopupWindow.getContentView().findViewById(getViewId("bt_show_again"));

        // Shown over the activity's decor view; each close button simply dismisses the same reused
        // popup.
        mPopupWindow.showAtLocation(m_activity.getWindow().getDecorView(), Gravity.START, 0, 0);

        //点击弹窗X掉
        ima_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "X掉");
                mPopupWindow.dismiss();
            }
        });

        //点击弹窗 残忍拒绝
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "残忍拒绝");
                mPopupWindow.dismiss();
            }
        });

        //再看一次
        btnShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "再看一次");
                // Requires rewardVideoAd2 to be cached; the reward then arrives through that ad's
                // callback and RewardVerify(2).
                rewardVideoAd2.showRewardVideoAd(m_activity);

                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * 打开Dialog
     *
     */
    private void openScreen() {
        // Creates a new dialog on every call, and openDialog also replaces m_View, which the
        // lookups below depend on.
        againVideo = openDialog("item_pop_video_main");

        //弹窗内容
        tvMessage = m_View.findViewById(getViewId("textView"));
        stringInterceptionChangeRed(tvMessage, oHayooTools.getInstance().getTitleMessage(),"恭喜您获得此次奖励\n再看一次视频获得" + oHayooTools.getInstance().getTitleMessage());

        //残忍拒绝
        tvCancel = m_View.findViewById(getViewId("tv_cancel"));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WelretiaSDK", "残忍拒绝");
                againVideo.dismiss();
            }
        });

        //再看一次
        btnShowAgain = m_View.findViewById(getViewId("bt_show_again"));
        btnShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "再看一次");
                        // Plays the second ad; its close callback decides through RewardVerify(2)
                        // whether the watch-again listener is notified.
                        rewardVideoAd2.showRewardVideoAd(m_activity);
                againVideo.dismiss();
            }
        });
    }


    /**
     * Resolves both the theme and the layout by name from the app package. The dialog cannot be
     * cancelled, so only its buttons close it, and the gravity is set on the window after show()
     * has created it.
     */
    private AlertDialog openDialog(String layoutName) {
        Context context = m_activity;
        int style = getStyle("MyTheme");
        AlertDialog.Builder b = new AlertDialog.Builder(context, style);
        int layoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        m_View = LayoutInflater.from(context).inflate(layoutId, null);
        b.setCancelable(false);
        b.setView(m_View);
        AlertDialog ad = b.show();
        ad.getWindow().setGravity(Gravity.CENTER);
        return ad;

    }

    /**
     * Like getViewId, a missing style name gives 0 here, and AlertDialog.Builder then uses its
     * default theme.
     */
    private int getStyle(String styleName) {
        Context context = m_activity;
        return context.getResources().getIdentifier(
                styleName, "style", context.getPackageName());
    }

    /**
     * 改变字符串部分字体颜色
     *
     * @param tv
     * @param subText
     * @param text
     */
    public static void stringInterceptionChangeRed(TextView tv, String subText, String text) {
        if (subText == null || subText.trim().length() == 0) {
            return;
        }
        if (!text.contains(subText)) {
            return;
        }
        int start = text.indexOf(subText);
        int end = start + subText.length();
        if (end == 0 || start == -1) {
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0000FF"));
        builder.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder);
    }

    /**
     * Looks up a view id by name in the app package, where a missing name gives 0, and logs every
     * result.
     */
    private int getViewId(String name) {
        Context context = m_activity;
        int resId = context.getResources().getIdentifier(
                name, "id", context.getPackageName());
        Log.d("WelretiaSDK", "idname ID:" + resId);
        return resId;
    }

}
