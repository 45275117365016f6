// Stand-in for the Ohayoo ad SDK, which the game brings; the ad service is not rebuilt here.
package com.ss.union.game.sdk.ad.ad_mediation.dto;

import android.content.Context;

public class LGMediationAdRewardVideoAdDTO {
    public Context context;
    public String codeID;
    public String userID;
    public String rewardName;
    public int rewardAmount;
    public int videoPlayOrientation;
}
