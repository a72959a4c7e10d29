// Stand-in for the Google Maps Android API (a renderer, not rebuilt): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    /**
     * The id is a public field here, while the Maps API's BitmapDescriptor exposes no resource id.
     */
    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
