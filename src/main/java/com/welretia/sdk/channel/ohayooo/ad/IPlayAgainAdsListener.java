package com.welretia.sdk.channel.ohayooo.ad;

/**
 * Each method is called for a separate video, so two rewards can be paid.
 */
public interface IPlayAgainAdsListener {
    /** The reward of the first video. */
    void onAdsComplete();

    /** The reward of the play-again video. */
    void onAdsCompleteAgain();
}
