/*
 * Fetches location-based data from a range of public web services and turns each response into the
 * app's model objects. JSON services are parsed with Jackson; RSS feeds are read as XML. Nearly
 * every method follows the same path. It builds a request URL from its arguments, formatting
 * numbers with Locale.US so decimals use a dot. It opens a URLConnection and reads the whole body
 * line by line into one string. It then passes that string to an ObjectMapper that fills fields
 * directly and ignores unknown keys. Read and parse failures are printed and reach the caller as a
 * null result, not as an exception. Several searches record the last coordinates and radius in
 * instance fields, and two of them repeat the request with a wider radius when the first answer is
 * too small.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("DefaultLocale")
public class GooglePlaces {
    /**
     * Public and initially null; setFromHttp replaces it with the caller's string.
     */
    public String fromHttp = null;

    /**
     * Coordinates of the most recent call that records them: locatePolice, reverseGeocoding by
     * position, the Songkick and transport searches, searchNearby and searchTxt. Each of those
     * overwrites both fields before building its URL, so the stored pair always belongs to
     * whichever of them ran last.
     */
    private double latitude;
    private double longitude;
    /**
     * Radius from the latest searchNearby or searchTxt call, kept as given. When it is zero, those
     * methods send 50000 in the URL instead.
     */
    private long radius;

    /** The value encoded for one segment of a URL path, a space as %20. */
    private static String pathSegment(String value) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, which turns a space into '+'. Replacing '+' afterwards
        // gives the %20 a path segment needs. A literal '+' in the input is already %2B at that
        // point, so only spaces change. For example, "Fish & Chips" becomes "Fish+%26+Chips" and
        // then "Fish%20%26%20Chips".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    public void setFromHttp(String method) {
        fromHttp = method;
    }

    /**
     * Reads an RSS feed straight from the given URL and returns its items as Rss objects, in
     * document order. A malformed URL throws before any network access. Any later failure, such as
     * connecting or bad XML, is printed, and the items completed so far are returned. The caller
     * therefore gets a possibly partial list, never null.
     */
    public ArrayList<Rss> getRssDetails(String Rssfeed) throws MalformedURLException {
        final XmlPullParserFactory xmlPullParserFactory;
        XmlPullParser xmlPullParser;
        ArrayList<Rss> rsses = new ArrayList<Rss>();
        // Holds the item being filled. Channel-level title, link and description appear before the
        // first item, so they are written into this initial object. The first item start replaces
        // it, and it is never added to the list.
        Rss rss = new Rss();
        // Set when the channel closes, so the loop stops even if more events follow.
        boolean finish = false;
        int eventType;
        String elementName;

        URL url = new URL(Rssfeed);
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            // With namespaces off, prefixed tags keep their full text as the name. That is why the
            // switch below can match "content:encoded" as a plain string.
            xmlPullParserFactory.setNamespaceAware(false);

            xmlPullParser = xmlPullParserFactory.newPullParser();
            // Passing "UTF-8" fixes the decoding, so the parser does not detect the encoding from
            // the stream itself.
            xmlPullParser.setInput(url.openStream(), "UTF-8");

            //will loop until it reaches END_DOCUMENT or the end of the channel
            for(eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !finish; eventType = xmlPullParser.next()){
                // getName is null for text and other non-tag events. It is only compared inside
                // the START_TAG and END_TAG cases, where it always holds the tag name.
                elementName = xmlPullParser.getName();

                //Do something while reaching the start tag
                //or while reaching the end tag
                switch(eventType){
                    //When start tag is found
                    case XmlPullParser.START_TAG:
                        // A fresh object per item keeps single-valued fields and the category and
                        // comment lists from carrying over from the previous item.
                        if(elementName.equals("item")){
                            rss = new Rss();
                        }else if(elementName.equals("title")){
                            // nextText reads the element's text and leaves the parser on that
                            // element's end tag. The loop's next() then moves past it, so the
                            // END_TAG case only ever sees tags whose content was not consumed this
                            // way, such as item and channel.
                            rss.title = xmlPullParser.nextText();
                        }
                        else if(elementName.equals("link")){
                            rss.link = xmlPullParser.nextText();
                        }
                        else if(elementName.equals("description")){
                            rss.description = xmlPullParser.nextText();
                        }
                        else if(elementName.equals("category")){
                            // Categories accumulate, so an item with three category elements ends
                            // up with three entries.
                            rss.categories.add(xmlPullParser.nextText());
                        }
                        else if(elementName.equals("pubDate")){
                            rss.pubDate = xmlPullParser.nextText();
                        }
                        else if(elementName.equals("guid")){
                            rss.guid = xmlPullParser.nextText();
                        }else if(elementName.equals("content:encoded")){
                            // Both "content:encoded" and "text" write the same field. If an item
                            // has both, the one that comes later in the item wins.
                            rss.content = xmlPullParser.nextText();
                        }
                        else if(elementName.equals("text")){
                            // Same target as above; whichever content element is read last within
                            // the item is the value kept.
                            rss.content = xmlPullParser.nextText();
                        }
                        else if(elementName.equals("comments")){
                            // Repeated comments elements are appended in order, like categories.
                            rss.comments.add(xmlPullParser.nextText());
                        }
                        break;
                    //When end tag is found
                    case XmlPullParser.END_TAG:
                        // Closing the channel ends the loop before anything after it is read. A
                        // document with no channel element runs until END_DOCUMENT.
                        if(elementName.equals("channel")){
                            finish = true;
                        }else if(elementName.equals("item")){
                            // Items are added only at their end tag. An item cut short by an
                            // exception is lost, while those before it are returned.
                            rsses.add(rss);
                        }
                        break;
                }
            }
        }catch (Exception e) {
            // The exception is swallowed here, and the list built so far is returned below.
            e.printStackTrace();
        }
        return rsses;
    }

    /**
     * Searching for EventBrite events near a location.
     *
     */
    public EventBrite searchEventBrite(final double latitude, final double longitude, final long radius,
                                         String organiser, String category) throws MalformedURLException, IOException {
        // Stays empty when reading the body fails, so the parse below fails and the method returns
        // null. Only URL construction and opening the connection can throw to the caller.
        String json = "";
        EventBrite ebres = null;

        // A new mapper is configured per call, the same way in every method of this class.
        ObjectMapper ebMapper = new ObjectMapper();
        // ANY field visibility lets Jackson fill private fields of the model classes directly,
        // without setters.
        ebMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ebMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The %f and %d placeholders are filled below. The expand list asks for venue, organizer,
        // format, category and ticket classes inside each event.
        String eventBriteUrl = "https://www.eventbriteapi.com/v3/events/search?" +
                "expand=venue,organizer,format,category,ticket_classes&" +
                "location.latitude=%f&" +
                "location.longitude=%f&" +
                "location.within=%dmi";

        // Locale.US keeps the decimal point a dot on devices whose locale uses a comma. For
        // example, latitude 51.5, longitude -0.1 and radius 5 give
        // "location.latitude=51.500000&location.longitude=-0.100000&location.within=5mi", since %f
        // always writes six decimals.
        eventBriteUrl = String.format(Locale.US, eventBriteUrl,
                latitude, longitude, radius);

        // "none" means no organiser filter. The argument must not be null, because equals is
        // called on it. A real id is appended as given.
        if (!organiser.equals("none")) {
            eventBriteUrl = eventBriteUrl + "&organizer.id=" + organiser;
        }

        // Same "none" rule for the category filter; any other value is appended unencoded.
        if (!category.equals("none")) {
            eventBriteUrl = eventBriteUrl + "&categories=" + category;
        }

        // The token is always the last parameter, after the optional filters.
        eventBriteUrl = eventBriteUrl + "&token=" + "YOUR_EVENTBRITE_TOKEN";

        URL urlEventBrite = new URL(eventBriteUrl);
        URLConnection ebrConnection = urlEventBrite.openConnection();
        try {
            // readLine strips line terminators, so the pieces are joined with no separator. That
            // is harmless for JSON but would merge words split across lines in text values.
            BufferedReader bisebTemp = new BufferedReader(new InputStreamReader(ebrConnection.getInputStream()));
            StringBuilder sbebTemp = new StringBuilder();
            String line;
            while ((line = bisebTemp.readLine()) != null) {
                sbebTemp.append(line);
            }

            if(bisebTemp != null) {
                // json is assigned only after the whole body was read. A failure mid-stream leaves
                // it empty rather than half filled.
                json = sbebTemp.toString();
                bisebTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            // All three catches below leave ebres null, so a bad or empty body and a failed read
            // look the same to the caller.
            ebres = ebMapper.readValue(json, EventBrite.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ebres;
    }

    /**
     * Searching for wikipedia entries.
     *
     */
    public GeoNames searchWikiLocal(final double latitude, final double longitude)
            throws MalformedURLException, IOException {
        // Returns nearby Wikipedia entries, at most 20 per request. The first query uses radius 3
        // and is widened to radius 10 when it yields between one and four entries.
        String json = "";
        GeoNames gnres = null;

        ObjectMapper gnMapper = new ObjectMapper();
        gnMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        gnMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        //Main request
        String gnWikiUrl = "http://api.geonames.org/findNearbyWikipediaJSON?" +
                "lat=%f&" +
                "lng=%f&" +
                "maxRows=20&" +
                "radius=3&" +
                "username=example_user";

        // Locale.US formatting, e.g. 51.5 and -0.1 become "lat=51.500000&lng=-0.100000".
        gnWikiUrl = String.format(Locale.US, gnWikiUrl,
                latitude, longitude);

        URL urlGeoNames = new URL(gnWikiUrl);
        URLConnection gnConnection = urlGeoNames.openConnection();
        try {
            BufferedReader bisgnTemp = new BufferedReader(new InputStreamReader(gnConnection.getInputStream()));
            StringBuilder sbgnTemp = new StringBuilder();
            String line;
            while ((line = bisgnTemp.readLine()) != null) {
                sbgnTemp.append(line);
            }

            if(bisgnTemp != null) {
                json = sbgnTemp.toString();
                bisgnTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            //if incorrect format, exception raised....
            gnres = gnMapper.readValue(json, GeoNames.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            // A first response that cannot be parsed returns null at once; the wider second query
            // is not tried.
            return null;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The first result is kept when it is empty or has more than four entries. For example, 0
        // or 7 entries are returned as they are, while 3 entries lead to the second request below.
        if (gnres.geonames.isEmpty() || gnres.geonames.size() > 4) {
            return gnres;
        }

        //Too few results, secondary request in a wider radius
        String gnWikiSecondaryUrl = "http://api.geonames.org/findNearbyWikipediaJSON?" +
                "lat=%f&" +
                "lng=%f&" +
                "maxRows=20&" +
                "radius=10&" +
                "username=example_user";

        // The only difference from the first URL is the radius, 10 instead of 3.
        gnWikiSecondaryUrl = String.format(Locale.US, gnWikiSecondaryUrl,
                latitude, longitude);

        // The whole second fetch is inside this try. Even a malformed URL, which is an
        // IOException, is printed here instead of being thrown.
        try {
            URL urlGeoNamesSecondary = new URL(gnWikiSecondaryUrl);
            URLConnection gnSecondaryConnection = urlGeoNamesSecondary.openConnection();
            BufferedReader bisgnSoceTemp = new BufferedReader(new InputStreamReader(gnSecondaryConnection.getInputStream()));
            StringBuilder sbgnSoceTemp = new StringBuilder();
            String line;
            while ((line = bisgnSoceTemp.readLine()) != null) {
                sbgnSoceTemp.append(line);
            }

            if(bisgnSoceTemp != null) {
                // json is replaced only after a complete second read. If that read fails, json
                // still holds the first body, and the parse below returns the first answer again.
                json = sbgnSoceTemp.toString();
                bisgnSoceTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        try {
            // A parsed second answer is returned even if it has fewer entries than the first.
            return gnMapper.readValue(json, GeoNames.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the second body fails to parse; the first result is returned instead.
        return gnres;
    }

    //Hygiene Lists
    @SuppressLint("DefaultLocale")
    public HygieneList searchHygiene(final String name, final double latitude, final double longitude)
            throws MalformedURLException, IOException {
        // Searches food hygiene ratings for establishments matching the name, sorted by distance
        // from the point. It always returns the list form, even when the service answers with a
        // single establishment.
        String json = "";
        HygieneList hgres = null;
        // Filled only when the reply does not map to a list and is parsed as a single
        // establishment instead.
        Hygiene hgtemp = null;

        ObjectMapper hgMapper = new ObjectMapper();
        hgMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        hgMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        //Main request
        String hygieneRatingUrl = "http://ratings.food.gov.uk/";

        // Longitude comes before latitude in this path. The last two fields are the literal
        // numbers 1 and 30.
        String districtUrl =
                "%f/" +
                "%f/" +
                "%d/" +//1
                "%d/json";//30

        // For example, latitude 51.5 and longitude -0.1 give "-0.100000/51.500000/1/30/json".
        String latlngUrl = String.format(Locale.US, districtUrl,
                longitude, latitude, 1, 30);

        // These %5E sequences are already-encoded path text. This part is kept out of
        // String.format because there "%5E" would be read as a conversion (width 5, scientific
        // notation) and consume or demand an argument.
        String searchUrl = "enhanced-search/" +
                "%5E/" +
                "%5E/DISTANCE/" +
                pathSegment(name) +
                "/%5E/";

        // The final URL is the base, then the search segments, then the coordinates. For example:
        // ".../enhanced-search/%5E/%5E/DISTANCE/Corner%20Cafe/%5E/-0.100000/51.500000/1/30/json".
        hygieneRatingUrl = hygieneRatingUrl + searchUrl + latlngUrl;

        URL urlHygiene = new URL(hygieneRatingUrl);
        URLConnection hygieneConnection = urlHygiene.openConnection();
        try {
            BufferedReader bishgTemp = new BufferedReader(new InputStreamReader(hygieneConnection.getInputStream()));
            StringBuilder sbhgTemp = new StringBuilder();
            String line;
            while ((line = bishgTemp.readLine()) != null) {
                sbhgTemp.append(line);
            }

            if(bishgTemp != null) {
                json = sbhgTemp.toString();
                bishgTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            // The list shape is tried first. Only a mapping error, meaning valid JSON of another
            // shape, leads to the single-object attempt below.
            hgres = hgMapper.readValue(json, HygieneList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            // Malformed JSON, including an empty body from a failed read, returns null with no
            // second attempt.
            return hgres;
        } catch (JsonMappingException e) {
            //a single establishment comes back as a Hygiene object
            try {
                // The same text is parsed again as a single Hygiene. If this also fails, the
                // method returns null.
                hgtemp = hgMapper.readValue(json, Hygiene.class);
            } catch (JsonParseException | JsonMappingException e1) {
                e.printStackTrace();
                return hgres;
            } catch (IOException e1) {
                e.printStackTrace();
                return hgres;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return hgres;
        }

        // Reached with hgres null only after the single-object parse succeeded.
        if (hgres == null && hgtemp != null) {
            //Convert hgtemp to hgres object
            hgres = new HygieneList();
            // The single record is wrapped into a one-entry list: the header is copied over and
            // the one detail is added to the collection. Callers then handle both response shapes
            // the same way.
            hgres.FHRSEstablishment.Header = hgtemp.FHRSEstablishment.Header;
            hgres.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail.add(
                    hgtemp.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail);
        }

        return hgres;
    }

    //Hygiene Lists
    public Hygiene matchHygiene(final double latitude, final double longitude,
                               String address, String postcode)
            throws MalformedURLException, IOException {
        // Looks up the hygiene record matching an address and postcode near a point, parsed as a
        // single Hygiene. A reply that does not map to that shape, or any read failure, gives
        // null.
        String json = "";
        Hygiene hgres = null;

        ObjectMapper hgMapper = new ObjectMapper();
        hgMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        hgMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        //Main request
        String hygieneRatingUrl = "http://ratings.food.gov.uk/enhanced-search/" +
            "%s/" +
            "%s/" +
            "DISTANCE/" +
            "0/";
        // The encoded address and postcode are format arguments, not part of the format string, so
        // any % in their encoding is copied literally. For example, "High St" and "AB1 2CD" give
        // ".../enhanced-search/High%20St/AB1%202CD/DISTANCE/0/".
        hygieneRatingUrl = String.format(Locale.US, hygieneRatingUrl, pathSegment(address), pathSegment(postcode));

        // The same longitude-first layout and literal 1 and 30 as in searchHygiene.
        String districtUrl =
                "%f/" +
                        "%f/" +
                        "%d/" +//1
                        "%d/json";//30

        String latlngUrl = String.format(Locale.US, districtUrl,
                longitude, latitude, 1,30);

        // "%5E/" is appended after formatting, for the same reason as in searchHygiene: inside a
        // format string it would be taken as a conversion.
        String searchUrl = "%5E/" +
                latlngUrl;

        hygieneRatingUrl = hygieneRatingUrl + searchUrl;

        URL urlHygiene = new URL(hygieneRatingUrl);
        URLConnection hygieneConnection = urlHygiene.openConnection();
        try {
            BufferedReader bishgTemp = new BufferedReader(new InputStreamReader(hygieneConnection.getInputStream()));
            StringBuilder sbhgTemp = new StringBuilder();
            String line;
            while ((line = bishgTemp.readLine()) != null) {
                sbhgTemp.append(line);
            }

            if(bishgTemp != null) {
                json = sbhgTemp.toString();
                bishgTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            // A list-shaped reply raises a mapping error here and yields null. Unlike
            // searchHygiene, there is no conversion between the list and single forms.
            hgres = hgMapper.readValue(json, Hygiene.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return hgres;
    }

    /**
     * Returns street-level crimes of all categories inside the rectangle given by the area's
     * bounds, for the given date string, which is passed through unchanged. The result is null on
     * read or parse failure; only building the URL or opening the connection can throw.
     */
    public  PoliceApi.StreetCrime[] getLocalCrimes(String date, GeocodingDetails.Area area)
            throws IOException
    {
        // The four corners are lat,lng pairs joined by colons, and the date parameter follows the
        // last corner. With northeast (51.6, 0.1) and southwest (51.4, -0.2), the corners are
        // "51.600000,0.100000:51.600000,-0.200000:51.400000,-0.200000:51.400000,0.100000".
        String polygon = "%f,%f:" +//north east
                "%f,%f:" +//north west
                "%f,%f:" +//south west
                "%f,%f&" +//south east
                "date=%s";
        String policeApiUrl =  "http://data.police.uk/api/crimes-street/all-crime?poly=";
        // The argument order matches the corner order: northeast, then north-west (northeast lat
        // with southwest lng), then southwest, then south-east (southwest lat with northeast lng).
        policeApiUrl = policeApiUrl + String.format(Locale.US, polygon,
                area.bounds.northeast.lat,
                area.bounds.northeast.lng,
                area.bounds.northeast.lat,
                area.bounds.southwest.lng,
                area.bounds.southwest.lat,
                area.bounds.southwest.lng,
                area.bounds.southwest.lat,
                area.bounds.northeast.lng,
                date);

        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.StreetCrime[] result = null;
        try {
            // The reply is a bare JSON array, so it maps straight to an array type; an empty array
            // gives a zero-length result, not null.
            result = ppMapper.readValue(json, PoliceApi.StreetCrime[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the crimes the service records at the location it matches to the point, for the
     * given date. Null on read or parse failure.
     */
    public  PoliceApi.StreetCrime[] getLocalCrimes(String date, double latitude, double longitude) throws IOException
    {
        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String policeApiUrl =  "http://data.police.uk/api/crimes-at-location?" +
                "date=%s&" +
                "lat=%f&" +
                "lng=%f";
        // The argument order follows the placeholders: date first, then latitude and longitude,
        // each with six decimals.
        policeApiUrl = String.format(Locale.US, policeApiUrl, date, latitude, longitude);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.StreetCrime[] result = null;
        try {
            result = ppMapper.readValue(json, PoliceApi.StreetCrime[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes no input and returns the service's list of availability entries as an array. Null if
     * the list cannot be read or parsed.
     */
    public PoliceApi.Availability[] getAvailabilityCrimes() throws IOException {
        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String policeApiUrl =  "http://data.police.uk/api/crimes-street-dates";

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.Availability[] result = null;
        try {
            result = ppMapper.readValue(json, PoliceApi.Availability[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the team members of a neighbourhood within a force. The path is built from the two
     * ids; the result is null on read or parse failure.
     */
    public  PoliceApi.Team[] getPoliceTeam(String forceID, String neighbourhoodID)
            throws IOException
    {
        String policeApiUrl =  "http://data.police.uk/api/%s/%s/people";
        //encode white space
        neighbourhoodID = neighbourhoodID.replaceAll(" ", "%20");
        policeApiUrl = String.format(Locale.US, policeApiUrl, forceID, neighbourhoodID);

        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.Team[] result = null;
        try {
            result = ppMapper.readValue(json, PoliceApi.Team[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the details of one neighbourhood, using the same path building and space escaping as
     * getPoliceTeam but with no trailing path segment.
     */
    public  PoliceApi.Neighbourhood getPoliceNeighbourhood(String forceID, String neighbourhoodID)
            throws IOException
    {
        String policeApiUrl =  "http://data.police.uk/api/%s/%s";
        //encode white space
        neighbourhoodID = neighbourhoodID.replaceAll(" ", "%20");
        policeApiUrl = String.format(Locale.US, policeApiUrl, forceID, neighbourhoodID);

        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.Neighbourhood result = null;
        try {
            result = ppMapper.readValue(json, PoliceApi.Neighbourhood.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the events of a neighbourhood, using the same path rules as getPoliceTeam with
     * "/events" appended.
     */
    public  PoliceApi.Events[] getPoliceEvents(String forceID, String neighbourhoodID)
            throws IOException
    {
        String policeApiUrl =  "http://data.police.uk/api/%s/%s/events";
        //encode white space
        neighbourhoodID = neighbourhoodID.replaceAll(" ", "%20");
        policeApiUrl = String.format(Locale.US, policeApiUrl, forceID, neighbourhoodID);

        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.Events[] result = null;
        try {
            result = ppMapper.readValue(json, PoliceApi.Events[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one force's details by its id, which is inserted into the path as given. Null on
     * read or parse failure.
     */
    public  PoliceApi.Force getPoliceForce(String forceID)
            throws IOException
    {
        String policeApiUrl =  "http://data.police.uk/api/forces/%s";
        policeApiUrl = String.format(Locale.US, policeApiUrl, forceID);

        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.Force result = null;
        try {
            result = ppMapper.readValue(json, PoliceApi.Force.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public  PoliceApi.Locate locatePolice(double latitude, double longitude)
            throws IOException
    {
        // Records the coordinates in the shared fields before the URL is built from them.
        this.latitude = latitude;
        this.longitude = longitude;

        String policeApiUrl =  "http://data.police.uk/api/locate-neighbourhood?";
        // The query is "lat,lng" with six decimals, e.g. "q=51.500000,-0.100000". The comma is
        // left unencoded.
        policeApiUrl = policeApiUrl + "q=" + String.format(Locale.US, "%f,%f", this.latitude, this.longitude);

        ObjectMapper ppMapper = new ObjectMapper();
        ppMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        ppMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(policeApiUrl);
        URLConnection ppConnection = url.openConnection();
        String json = "";
        try {
            BufferedReader bispp = new BufferedReader(new InputStreamReader(ppConnection.getInputStream()));
            StringBuilder sbpp = new StringBuilder();
            String line;
            while ((line = bispp.readLine()) != null) {
                sbpp.append(line);
            }

            if(bispp != null) {
                json = sbpp.toString();
                bispp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }

        PoliceApi.Locate result = null;
        try {
            // The single object returned here is what the force and neighbourhood ids passed to
            // the other police methods can be taken from.
            result = ppMapper.readValue(json, PoliceApi.Locate.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for every postcode, without making any request.
     */
    public Constituencies findConstituency(String postCode) {
        return null;
    }

    /**
     * Reverse geocoding of a position using the Google Geocoding API.
     * @param latitude
     * @param longitude
     * @return
     */
    public GeocodingDetails reverseGeocoding(double latitude, double longitude)
            throws IOException {
        // The shared coordinate fields are overwritten first; the URL below reads them back from
        // the fields.
        this.latitude = latitude;
        this.longitude = longitude;
        String latlngUrl = "latlng=%f,%f";
        String json = "";
        GeocodingDetails grres = null;

        ObjectMapper reverseGeoMapper = new ObjectMapper();
        reverseGeoMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        reverseGeoMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        //Main request
        latlngUrl = String.format(Locale.US, latlngUrl,
                this.latitude, this.longitude);

        // The formatted "latlng=lat,lng" pair is the first parameter and the key the last.
        String jsonUrl = "https://maps.googleapis.com/maps/api/geocode/json?";
        jsonUrl = jsonUrl + latlngUrl + "&key=" + "YOUR_GOOGLE_GEOCODING_KEY";

        // Records a failed read so that parsing is skipped and null is returned directly, instead
        // of trying to parse an empty body.
        Boolean hasException = false;
        URL url = new URL(jsonUrl);
        // The cast holds because the URL is https, for which openConnection returns an
        // HttpURLConnection.
        HttpURLConnection httpGeocodeConnection = (HttpURLConnection) url.openConnection();
        try {
            BufferedReader bischTemp = new BufferedReader(new InputStreamReader(httpGeocodeConnection.getInputStream()));
            StringBuilder sbGeoTemp = new StringBuilder();
            String line;
            while ((line = bischTemp.readLine()) != null) {
                sbGeoTemp.append(line);
            }

            if (bischTemp != null) {
                json = sbGeoTemp.toString();
                bischTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
            hasException = true;
        }

        if (!hasException) {
            try {
                grres = reverseGeoMapper.readValue(json, GeocodingDetails.class);
                if (grres != null) {
                    try {
                        // ProcessGeocode gets the raw JSON again after the field mapping. Its
                        // failures are printed and the mapped object is still returned, without
                        // whatever that step would have added.
                        grres.ProcessGeocode(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return grres;
    }

    /**
     * Reverse geocoding using the given request url.
     * @param uri
     * @return
     */
    public GeocodingDetails reverseGeocoding(String uri)
            throws IOException {
        // Does the same as the coordinate version but fetches a complete request URL built by the
        // caller, and leaves the shared coordinates untouched. With no hasException flag, a failed
        // read leaves json empty; that text fails to parse, so the result is null.
        String json = "";
        GeocodingDetails grres = null;

        ObjectMapper reverseGeoMapper = new ObjectMapper();
        reverseGeoMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        reverseGeoMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(uri);
        // A plain URLConnection is used, so the call is not limited to HTTP URLs.
        URLConnection httpGeocodeConnection = url.openConnection();
        try {
            BufferedReader bischTemp = new BufferedReader(new InputStreamReader(httpGeocodeConnection.getInputStream()));
            StringBuilder sbGeoTemp = new StringBuilder();
            String line;
            while ((line = bischTemp.readLine()) != null) {
                sbGeoTemp.append(line);
            }

            if (bischTemp != null) {
                json = sbGeoTemp.toString();
                bischTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            grres = reverseGeoMapper.readValue(json, GeocodingDetails.class);
            if (grres != null) {
                try {
                    grres.ProcessGeocode(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return grres;
    }

    /**
     * Searching for Songkick locations.
     *
     */
    public SKlocations songkickLocations(double latitude, double longitude)
            throws MalformedURLException, IOException {
        String json = "";
        SKlocations skres = null;
        // The shared coordinate fields are updated before the URL is built from them.
        this.latitude = latitude;
        this.longitude = longitude;

        ObjectMapper skMapper = new ObjectMapper();
        skMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        skMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String songKickLocation = "http://api.songkick.com/api/3.0/search/locations.json?location=";
        // The location takes the form "geo:lat,lng", e.g. "geo:51.500000,-0.100000". The colon and
        // comma are sent unencoded.
        songKickLocation = songKickLocation + String.format(Locale.US, "geo:%f,%f",
                this.latitude, this.longitude);
        songKickLocation += "&apikey=" + "YOUR_SONGKICK_API_KEY";

        URL urlSongK = new URL(songKickLocation);
        URLConnection skgConnection = urlSongK.openConnection();
        try {
            BufferedReader bissksTemp = new BufferedReader(new InputStreamReader(skgConnection.getInputStream()));
            StringBuilder sbskTemp = new StringBuilder();
            String line;
            while ((line = bissksTemp.readLine()) != null) {
                sbskTemp.append(line);
            }

            if(bissksTemp != null) {
                json = sbskTemp.toString();
                bissksTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            skres = skMapper.readValue(json, SKlocations.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return skres;
    }

    /**
     * Searching for Songkick concerts.
     *
     */
    public SKeventsList songkickEventsList(double latitude, double longitude) throws MalformedURLException, IOException {
        String json = "";
        SKeventsList skres = null;
        // Same location format as songkickLocations, but the request goes to the events endpoint
        // and the reply is an event list.
        this.latitude = latitude;
        this.longitude = longitude;

        ObjectMapper skMapper = new ObjectMapper();
        skMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        skMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String songKickEvent = "http://api.songkick.com/api/3.0/events.json?location=";
        songKickEvent = songKickEvent + String.format(Locale.US, "geo:%f,%f",
                this.latitude, this.longitude);
        songKickEvent += "&apikey=" + "YOUR_SONGKICK_API_KEY";

        URL urlEventSK = new URL(songKickEvent);
        URLConnection skEventConnection = urlEventSK.openConnection();
        try {
            BufferedReader bisSkeTemp = new BufferedReader(new InputStreamReader(skEventConnection.getInputStream()));
            StringBuilder sbSkeTemp = new StringBuilder();
            String line;
            while ((line = bisSkeTemp.readLine()) != null) {
                sbSkeTemp.append(line);
            }

            if(bisSkeTemp != null) {
                json = sbSkeTemp.toString();
                bisSkeTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            skres = skMapper.readValue(json, SKeventsList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return skres;
    }

    /**
     * Searching for Songkick Metro concerts.
     *
     */
    public SKeventsList songkickEventsList(long id) throws MalformedURLException, IOException {
        // Lists the events for a location id instead of coordinates. The shared coordinate fields
        // are left alone.
        String json = "";
        SKeventsList skres = null;

        ObjectMapper skMapper = new ObjectMapper();
        skMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        skMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String songKickEvent = "http://api.songkick.com/api/3.0/events.json?location=";
        // The location becomes "sk:" followed by the id. With Locale.US, %d writes plain digits
        // without grouping, e.g. id 123 gives "sk:123".
        songKickEvent = songKickEvent + String.format(Locale.US, "sk:%d",id);
        songKickEvent += "&apikey=" + "YOUR_SONGKICK_API_KEY";

        URL urlEventSK = new URL(songKickEvent);
        URLConnection skEventConnection = urlEventSK.openConnection();
        try {
            BufferedReader bisSkeTemp = new BufferedReader(new InputStreamReader(skEventConnection.getInputStream()));
            StringBuilder sbSkeTemp = new StringBuilder();
            String line;
            while ((line = bisSkeTemp.readLine()) != null) {
                sbSkeTemp.append(line);
            }

            if(bisSkeTemp != null) {
                json = sbSkeTemp.toString();
                bisSkeTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            skres = skMapper.readValue(json, SKeventsList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return skres;
    }

    /**
     * Searching for TransportAPI Tube Stations list.
     *
     */
    public TubeStationList tubeStationList(double latitude, double longitude) throws MalformedURLException, IOException {
        // The shared coordinate fields are updated before the URL reads them back.
        this.latitude = latitude;
        this.longitude = longitude;
        String json = "";
        TubeStationList tbres = null;

        ObjectMapper tbMapper = new ObjectMapper();
        tbMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        tbMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String tubeUrl = "http://transportapi.com/v3/uk/tube/stations/near.json?";
        tubeUrl = tubeUrl + String.format(Locale.US, "lat=%f&lon=%f", this.latitude, this.longitude);
        // page=1 and rpp=10 are fixed, so every call requests the same first page.
        tubeUrl = tubeUrl + "&page=" + 1 + "&rpp=10" + "&api_key=YOUR_TRANSPORT_API_KEY&app_id=YOUR_TRANSPORT_APP_ID";

        URL url = new URL(tubeUrl);
        URLConnection tbConnection = url.openConnection();
        try {
            BufferedReader bistbtemp = new BufferedReader(new InputStreamReader(tbConnection.getInputStream()));
            StringBuilder sbtbtemp = new StringBuilder();
            String line = null;
            while ((line = bistbtemp.readLine()) != null) {
                sbtbtemp.append(line);
            }

            if (bistbtemp != null) {
                json = sbtbtemp.toString();
                bistbtemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            tbres = tbMapper.readValue(json, TubeStationList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tbres;
    }

    /**
     * Searching for TransportAPI Bus Stops list.
     *
     */
    public BusStopList busStopList(double latitude, double longitude) throws MalformedURLException, IOException {
        // Same request shape as tubeStationList, but against the bus stop endpoint.
        this.latitude = latitude;
        this.longitude = longitude;
        String json = "";
        BusStopList bsres = null;

        ObjectMapper bsMapper = new ObjectMapper();
        bsMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        bsMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String busStop = "http://transportapi.com/v3/uk/bus/stops/near.json?";
        busStop = busStop + String.format(Locale.US, "lat=%f&lon=%f", this.latitude, this.longitude);
        busStop = busStop + "&page=" + 1 + "&rpp=10" + "&api_key=YOUR_TRANSPORT_API_KEY&app_id=YOUR_TRANSPORT_APP_ID";

        URL url = new URL(busStop);
        URLConnection bsConnection = url.openConnection();
        try {
            BufferedReader bisbstemp = new BufferedReader(new InputStreamReader(bsConnection.getInputStream()));
            StringBuilder sbbstemp = new StringBuilder();
            String line = null;
            while ((line = bisbstemp.readLine()) != null) {
                sbbstemp.append(line);
            }

            if (bisbstemp != null) {
                json = sbbstemp.toString();
                bisbstemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            bsres = bsMapper.readValue(json, BusStopList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bsres;
    }

    /**
     * Searching for TransportAPI Train Stations list.
     *
     */
    public TrainStationList trainStationsList(double latitude, double longitude) throws MalformedURLException, IOException {
        // Same request shape as tubeStationList, but against the train station endpoint.
        this.latitude = latitude;
        this.longitude = longitude;
        String json = "";
        TrainStationList tsres = null;

        ObjectMapper tsMapper = new ObjectMapper();
        tsMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        tsMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String trainStation = "http://transportapi.com/v3/uk/train/stations/near.json?";
        trainStation = trainStation + String.format(Locale.US, "lat=%f&lon=%f", this.latitude, this.longitude);
        trainStation = trainStation + "&page=" + 1 + "&rpp=10" + "&api_key=YOUR_TRANSPORT_API_KEY&app_id=YOUR_TRANSPORT_APP_ID";

        URL url = new URL(trainStation);
        URLConnection tsConnection = url.openConnection();
        try {
            BufferedReader biststemp = new BufferedReader(new InputStreamReader(tsConnection.getInputStream()));
            StringBuilder sbststemp = new StringBuilder();
            String line = null;
            while ((line = biststemp.readLine()) != null) {
                sbststemp.append(line);
            }

            if (biststemp != null) {
                json = sbststemp.toString();
                biststemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            tsres = tsMapper.readValue(json, TrainStationList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tsres;
    }

    /**
     * Searching for TransportAPI Bus Lists.
     *
     */
    public BusDetail busList(String stopCode) throws MalformedURLException, IOException {
        // Returns the live departures for one bus stop. The stop code is placed into the path as
        // given, and the result is null on read or parse failure.
        String json = "";
        BusDetail bdres = null;

        ObjectMapper bdMapper = new ObjectMapper();
        bdMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        bdMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String busListUrl = "http://transportapi.com/v3/uk/bus/stop/%s/live.json?";
        busListUrl = String.format(Locale.US, busListUrl, stopCode);
        // The base already ends in "?", so the first parameter is appended without a leading "&".
        busListUrl = busListUrl + "group=" + "no" + "&api_key=YOUR_TRANSPORT_API_KEY&app_id=YOUR_TRANSPORT_APP_ID";

        URL url = new URL(busListUrl);
        URLConnection bdConnection = url.openConnection();
        try {
            BufferedReader bisbdtemp = new BufferedReader(new InputStreamReader(bdConnection.getInputStream()));
            StringBuilder sbbdtemp = new StringBuilder();
            String line = null;
            while ((line = bisbdtemp.readLine()) != null) {
                sbbdtemp.append(line);
            }

            if (bisbdtemp != null) {
                json = sbbdtemp.toString();
                bisbdtemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            bdres = bdMapper.readValue(json, BusDetail.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bdres;
    }

    /**
     * Searching for TransportAPI Train Lists.
     *
     */
    public TrainDetail trainsList(String stopCode) throws MalformedURLException, IOException {
        // Returns live departures for one train station code. The URL is built the same way as in
        // busList, but without the group parameter.
        String json = "";
        TrainDetail tdres = null;

        String trainListUrl = "http://transportapi.com/v3/uk/train/station/%s/live.json?";
        trainListUrl = String.format(Locale.US, trainListUrl, stopCode);
        trainListUrl = trainListUrl + "api_key=YOUR_TRANSPORT_API_KEY&app_id=YOUR_TRANSPORT_APP_ID";

        ObjectMapper tdMapper = new ObjectMapper();
        tdMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        tdMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL url = new URL(trainListUrl);
        URLConnection tdConnection = url.openConnection();
        try {
            BufferedReader bistdtemp = new BufferedReader(new InputStreamReader(tdConnection.getInputStream()));
            StringBuilder sbtdtemp = new StringBuilder();
            String line = null;
            while ((line = bistdtemp.readLine()) != null) {
                sbtdtemp.append(line);
            }

            if (bistdtemp != null) {
                json = sbtdtemp.toString();
                bistdtemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            tdres = tdMapper.readValue(json, TrainDetail.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tdres;
    }

    /**
     * Loading a places list from the given url, gzipped or plain.
     *
     */
    public PlacesList searchGuru(String url) throws IOException {
        // Loads a places list from a full URL. When the URL ends in ".gz" the body is decompressed
        // first; otherwise it is read as plain text. Parse failures give null.
        String json = "";
        PlacesList plres = null;
        // This is everything after the last dot. ".../places.json.gz" gives "gz", and a URL with
        // no dot gives the whole URL. A query string after the suffix, as in "x.gz?v=1", gives
        // "gz?v=1", so that file is read as plain text.
        final String extension = url.substring(url.lastIndexOf(".")+1, url.length());

        ObjectMapper plMapper = new ObjectMapper();
        plMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        plMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlGuru = new URL(url);

        URLConnection plConnection = urlGuru.openConnection();
        // setDefaultUseCaches changes the process-wide default that later URLConnection objects
        // start from. It does not change this connection's own useCaches setting.
        plConnection.setDefaultUseCaches(false);
        if (extension.equals("gz"))
        {
            // These two lines sit outside the try, so a failed connection, or data without a gzip
            // header (a ZipException), is thrown to the caller instead of being printed.
            InputStream in = plConnection.getInputStream();
            GZIPInputStream gunzip = new GZIPInputStream(in);
            try {
                BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(gunzip));
                StringBuilder sbGuruTemp = new StringBuilder();
                String line;
                while ((line = bisGuruTemp.readLine()) != null) {
                    sbGuruTemp.append(line);
                }

                if(bisGuruTemp != null) {
                    json = sbGuruTemp.toString();
                    bisGuruTemp.close();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }
        } else {
            try {
                BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(plConnection.getInputStream()));
                StringBuilder sbGuruTemp = new StringBuilder();
                String line;
                while ((line = bisGuruTemp.readLine()) != null) {
                    sbGuruTemp.append(line);
                }

                if (bisGuruTemp != null) {
                    json = sbGuruTemp.toString();
                    bisGuruTemp.close();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }
        }

        try {
            // An empty body from a failed read lands in one of the catches below and leaves the
            // result null.
            plres = plMapper.readValue(json, PlacesList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return plres;
    }

    /**
     * Searching for next page of food places results using Google Place API.
     *
     */
    public PlacesList searchNearbyMore(String more) throws MalformedURLException, IOException {
        // Fetches the next page of an earlier nearby search using the page token from its
        // response. Location, radius and filters are not sent again; the token is the only search
        // parameter.
        String json = "";
        PlacesList plres = null;

        String nearUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";
        String key = "YOUR_GOOGLE_PLACES_KEY";
        // The token is appended as received, without encoding.
        String pagetoken = "pagetoken=" + more;
        nearUrl = nearUrl + pagetoken;
        nearUrl = nearUrl + "&key=" + key;

        ObjectMapper plMapper = new ObjectMapper();
        plMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        plMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        nearUrl = nearUrl + "&api_key=YOUR_TRANSPORT_API_KEY&app_id=YOUR_TRANSPORT_APP_ID";

        URL urlGuru = new URL(nearUrl);

        URLConnection plConnection = urlGuru.openConnection();
        // The same Referer header is sent on every request to the places service in this class.
        plConnection.setRequestProperty("Referer", "http://www.app.example/");
        try {
            BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(plConnection.getInputStream()));
            StringBuilder sbGuruTemp = new StringBuilder();
            String line;
            while ((line = bisGuruTemp.readLine()) != null) {
                sbGuruTemp.append(line);
            }

            if(bisGuruTemp != null) {
                json = sbGuruTemp.toString();
                bisGuruTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            plres = plMapper.readValue(json, PlacesList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return plres;
    }

    /**
     * Searching for food places using Google Place API.
     *
     */
    public PlacesList searchNearby(
        double latitude, double longitude, long radius, String poi, String keyword, String search) throws MalformedURLException, IOException {
        // Returns nearby places around the point, filtered by optional keyword, types and name.
        // "none" or null skips a filter. When a non-zero radius yields four or fewer results, the
        // search is repeated once at a radius of 35000.
        String json = "";
        PlacesList plres = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;

        // The coordinates are joined with Double.toString rather than %f, so 51.5 stays "51.5". A
        // value smaller than 0.001 in magnitude would be written in exponent form, such as
        // "1.0E-4".
        String nearUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" +
            this.latitude + "," + this.longitude;

        //radius
        if (this.radius != 0) {
            // Zero means no radius was chosen, and 50000 is sent instead.
            nearUrl = nearUrl + "&radius="+this.radius;
        } else {
            //max 50000 meters
            nearUrl = nearUrl + "&radius="+50000;
        }
        //keyword
        if (keyword != null && !keyword.equals("none"))
            nearUrl = nearUrl + "&keyword="+keyword;

        //place types, '+' separated like '|'
        String types = poi;
        // Both "none" and null skip the type filter. types keeps the converted value for the wider
        // retry below.
        if (poi != null && !poi.equals("none"))
        {
            if (poi.contains("+")) {
                // '+' and '|' are both accepted as separators. For example, "cafe+bar" becomes
                // "cafe|bar".
                types = poi.replace("+", "|");
            }
            // split takes a regex, and a bare '|' would match the empty string and split between
            // every character, so it is escaped. For example, "cafe|bar" gives two items and
            // "cafe" gives one.
            List<String> items = Arrays.asList(types.contains("|")? types.split("\\|"):new String[]{types});
            if (items.size() == 1) {
                // A single type is sent as "type"; two or more are sent joined by '|' as "types".
                nearUrl = nearUrl + "&type="+items.get(0);
            }
            else {
                //several types
                nearUrl = nearUrl + "&types="+types;
            }
        }

        // The name filter is appended like the keyword, without encoding; spaces are handled when
        // the URL is created below.
        if (search != null && !search.equals("none"))
            nearUrl = nearUrl + "&name="+search;

        String key = "YOUR_GOOGLE_PLACES_KEY";
        nearUrl = nearUrl + "&key="+key;

        ObjectMapper plMapper = new ObjectMapper();
        plMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        plMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Only spaces are escaped, e.g. keyword "fish chips" becomes "fish%20chips". Other
        // reserved characters go into the URL as they are.
        URL urlGuru = new URL(nearUrl.replace(" ", "%20"));

        URLConnection plConnection = urlGuru.openConnection();
        plConnection.setRequestProperty("Referer", "http://www.app.example/");
        try {
            BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(plConnection.getInputStream()));
            StringBuilder sbGuruTemp = new StringBuilder();
            String line;
            while ((line = bisGuruTemp.readLine()) != null) {
                sbGuruTemp.append(line);
            }

            if(bisGuruTemp != null) {
                json = sbGuruTemp.toString();
                bisGuruTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        try {
            plres = plMapper.readValue(json, PlacesList.class);

            // The first answer is kept when it has results and either more than four of them or
            // the radius was 0. For example, radius 1000 with 7 results returns at once, while
            // radius 1000 with 3 results, or any radius with no results, triggers the wider
            // search.
            if (!plres.results.isEmpty()
                    && (plres.results.size() > 4 || radius == 0)) {
                return plres;
            }

            //Too few results, search again in a wider radius
            String nearUrlWider = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" +
                    this.latitude + "," + this.longitude;

            // The retry radius is fixed at 35000, whatever radius was asked for; with radius 0
            // that is smaller than the 50000 first sent.
            nearUrlWider = nearUrlWider + "&radius="+35000;

            //keyword
            if (keyword != null && !keyword.equals("none"))
                nearUrlWider = nearUrlWider + "&keyword="+keyword;

            // types already has '+' replaced by '|' from the first pass, so it is only split here.
            if (types != null && !types.equals("none"))
            {
                List<String> items = Arrays.asList(types.contains("|")? types.split("\\|"):new String[]{types});
                if (items.size() == 1) {
                    nearUrlWider = nearUrlWider + "&type="+items.get(0);
                }
                else {
                    //several types
                    nearUrlWider = nearUrlWider + "&types="+types;
                }
            }

            if (search != null && !search.equals("none"))
                nearUrlWider = nearUrlWider + "&name="+search;

            String keyWider = "YOUR_GOOGLE_PLACES_KEY";
            nearUrlWider = nearUrlWider + "&key="+keyWider;

            URL urlGuruWider = new URL(nearUrlWider.replace(" ", "%20"));

            URLConnection plConnectionWider = urlGuruWider.openConnection();
            plConnectionWider.setRequestProperty("Referer", "http://www.app.example/");
            // json is cleared so that a failed second read cannot reparse the first answer.
            // Parsing the empty string then fails, and the method returns null, not the earlier
            // list.
            json = "";
            try {
                BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(plConnectionWider.getInputStream()));
                StringBuilder sbGuruTemp = new StringBuilder();
                String line;
                while ((line = bisGuruTemp.readLine()) != null) {
                    sbGuruTemp.append(line);
                }

                if(bisGuruTemp != null) {
                    json = sbGuruTemp.toString();
                    bisGuruTemp.close();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }

            // The wider answer is returned even if it has fewer results than the first.
            return plMapper.readValue(json, PlacesList.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when one of the parses failed; no partial result is returned.
        return null;
    }

    /**
     * Searching for food places using Google Place API
     * using text search method.
     *
     */
    public PlacesList searchTxt(
        double latitude, double longitude, long radius, String poi, String search) throws MalformedURLException, IOException {
        // Returns places matching a text query near the point. Without a type filter the search is
        // limited to establishments. Null when the body is empty or cannot be parsed.
        String json = "";
        PlacesList plres = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;

        String txtUrl = "https://maps.googleapis.com/maps/api/place/textsearch/json?";

        // The query text goes in first, as given. Its spaces become %20 only when the URL is
        // created below.
        txtUrl = txtUrl + "query=" + search;

        txtUrl = txtUrl + "&location=" +
                this.latitude + "," + this.longitude;

        //radius
        if (this.radius != 0) {
            // A non-zero radius is sent as given; zero is replaced by 50000, as in searchNearby.
            txtUrl = txtUrl + "&radius="+this.radius+"&";
        } else {
            //max 50000 meters
            txtUrl = txtUrl + "&radius="+50000;
        }

        //place types, '+' separated like '|'
        if (poi != null && !poi.equals("none"))
        {
            String types = poi;
            if (poi.contains("+")) {
                types = poi.replace("+", "|");
            }
            // The same separator handling as in searchNearby: '+' is turned into '|', and a single
            // type is sent as "type" while several are sent as "types".
            List<String> items = Arrays.asList(types.contains("|")? types.split("\\|"):new String[]{types});
            if (items.size() == 1) {
                txtUrl = txtUrl + "&type="+items.get(0);
            }
            else {
                //several types
                txtUrl = txtUrl + "&types="+types;
            }
        } else {
            // With no usable poi, results are restricted to the establishment type.
            txtUrl = txtUrl + "&types=establishment";
        }

        String key = "YOUR_GOOGLE_PLACES_KEY";
        txtUrl = txtUrl + "&key="+key;

        ObjectMapper plMapper = new ObjectMapper();
        plMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        plMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlGuru = new URL(txtUrl.replace(" ", "%20"));

        URLConnection plConnection = urlGuru.openConnection();
        plConnection.setRequestProperty("Referer", "http://www.app.example/");
        try {
            BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(plConnection.getInputStream()));
            StringBuilder sbGuruTemp = new StringBuilder();
            String line;
            while ((line = bisGuruTemp.readLine()) != null) {
                sbGuruTemp.append(line);
            }

            if(bisGuruTemp != null) {
                json = sbGuruTemp.toString();
                bisGuruTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        // An empty body, for example after a failed read, returns null without calling the parser.
        if (json.length() != 0) {
            try {
                plres = plMapper.readValue(json, PlacesList.class);

                return plres;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Place details using Google Place API.
     *
     */
    public PlaceDetails guruPlaceDetails(String url) throws MalformedURLException, IOException {
        // Returns the details of one place from a complete request URL built by the caller. Null
        // when the body is empty or does not parse.
        String json = "";
        PlaceDetails pdres = null;

        ObjectMapper pdMapper = new ObjectMapper();
        pdMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        pdMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlGuru = new URL(url);

        URLConnection pdConnection = urlGuru.openConnection();
        pdConnection.setRequestProperty("Referer", "http://www.app.example/");
        try {
            BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(pdConnection.getInputStream()));
            StringBuilder sbGuruTemp = new StringBuilder();
            String line;
            while ((line = bisGuruTemp.readLine()) != null) {
                sbGuruTemp.append(line);
            }

            if(bisGuruTemp != null) {
                json = sbGuruTemp.toString();
                bisGuruTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        // Same guard as in searchTxt: an empty body returns null without calling the parser.
        if (json.length() != 0) {
            try {
                pdres = pdMapper.readValue(json, PlaceDetails.class);
                return pdres;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Place details using Google Place API.
     *
     */
    public PlaceDetails getPlaceDetails(String reference) throws MalformedURLException, IOException {
        // Returns the details of one place by its id, in English. Null when the body is empty or
        // does not parse.
        String json = "";
        PlaceDetails pdres = null;

        String pdUrl = "https://maps.googleapis.com/maps/api/place/details/json?placeid=";
        // The reference is appended as the placeid value, without encoding.
        pdUrl = pdUrl + reference;

        // language=en and sensor=true are fixed parameters on every call.
        pdUrl = pdUrl + "&language=" + "en";
        pdUrl = pdUrl + "&sensor=" + "true";

        String key = "YOUR_GOOGLE_PLACES_KEY";
        pdUrl = pdUrl + "&key=" + key;

        ObjectMapper pdMapper = new ObjectMapper();
        pdMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        pdMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlGuru = new URL(pdUrl);

        URLConnection pdConnection = urlGuru.openConnection();
        pdConnection.setRequestProperty("Referer", "http://www.app.example/");
        try {
            BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(pdConnection.getInputStream()));
            StringBuilder sbGuruTemp = new StringBuilder();
            String line;
            while ((line = bisGuruTemp.readLine()) != null) {
                sbGuruTemp.append(line);
            }

            if(bisGuruTemp != null) {
                json = sbGuruTemp.toString();
                bisGuruTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        if (json.length() != 0) {
            try {
                pdres = pdMapper.readValue(json, PlaceDetails.class);
                return pdres;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Place autocomplete using Google Place API.
     *
     */
    public AutoComplete getAutoComplete(String input) throws MalformedURLException, IOException {
        String json = "";
        AutoComplete pacres = null;
        // Empty input returns null without any request. The input must not be null, since its
        // length is read first.
        if(input.length() == 0) {
            return null;
        }

        String pacUrl = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=";
        // Form encoding is used, which is valid in a query string. For example, "New York" becomes
        // "New+York" and "&" becomes "%26".
        pacUrl = pacUrl + URLEncoder.encode(input, "UTF-8");

        String type = "geocode";
        // types=geocode restricts the suggestions to the geocode type.
        pacUrl = pacUrl + "&types=" + type;

        String key = "YOUR_GOOGLE_PLACES_KEY";
        pacUrl = pacUrl + "&key="+key;

        ObjectMapper pacMapper = new ObjectMapper();
        pacMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        pacMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlGuru = new URL(pacUrl);

        URLConnection pacConnection = urlGuru.openConnection();
        pacConnection.setRequestProperty("Referer", "http://www.app.example/");
        try {
            BufferedReader bisGuruTemp = new BufferedReader(new InputStreamReader(pacConnection.getInputStream()));
            StringBuilder sbGuruTemp = new StringBuilder();
            String line;
            while ((line = bisGuruTemp.readLine()) != null) {
                sbGuruTemp.append(line);
            }

            if(bisGuruTemp != null) {
                json = sbGuruTemp.toString();
                bisGuruTemp.close();
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        }
        if (json.length() != 0) {
            try {
                pacres = pacMapper.readValue(json, AutoComplete.class);
                return pacres;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null here means the body was empty or did not parse.
        return pacres;
    }

    /**
     * Menu details from the given url, gzipped or plain.
     */
    public MenuDetails getMenuDetails(String url) throws IOException {
        // Loads menu details from a full URL, using the same ".gz" suffix rule and the same
        // connection handling as searchGuru. Null when the body does not parse.
        String json = "";
        MenuDetails mdres = null;
        // This is the text after the last dot, as in searchGuru; only an exact "gz" selects
        // decompression.
        final String extension = url.substring(url.lastIndexOf(".")+1, url.length());

        ObjectMapper mdMapper = new ObjectMapper();
        mdMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        mdMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlMenuDetails = new URL(url);

        URLConnection mdConnection = urlMenuDetails.openConnection();
        mdConnection.setDefaultUseCaches(false);
        if (extension.equals("gz"))
        {
            // Outside the try, so connection failures and data that is not gzip are thrown to the
            // caller.
            InputStream in = mdConnection.getInputStream();
            GZIPInputStream gunzip = new GZIPInputStream(in);
            try {
                BufferedReader bis = new BufferedReader(new InputStreamReader(gunzip));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bis.readLine()) != null) {
                    sb.append(line);
                }

                if(bis != null) {
                    json = sb.toString();
                    bis.close();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }
        } else {
            try {
                BufferedReader bis = new BufferedReader(new InputStreamReader(mdConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bis.readLine()) != null) {
                    sb.append(line);
                }

                if(bis != null) {
                    json = sb.toString();
                    bis.close();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }
        }

        try {
            mdres = mdMapper.readValue(json, MenuDetails.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mdres;
    }

    /**
     * One page (from 0) of the schools inside the area, of the phase that the filter names
     * ("?phaseOfEducation.label=Primary", or "" for all), from the schools service. Null when the
     * page cannot be had.
     */
    public EducationData.Lists searchEducation(String filter, GeocodingDetails.Area area, int page) {
        // An empty filter gives "school.json?". Otherwise the filter must supply its own "?", and
        // "&" is added. For example, "?phaseOfEducation.label=Primary" gives
        // "school.json?phaseOfEducation.label=Primary&". A null filter throws.
        String eduUrl = "http://education.data.gov.uk/doc/school.json" + (filter.isEmpty() ? "?" : filter + "&");
        // The box runs from the southwest corner to the northeast corner: min-lat and min-long
        // come from southwest, max-lat and max-long from northeast.
        eduUrl = eduUrl + String.format(Locale.US, "min-lat=%f&max-lat=%f&min-long=%f&max-long=%f",
                area.bounds.southwest.lat, area.bounds.northeast.lat, area.bounds.southwest.lng, area.bounds.northeast.lng);
        // Pages hold 5 schools each, and page is sent unchanged, so page 2 covers the 11th to 15th
        // results.
        eduUrl = eduUrl + "&_pageSize=5&_page=" + page;

        ObjectMapper eduMapper = new ObjectMapper();
        eduMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        eduMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            // The URL is built inside the try, so even a malformed address is caught and returned
            // as null instead of being thrown.
            URLConnection eduConnection = new URL(eduUrl.replace(" ", "%20")).openConnection();
            BufferedReader bisEdu = new BufferedReader(new InputStreamReader(eduConnection.getInputStream()));
            StringBuilder sbEdu = new StringBuilder();
            String line;
            while ((line = bisEdu.readLine()) != null) {
                sbEdu.append(line);
            }
            bisEdu.close();
            // Jackson's parse and mapping exceptions are IOExceptions, so the single catch below
            // also covers a bad reply.
            EducationData.Lists eduRes = eduMapper.readValue(sbEdu.toString(), EducationData.Lists.class);
            // A reply that parses but has no result field also gives null, so callers see one
            // value for "nothing".
            return eduRes.result != null ? eduRes : null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //Hyperlocals
    public HyperLocal getHyperLocations(String url) throws MalformedURLException, IOException {
        // Loads hyperlocal entries from a full URL, decompressing them when the URL ends in ".gz".
        // Unlike searchGuru and getMenuDetails, it does not change the default cache setting. Null
        // when the body does not parse.
        String json = "";
        HyperLocal hlres = null;
        final String extension = url.substring(url.lastIndexOf(".")+1, url.length());

        ObjectMapper hlMapper = new ObjectMapper();
        hlMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        //ignore JSON keys not defined
        hlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        URL urlHyperLocal = new URL(url);

        URLConnection hlConnection = urlHyperLocal.openConnection();
        // The same suffix rule as searchGuru; a query string after ".gz" makes the file be read as
        // plain text.
        if (extension.equals("gz"))
        {
            // Outside the try, so connection failures and data that is not gzip are thrown to the
            // caller, not printed.
            InputStream in = hlConnection.getInputStream();
            GZIPInputStream gunzip = new GZIPInputStream(in);
            try {
                BufferedReader bishlTemp = new BufferedReader(new InputStreamReader(gunzip));
                StringBuilder sbhlTemp = new StringBuilder();
                String line;
                while ((line = bishlTemp.readLine()) != null) {

                    sbhlTemp.append(line);

                }

                if(bishlTemp != null) {
                    json = sbhlTemp.toString();
                    bishlTemp.close();
                }

            } catch (IOException e7) {
                e7.printStackTrace();
            }
        } else {
            try {
                BufferedReader bishlTemp = new BufferedReader(new InputStreamReader(hlConnection.getInputStream()));
                StringBuilder sbhlTemp = new StringBuilder();
                String line;
                while ((line = bishlTemp.readLine()) != null) {
                    sbhlTemp.append(line);
                }

                if (bishlTemp != null) {
                    json = sbhlTemp.toString();
                    bishlTemp.close();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }
        }

        try {
            // An empty body from a failed read ends up in the catches below and leaves the result
            // null.
            hlres = hlMapper.readValue(json, HyperLocal.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return hlres;
    }
}
