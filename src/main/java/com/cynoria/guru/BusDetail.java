/*
 * Serializable model that holds one BusInDetail under the departures key, plus the request_time
 * string from the same response.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class BusDetail implements Serializable {

	private static final long serialVersionUID = -3113947635083639730L;
 
	@Key
	public BusInDetail departures;
    @Key
	public String request_time;     

	
}
