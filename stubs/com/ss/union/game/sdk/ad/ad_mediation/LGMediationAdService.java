// Stand-in for the Ohayoo ad SDK, which the game brings; the ad service is not rebuilt here.
package com.ss.union.game.sdk.ad.ad_mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdRewardVideoAdDTO;
import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdRewardVideoAd;

/** Answers each load later on the main thread: an error for an empty code id, else a cached ad. */
public class LGMediationAdService {

    public interface MediationRewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(LGMediationAdRewardVideoAd ad);

        void onRewardVideoCached(LGMediationAdRewardVideoAd ad);
    }

    public void loadRewardVideoAd(Activity activity, LGMediationAdRewardVideoAdDTO dto,
                                  MediationRewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dto.codeID == null || dto.codeID.isEmpty()) {
                listener.onError(-1, "codeID is empty");
                return;
            }
            LGMediationAdRewardVideoAd ad = new LGMediationAdRewardVideoAd(dto);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }
}
