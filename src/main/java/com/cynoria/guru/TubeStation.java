/*
 * Holds one station from the station search response; @Key fields are mapped from JSON, while
 * TubeListActivity overwrites distance (metres) and return_order and fills the unkeyed vicinity,
 * count and Distance display strings.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class TubeStation implements Serializable {
     

	private static final long serialVersionUID = 4343062969691478959L;
	// Station variables
    @Key
    public String name;
 
    @Key
    public String station_code;
    
    @Key
    public String mode;
    
    @Key
    public List<String> lines;
    
    @Key
    public String atcocode;

    @Key
    public double latitude;

    @Key
    public double longitude;

    @Key
    public float distance;
    
    @Key
    public int return_order;
 
    public String vicinity;

    public String count;
    
    public String Distance;

}
