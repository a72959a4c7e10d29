/*
 * Searches Eventbrite for events around the app's chosen location and shows them as a sortable
 * list with images, plus a map of venue markers. onCreate reads the search settings from the
 * launching intent and records a screen view. If there is a connection, it wires the buttons and
 * starts PlacesSearchTask. That task fetches into the eventBrite field on a worker thread, then on
 * the UI thread turns each event into a Place in placesList, or builds one placeholder Place when
 * nothing came back. populateAdapter then derives the row maps in adItems and the markers in
 * mapPoints from placesList. The sort and map buttons and the item click handler all read
 * placesList, so they depend on the search having finished first.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The date formats in populateAdapter are built without an explicit locale, which this annotation
 * accepts.
 */
@SuppressLint("SimpleDateFormat")
public class EventBriteActivity extends Activity {

    /**
     * Each KEY_ constant is a key in a row map built by populateAdapter, and the adapter pairs
     * them by position with view ids, so a new key needs a matching view id at the same index.
     */
    public static String KEY_REFERENCE = "reference"; // id of the place
    public static String KEY_OFFER_DESC = "offer_description";
    public static String KEY_VICINITY = "vicinity"; // Place area name
    public static String KEY_COUNT = "place_count";
    public static String KEY_COUNT_VENUE = "venue_count";
    public static String KEY_VENUE = "venue";
    public static String KEY_DISTANCE = "distance";
    public static String KEY_VALID_NOW = "valid_now";
    public static String KEY_TYPES = "typelist"; // offer type
    public static String KEY_VALIDITY = "validity";
    public static String KEY_DAYS = "daysList";
    public static String KEY_RULES = "ruleslist";
    public static String KEY_ORDER = "googleorder";
    public static String KEY_OFFER_IMAGE = "offerimage";
    public static String KEY_LIST_DESC = "short_description";

    ConnectionDetector connectionDetector;
    protected MyGuruApplication appState;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    ActionBar actionBar;
    ArrayList<HashMap<String, String>> adItems;  // manages plotting of records in listview
    HashMap<String, PlacesList> placesByKey;
    // Progress dialog
    ProgressDialog progressDialog;
    // Places List
    PlacesList placesList;
    ListView listView;
    Button showPublishedButton;
    Button showDistanceButton;
    Button showRelevanceButton;
    Button showMapButton;
    ListAdapter adapter;
    ObjectMapper objectMapper = new ObjectMapper();
    protected String types = "";    // Place type to search
    protected String keyword = "";
    /**
     * Passed as the radius of the Eventbrite search; onCreate replaces it with the intent value,
     * which defaults to 10 when absent.
     */
    protected long radius = 0;
    protected String textQuery = "";
    protected String Label = "";    // Name to display on this menu
    protected String PlaceName = "";
    protected String TypeFilter = "";
    // Where we go to next
    protected String NextMenu = "";
    protected String NextMenuLocation = "";
    protected String from = "";
    protected String SearchType = "nearby";
    protected boolean bNearby = true;
    protected String ImageLocation = "";
    /**
     * Written by searchEvents on the worker thread and read by displayResults on the UI thread;
     * the search result travels through this field, not through the task's return value.
     */
    EventBrite eventBrite;
    Boolean connected = false;
    /**
     * Keeps its value across rows and across calls to populateAdapter, so a row with no icon and
     * no cached uri shows the image of the row before it.
     */
    String currentImageUri;
    // Alert Dialog Manager
    AlertDialogManager alertDialogManager = new AlertDialogManager();
    // Eventbrite venue id -> venue index
    HashMap<String, Integer> venueIds = new HashMap<String, Integer>();
    // points shown on the map
    ListMap mapPoints = new ListMap();

