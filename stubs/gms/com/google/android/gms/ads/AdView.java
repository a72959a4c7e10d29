// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a banner view that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, this checks for no ad size or unit ID and always ends in no fill.
     */
    public void loadAd(AdRequest request) {
        AdRequest.fail(adListener);
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
