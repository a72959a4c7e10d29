// Stand-in for the Google Maps Android API (a renderer, not rebuilt): a marker keeps what it was given.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private float anchorU = 0.5f, anchorV = 1f;

    public Marker(MarkerOptions options) {
        this.options = options;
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
