/*
 * Holds one stop's departures as parsed from JSON; @Key marks each field for the
 * google-http-client parser, which fills it from the JSON key of the same name, and each Details
 * entry is one departure's times, route, direction, operator and source.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class BusInDetail implements Serializable
{
	
	private static final long serialVersionUID = -5902568166470360194L;
	/**
	 * Read by BusDetailActivity.showBusList, one list row per entry.
	 */
	@Key
    public List<Details> all;
	
	public static class Details implements Serializable
	{
		
		private static final long serialVersionUID = -6849079833137222899L;
		@Key
		public String expected_departure_time;
		@Key
		public String mode;
		@Key
		public String aimed_departure_time;
		@Key
		public String line;
		@Key
		public String source;
		@Key
		public String operator;
		@Key
		public String direction;
		@Key
		public String best_departure_estimate;
		
	
		
	}
	
}
