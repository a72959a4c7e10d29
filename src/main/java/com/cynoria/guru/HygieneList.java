/*
 * Holds a parsed hygiene search response as nested serializable classes, whose @Key fields the
 * Google API client parser fills, and sorts its establishment list in place. The constructors
 * create FHRSEstablishment, its collection and an empty EstablishmentDetail list, so a hand-built
 * instance can be added to directly; Header stays null unless parsed. The three sort methods
 * reorder that single shared list by distance, rating or business type.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HygieneList implements Serializable{
         
        private static final long serialVersionUID = -1951050045789357510L;

        
       
        @Key
        public FHRSEstablishments FHRSEstablishment;
        
        public HygieneList()
        {
        	FHRSEstablishment = new FHRSEstablishments();
        }

        public static class FHRSEstablishments implements Serializable{
				private static final long serialVersionUID = 3497534798623639839L;

                                @Key
                                public Header Header;
                                
                                @Key
                                public EstablishmentCollections EstablishmentCollection;
                                
                                public FHRSEstablishments()
                                {
                                	EstablishmentCollection = new EstablishmentCollections();
                                }
                                
                                
        }
        
        /**
         * The activity treats a response as usable only when ReturnCode equals "Success"; the
         * counts are kept as raw strings.
         */
        public static class Header implements Serializable{
				private static final long serialVersionUID = 4884974856521755005L;

                                @Key
                                public String ExtractDate;

                                @Key
                                public String ItemCount;

                                @Key
                                public String PageCount;

                                @Key
                                public String PageSize;
                                
                                @Key
                                public String ReturnCode;
        }
        
        public static class EstablishmentCollections implements Serializable{

				private static final long serialVersionUID = -5648668258010373162L;
				
                @Key
				public List<EstablishmentDetails> EstablishmentDetail;
                
                public EstablishmentCollections()
                {
                	EstablishmentDetail = new ArrayList<EstablishmentDetails>();
                }
        }


        /**
         * The distance difference is scaled by 1000 and truncated to int, so gaps under one
         * thousandth of a unit compare as equal. For example, 1.2345 and 1.2341 give (int) 0.4,
         * which is 0.
         */
        @SuppressWarnings("rawtypes")
		class DistanceComparator implements Comparator {
          public int compare(Object p1, Object p2) {
            return compareDistances((EstablishmentDetails)p1, (EstablishmentDetails)p2);
          }

          public int compareDistances(EstablishmentDetails p1, EstablishmentDetails p2) {
            return (int) (1000* p1.getDistance() - 1000*p2.getDistance());
          }
        }

        @SuppressWarnings("rawtypes")
		class RatingComparator implements Comparator {
            public int compare(Object p1, Object p2) {
              return compareRatings((EstablishmentDetails)p1, (EstablishmentDetails)p2);
            }

            public int compareRatings(EstablishmentDetails p1, EstablishmentDetails p2) {
              // The subtraction is reversed so that higher ratings sort first. For example,
              // comparing a rating of 5 with a rating of 3 gives 3 - 5 = -2, which puts the 5
              // ahead.
              return p2.getRating() - p1.getRating();
            }
          }

        @SuppressWarnings("rawtypes")
		class TypeComparator implements Comparator {
            public int compare(Object p1, Object p2) {
              return compareTypes((EstablishmentDetails)p1, (EstablishmentDetails)p2);
            }

            public int compareTypes(EstablishmentDetails p1, EstablishmentDetails p2) {
            	// Case-sensitive lexicographic order of BusinessType, which must be non-null.
            	// Collections.sort is stable, so ties keep their previous relative order.
            	return p1.BusinessType.compareTo(p2.BusinessType);
            }
          }

        void sortByType()
        {
      	  Collections.sort(this.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail, new TypeComparator());
        }
        
        void sortByRating()
        {
        	  Collections.sort(this.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail, new RatingComparator());
        }
  
        void sortByDistance()
        {
    	  Collections.sort(this.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail, new DistanceComparator());
        }
        
        
        /**
         * Latitude and longitude in degrees, passed straight to Location.distanceBetween and
         * copied onto the map points.
         */
        public static class Geocodes implements Serializable{
			private static final long serialVersionUID = 7336628544728090585L;

			@Key
    		public double Latitude;
    
    		@Key
    		public double Longitude;

        }
}
