/*
 * Parsed response of a nearby-station search, filled through its @Key fields; because it is
 * Serializable, the whole object is passed between screens as the "station_places" intent extra.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class TrainStationList implements Serializable {

	private static final long serialVersionUID = -1071295211942957968L;

	@Key
	public int page;

	@Key
	public int rpp;

	@Key
	public int total;

	@Key
	public String request_time;

	@Key
	public double searchlat;

	@Key
	public double searchlon;

	@Key
	public double maxlat;

	@Key
	public double minlat;

	@Key
	public double maxlon;

	@Key
	public double minlon;

	@Key
	public List<TrainStation> stations;

}
