// Stand-in for the Ohayoo ad SDK, which the game brings; the ad service is not rebuilt here.
package com.ss.union.game.sdk.ad.ad_mediation.type;

import android.app.Activity;

import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdRewardVideoAdDTO;

/** A cached rewarded video: ready until shown, then played to the end and closed. */
public class LGMediationAdRewardVideoAd {

    /**
     * How a shown video ends. CLICKED is clicked while it plays, then played to the end.
     * UNVERIFIED is played to the end, but the network does not verify the reward.
     */
    public enum Ending { COMPLETED, CLICKED, SKIPPED, ERROR, UNVERIFIED }

    /** Only a test sets this; it goes back to COMPLETED after the next show. */
    public static Ending nextEnding = Ending.COMPLETED;

    public interface InteractionCallback {
        void onVideoError();

        void onRewardVerify(boolean rewardVerify, float rewardAmount, String rewardName);

        void onRewardClick();

        void onRewardedAdClosed();

        void onVideoComplete();

        void onSkippedVideo();

        void onRewardedAdShow();

        void onRewardedAdShowFail(int code, String message);
    }

    private final LGMediationAdRewardVideoAdDTO dto;
    private InteractionCallback callback;
    private boolean ready = true;

    public LGMediationAdRewardVideoAd(LGMediationAdRewardVideoAdDTO dto) {
        this.dto = dto;
    }

    public boolean isReady() {
        return ready;
    }

    public void setInteractionCallback(InteractionCallback callback) {
        this.callback = callback;
    }

    public void showRewardVideoAd(Activity activity) {
        if (!ready) {
            callback.onRewardedAdShowFail(-1, "ad is not ready");
            return;
        }
        ready = false;
        Ending ending = nextEnding;
        nextEnding = Ending.COMPLETED;
        callback.onRewardedAdShow();
        if (ending == Ending.CLICKED) {
            callback.onRewardClick();
        }
        if (ending == Ending.SKIPPED) {
            callback.onSkippedVideo();
        } else if (ending == Ending.ERROR) {
            callback.onVideoError();
        } else {
            callback.onVideoComplete();
            callback.onRewardVerify(ending != Ending.UNVERIFIED, dto.rewardAmount, dto.rewardName);
        }
        callback.onRewardedAdClosed();
    }
}
