/*
 * Holds one station: the @Key fields are filled from JSON by the Google HTTP client's parser,
 * while vicinity, Distance and count are display strings set by the station list screen.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class TrainStation implements Serializable {

	private static final long serialVersionUID = -7247293029467397970L;

	@Key
	public String name;

	@Key
	public double longitude;

	@Key
	public double latitude;

	@Key
	public String mode;

	@Key
	public String tiploc_code;

	@Key
	public String station_code;

	@Key
	public String atcocode;

	@Key
	public float distance;

	@Key
	public int return_order;

	public String vicinity;
	
	public String Distance;
	
	public String count;

}
