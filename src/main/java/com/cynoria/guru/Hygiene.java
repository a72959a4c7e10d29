/*
 * Describes one shape of food hygiene response as nested serializable classes, whose @Key fields
 * name the keys that the Google API client parser fills. The root's FHRSEstablishment pairs a
 * HygieneList.Header with a collection holding a single EstablishmentDetails, not a list.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Hygiene implements Serializable{
         
        private static final long serialVersionUID = -1951050045789357510L;



        @Key
        public FHRSEstablishments FHRSEstablishment; 

        public static class FHRSEstablishments implements Serializable{
				private static final long serialVersionUID = 3497534798623639839L;

                                @Key
                                public HygieneList.Header Header;
                 
                                @Key
                                public EstablishmentCollections EstablishmentCollection;
        }
        
        
        public static class EstablishmentCollections implements Serializable{

				private static final long serialVersionUID = -5648668258010373162L;
				
                @Key
				public EstablishmentDetails EstablishmentDetail;
        }
        

}
