/*
 * Receives ad lifecycle callbacks for the jpapps activity and ignores every one of them; it only
 * keeps the activity reference.
 */
package com.garvevio.jpapps;

import com.mobvista.sdk.Msg;
import com.mobvista.sdk.ad.AdListener;

class JpappsAdListener implements AdListener {
    final jpapps activity;

    JpappsAdListener(jpapps ctx) {
        this.activity = ctx;
    }

    public void onAdShow() {
    }

    public void onAdError(Msg error) {
    }

    public void onAdClick() {

    }

    public void onNoAd() {
    }

    public void onAdClose() {
    }
}
