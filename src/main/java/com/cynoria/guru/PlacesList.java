/*
 * Holds a list response whose results can be reordered in place by six sort methods, each running
 * Collections.sort with a matching inner comparator. Collections.sort is stable, so places that
 * compare equal keep their current relative order, for example those missing a name under
 * sortByName. reset marks every place's order as -1.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacesList implements Serializable
{

    private static final long serialVersionUID = -4073334973555375302L;

    /*
     * Global variables
     */
    @Key
    public String status = null;

    @Key
    public String next_page_token = null;

    @Key
    public List<String> html_attributions = null;

    /**
     * Starts as an empty list, so the sort methods and reset work on a new object.
     */
    @Key
    public List<Place> results = new ArrayList<Place>();

    @Key
    public String default_order;
    
    @Key
    public String content_provider;
    
    void sortByName()
    {
    	Collections.sort(results, new NameComparator());
    }
    
    void sortByRelevance()
    {
    	Collections.sort(results, new RelevanceComparator());
    }

    
    void sortByDate()
    {
    	Collections.sort(results, new DateComparator());
    }
    
    void sortByRating()
    {
    	Collections.sort(results, new RatingComparator());
    }
    
    void sortByScore()
    {
    	Collections.sort(results, new ScoreComparator());
    }
    
    void sortByOrder()
    {
    	Collections.sort(results, new OrderComparator());
    }

    /**
     * Clears every place's order, so the next display pass numbers the places anew.
     */
    void reset()
    {
    	for (Place p : results)
    		p.order = -1;
    }
    
	 class NameComparator implements Comparator<Place>
	 {
		@Override
		public int compare(Place lhs, Place rhs) {
			return this.compareNames(lhs, rhs);
		}
		
		public int compareNames(Place lhs, Place rhs)
		{
			// String.compareTo orders by UTF-16 code, so case counts: "Zoo" sorts before "apple".
			if (lhs != null && rhs != null && lhs.name != null && rhs.name != null)
				return lhs.name.compareTo(rhs.name);
			// A null place or a null name compares as equal to anything.
			return 0;
		}
	}
	
	 class RelevanceComparator implements Comparator<Place>
	 {
		@Override
		public int compare(Place lhs, Place rhs) {
			return this.compareRelevance(lhs, rhs);
		}
		
		public int compareRelevance(Place lhs, Place rhs)
		{
			// relevance is a string, so the order is textual: "10" sorts before "9".
			if (lhs != null && rhs != null && lhs.relevance != null && rhs.relevance != null)
				return lhs.relevance.compareTo(rhs.relevance);
			return 0;
		}
	}
	 
	 class DateComparator implements Comparator<Place>
	 {
		@Override
		public int compare(Place lhs, Place rhs) {
			return this.compareDates(lhs, rhs);
		}
		
		public int compareDates(Place lhs, Place rhs)
		{
			// When both dates are present they are compared as plain strings. Otherwise a place
			// without a date against one with a date gives 1 - 0 = 1, so the dateless place goes
			// after; two missing dates give 0.
			if (lhs != null && rhs != null && lhs.date_from != null && rhs.date_from != null)
				return lhs.date_from.compareTo(rhs.date_from);
			// Places without a date go last.
			if (lhs != null && rhs != null)
				return (lhs.date_from == null ? 1 : 0) - (rhs.date_from == null ? 1 : 0);
			return 0;
		}
	}
	
	 class RatingComparator implements Comparator<Place>
	 {
		@Override
		public int compare(Place lhs, Place rhs) {
			return this.compareRatings(lhs, rhs);
		}
		
		public int compareRatings(Place lhs, Place rhs)
		{
			// Descending: lhs 4.0, rhs 4.5 gives a positive result, so lhs sorts after rhs.
			if (lhs != null && rhs != null)
				return Float.compare(rhs.getRating(), lhs.getRating());
			return 0;
		}
	}
	 
	 class ScoreComparator implements Comparator<Place>
	 {
		@Override
		public int compare(Place lhs, Place rhs) {
			return this.compareScores(lhs, rhs);
		}
		
		public int compareScores(Place lhs, Place rhs)
		{
			// Ascending. Example: 2.5 vs 4.0 gives a negative result.
			if (lhs != null && rhs != null)
				return Float.compare(lhs.getScore(), rhs.getScore());
			return 0;
		}
	}

	 class OrderComparator implements Comparator<Place>
	 {
		@Override
		public int compare(Place lhs, Place rhs) {
			return this.compareOrders(lhs, rhs);
		}
		
		public int compareOrders(Place lhs, Place rhs)
		{
			// Orders 3 and 1 give 2, so 3 goes after 1; a reset order of -1 against 1 gives -2, so
			// reset places come first.
			if (lhs != null && rhs != null)
				return  (int) (lhs.getOrder() - rhs.getOrder());
			return 0;
		}
	}
}
