// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): an interstitial that never loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    /**
     * The ID is dropped here, while the SDK keeps it and needs it before loading.
     */
    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.fail(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
