package com.cynoria.guru;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * Holds one map marker with its position, texts, category, image, list order and marker icon.
 */
public class PlotPoint implements Serializable 
{
    private static final long serialVersionUID = 1802850776176778475L;
	
	transient Marker marker;
	String title;
	String snippet;
	double latitude;
	double longitude;
	String category;
	String imageUrl;
	int mapOrder;
	int iconResource;

}
