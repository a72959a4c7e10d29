/*
 * Holds a place details response. result starts as an empty PlaceInDetails, so a new object has a
 * non-null result. googlePlace, letterId and iconMap lack @Key and are set only by app code.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class PlaceDetails implements Serializable {

    private static final long serialVersionUID = -8274945827636248150L;

    /*
     * Global variables
     */    
	@Key
    public PlaceInDetails result = new PlaceInDetails();

	@Key
	public List<String> html_attributions;

    @Key
    public String status;
    
    public int googlePlace;
    public String letterId;
    public int iconMap;
}
