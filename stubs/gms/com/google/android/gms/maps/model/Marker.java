// Stand-in for the Google Maps Android API (a renderer, not rebuilt): a marker keeps what it was given.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final MarkerOptions options;
    private final GoogleMap map;
    private float anchorU = 0.5f, anchorV = 1f;
    private boolean infoWindowShown;

    /**
     * This constructor is public here, while the Maps API makes markers only through
     * GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, GoogleMap map) {
        this.options = options;
        this.map = map;
    }

    /** Opens its info window, which the map draws again through its adapter. */
    public void showInfoWindow() {
        infoWindowShown = true;
        map.drawInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /** The image it was given, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }
}
