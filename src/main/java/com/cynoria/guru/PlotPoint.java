package com.cynoria.guru;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * Holds one map marker with its position, texts, category, colour and z-index.
 */
public class PlotPoint implements Serializable 
{
    private static final long serialVersionUID = 1802850776176778475L;
	
	Marker marker;
	String title;
	String snippet;
	double latitude;
	double longitude;
	String category;
	String address;
	int markerColor;
	int zIndex;

}
