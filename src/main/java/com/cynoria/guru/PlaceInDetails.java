/*
 * Holds the result of a place details request, filled field by field by the google-api-client JSON
 * parser through @Key. It repeats many fields of Place but uses its own nested types, so a
 * Place.Photo cannot stand in for a PlaceInDetails.Photo. PhotoActivity reads photos, id, name and
 * geometry.location from it, and PlacesOpeningTimes formats its OpeningHours periods.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class PlaceInDetails implements Serializable {

    private static final long serialVersionUID = -4074444973555375302L;

    /********  Details search parameters  *******/

    @Key
    public String formatted_phone_number = null;
    
    @Key 
    public String formatted_address = null;
    
    @Key
    public String international_phone_number = null;

    /**
     * Null unless the response has opening hours; PlacesOpeningTimes.Format needs a non-null value
     * with non-null periods.
     */
    @Key
    public OpeningHours opening_hours = null;   

    @Key
    public List<AddressComponent> address_components = null;

    @Key
    public String url;

    @Key
    public String website;

    
    @Key 
    public String redemption_rule;
    
    @Key 
    public String redemption_code;
    
    @Key 
    public String short_description;
    
    
    /*********   Common search parameters   ****************/

    @Key
    public String id;

    @Key
    public String name = null;

    @Key
    public String reference;

    @Key
    public String icon = null;

    @Key
    public String vicinity = null;

    @Key
    public List<String> types;

    /**
     * When null, PhotoActivity falls back to a cached or Street View image for the place.
     */
    @Key
    public List<Photo> photos = null;     // may be null
    
    @Key 
    public List<Reviews> reviews = null;
    
    /**
     * A double here, unlike the float rating in Place.
     */
    @Key
    public double rating = 0;
    
    /**
     * Has no default object, unlike Place, so it stays null when absent; PhotoActivity reads
     * geometry.location when photos is null.
     */
    @Key
    public Geometry geometry;

    @Key
    public List<Events> events;
    
    @Key
    public String place_id;

    /**
     * Primitive with a default of 0, so a missing count reads as zero.
     */
    @Key
    public int user_ratings_total = 0;
    

    
    
    /*******************   Possible common parameters  *****************/
    
    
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
    public String foursquare_link;
    @Key
    public String menu_link;
    @Key
    public String offer_location;
    @Key
    public String categories;
    @Key
    public String rules;
    /**
     * Primitive, so an absent value reads as 0.
     */
    @Key
    public int price_level;
    @Key
    public String action;
    @Key
    public String next_menu_location;
    @Key
    public String next_action;
    @Key
    public String microsite;
    @Key
    public String email;
    @Key
    public String validity;
    
    @Key
    public List<String> long_description;
    
       
    
    /***  Data types  ********/

    public static class AddressComponent implements Serializable {
        private static final long serialVersionUID = 4169781230888261861L;
        @Key
        public String long_name;
        @Key
        public String short_name;
        @Key
        public List<String> types; 
    }
    
    /**
     * PhotoActivity puts each photo_reference into a Places photo URL.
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
    
    public static class Reviews implements Serializable {
        private static final long serialVersionUID = 7938514301823938709L;
        @Key
        public String author_name;
        @Key
        public String author_url;
        @Key
        public List<Aspects> aspects;
        @Key
        public String text;
        /**
         * A long, so values beyond the int range fit.
         */
        @Key
        public long time;

        public static class Aspects implements Serializable {
            private static final long serialVersionUID = 7131911309823939909L;
            @Key
            public String type;
            @Key
            public int rating;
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
        /**
         * A boxed Boolean, so a missing open_now stays null rather than false.
         */
        @Key
        public Boolean open_now;
        @Key
        public List<Periods> periods;
        @Key
        public List<String> weekday_text;
        
        /**
         * One opening interval; either end may be absent, and PlacesOpeningTimes checks open and
         * close for null separately.
         */
        public static class Periods implements Serializable {
            private static final long serialVersionUID = 4166678123078261861L;
            @Key
            public Period open;
            @Key
            public Period close;
            
            /**
             * day must be 0 to 6, since PlacesOpeningTimes indexes seven-slot arrays with it. time
             * must hold digits that Integer.parseInt accepts, such as "0930", read as hours times
             * 100 plus minutes.
             */
            public static class Period implements Serializable {
                private static final long serialVersionUID = 4169781230778266661L;
                @Key
                public int day;
                @Key
                public String time;    
            }
            
        } 
        
    }  
    
    
}
