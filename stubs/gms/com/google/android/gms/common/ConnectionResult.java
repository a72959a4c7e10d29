// Stand-in for Google Play services (an app on a real phone, not here): its result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
