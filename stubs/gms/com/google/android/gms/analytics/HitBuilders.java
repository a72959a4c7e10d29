// Stand-in for Google Analytics (a tracking service, not rebuilt): builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        /**
         * The library's builder sets the hit type; this map has none.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
