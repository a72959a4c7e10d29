/*
 * JSON model for a paged list of events, filled through google-api-client @Key field mapping. A
 * results page holds paging counts, a status, the client's location and a list of events. Each
 * event has a venue, location, start, end, series and performances. Every class is Serializable,
 * so the whole tree can be put in an Intent extra or Bundle. The three sort methods reorder
 * resultsPage.results.event in place with the nested comparators, so they need a parsed page whose
 * event list is non-null.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SKeventsList implements Serializable  {
	private static final long serialVersionUID = 8145314038823503435L;
	@Key
	public ResultsPage resultsPage;
	
	
	void sortByStartDate(){
			Collections.sort(resultsPage.results.event, new StartDateComparator());
	}

	void sortByDistance(){

		Collections.sort(resultsPage.results.event, new DistanceComparator());
	}

	void sortByVenueName(){
		Collections.sort(resultsPage.results.event, new VenueNameComparator());
	}
	
	/**
	 * A raw Comparator: compare casts both arguments to Event and delegates to the typed
	 * compareEvents.
	 */
	class StartDateComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareEvents((ResultsPage.Results.Event)o1, (ResultsPage.Results.Event)o2);
		}

		public int compareEvents(ResultsPage.Results.Event t1, ResultsPage.Results.Event t2) {
			// Lexicographic string order; it matches chronological order only when dates use a
			// fixed-width year-month-day format.
			return t1.start.date.compareTo(t2.start.date)
            ;
		}
	}

	class VenueNameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareEvents((ResultsPage.Results.Event)o1, (ResultsPage.Results.Event)o2);
		}

		public int compareEvents(ResultsPage.Results.Event t1, ResultsPage.Results.Event t2) {
			// Case-sensitive String ordering, so every uppercase first letter sorts before any
			// lowercase one.
			return t1.venue.displayName.compareTo(t2.venue.displayName)
            ;
		}
	}

	
	class DistanceComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareEvents((ResultsPage.Results.Event)o1, (ResultsPage.Results.Event)o2);
		}

		public int compareEvents(ResultsPage.Results.Event t1, ResultsPage.Results.Event t2) {
			// Scales by 100 and truncates to int; e.g. 1.234 vs 1.2 gives 123.4 - 120 = 3.4, cast
			// to 3, so the first event sorts later. Distances closer than 0.01 compare as equal,
			// and Collections.sort, being stable, keeps their current order.
			return (int)(t1.distance*100 - t2.distance*100)
            ;
		}
	}


/**
 * Page wrapper: totalEntries, page and perPage describe paging, and results holds the event list.
 */
public static class ResultsPage implements Serializable {
	private static final long serialVersionUID = 2824898616119217174L;
	@Key
	public Client clientLocation;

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
	public List<Event> event;
	
	public static class Event implements Serializable {
		private static final long serialVersionUID = 6321972107649798726L;
	public String vicinity;
	public String Distance;
	public String letter;
	public String count;
	public double distance;
	public int googleOrder;
	public int return_order;
		@Key
		public String uri;

		@Key
		public String status;

		@Key
		public Long id;

		@Key
		public String type;

		@Key
		public Double popularity;

		@Key
		public String displayName;

	@Key
	public List<Performance> performance;

		/**
		 * One billed act of an event, linking to its artist.
		 */
		public static class Performance implements Serializable {
			private static final long serialVersionUID = -572637778000560457L;
		@Key
		public String displayName;
		
	
		@Key
		public String billing;
	
		@Key
		public Integer billingIndex;
	
		@Key
		public Artist artist;
	
		@Key
		public Long id;
		
		public static class Artist implements Serializable {
			private static final long serialVersionUID = 6107266933374015397L;
		@Key
		public String displayName;
	
		@Key
		public String uri;
		
		@Key
		public Long id;
		
		public static class Identifier implements Serializable {
			private static final long serialVersionUID = 1165696790275071914L;
		@Key
		public String mid;
	
		@Key
		public String href;
		
		}
	
	
		}		
		}
	
	
				/**
				 * Typed as Event.Location, the nested class declared below.
				 */
				@Key
				public Location location;
	
	
	
	public static class Location implements Serializable {
		private static final long serialVersionUID = 7852847382980131627L;
		@Key
		public String city;
	
		@Key
		public Double lng;
	
		@Key
		public Double lat;
	}
	
	/**
	 * venue.displayName is the sort key used by VenueNameComparator.
	 */
	@Key
	public Venue venue;
	
	public static class Venue implements Serializable {
		private static final long serialVersionUID = 7838427238807020068L;
		@Key
		public MetroArea metroArea;
	
		@Key
		public String displayName;
	
		@Key
		public Long id;
	
		@Key
		public Double lng;
	
		@Key
		public Double lat;
	
		@Key
		public String uri;
		
		public static class MetroArea implements Serializable {
			private static final long serialVersionUID = -6723346137738977511L;
		@Key
		public String displayName;
	
		@Key
		public Long id;
	
		@Key
		public String uri;
		}
	
	}
	
	
	public static class Start implements Serializable {
		private static final long serialVersionUID = 7238026629883383175L;
		@Key
	public String datetime;
	
	@Key
	public String date;
	
	@Key
	public String time;
	}
	
	/**
	 * start.date is the sort key used by StartDateComparator.
	 */
	@Key
	public Start start;
	
	
	public static class End implements Serializable {
		private static final long serialVersionUID = 6234908908787331269L;
		@Key
	public String datetime;
	
	@Key
	public String date;
	
	@Key
	public String time;
	}
	
	
	@Key
	public End end;
	
    public static class Series implements Serializable {
	private static final long serialVersionUID = -1520761425383688154L;
	@Key
	public String displayName;
	}
	
	@Key
	public Series series;
	
	
}
            
}

	/**
	 * Location data for the client, carried at page level rather than per event.
	 */
	public static class Client implements Serializable {
		private static final long serialVersionUID = 3932061403397911219L;
	@Key
	public String ip;
	
	@Key
	public Double lat;
	
	@Key
	public Integer metroAreaId;
	
	@Key
	public Double lng;
	
}
	
} 
}
