/*
 * Holds one page of a stop search response parsed into @Key fields, and travels between activities
 * as a Serializable intent extra named bus_stops.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class BusStopList  implements Serializable
{
	
	

	private static final long serialVersionUID = -1188830332183958998L;
	@Key
	public int rpp;
	@Key
	public int total;
    @Key
    public int page;
    /**
     * Its order sets the row numbering, the marker numbering and the index BusDetailActivity uses.
     */
    @Key
    public List<BusStop> stops;
    @Key
    public String request_time;
    @Key
    public double searchlat;
    @Key
    public double searchlon;
    @Key
    public double minlon;
    @Key
    public double minlat;
    @Key
    public double maxlon;
    @Key
    public double maxlat;
	
	
	

}