    /**
     * Reads the search settings from the intent, then either returns the user to MainActivity when
     * offline or sets up the list, the buttons and the background search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_brite);


        actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        adItems = new ArrayList<HashMap<String, String>>();

        appState = ((MyGuruApplication) this.getApplication());

        // Counts this screen in the application's ad counter before any search starts.
        appState.incrementAdCount();
        placesByKey = appState.getPlacesList();

        Intent intent = getIntent();
        from = intent.getStringExtra("com.cynoria.guru.FROM");
        types = intent.getStringExtra("com.cynoria.guru.TYPE");
        keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
        radius = intent.getLongExtra("com.cynoria.guru.RADIUS", 10);
        Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
        PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
        TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
        NextMenu = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"); // Menu id to use when next we call gridactivity
        NextMenuLocation = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"); // Page to go tro for info button
        ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");

        actionBar.setTitle("  " + Label);

        // The screen name joins a fixed prefix with the list label, so each label is reported as
        // its own screen each time the activity is created.
        Tracker tracker = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("a.EventBriteList." + Label);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        tracker.send(builder.build());

        // This extra must be present, because equals is called on it directly below.
        SearchType = intent.getStringExtra("com.cynoria.guru.SEARCH_TYPE");   //"nearby","all","query", "expand"

        // Only "nearby" sets bNearby; any other search type copies the keyword into textQuery.
        if (SearchType.equals("nearby")) {
            bNearby = true;
        } else {
            textQuery = keyword;
            bNearby = false;
        }

        // Check if Internet present
        connectionDetector = new ConnectionDetector(getApplicationContext());
        connected = connectionDetector.isConnectingToInternet();
        // When offline, MainActivity is started with CLEAR_TOP and none of the views below are
        // wired, so no search runs and the buttons have no listeners.
        if (!connected) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {


            // Get listview
            listView = (ListView) findViewById(R.id.adListView);

            // The two true flags pause image loading while the list is scrolled and while it
            // flings, and resume it when scrolling stops.
            listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
            showDistanceButton = (Button) findViewById(R.id.btn_show_distance);
            showRelevanceButton = (Button) findViewById(R.id.btn_show_relevance);
            showPublishedButton = (Button) findViewById(R.id.btn_show_publised);
            showMapButton = (Button) findViewById(R.id.btn_show_map);

            // An empty String array is passed; searchEvents reads no arguments and takes its
            // inputs from fields and appState.
            new PlacesSearchTask().execute(new String[0]);


            // Sends the user's coordinates as strings, together with the current markers and the
            // full result list, so the map screen can draw the same letters the list shows.
            showMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent i = new Intent(
                            getApplicationContext(),
                            OnMapActivity.class);
                    // Sending places to the next class

                    i.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
                    i.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
                    i.putExtra("com.cynoria.guru.LIST_LABEL", Label);
                    i.putExtra("com.cynoria.guru.NEXT_ACTION", "LISTMAP");
                    i.putExtra("com.cynoria.guru.FROM", "adlist");
                    i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
                    i.putExtra("map_places", mapPoints);
                    i.putExtra("near_places", placesList);

                    // Starting the activity
                    startActivity(i);
                }
            });


            // Each sort button clears the markers and starts a fresh adItems list before
            // rebuilding, because populateAdapter appends to both and would otherwise duplicate
            // every row.
            showPublishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapPoints != null)
                        mapPoints.items.clear();
                    adItems = new ArrayList<HashMap<String, String>>();
                    placesList.sortByDate();
                    populateAdapter();
                }
            });


            // The score sorted here holds the distance in miles set by displayResults, so this
            // button orders events by distance.
            showDistanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapPoints != null)
                        mapPoints.items.clear();
                    adItems = new ArrayList<HashMap<String, String>>();
                    placesList.sortByScore();
                    populateAdapter();
                }
            });

            // Order is fixed by the first populateAdapter pass from the original result position,
            // so sorting by it restores the sequence first shown.
            showRelevanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapPoints != null)
                        mapPoints.items.clear();
                    adItems = new ArrayList<HashMap<String, String>>();
                    placesList.sortByOrder();
                    populateAdapter();
                }
            });

            /**
             * Listening to single list item on tap
             * */
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    // A position maps straight to results because the rows were added in result
                    // order. Eventbrite results have action "eventbrite", so they take the final
                    // branch to AdDetailActivity. The "none found" row has no action and opens
                    // nothing.
                    if (placesList.results.get(position).action == null) {
                        return;
                    }
                    // A "url" result opens its reference in the web screen, with the result's name
                    // as the title.
                    if (placesList.results.get(position).action.equals("url")) {
                        Intent i = new Intent(getApplicationContext(), WebActivity.class);

                        i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
                        i.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).reference);
                        i.putExtra("com.cynoria.guru.LIST_LABEL", placesList.results.get(position).name);

                        // Starting the activity
                        startActivity(i);

                    } else if (placesList.results.get(position).action.equals("gurupage") ||
                            placesList.results.get(position).action.equals("gurupagedetail")) {
                        Intent i = new Intent(
                                getApplicationContext(),
                                GuruDetailsActivity.class);
                        // Sending place refrence id to single place activity
                        i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
                        i.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).reference);
                        // The position and the whole list are passed so the detail screen can look
                        // up the same Place that was tapped.
                        i.putExtra("com.cynoria.guru.POSITION", position);
                        i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);

                        i.putExtra("near_places", placesList);

                        // Starting the activity
                        startActivity(i);

                    } else {

                        Intent i = new Intent(
                                getApplicationContext(),
                                AdDetailActivity.class);
                        // Sending place refrence id to single place activity
                        i.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
                        i.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).reference);
                        i.putExtra("com.cynoria.guru.POSITION", position);
                        i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
                        i.putExtra("near_places", placesList);

                        startActivity(i);
                    }
                }
            });


        }
    }

    /**
     * Walks placesList.results in their current order, builds one row map and one candidate map
     * point per Place, and writes derived fields such as categories, order, iconUri, photoUri,
     * rules and validity back onto each Place so later screens receive them with placesList. It
     * only appends to adItems and mapPoints.items, so callers must reset those before a rebuild,
     * then it replaces the list's adapter.
     */
    @SuppressLint("SimpleDateFormat")
    void populateAdapter() {
        // Both dates are overwritten by a successful parse and are only formatted after one.
        Date d1, d2;
        d1 = new Date();
        d2 = new Date();
        // Returns the list to its top so a re-sorted list starts from the first row.
        listView.smoothScrollToPosition(0);
        // The quotes make T and Z literal characters, so the timestamps are read in the device's
        // default time zone; df1 then prints day, abbreviated month and two-digit year.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat df1 = new SimpleDateFormat("dd-MMM-yy");
        // Starts at -1 so the increment gives the first result order 0.
        int order = -1;
        // The shared cache maps a place id to its last resolved image uri, so a place seen earlier
        // with an icon keeps that image when a later result arrives without one.
        HashMap<String, String> listImages = appState.getListImages();
        for (Place placeDetails : placesList.results) {

            // first, make se we have a comma separated list of all the categories
            String categoryString = "";
            // Types are joined with a comma and space, so types "music" and "rock" become "music,
            // rock"; when types is null the string stays empty and categories is left unchanged.
            int i = 0;
            if (placeDetails.types != null) {
                for (String type : placeDetails.types) {
                    if (i != 0)
                        categoryString += ", ";
                    i++;
                    categoryString += type;
                }
                placeDetails.categories = categoryString;
            }
            order++;
            // Only a Place still at -1 is numbered, so the first pass fixes each order and later
            // sorts keep those numbers.
            if (placeDetails.order == -1)
                placeDetails.order = order;


            // Hashmap for ListView
            HashMap<String, String> map = new HashMap<String, String>();

            map.put(KEY_TYPES, categoryString);

            // Rows without a venue show the category list in the venue field instead.
            if (placeDetails.venue_name != null)
                map.put(KEY_VENUE, placeDetails.venue_name);
            else
                map.put(KEY_VENUE, categoryString);
            String validDates = "";
            String times = " ";

            // Both dates are required; if either fails to parse, the exception is printed and the
            // row keeps an empty validity and a single-space purchase note.
            if (placeDetails.date_from != null && placeDetails.date_to != null) {

                try {
                    d1 = df.parse(placeDetails.date_from);
                    d2 = df.parse(placeDetails.date_to);

                    validDates = "From " + df1.format(d1) + " to " + df1.format(d2);
                    times = String.format("To purchase select and then click on the website");

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The event format name fills the days field of the row.
            String daysOpen = placeDetails.format;


            map.put(KEY_OFFER_DESC, placeDetails.name);

            // Place area name
            if (placeDetails.vicinity != null) {
                map.put(KEY_VICINITY, placeDetails.vicinity);
            }
            // Shown one-based, so the result with order 0 is listed as "1".
            map.put(KEY_COUNT, Integer.toString(placeDetails.order + 1));
            // venue_id must be a decimal index string. Every Place built by the search task or the
            // placeholder sets one, with "0" when no venue id exists. An event without a venue
            // name takes the letter of its own order, as its map marker does.
            map.put(KEY_COUNT_VENUE, Constants.LETTER_STRINGS[placeDetails.venue_name != null ? Integer.parseInt(placeDetails.venue_id) : placeDetails.order]);


            // Two decimals are kept, so a score of 3.456 shows as "3.46 miles".
            String distanceString = String.format("%.2f", placeDetails.score) + " miles";

            map.put(KEY_DISTANCE, distanceString);

            if (placeDetails.icon != null && !placeDetails.icon.startsWith("not")) {

                if (placeDetails.icon.startsWith("asset")) {
                    placeDetails.iconUri = placeDetails.icon;
                } else if (placeDetails.icon.startsWith("/")) {
                    placeDetails.iconUri = getString(R.string.server_path) + placeDetails.icon;
                } else if (placeDetails.icon.startsWith("http")) {
                    placeDetails.iconUri = placeDetails.icon;
                } else
                    placeDetails.iconUri = "assets://World/" + placeDetails.icon;

                currentImageUri = placeDetails.iconUri;
                listImages.put(placeDetails.id, currentImageUri);

            } else {
                // this businees has no icon. If we have previously  seen this business, use the cached uri
                if (listImages.containsKey(placeDetails.id)) {
                    currentImageUri = listImages.get(placeDetails.id);
                    placeDetails.iconUri = currentImageUri;
                }
            }
            // photoUri takes whatever image the row will display, including a carried-over one.
            placeDetails.photoUri = currentImageUri;
            map.put(KEY_OFFER_IMAGE, currentImageUri);
            // adding each child node to HashMap key => value

            adItems.add(map);

            // The map is already in adItems, but the list holds the same object, so this
            // description still appears in the row.
            if (placeDetails.short_description != null) {
                map.put(KEY_LIST_DESC, placeDetails.short_description);
            }

            PlotPoint mapPoint = new PlotPoint();

            if (mapPoint != null) {

                // Events without venue coordinates, and the placeholder, are plotted at latitude 0
                // and longitude 0.
                mapPoint.latitude = placeDetails.geometry.location.lat;
                mapPoint.longitude = placeDetails.geometry.location.lng;
                mapPoint.mapOrder = placeDetails.order;
                mapPoint.imageUrl = placeDetails.iconUri;

                // Events at a venue take the venue's index as their marker letter, so two events
                // at the same venue both get index 0 and share one marker; events without a venue
                // use their own order.
                if (placeDetails.venue_name != null) {
                    mapPoint.title = placeDetails.venue_name;
                    mapPoint.snippet = placeDetails.venue_name;
                    mapPoint.category = placeDetails.vicinity;
                    // The venue index must stay within MAP_LETTERS_ID; the same index chooses the
                    // row's letter in LETTER_STRINGS.
                    mapPoint.iconResource = Constants.MAP_LETTERS_ID[Integer.parseInt(placeDetails.venue_id)];
                } else {
                    mapPoint.title = placeDetails.name;
                    mapPoint.snippet = placeDetails.name;
                    mapPoint.category = placeDetails.vicinity;
                    mapPoint.iconResource = Constants.MAP_LETTERS_ID[placeDetails.order];
                }



                // When no list exists yet, a new one is created holding this first point.
                if (mapPoints != null) {
                    if (mapPoints.items != null) {
                        // only one marker per venue letter
                        boolean exists = false;
                        // A point is added only if no existing point has the same iconResource, which
                        // leaves one marker per letter.
                        for (PlotPoint pp : mapPoints.items) {
                            // Markers compare by letter resource, so the first Place to use a
                            // letter decides that marker's title and position.
                            if (pp.iconResource == mapPoint.iconResource) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists)
                            mapPoints.items.add(mapPoint);
                    } else {
                        mapPoints.items = new ArrayList<PlotPoint>();
                        mapPoints.items.add(mapPoint);

                    }


                }
            }


            // The purchase note and validity text are stored on the Place as well as in the row,
            // so detail screens reading placesList see the same text.
            map.put(KEY_DAYS, daysOpen);
            placeDetails.rules = times;
            map.put(KEY_RULES, times);
            placeDetails.validity = validDates;
            map.put(KEY_VALIDITY, validDates);
        }

        // The key and id arrays each hold thirteen entries paired by position; a key absent from a
        // row, such as KEY_VALID_NOW, which is never put, binds as empty text.
        adapter = new ImageLoadingAdapter(EventBriteActivity.this, adItems,
                R.layout.item_ad_list, new String[]{KEY_OFFER_DESC, KEY_VICINITY, KEY_COUNT, KEY_COUNT_VENUE, KEY_VENUE, KEY_DISTANCE,
                KEY_VALID_NOW, KEY_TYPES, KEY_VALIDITY, KEY_DAYS, KEY_RULES, KEY_LIST_DESC, KEY_OFFER_IMAGE}, new int[]{
                R.id.offer_description, R.id.vicinity, R.id.place_count, R.id.venue_letter, R.id.venue_name,
                R.id.distance, R.id.valid_now, R.id.typelist, R.id.validity, R.id.dayslist, R.id.ruleslist
                , R.id.short_description, R.id.offerimage});
        listView.setAdapter(adapter);
    }


    /**
     * The home button opens GridActivity at the application's home menu instead of just finishing
     * this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go home
                i = new Intent(getApplicationContext(), GridActivity.class);
                i.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);

                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Background Async Task to load Eventbrite events
     */
    class PlacesSearchTask extends AsyncTask {
        /**
         * Holds an empty string and is not read by the task's methods.
         */
        String lastQuery = "";

        /**
         * Runs on a worker thread; the cast works because onCreate passes a String array as the
         * parameter array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return searchEvents((String[]) params);
        }

        /**
         * Runs on the UI thread with the null from searchEvents; displayResults reads the
         * eventBrite field rather than this argument.
         */
        @Override
        protected void onPostExecute(Object jsonString) {
            displayResults((String) jsonString);
        }

        /**
         * The dialog cannot be cancelled, so it covers the screen until displayResults dismisses
         * it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing Progress Dialog
            progressDialog = new ProgressDialog(EventBriteActivity.this);
            progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Queries Eventbrite around appState.useLocation with the radius, place name and type from
         * the intent; any exception is printed and leaves eventBrite unchanged, which on a first
         * run is null and leads to the placeholder row.
         */
        protected String searchEvents(String... args) {

            GooglePlaces googlePlacesSearch = new GooglePlaces();

            try {

                eventBrite = googlePlacesSearch.searchEventBrite(
                        appState.useLocation.getLatitude(),
                        appState.useLocation.getLongitude(), radius, PlaceName, types);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            return null;
        }


        /**
         * Converts the Eventbrite response into a PlacesList of Place objects, or into a single
         * placeholder, and then renders it through populateAdapter.
         */
        protected void displayResults(String jsonString) {


            progressDialog.dismiss();
            // onPostExecute already runs on the UI thread, so runOnUiThread executes this block at
            // once.
            runOnUiThread(new Runnable() {

                public void run() {

                    if (eventBrite != null) {
                        // the reported count may be zero even though events were returned
                        if (eventBrite.pagination.object_count == 0 && eventBrite.events != null && eventBrite.events.size() != 0)
                            eventBrite.pagination.object_count = eventBrite.events.size();

                        // A list is built only when the count is non-zero and events exist;
                        // otherwise control falls through to the placeholder.
                        if (eventBrite.pagination.object_count != 0 && eventBrite.events != null) {
                            placesList = new PlacesList();
                            placesList.status = "OK";
                            placesList.html_attributions = null;
                            placesList.next_page_token = null;
                            // Counts distinct venue ids in the order seen, so venues X, Y, X get
                            // indexes "0", "1", "0".
                            int i = 0;
                            for (EventBrite.EbEvent ebevent : eventBrite.events) {
                                Place p = new Place();
                                double eventLatitude = 0;
                                double eventLongitude = 0;

                                p.name = ebevent.name.text;
                                p.flagged = false;
                                // Left at -1 so populateAdapter assigns the order from the event's
                                // position.
                                p.order = -1;
                                // distanceBetween writes the distance in metres into the first
                                // slot of this array.
                                float[] results = new float[10];
                                // This action sends a tap on the row to AdDetailActivity.
                                p.action = "eventbrite";
                                if (ebevent.url != null) {
                                    p.website = ebevent.url;
                                }

                                // Category then subcategory short names become the Place types
                                // that populateAdapter joins into the category text.
                                if (ebevent.category != null && ebevent.category.short_name != null)
                                    p.types.add(ebevent.category.short_name);

                                if (ebevent.subcategory != null && ebevent.subcategory.short_name != null)
                                    p.types.add(ebevent.subcategory.short_name);


                                if (ebevent.venue != null && ebevent.venue.name != null) {
                                    // A venue without an id gets "0", the same letter as the first
                                    // indexed venue.
                                    if (ebevent.venue_id != null) {
                                        if (venueIds.containsKey(ebevent.venue_id))
                                            p.venue_id = String.format("%d", venueIds.get(ebevent.venue_id));
                                        else {
                                            venueIds.put(ebevent.venue_id, i);
                                            p.venue_id = String.format("%d", i);
                                            i++;
                                        }
                                    } else
                                        p.venue_id = "0";
                                    p.venue_name = ebevent.venue.name;
                                    p.vicinity = "";
                                    // Address parts are joined with commas, so address_1 A1,
                                    // address_2 A2, city C and postal code P give "A1, A2, C, P".
                                    if (ebevent.venue.address != null) {

                                        if (ebevent.venue.address.address_1 != null) {
                                            p.vicinity = ebevent.venue.address.address_1;
                                            if (ebevent.venue.address.address_2 != null) {
                                                p.vicinity += ", ";
                                                p.vicinity += ebevent.venue.address.address_2;
                                            }
                                        } else
                                        if (ebevent.venue.address.address_2 != null)
                                            p.vicinity += ebevent.venue.address.address_2;
                                        if (ebevent.venue.address.city != null) {
                                            if (ebevent.venue.address.address_1 != null || ebevent.venue.address.address_2 != null)
                                                p.vicinity += ", ";
                                            p.vicinity += ebevent.venue.address.city;
                                        }

                                        if (ebevent.venue.address.postal_code != null) {
                                            p.vicinity += ", ";
                                            p.vicinity += ebevent.venue.address.postal_code;
                                        }

                                        // Coordinates arrive as strings; a missing one leaves that
                                        // coordinate at 0.
                                        if (ebevent.venue.address.latitude != null)
                                            eventLatitude = Double.parseDouble(ebevent.venue.address.latitude);
                                        if (ebevent.venue.address.longitude != null)
                                            eventLongitude = Double.parseDouble(ebevent.venue.address.longitude);
                                    }
                                    p.geometry.location.lat = eventLatitude;
                                    p.geometry.location.lng = eventLongitude;
                                } else {
                                    p.venue_id = "0";
                                    p.venue_name = null;
                                    p.vicinity = "";
                                    p.geometry.location.lat = 0;
                                    p.geometry.location.lng = 0;
                                    eventLatitude = 0;
                                    eventLongitude = 0;
                                }
                                // The event id serves as id, place id and reference; the reference
                                // is what a tap passes on as the next menu location.
                                if (ebevent.id != null) {
                                    p.id = ebevent.id;
                                    p.place_id = ebevent.id;
                                    p.reference = ebevent.id;
                                }
                                // These UTC strings are parsed later with df, which expects the
                                // pattern with a literal T and Z.
                                p.date_from = ebevent.start.utc;
                                p.date_to = ebevent.end.utc;
                                // Each ticket adds its name and then a free note, a donation note,
                                // or its cost and fee display strings, so a ticket "General"
                                // costing 10.00 with no fee adds "General Cost : 10.00" and a
                                // newline.
                                if (ebevent.ticket_classes != null) {
                                    for (EventBrite.EbTicket ticket : ebevent.ticket_classes) {
                                        if (ticket.name != null)
                                            p.short_description += ticket.name;

                                        if (ticket.free.equals("true")) {
                                            p.short_description += " This ticket is free\n";
                                        } else if (ticket.donation.equals("true")) {
                                            p.short_description += " This ticket expects a donationa\n";
                                        } else {
                                            if (ticket.cost != null) {
                                                p.short_description += " Cost : ";
                                                p.short_description += ticket.cost.display;
                                            }
                                            if (ticket.fee != null) {
                                                p.short_description += " Fee : ";
                                                p.short_description += ticket.fee.display;
                                            }
                                            p.short_description += "\n";
                                        }
                                    }
                                }
                                // Empty when the event has no format, so the days field stays
                                // blank.
                                p.format = "";
                                if (ebevent.format != null) {
                                    p.format = ebevent.format.name;
                                }

                                // Events without a logo use the bundled Eventbrite image, which
                                // populateAdapter keeps as is because it starts with "asset".
                                if (ebevent.logo != null && ebevent.logo.url != null)
                                    p.icon = ebevent.logo.url;
                                else
                                    p.icon = "assets://images/eventbrite1.png";
                                if (ebevent.description != null) {

                                    p.long_description.add(ebevent.description.text);
                                }

                                // get distance from desired start location
                                Location.distanceBetween(
                                        appState.useLocation.getLatitude(), appState.useLocation.getLongitude(),
                                        eventLatitude, eventLongitude, results);

                                // Metres to kilometres, then divided by 1.61 for miles, so 3220
                                // metres gives 3.22 km and a score of 2.0.
                                p.score = results[0] / 1000.0F / 1.61F;
                                placesList.results.add(p);
                            }
                            // Returning here skips the placeholder code below.
                            populateAdapter();
                            return;
                        }
                    }

                    // nothing found: show a single placeholder entry
                    placesList = new PlacesList();
                    Place noResult = new Place();
                    placesList.status = "OK";
                    noResult.icon = "assets://images/sad.png";
                    noResult.order = 0;
                    noResult.venue_name = "No Venue";
                    noResult.name = "Guru cannot find any results";
                    noResult.venue_id = "0";
                    noResult.geometry.location.lat = 0;
                    noResult.geometry.location.lng = 0;
                    noResult.vicinity = "Guru is sorry!";
                    noResult.format =  "Try the all nearby query";
                    noResult.types.add("INTERNET");

                    placesList.results.add(noResult);

                    populateAdapter();
                }
            });
        }

    }

    /**
     * Loads row images through the shared ImageLoader instead of SimpleAdapter's own image
     * handling, so asset, server and http uris can all be shown.
     */
    class ImageLoadingAdapter extends SimpleAdapter {

        public ImageLoadingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public void setViewImage(ImageView v, String value) {
            // Loading is asynchronous and follows the pause-on-scroll setting on the list.
            imageLoader.displayImage(value, v);
        }
    }

}
