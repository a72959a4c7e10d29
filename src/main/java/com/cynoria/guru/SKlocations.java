/*
 * JSON model for a paged location search result, filled through google-api-client @Key field
 * mapping. A page with paging counts and a status holds a list of location entries. Each entry
 * pairs a city, with coordinates and country, and a metro area, with id, coordinates and link.
 * Every class is Serializable, so parsed results can be put in a Bundle or Intent extra.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class SKlocations implements Serializable  {
	private static final long serialVersionUID = -8101889488864260139L;
	@Key
	public ResultsPage resultsPage;
	
	
public static class ResultsPage implements Serializable {
	private static final long serialVersionUID = 2824898616119217174L;

	@Key
	public Integer totalEntries;

	@Key
	public Results results;

	@Key
	public Integer page;

	@Key
	public Integer perPage;
	
	@Key
	public String status;

public static class Results implements Serializable {
	
	private static final long serialVersionUID = 1204070768270751756L;
	@Key
	public List<Location> location;
	
	
	
	public static class Location implements Serializable {
		private static final long serialVersionUID = 6321972107649798726L;
		@Key
		public City city;

		@Key
		public MetroArea metroArea;
		public static class MetroArea implements Serializable {
			private static final long serialVersionUID = 8744896654658712027L;
		@Key
		public Long id;
		
		@Key
		public Double lat;
		
		@Key
		public Double lng;
		
		@Key
		public String displayName;
		
		@Key
		public String uri;
		}
		
		public static class City implements Serializable {
			private static final long serialVersionUID = -8947437993737321160L;

			@Key
			public Double lat;
		
			@Key
			public Double lng;
		
			@Key
			public String displayName;
			
			@Key
			public Country country;
			public static class Country implements Serializable {
				private static final long serialVersionUID = 7540213882896817160L;
			@Key
			public String displayName;
			}

			
		}
	}
	
	
	
}
            
}
}
