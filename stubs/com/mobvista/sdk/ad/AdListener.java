// Stand-in for the ad SDK's AdListener (an ad service, not rebuilt): only what JpappsAdListener names.
package com.mobvista.sdk.ad;

import com.mobvista.sdk.Msg;

public interface AdListener {
    void onAdShow();

    void onAdError(Msg error);

    void onAdClick();

    void onNoAd();

    void onAdClose();
}
