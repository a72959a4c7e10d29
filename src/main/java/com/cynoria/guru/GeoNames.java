package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class GeoNames implements Serializable {

    private static final long serialVersionUID = 4044342109068328709L;

    public static class Geonames implements Serializable {

        private static final long serialVersionUID = 4013144079123234468L;

        /** Place Name */
        @Key
        public String title;

        /** Distance from the given point */
        @Key
        public String distance;

        /** Wikipedia link */
        @Key
        public String wikipediaUrl;

        /** WIkipedia summary */
        @Key
        public String summary;

        /** Longitude and latitude */
        @Key
        public double lng;
        @Key
        public double lat;

        /** Language */
        @Key
        public String lang;

        /** Elevation above sea level */
        @Key
        public int elevation;

        /** Geoname Id */
        @Key
        public int geoNameId;

        /** Country code*/
        @Key
        public String countryCode;

        /** Geocoding rank*/
        @Key
        public int rank;

        /** Internal use - index */
        int index;

        /** Internal use - Calculated descriminating score */
        float score;

        /** Broad classification of the place */
        @Key
        public String feature;

        /** Internal use - photo URI */
        public String photoUri;

        /** Internal use - icon URI */
        public String iconUri;

        /** Internal use - Address or vicinity */
        public String vicinity;

    }

    /** List of geoame info */
    @Key
    public List<Geonames> geonames;

    /**
     * Internal utility to compare GEONAMES results based on rank.
     */
    class RankComparator implements java.util.Comparator {
        public int compare(Object a, Object b) {
            return compareRanks((Geonames) a, (Geonames) b);
        }

        /**
         * @param a first place whose rank is to be compared.
         * @param b second place whose rank is to be compared.
         * @return negative if a is greater than b, 0 if same, and positive if b is greater than a
         */
        public int compareRanks(Geonames a, Geonames b) {
            // Descending by rank: ranks 90 and 40 give 40 - 90 = -50, so 90 sorts first.
            return b.rank-a.rank;
        }
    }

    /**
     * Internal utility to compare GEONAMES results based on *Score*
     */

    class ScoreComparator implements java.util.Comparator {
        public int compare(Object a, Object b) {
            return compareScores((Geonames) a, (Geonames) b);
        }

        /**
         * @param a first place whose score is to be compared.
         * @param b second place whose score is to be compared.
         * @return negative if a is less than b, 0 if same, and positive if a is greater than b
         */
        public int compareScores(Geonames a, Geonames b) {
            // Ascending by score.
            return Float.compare(a.score, b.score);
        }
    }


    /**
     * Internal utility to compare GEONAMES results based on *feature*
     */

    class FeatureComparator implements java.util.Comparator {
        public int compare(Object a, Object b) {
            return compareFeatures((Geonames) a, (Geonames) b);
        }

        /**
         * @param a first place whose feature is to be compared.
         * @param b second place whose feature is to be compared.
         * @return negative if a sorts before b, 0 if same, and positive if a sorts after b
         */
        public int compareFeatures(Geonames a, Geonames b) {
            // Both features must be non-null, or compareTo throws.
            return a.feature.compareTo(b.feature);
        }
    }

    /**
     * Sort the collection by rank...
     */
    void sortByRank() {
        // Sorts in place; geonames must be non-null.
        Collections.sort(geonames, new RankComparator());

    }

    /**
     * Sort the collection by score...
     */
    void sortByScore() {
        Collections.sort(geonames, new ScoreComparator());
    }

    /**
     * * Sort the collection by feature...
     */
    void sortByFeature() {
        Collections.sort(geonames, new FeatureComparator());
    }

}
