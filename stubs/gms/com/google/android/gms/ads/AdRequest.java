// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): an ad request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code a listener hears: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Tells the listener, on the main thread, that no ad was loaded: no ad ever loads here. */
    static void fail(final AdListener listener) {
        if (listener != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }
    }
}
