/*
 * Holds the parsed JSON of a Google geocoding response, meaning a status and a list of results,
 * and after ProcessGeocode runs it also holds a flattened view of that response: one string field
 * per address component type and one Area per place level, each Area with a center and an optional
 * box. ProcessGeocode walks the results in order and calls processAddress on each to fill the
 * strings. It then uses each result's own types to choose which Area slot to fill and which
 * formatted address and coordinates to keep. The two WhereIsThis methods read those fields,
 * falling back from finer to coarser places. GetBounds builds a standalone Area from a point and a
 * radius.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

//Geo Coding Details
public class GeocodingDetails implements Serializable {

    /**
     * A named place level with its center and bounds. Every Area that ProcessGeocode or GetBounds
     * stores has found set to true, while a default instance keeps it false.
     */
    public static class Area implements Serializable{

        private static final long serialVersionUID = 4643534903934622513L;

        boolean found = false;
        String name = "";
        /**
         * center and bounds start as zeroed objects rather than null, so GetBounds and
         * ProcessGeocode can write lat and lng directly; an Area whose bounds were never copied
         * reports a box at 0,0.
         */
        Address.Geometry.Location center = new Address.Geometry.Location();
        Address.Geometry.Bounds bounds = new Address.Geometry.Bounds();

    }


    /** Address Formatted Address */
    public static class Address implements Serializable {

        private static final long serialVersionUID = -7580075048913852609L;

        /** Individual components of the address */
        public static class AddressComponent implements Serializable{
            private static final long serialVersionUID = -2970663983934905382L;

            @Key
            public String long_name;
            @Key
            public String short_name;
            @Key
            public List<String> types;
        }

        public static class Geometry implements Serializable{

            private static final long serialVersionUID = 4769781230778261861L;

            public static class Bounds implements Serializable{

                private static final long serialVersionUID = 5256054551778675581L;

                /**
                 * Corners default to a zeroed Location, so a Bounds created in code, as in Area,
                 * never has null corners.
                 */
                @Key
                public Location northeast = new Location();
                @Key
                public Location southwest = new Location();
            }
            public static class Location implements Serializable{

                private static final long serialVersionUID = 7738914709823938708L;
                @Key
                public double lat = 0;
                @Key
                public double lng = 0;
            }

            @Key
            public Location location;
            @Key
            public Bounds viewport;
            @Key
            public String location_type;
            /**
             * bounds may be absent from a result, leaving this null; ProcessGeocode checks it
             * before copying, but it reads location without a check.
             */
            @Key
            public Bounds bounds;
        }

        /** Individual components of the address */
        @Key
        public List<AddressComponent> address_components;
        @Key
        public String formatted_address;
        @Key
        public List<String> types;
        @Key
        public Geometry geometry;

    }

    private static final long serialVersionUID = 7454415777496423462L;

    /**
     * ProcessGeocode compares this with "OK" before reading any result, so a null status there
     * throws NullPointerException.
     */
    @Key
    public String status;
    @Key
    public List<Address> results;

    /**
     * Set to the text passed to ProcessGeocode, but only when the response was OK and had results.
     */
    public String originalText = "";

    /**
     * Each holds an empty Area until ProcessGeocode replaces the whole object.
     */
    public Area Street = new Area();
    public Area Route = new Area();
    public Area PostCode = new Area();
    public Area Neighborhood = new Area();
    public Area SubLocality = new Area();
    public Area Locality = new Area();
    public Area Political = new Area();
    public Area PostalPrefix = new Area();
    public Area PostalTown = new Area();
    public Area Admin3 = new Area();
    public Area Admin2 = new Area();
    public Area Admin1 = new Area();
    public Area Country = new Area();
    public Constituencies.Results.Constituency Constituency = new Constituencies.Results.Constituency();


    /**
     * Empty-string defaults let the WhereIsThis methods test with isEmpty alone. processAddress
     * overwrites a field only when a component of the matching type appears, so values from
     * earlier addresses survive later addresses that lack that type.
     */
    public String  street_number = "";
    public String      route = "";
    public String      street_address = "";
    public String      establishment = "";
    public String      postal_code= "";
    public String      neighborhood= "";
    public String      sublocality= "";
    public String      locality= "";
    public String      political= "";
    public String      local_constituency= "";
    public String      postal_code_prefix= "";
    public String      postal_town= "";
    public String      administrative_area_level_3 = "";
    public String      administrative_area_level_2 = "";
    public String      administrative_area_level_1 = "";
    public String      local_authority= "";
    public String      countryUK = "";
    public String      country = "";
    public String      countryCode = "";
    public String      policeForce = "";
    public String      neighbourhood = "";
    public String      member_name = "";
    public String      member_party = "";

    /**
     * ProcessGeocode takes this from a result typed establishment, street_address or route (route
     * only before any street_address result) and copies it into street_address.
     */
    public String 		formatted_address = "";

    /**
     * Stays 0 until ProcessGeocode copies a result's location; ProcessGeocode replaces a stored
     * longitude of exactly 0 with the current result's.
     */
    public double longitude = 0;
    public double latitude = 0;

    /** Calculate approximate bounds given a radius and center */
    public static Area GetBounds(double point_longitude, double point_latitude, double distanceInKMetres)
    {
        // Mean Earth radius; dividing a distance by it gives the great-circle angle in radians.
        final double earthRadiusInKMetres = 6371;		// radius of the earth

        // A degree of longitude shrinks with cos(latitude), so the east-west half-width is divided
        // by it. For 1 km at latitude 60 the angle is 1/6371 rad, about 0.00899 degrees; dividing
        // by cos 60 = 0.5 gives about 0.0180 degrees each side. Near the poles the cosine
        // approaches zero and this span grows without limit.
        double longitude1 = point_longitude - Math.toDegrees(distanceInKMetres / earthRadiusInKMetres / Math.cos(Math.toRadians(point_latitude)));
        double longitude2 = point_longitude + Math.toDegrees(distanceInKMetres / earthRadiusInKMetres / Math.cos(Math.toRadians(point_latitude)));
        // A degree of latitude has the same length everywhere, so the north-south half-width is
        // the plain angle, about 0.00899 degrees per km; latitude1 is the northern edge and
        // latitude2 the southern edge.
        double latitude1  = point_latitude + Math.toDegrees(distanceInKMetres / earthRadiusInKMetres);
        double latitude2  = point_latitude - Math.toDegrees(distanceInKMetres / earthRadiusInKMetres);

        // The result is flagged found and given a fixed descriptive name. The input point is the
        // center, northeast is the (east, north) corner and southwest is the (west, south) corner.
        Area area = new Area();
        area.found = true;
        area.name = "box around a point";

        area.center.lat = point_latitude;
        area.center.lng = point_longitude;

        area.bounds.northeast.lng = longitude2;
        area.bounds.northeast.lat = latitude1;

        area.bounds.southwest.lng = longitude1;
        area.bounds.southwest.lat = latitude2;

        return area;
    }

    /** Process address into constituent parts */
    public void processAddress(Address address){
        // Assumes address_components and each component's types list are non-null; a null in
        // either throws NullPointerException.
        for (Address.AddressComponent component : address.address_components) {
            // processed belongs to one component and is never reset between its types, so once any
            // type in the list matches, later postal_code or political types of that component are
            // ignored. Types [locality, political] set only locality, while a component typed
            // [political] alone sets political.
            boolean processed = false;
            for (String type : component.types) {
                if (type.equals("establishment")) {
                    establishment = component.long_name;
                    processed = true;
                } else
                if (type.equals("street_number")) {
                    street_number = component.long_name;
                    processed = true;
                } else
                    if (type.equals("route")) {
                        route = component.long_name;
                        processed = true;
                    } else
                        if (type.equals("street_address")) {
                            street_address = component.long_name;
                            processed = true;
                        } else
                            if (type.equals("postal_code")) {
                                if (!processed) {
                                    postal_code = component.long_name;
                                }
                                processed = true;
                            } else
                                if (type.equals("sublocality")) {
                                    sublocality = component.long_name;
                                    processed = true;
                                } else
                                    if (type.equals("locality")) {
                                        locality = component.long_name;
                                        processed = true;

                                    } else
                                        if (type.equals("neighborhood")) {
                                            neighborhood = component.long_name;
                                            processed = true;

                                        } else
                                            if (type.equals("political")) {
                                                if (!processed) {
                                                    political = component.long_name;
                                                }
                                                processed = true;
                                            } else
                                                if (type.equals("postal_code_prefix")) {
                                                    postal_code_prefix = component.long_name;
                                                    processed = true;

                                                } else
                                                    if (type.equals("postal_town")) {
                                                        postal_town = component.long_name;
                                                        processed = true;

                                                    } else
                                                        if (type.equals("administrative_area_level_3")) {
                                                            administrative_area_level_3 = component.long_name;
                                                            processed = true;

                                                        } else
                                                            if (type.equals("administrative_area_level_2")) {
                                                                administrative_area_level_2 = component.long_name;
                                                                processed = true;
                                                            } else
                                                                if (type.equals("administrative_area_level_1")) {
                                                                    // countryUK is written only here, so after
                                                                    // processing it matches administrative_area_level_1.
                                                                    administrative_area_level_1 = component.long_name;
                                                                    countryUK = administrative_area_level_1;
                                                                    processed = true;
                                                                } else
                                                                    if (type.equals("country")) {
                                                                        country = component.long_name;
                                                                        countryCode = component.short_name;
                                                                        processed = true;
                                                                    }

            }

        }
        // local_authority prefers level 3, then level 2, and is cleared otherwise. Those fields
        // persist across calls, so a level 3 name from an earlier address still wins over a later
        // address's level 2.
        if (!administrative_area_level_3.equals("")) {
            local_authority = administrative_area_level_3;
        }
        else
        if (!administrative_area_level_2.equals("")) {
            local_authority = administrative_area_level_2;
        } else {
            local_authority = "";
        }
    }

    /** Extract details from a Google geocoding */
    public void ProcessGeocode(String containedText)
    {
        // Nothing changes, not even originalText, unless status is "OK" and results is non-null.
        if (status.equals("OK") && (results != null)) {
            originalText = containedText;
            boolean processedAddress = false;
            // Results are handled in order, so where a slot is written without a condition, later
            // results overwrite earlier ones: with two locality results, Locality ends up as the
            // second.
            for (Address address : results) {
                // Each result gets a fresh Area. When one result has several matching types, the
                // same instance can land in several slots, and area.name then ends as the name
                // from the last type, which all those slots show.
                GeocodingDetails.Area area = new GeocodingDetails.Area();
                boolean processed = false;
                area.found = false;
                area.center.lat = address.geometry.location.lat;
                area.center.lng = address.geometry.location.lng;

                // If available set area
                if (address.geometry.bounds != null) {
                    // Copied only when the result carries bounds; otherwise the Area keeps its
                    // zeroed box.
                    area.bounds.northeast.lat =  address.geometry.bounds.northeast.lat;
                    area.bounds.northeast.lng =  address.geometry.bounds.northeast.lng;

                    area.bounds.southwest.lat =  address.geometry.bounds.southwest.lat;
                    area.bounds.southwest.lng =  address.geometry.bounds.southwest.lng;
                }

                // processAddress must run before the type checks, because they name the Area from
                // the fields it fills, such as route and locality.
                processAddress(address);
                if (address.types != null) {
                    for (String type : address.types) {
                        // An establishment result sets the formatted address and coordinates but
                        // neither sets processed nor stores an Area. Later types in the same list
                        // still apply, and a later street_address or route result can replace
                        // these values.
                        if (type.equals("establishment")) {
                            formatted_address = address.formatted_address;
                            street_address = formatted_address;
                            longitude = address.geometry.location.lng;
                            latitude = address.geometry.location.lat;
                        } else
                        if (type.equals("street_address")) {
                            formatted_address = address.formatted_address;
                            street_address = formatted_address;
                            longitude = address.geometry.location.lng;
                            latitude = address.geometry.location.lat;
                            processed = true;
                            area.name = route;
                            area.found = true;
                            Street = area;
                            processedAddress = true;
                        } else
                        if (type.equals("route")) {
                            // Route is filled only if no earlier type of this result matched, so a
                            // result typed [street_address, route] fills Street but not Route.
                            if (!processed) {
                                area.name = route;
                                area.found = true;
                                Route = area;
                                if (!processedAddress) {
                                    formatted_address = address.formatted_address;
                                    street_address = formatted_address;
                                    longitude = address.geometry.location.lng;
                                    latitude = address.geometry.location.lat;
                                }
                            }
                            processed = true;
                        } else
                        if (type.equals("postal_code")) {
                            // Same first-match rule: a result typed [postal_code] fills PostCode,
                            // but one whose earlier type already matched does not.
                            if (!processed) {
                                area.name = postal_code;
                                area.found = true;
                                PostCode = area;
                            }
                            processed = true;
                        } else
                        if (type.equals("neighborhood")) {
                            area.found = true;
                            area.name = neighborhood;

                            Neighborhood = area;
                            processed = true;
                        } else
                        if (type.equals("sublocality")) {
                            // sublocality results go into the Locality slot, so Locality holds
                            // whichever of sublocality or locality came last.
                            area.found = true;
                            area.name = sublocality;
                            Locality = area;
                            processed = true;
                        } else
                        if (type.equals("locality")) {
                            area.found = true;
                            area.name = locality;
                            Locality = area;
                            processed = true;
                        } else
                        if (type.equals("political")) {
                            // A result typed [locality, political] fills Locality only, because
                            // political is skipped once an earlier type has matched.
                            if (!processed) {
                                area.name = political;
                                area.found = true;
                                Political = area;
                            }
                            processed = true;
                        } else
                        if (type.equals("postal_code_prefix")) {
                            area.name = postal_code_prefix;
                            area.found = true;
                            PostalPrefix = area;
                            processed = true;
                        } else
                        if (type.equals("postal_town")) {
                            area.name = postal_town;
                            area.found = true;
                            PostalTown = area;
                            processed = true;
                        } else
                        if (type.equals("administrative_area_level_3")) {
                            area.name = administrative_area_level_3;
                            area.found = true;
                            Admin3 = area;
                            processed = true;
                        } else
                        if (type.equals("administrative_area_level_2")) {
                            area.name = administrative_area_level_2;
                            area.found = true;
                            Admin2 = area;
                            processed = true;
                        } else
                        if (type.equals("administrative_area_level_1")) {
                            area.name = administrative_area_level_1;
                            area.found = true;
                            Admin1 = area;
                            processed = true;
                        } else
                        if (type.equals("country")) {
                            area.name = country;
                            area.found = true;
                            Country = area;
                            processed = true;
                        }
                        // Runs after each type, so when no establishment, street_address or route
                        // result has set coordinates, the current result's location is used as a
                        // fallback.
                        if (longitude == 0) {
                            longitude = address.geometry.location.lng;
                            latitude = address.geometry.location.lat;
                        }
                    }
                }
            }
        }
    }

   /**
    * Returns the finest non-empty place name, from neighborhood down to country; when all of them
    * are empty it returns a single space, not an empty string.
    */
   public String WhereIsThisCommunity() {
        return !neighborhood.isEmpty() ? neighborhood :
                !sublocality.isEmpty() ? sublocality :
                        !locality.isEmpty() ? locality :
                                !postal_town.isEmpty() ? postal_town :
                                        !administrative_area_level_3.isEmpty() ? administrative_area_level_3 :
                                                !administrative_area_level_2.isEmpty() ? administrative_area_level_2 :
                                                        !administrative_area_level_1.isEmpty() ? administrative_area_level_1 :
                                                                !country.isEmpty() ? country :
                                                                        " " ;
    }

    /**
     * Uses the same fallback chain but tries formatted_address first, so it returns the formatted
     * address when ProcessGeocode set one, and otherwise the neighborhood, and so on.
     */
    public String WhereIsThisPlace() {
        return !formatted_address.isEmpty() ? formatted_address :
                !neighborhood.isEmpty() ? neighborhood :
            !sublocality.isEmpty() ? sublocality :
                    !locality.isEmpty() ? locality :
                            !postal_town.isEmpty() ? postal_town :
                                    !administrative_area_level_3.isEmpty() ? administrative_area_level_3 :
                                        !administrative_area_level_2.isEmpty() ? administrative_area_level_2 :
                                            !administrative_area_level_1.isEmpty() ? administrative_area_level_1 :
                                                    !country.isEmpty() ? country :
                                    " " ;
    }
}
