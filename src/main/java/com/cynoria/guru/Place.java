/*
 * Holds one place from a search response. Fields marked @Key are filled by the google-api-client
 * JSON parser from keys of the same name, while score, flagged, order, photoUri and iconUri are
 * set by app code. PlacesList sorts lists of these through getScore, getRating and getOrder. The
 * constructor pre-creates geometry with a location and an empty long_description, so a new Place
 * has 0.0 coordinates rather than null ones.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Place implements Serializable {

    /**
     * Fixed so that objects serialized by one build still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = -4074434973555375302L;

    /*
     * Global modifiable parameters
     */
	float score = 0;
	boolean flagged;
	/**
	 * Starts at 1; PlacesList.reset sets it to -1, and OrderComparator sorts on it in ascending
	 * order.
	 */
	int order=1;
	
	/*
     * Global unique parameters
     */

    @Key
    public String id = "NORESULT";

    @Key
    public String name = null;  // may be null if not present

    @Key
    public String reference = "NOREF";

    @Key
    public String icon = null;

    @Key
    public String vicinity = null;
    
    @Key 
    public String formatted_address = null;
    
    @Key 
    public String formatted_phone_number = null;
    
    @Key
    public List<String> types = new ArrayList<String>();

    @Key
    public OpeningHours opening_hours = null;    // may be null if not present

    @Key
    public List<Photo> photos = null;
    
    /**
     * Stays 0 when the response has no rating, so such places sort last under the descending
     * RatingComparator.
     */
    @Key
    public float rating = 0;	// may be missing

    
    
    ////Event search parameters
    @Key
    public String format;
    @Key
    public String venue_id;
    @Key
    public String venue_name;
    @Key
    public String row_id;
    @Key
    public String date_from;
    @Key
    public String date_to;
    @Key
    public List<String> days_valid;
    @Key
    public String twitter_link;
    @Key
    public String facebook_link;
    @Key
    public String url;    
    @Key
    public String validity;
    @Key
    public String relevance;
    @Key
    public Geometry geometry;


    @Key
    public List<Events> events;

    public String photoUri;
    
    public String iconUri;
    
    @Key
    public String foursquare_link;
    @Key
    public String menu_link;
    @Key
    public String offer_location;
    @Key
    public String categories;
    @Key
    public String rules;
    @Key
    public String options;
    @Key
    public String place_id;
    @Key
    public String microsite;
    @Key
    public String email;
    @Key
    public String website;
    @Key
    public String action;
    @Key
    public List<String> keywords;
    /**
     * Primitive, so an absent price_level reads as 0.
     */
    @Key
    public int price_level;
    @Key
    public String next_menu_location;
    @Key
    public String next_action;
    @Key
    public String rowtype;
    
    
    @Key 
    public String short_description = "";
    @Key
    public List<String> long_description;
    
    public Place() {
        super();
        geometry = new Geometry();
        geometry.location = new Location();
        long_description = new ArrayList<String>();
    } 
    
    float getScore()
    {
    	return score;
    }
    
    float getRating()
    {
    	return rating;
    }
  
    /**
     * Widens the int order to float; OrderComparator subtracts two of these and casts the result
     * back to int.
     */
    float getOrder()
    {
    	return order;
    }

    /**
     * The nested types mirror the JSON objects of a result; they are distinct classes from the
     * same-named types in PlaceInDetails.
     */
    public static class Photo implements Serializable {
        private static final long serialVersionUID = 7738514309823938709L;
        @Key
        public int height;
        @Key
        public List<String> html_attributions;
        @Key
        public String photo_reference;
        @Key
        public int width;
    }    
    
    public static class Geometry implements Serializable {
        private static final long serialVersionUID = 4769781230778261861L;
        @Key
        public Location location;
    }
    
    public static class Location implements Serializable {
        private static final long serialVersionUID = 7738914709823938708L;
        @Key
        public double lat;
        @Key
        public double lng;
    }    

    public static class OpeningHours implements Serializable {
        private static final long serialVersionUID = 4169781230778261861L;
        @Key
        public Boolean open_now;
        @Key
        public List<Periods> periods;
        @Key
        public List<String> weekday_text;
        
        public static class Periods implements Serializable {
            private static final long serialVersionUID = 4166678123078261861L;
            @Key
            public Period open;
            @Key
            public Period close;
            
            public static class Period implements Serializable {
                private static final long serialVersionUID = 4169781230778266661L;
                @Key
                public int day;
                @Key
                public String time;    
            }
            
        } 
        
    }  
    
    public static class Events implements Serializable {
        private static final long serialVersionUID = 7738914309823938709L;
        @Key
        public String url;
        @Key
        public String event_id;
        @Key
        public String summary;
    }    
    
}
