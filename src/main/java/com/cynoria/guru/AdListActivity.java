/*
 * Shows a filtered, sortable list of ads or places, and opens a detail, web or map screen from it.
 * LoadAdsTask fills currentPlaces off the main thread from the shared cache, a server URL or a
 * bundled JSON asset, keyed by NextMenu. showResult then derives each place's distance, defaults
 * and load-order numbers. buildAdList applies the intent's type, type-exclusion, keyword, name and
 * radius filters. It builds three things in step: nearPlaces for row clicks, adRows for the
 * adapter, and mapPlaces for the map button. The sort buttons re-sort currentPlaces and rebuild
 * all three, so they do nothing until a load has stored a list.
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

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class AdListActivity extends Activity {
	// Bound to R.id.adListView only when a connection is present; buildAdList and the click
	// listener depend on it.
	ListView listView;
	// Alert Dialog Manager
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	// Connection detector
	ConnectionDetector connectionDetector;
	// map_places contain the places for map plotting
	ListMap mapPlaces = new ListMap();


	// Keys of each row map in adRows; the adapter built at the end of buildAdList pairs them by
	// array position with view ids, so both arrays must stay in the same order.
	public static String KEY_REFERENCE = "reference";
	public static String KEY_OFFER_DESC = "offer_description";
	public static String KEY_VICINITY = "vicinity";
	public static String KEY_COUNT = "place_count";
	public static String KEY_COUNT_VENUE = "venue_count";
	public static String KEY_VENUE = "venue";
	public static String KEY_DISTANCE = "distance";
	public static String KEY_VALID_NOW = "valid_now";
	public static String KEY_TYPES = "typelist";
	public static String KEY_VALIDITY = "validity";
	public static String KEY_DAYS = "daysList";
	public static String KEY_RULES = "ruleslist";
	public static String KEY_ORDER = "googleorder";
	public static String KEY_OFFER_IMAGE = "offerimage";
	public static String KEY_LIST_DESC = "short_description";
	
	// Application-wide state: shared places and image caches, the user location, preferences and
	// the home menu.
	protected MyGuruApplication appState; 
	// Google Places
	PlacesList currentPlaces;
	// Places that passed the filters, in the same order as adRows, so a list position indexes
	// both; replaced by a one-entry placeholder list when nothing passes.
	PlacesList nearPlaces;
	// Cache of loaded lists keyed by the NextMenu string; it holds references, so the changes
	// showResult and buildAdList make to places also change the cached entries.
	HashMap<String, PlacesList> placesCache;
	// Button which sorts places by relevance
	Button showRelevanceButton;
	// Button which sorts places by distance
	Button showDistanceButton;
	// Button which sorts places by date
	Button showPublishedButton;
	// Button which shows all map view of places
	Button showMapButton;
	// Progress dialog
	ProgressDialog progressDialog;
	// One map per visible row; each sort button replaces it before rebuilding so rows are not
	// appended twice.
	ArrayList<HashMap<String, String>> adRows;

	// Shared image loader, used by AdAdapter for row images and paused by the list's scroll
	// listener.
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	// Parses a bundled JSON asset into a PlacesList when NextMenu names neither a server path nor
	// a URL.
	ObjectMapper objectMapper = new ObjectMapper();
	// flag for Internet connection status
	Boolean isConnected = false;
	// List service types
	protected String Types = "";
	// List Keyword
	protected String Keyword = "";
	// Search radius
	protected long radius = 25000;
	// If not nearby
	protected String textQuery = "";

	// Placeholder place shown as the only row when no place passes the filters.
	Place noResultsPlace;
	PlacesList noResultsPlaces;
	// List label
	protected String Label = "";
	// Place name filter
	protected String PlaceName = "";
	// List filter Type
	protected String TypeFilter = "";
	// Next menu location
	protected String NextMenu = "";
	// Calling screen
	protected String from = "";
	// Search nearby
	protected String SearchType = "nearby";
	// Nearby or text
	protected boolean bNearby = true;
	// Image location
	protected String ImageLocation = "";
	// next action required
	protected String nextAction = "";
	// Offer location
	protected String OfferLocation = "";
	// Rebuilt on every buildAdList call and set on the list view.
	ListAdapter adapter;

	// Image URI chosen for the place being processed in buildAdList; it is overwritten for each
	// place.
	String imageUri;
	ActionBar actionBar;

	// Reads every setting from the intent and sets up tracking. It then either sends the user to
	// MainActivity when there is no connection, or binds the views, starts the load task and wires
	// the buttons. The listeners are attached after execute(), which is fine because the task's
	// results reach the UI only through onPostExecute on this same thread.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_list);
		actionBar = getActionBar();

		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		adRows = new ArrayList<HashMap<String, String>>();
		appState = (MyGuruApplication) getApplication();
		appState.incrementAdCount();
		placesCache = appState.getPlacesList();
		// get intent doing the callling
		Intent intent = getIntent();
		from = intent.getStringExtra("com.cynoria.guru.FROM");
		Types = intent.getStringExtra("com.cynoria.guru.TYPE");
		Keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
		radius = intent.getLongExtra("com.cynoria.guru.RADIUS", 25000);
		Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
		PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
		TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
		NextMenu = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
		ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");
		nextAction = intent.getStringExtra("com.cynoria.guru.NEXT_ACTION");
		OfferLocation = intent.getStringExtra("com.cynoria.guru.OFFER_LOCATION");
		actionBar.setTitle("  " + Label);

		// Tracker
		Tracker adListTracker = ((MyGuruApplication) this.getApplication())
				.getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		adListTracker.setScreenName("a.AdList." + Label);
		adListTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // nearby or normal search?
		SearchType = intent.getStringExtra("com.cynoria.guru.SEARCH_TYPE");
		// Any search type other than "nearby" is treated as a text search whose query is the
		// keyword; buildAdList then shows formatted_address instead of vicinity.
		if (SearchType.equals("nearby")) {
			bNearby = true;
		} else {
			textQuery = Keyword;
			bNearby = false;
		}
		// Connection detector class
		connectionDetector = new ConnectionDetector(getApplicationContext());
		// Check for internet connection
		isConnected = connectionDetector.isConnectingToInternet();
		// Without a connection none of the views, buttons or the load task are set up, so the list
		// stays empty.
		if (!isConnected) {
			// Internet Connection is not present
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			// get ListView in activity_ad_list.xml
			listView = (ListView) findViewById(R.id.adListView);
			// pause while scrolling
			listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
			// buttons
			showDistanceButton = (Button) findViewById(R.id.btn_show_distance);
			showRelevanceButton = (Button) findViewById(R.id.btn_show_relevance);
			showPublishedButton = (Button) findViewById(R.id.btn_show_publised);
			showMapButton = (Button) findViewById(R.id.btn_show_map);
			// run the background thread to get data
			LoadAdsTask t = new LoadAdsTask();
			// The task reads NextMenu and placesCache, so both must be set before this call.
			t.execute();

			// MAP button pressed
			showMapButton.setOnClickListener(new View.OnClickListener() {

				// Passes the user location as strings together with the deduplicated plot points
				// and the filtered places; appState.useLocation must already be set.
				@Override
				public void onClick(View arg0) {
					// Prepare to Launch New map activity
					Intent i = new Intent(getApplicationContext(),
							OnMapActivity.class);
					i.putExtra("user_latitude",
							Double.toString(appState.useLocation.getLatitude()));
					i.putExtra("user_longitude",
							Double.toString(appState.useLocation.getLongitude()));
					i.putExtra("com.cynoria.guru.LIST_LABEL", Label);
					i.putExtra("com.cynoria.guru.NEXT_ACTION", "LISTMAP");
					i.putExtra("com.cynoria.guru.FROM", "adlist");
					i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
					i.putExtra("map_places", mapPlaces);
					i.putExtra("near_places", nearPlaces);
					startActivity(i);
				}
			});

			// Publish Button click event shows all Ads sorted by date
			showPublishedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// currentPlaces stays null until a load succeeds, so a press before then does
					// nothing.
					if (currentPlaces == null) return;
					// Map points and rows are emptied before rebuilding. Otherwise the iconResource
					// check in buildAdList would keep the old points, and the new rows would be
					// appended to the old ones.
					if (mapPlaces != null && mapPlaces.items != null)
						mapPlaces.items.clear();
					adRows = new ArrayList<HashMap<String, String>>();
					currentPlaces.sortByDate();
					buildAdList();
				}
			});

			// Distance Button click event shows all Ads sorted by distance
			showDistanceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// score holds the distance from the user in km, set in showResult, so this
					// orders rows nearest first.
					if (currentPlaces == null) return;
					if (mapPlaces != null && mapPlaces.items != null)
						mapPlaces.items.clear();
					adRows = new ArrayList<HashMap<String, String>>();
					currentPlaces.sortByScore();
					buildAdList();
				}
			});

			// Relevance Button click event shows all Ads in their given order
			showRelevanceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Restores the numbering assigned by the first build, since buildAdList only
					// gives an order to places whose order is still -1.
					if (currentPlaces == null) return;
					if (mapPlaces != null && mapPlaces.items != null)
						mapPlaces.items.clear();
					adRows = new ArrayList<HashMap<String, String>>();
					currentPlaces.sortByOrder();
					buildAdList();
				}
			});

			// On inner row of the list view click
			// show detail view
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Dispatch depends on the place's action string: "url" opens a web view,
				// "gurupage" and "gurupagedetail" open a guru page, and any other action opens the
				// ad detail. showResult has already replaced a null or "none" action with
				// "addetail".
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes nearPlaces.results, which buildAdList fills in step with
					// adRows. The no-results placeholder also occupies position 0; it has no
					// action and opens nothing.
					if (nearPlaces.results.get(position).action == null) {
						return;
					}
					// For a web view, reference is sent as the location to open and the place name
					// as the screen title.
					if (nearPlaces.results.get(position).action.equals("url")) {
						// Call Web View Activity
						Intent in = new Intent(getApplicationContext(),
								WebActivity.class);
						in.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);
						in.putExtra("com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(position).reference);
						in.putExtra("com.cynoria.guru.LIST_LABEL",
								nearPlaces.results.get(position).name);
						startActivity(in);
					} else if ((nearPlaces.results.get(position).action.equals("gurupage"))
							|| (nearPlaces.results.get(position).action
									.equals("gurupagedetail"))) {
						// Call gurupage Activity
						Intent in = new Intent(getApplicationContext(),
								GuruDetailsActivity.class);
						in.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);
						in.putExtra("com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(position).reference);
						in.putExtra("com.cynoria.guru.POSITION", position);
						in.putExtra("com.cynoria.guru.IMAGE",
								ImageLocation);
						in.putExtra("near_places", nearPlaces);
						startActivity(in);
					} else {
						// Call Ad Details Activity
						Intent in = new Intent(getApplicationContext(),
								AdDetailActivity.class);
						// The detail screen receives the full filtered list plus the position, so
						// it can find the chosen place itself.
						in.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);
						in.putExtra("com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(position).reference);
						in.putExtra("com.cynoria.guru.POSITION",
								position);
						in.putExtra("com.cynoria.guru.IMAGE",
								ImageLocation);
						in.putExtra("near_places", nearPlaces);
						startActivity(in);
					}
				}
			});
		}
	}

	// do after places loaded
	void buildAdList() {
		// Starts at -1 so that the first place kept by the filters gets order 0; only kept places
		// are counted.
		int googleCount = -1;
		String typelist = "";
		String daysList = "";
		String ruleslist = "";
		String typeString = Types;
		String keywordString = Keyword;
		Date date = new Date();
		String date_from_string;
		String date_to_string;
		boolean multiTypes = false;
		boolean multiKeywords = false;
		Date date_from;
		Date date_to;
		String validity = "";
		// Rebuilds nearPlaces, adRows and mapPlaces from currentPlaces by applying every filter in
		// turn. Each place that survives gets a display number, venue letter, distance text,
		// validity text, an image URI and at most one map point per letter. The caller must have
		// emptied adRows and the map points first.
		listView.smoothScrollToPosition(0);
		nearPlaces = new PlacesList();
		nearPlaces.status = "OK";
		nearPlaces.html_attributions = currentPlaces.html_attributions;
		nearPlaces.next_page_token = currentPlaces.next_page_token;

		// set up some date/time parsers:
		final SimpleDateFormat isoFormatGuru = new SimpleDateFormat(
				"yyyy/MM/dd");
		// Dates arrive as yyyy/MM/dd and are shown as dd-MMM-yy; both formats use the device's
		// default locale.
		final SimpleDateFormat dateFormatGuru = new SimpleDateFormat(
				"dd-MMM-yy");
		final String[] splitPlaceValues;
		// A name filter is active only when PlaceName contains "!". For "x!Pizza!Burger" the split
		// gives ["x", "Pizza", "Burger"]; the first entry is skipped below, and places whose
		// lower-cased name contains "pizza" or "burger" are dropped.
		boolean filterByName = false;
		int firstValue = 0;
		List<String> namesPlaceList;
		// use place name for filtering
		if (PlaceName.contains("!")) {
			filterByName = true;
			splitPlaceValues = PlaceName.split("\\!");
		} else {
			splitPlaceValues = new String[] { "" };
		}
		namesPlaceList = Arrays.asList(splitPlaceValues);

		// types, "+" means all listed types are required
		boolean filterByType = !typeString.equals("none");
		// "cafe+bar" becomes "cafe|bar" with multiTypes set, so a place must have both types; a
		// plain "cafe|bar" needs only one of them. A value of "none" turns the filter off.
		if (typeString.contains("+")) {
			typeString = typeString.replace("+", "|");
			multiTypes = true;
		}
		// Without a "|" the whole string is the single required value, so "cafe" gives ["cafe"].
		final String[] splitValues = typeString.contains("|") ? typeString
				.split("\\|") : new String[] { typeString };
		String typeDesc;
		List<String> typesList = Arrays.asList(splitValues);

		// filtered place types list
		boolean filterByTypeFilter = !TypeFilter.equals("none");
		// TypeFilter lists types to exclude, separated by "|"; "none" turns exclusion off.
		final String[] splitTypeFilter = TypeFilter.contains("|") ? TypeFilter
				.split("\\|") : new String[] { TypeFilter };
		List<String> typesFilter = Arrays.asList(splitTypeFilter);

		// keywords, "+" means all listed keywords are required
		boolean filterByKeyword = !keywordString.equals("none");
		// Same "+" and "|" rules as for types: "+" means every keyword is required, "|" means any
		// one is enough.
		if (keywordString.contains("+")) {
			keywordString = keywordString.replace("+", "|");
			multiKeywords = true;
		}
		final String[] splitKeywordValues = keywordString.contains("|") ? keywordString
				.split("\\|") : new String[] { keywordString };

		List<String> keywordsList = Arrays.asList(splitKeywordValues);

		HashMap<String, String> imageList = appState.getListImages();
		// Each place passes or fails the type, excluded-type, keyword, name and radius checks in
		// that order; a place dropped by any of them gets no order, row or map point.
		for (Place p : currentPlaces.results) {
			// Filter by types
			if (filterByType) {
				// Places with no types list pass the type filter unchecked.
				if (p.types != null) {
					boolean skipPlace;
					// AND case: every required type must appear in p.types; one missing type drops
					// the place.
					if (multiTypes) {
						// This AND search must find all types to succeed
						skipPlace = false;
						for (String requiredType : typesList) {
							boolean foundMatch = false; // have not found yet
							for (String placeType : p.types) {
								if (placeType.equals(requiredType)) {
									foundMatch = true;
									break;
								}
							}
							if (!foundMatch) {
								skipPlace = true;
								break;
							}
						}
					} else {
						// This OR search must find any type in list
						skipPlace = true;
						for (String placeType : p.types) {
							for (String requiredType : typesList) {
								// In the OR case, a "none" entry in a multi-value list lets
								// through any place that has at least one type.
								if (requiredType.equals("none")) {
									skipPlace = false;
									break;
								}

								if (requiredType.equals(placeType)) {
									skipPlace = false;
									break;
								}
							}
							if (!skipPlace)
								break;
						}
					}
					if (skipPlace)
						continue;
				}
			}

			// Filter by Type Filters, places of a filtered type are not displayed
			if (filterByTypeFilter) {
				// Any single match between the place's types and the exclusion list drops the
				// place; places with no types are never excluded.
				if (p.types != null) {
					boolean foundMatch = false;
					for (String placeType : p.types) {
						for (Iterator<String> iter = typesFilter.iterator(); iter
								.hasNext();) {
							String requiredTypeFilter = iter.next();
							if (requiredTypeFilter.equals(placeType)) {
								foundMatch = true;
								break;
							}
						}
						if (foundMatch)
							break;
					}
					if (foundMatch)
						continue;
				}
			}

			// Filter by keywords
			if (filterByKeyword) {
				// Unlike types, a place with no keywords is always dropped while a keyword filter
				// is active.
				if (p.keywords == null)
					continue;
				boolean skipPlace;
				if (multiKeywords) {
					// This AND search must find all keywords to succeed
					skipPlace = false;
					for (String requiredKeyword : keywordsList) {
						boolean foundMatch = false; // have not found yet
						for (String placeKeyword : p.keywords) {
							if (placeKeyword.equals(requiredKeyword)) {
								foundMatch = true;
								break;
							}
						}
						if (!foundMatch) {
							skipPlace = true;
							break;
						}
					}
				} else {
					// This OR search must find any keyword in list
					skipPlace = true;
					for (String placeKeyword : p.keywords) {
						for (String requiredKeyword : keywordsList) {
							if (requiredKeyword.equals("none")) {
								skipPlace = false;
								break;
							}

							if (requiredKeyword.equals(placeKeyword)) {
								skipPlace = false;
								break;
							}
						}
						if (!skipPlace)
							break;
					}
				}
				if (skipPlace)
					continue;
			}

			// apply place name filter, skipping places whose name contains
			// one of the listed names - needs to be lower case for comparison
			if (filterByName) {
				// The counter is reset for each place so that the first split entry, which comes
				// before the first "!", is never used as a name.
				boolean foundPlaceMatch = false;
				firstValue = 0;
				for (String namesPlace : namesPlaceList) {
					if (firstValue++ == 0)
						continue;
					if (p.name.toLowerCase().contains(namesPlace.toLowerCase())) {
						foundPlaceMatch = true;
						break;
					}
				}
				if (foundPlaceMatch)
					continue;
			}

			// score is in km and radius in metres. The cast applies to score before multiplying,
			// so whole kilometres are compared: with radius 25000, a score of 25.9 becomes 25000
			// and is kept, while 26.1 becomes 26000 and is dropped. A radius of 0 or less disables
			// the check.
			if (radius > 0)
				if ((long) p.score * 1000 > radius)
					continue;
			// build the readable type list
			typeDesc = "";
			boolean sep = false;
			// Builds a comma-separated list of localized type names from string resources named
			// after each type, skipping "establishment" and "point_of_interest"; a type with no
			// matching resource adds a single space.
			if (p.types != null) {
				for (String desc : p.types) {
					if (desc.equals("establishment")
							|| desc.equals("point_of_interest"))
						continue;
					// get the next one without space before
					if (sep)
						typeDesc += ", ";
					sep = true;
					// build the type list formaton the fly
					int id = getResources().getIdentifier(desc, "string",
							getPackageName());
					if (id > 0)
						typeDesc += getResources().getString(id);
					else
						typeDesc += " ";
				}
			}
			// The place is added to nearPlaces before its row map is built so that list positions
			// stay aligned with adRows.
			googleCount++;
			if (p.order == -1)
				p.order = googleCount;
			nearPlaces.results.add(p);

			// Offers can also have validity dates
			// Set the validity string for today
			HashMap<String, String> map = new HashMap<String, String>();
			typelist = typeDesc;
			map.put(KEY_TYPES, typelist);

			// Rows show the venue name when there is one, otherwise the type list.
			if (p.venue_name != null) {
				map.put(KEY_VENUE, p.venue_name);
			} else {
				map.put(KEY_VENUE, typelist);
			}

			// Validity needs both dates. An event is current from the start of date_from until one
			// day after midnight starting date_to, so the whole last day counts. If either date
			// fails to parse, the rule text is a single space and the validity text stays empty.
			if ((p.date_from != null) && (p.date_to != null)) {
				validity = "";
				try {
					date_from = isoFormatGuru.parse(p.date_from);
					date_to = isoFormatGuru.parse(p.date_to);
					date_from_string = dateFormatGuru.format(date_from);
					date_to_string = dateFormatGuru.format(date_to);
					validity = "From " + date_from_string + " to "
							+ date_to_string;
					if (date.compareTo(date_from) < 0)
						ruleslist = String
								.format("This event has yet to start");
					else if (date.compareTo(new Date(date_to.getTime() + 24 * 60 * 60 * 1000L)) >= 0)
						ruleslist = String.format("This event has finished");
					else
						ruleslist = String.format("This event is current");
				} catch (final ParseException e) {
					ruleslist = " ";
					e.printStackTrace();
				}
				// Each entry of days_valid must be a numeric string from 0 (Sun) to 6 (Sat);
				// numbers outside that range add nothing, so the result is "On " followed by the
				// matching names.
				if (p.days_valid != null) {
					daysList = "On ";
					for (String day : p.days_valid) {
						int i = Integer.parseInt(day);
						switch (i) {
						case 0:
							daysList += "Sun ";
							break;
						case 1:
							daysList += "Mon ";
							break;
						case 2:
							daysList += "Tue ";
							break;
						case 3:
							daysList += "Wed ";
							break;
						case 4:
							daysList += "Thu ";
							break;
						case 5:
							daysList += "Fri ";
							break;
						case 6:
							daysList += "Sat ";
							break;
						}
					}
				} else
					daysList = "On ";
			} else {
				validity = "";
				daysList = "On ";
				ruleslist = " ";
			}

			map.put(KEY_VALIDITY, validity);
			map.put(KEY_DAYS, daysList);
			map.put(KEY_RULES, ruleslist);
			// In names and short descriptions, "^" is shown as an apostrophe and "#" as a pound
			// sign.
			String nameText = p.name.replaceAll(
					Pattern.quote("^"), "'").replaceAll("#", "\u00A3");
			map.put(KEY_OFFER_DESC, nameText);
			// Nearby results show vicinity, text searches show formatted_address; if the chosen
			// field is null the row has no address key.
			if (bNearby) {
				if (p.vicinity != null)
					map.put(KEY_VICINITY, p.vicinity);
			} else {
				if (p.formatted_address != null)
					map.put(KEY_VICINITY, p.formatted_address);
			}

			// Display number is 1-based, so order 0 is shown as "1".
			map.put(KEY_COUNT, Integer.toString(p.order + 1));
			// allocated letter on google maps
			if (p.venue_id != null) {
				// A non-empty venue_id is parsed as an index into the letter table, so places
				// sharing a venue share a letter. An empty or null venue_id is replaced by the
				// place's own order, which the map point code below then reuses.
				if (!p.venue_id.equals(""))
					map.put(KEY_COUNT_VENUE,
							Constants.LETTER_STRINGS[Integer
									.parseInt(p.venue_id)]);
				else {
					p.venue_id = String.format("%d", p.order);
					map.put(KEY_COUNT_VENUE, Constants.LETTER_STRINGS[p.order]);
				}
			} else {
				p.venue_id = String.format("%d", p.order);
				map.put(KEY_COUNT_VENUE, Constants.LETTER_STRINGS[p.order]);
			}

			// Distance text uses two decimals; for miles the km value is divided by 1.61, so 3.22
			// km shows as "2.00 miles".
			float conv_total_distance = p.score;
			String format_distance = "";
			if (appState.preferences.distanceUnit == 1) {
				format_distance = String.format("%.2f", conv_total_distance
						/ 1.61F);
				format_distance += " miles";
			} else {
				format_distance = String.format("%.2f", conv_total_distance);
				format_distance += " km";
			}
			map.put(KEY_DISTANCE, format_distance);

			if ((p.icon != null) && !(p.icon.startsWith("not"))) {
				if (p.icon.startsWith("asset"))
					p.iconUri = p.icon;
				else if (p.icon.startsWith("/"))
					p.iconUri = getString(R.string.server_path) + p.icon;
				else if (p.icon.startsWith("http"))
					p.iconUri = p.icon;
				else
					p.iconUri = "assets://World/" + p.icon;
				imageUri = p.iconUri;
			} else if (imageList.containsKey(p.id)) {
				imageUri = imageList.get(p.id);
				p.iconUri = imageUri;
			} else if ((p.photos != null) && !p.photos.isEmpty()) {
				// A photo-based URI is stored in the application's image cache under the place id,
				// so later builds take the cache branch for that place.
				if (p.photos.get(0).photo_reference.startsWith("asset"))
					imageUri = p.photos.get(0).photo_reference;
				else {
					String serverUri = getString(R.string.server_path);

					if (p.photos.get(0).photo_reference.startsWith("http"))
						imageUri = p.photos.get(0).photo_reference;
					else if (p.photos.get(0).photo_reference.startsWith("/"))
						imageUri = serverUri
						+ p.photos.get(0).photo_reference;
					else
						imageUri = "assets://World/"
								+ p.photos.get(0).photo_reference;
				}
				imageList.put(p.id, imageUri);
				p.iconUri = imageUri;

			} else
				imageUri = "assets://blank.png";
			p.photoUri = imageUri;
			map.put(KEY_OFFER_IMAGE, imageUri);
			// The map is added before the short description is put, which still shows because the
			// list holds the same map object.
			adRows.add(map);
			if (p.short_description != null) {
				String descriptionText = p.short_description.replaceAll(
						Pattern.quote("^"), "'").replaceAll("#", "\u00A3");
				map.put(KEY_LIST_DESC, descriptionText);
			}
			
			// Plot points take their marker letter from venue_id when the place has a venue name
			// and from order otherwise, matching the row letter chosen above.
			PlotPoint pp = new PlotPoint();
			if (pp != null) {
				boolean present = false;
				pp.latitude = p.geometry.location.lat;
				pp.longitude = p.geometry.location.lng;
				pp.mapOrder = p.order;
				pp.imageUrl = p.iconUri;
				if (p.venue_name != null) {
					pp.title = p.venue_name;
					pp.snippet = p.venue_name;
					pp.category = p.vicinity;
					pp.iconResource = Constants.MAP_LETTERS_ID[Integer
					                                     .parseInt(p.venue_id)];
				} else {
					pp.title = p.name;
					pp.snippet = p.name;
					pp.category = p.vicinity;
					pp.iconResource = Constants.MAP_LETTERS_ID[p.order];
				}
				// Only one point per marker icon is kept, so several places at the same venue give
				// a single map marker; the list is created on first use.
				if (mapPlaces != null) {
					if (mapPlaces.items != null) {
						for (PlotPoint point : mapPlaces.items) {
							if (point.iconResource == pp.iconResource) {
								present = true;
								break;
							}
						}
						if (!present)
							mapPlaces.items.add(pp);
					} else {
						mapPlaces.items = new ArrayList<PlotPoint>();
						mapPlaces.items.add(pp);
					}
				}
			}

		} // loop place list

		// if list results is empty, create a place with the msg
		if (adRows.isEmpty()) {
			// When nothing passed the filters, a single placeholder place and row replace the
			// results. Its action stays null, so the click listener ignores it, and nearPlaces
			// points to it so the map button receives the placeholder too.
			noResultsPlaces = new PlacesList();
			noResultsPlace = new Place();
			noResultsPlaces.status = "ZERO_RESULTS";
			noResultsPlace.name = "No places were found in your area.";
			noResultsPlace.vicinity = "Guru is sorry!";
			// The placeholder's type list gets the status of the list it replaces, which is always
			// "OK" here.
			noResultsPlace.types.add(nearPlaces.status);
			noResultsPlaces.results.add(noResultsPlace);
			nearPlaces = noResultsPlaces; // update for map
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_OFFER_DESC, noResultsPlace.name);
			map.put(KEY_VICINITY, noResultsPlace.vicinity);
			map.put(KEY_OFFER_IMAGE, "assets://images/sad.png");
			map.put(KEY_COUNT, "1");
			map.put(KEY_TYPES, "Categories: Nothing found");
			adRows.add(map);
		}
		// setting the adapter onto the list

		adapter = new AdAdapter(
		// specifying context
				this,
				// List of values to display
				adRows,
				// Layout used for each row, activity_ad_list
				R.layout.item_ad_list,
				// keys used to retrieve values, define fields to map values to
				new String[] { KEY_OFFER_DESC, KEY_VICINITY, KEY_COUNT,
						KEY_COUNT_VENUE, KEY_VENUE, KEY_DISTANCE,
						KEY_VALID_NOW, KEY_TYPES, KEY_VALIDITY, KEY_DAYS,
						KEY_RULES, KEY_LIST_DESC, KEY_OFFER_IMAGE },
						// References to Views to set values into
						new int[] { R.id.offer_description, R.id.vicinity,
								R.id.place_count, R.id.venue_letter, R.id.venue_name,
								R.id.distance, R.id.valid_now, R.id.typelist,
								R.id.validity, R.id.dayslist, R.id.ruleslist,
								R.id.short_description, R.id.offerimage });
		// The image column goes through AdAdapter.setViewImage, so row images are loaded by the
		// image loader.
		listView.setAdapter(adapter);
	}

	/**
	 * Background Async Task to Load all Ad List from cache, server or assets
	 * */
	class LoadAdsTask extends AsyncTask<String, String, String> {

		/**
		 * Collects an asset's lines concatenated without separators, which is enough for JSON.
		 */
		String jsonText = "";

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it stays until showResult dismisses it after
			// loading.
			super.onPreExecute();
			progressDialog = new ProgressDialog(AdListActivity.this);
			progressDialog.setMessage(Html.fromHtml("<b>" + "Search"
					+ "</b><br/>Loading Places..."));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * getting Places JSON
		 * */
		protected String loadPlaces(String... args) {
			// get all details				
			// feed json object
			if (placesCache.containsKey(NextMenu)) {
				// A cached list is reused without a network or asset read and re-sorted by its
				// stored order; showResult then recomputes distances and resets the orders.
				currentPlaces = placesCache.get(NextMenu);
				currentPlaces.sortByOrder();
			} else {
				// NextMenu selects the source: a leading "/" is a path on the app's server, "http"
				// is a full URL, and anything else is a file under the World asset folder. Only a
				// non-null result is cached; on an exception currentPlaces keeps its earlier
				// value, which is null on first load.
				if (NextMenu.startsWith("/")) {
					String serverUri = getString(R.string.server_path);
					String ruri = serverUri + NextMenu;
					// Call places webservice
					GooglePlaces adPlaces = new GooglePlaces();
					try {
						currentPlaces = adPlaces.searchGuru(ruri);
						if (currentPlaces != null)
							placesCache.put(NextMenu, currentPlaces);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (NextMenu.startsWith("http")) {
					String uri = NextMenu;
					// Call places webservice
					GooglePlaces adPlaces = new GooglePlaces();
					try {
						currentPlaces = adPlaces.searchGuru(uri);
						if (currentPlaces != null)
							placesCache.put(NextMenu, currentPlaces);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// If the asset cannot be read, jsonText stays empty and the parse below fails,
					// which leaves currentPlaces unchanged.
					String uri = "World/" + NextMenu;
					try {
						BufferedReader jsonReader = new BufferedReader(
								new InputStreamReader(getAssets().open(uri)));
						String jsonString = jsonReader.readLine();
						while (jsonString != null) {
							jsonText += jsonString;
							jsonString = jsonReader.readLine();
						}
						jsonReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						// Jackson's readValue can throw JsonParseException and
						// JsonMappingException, which are IOException subclasses; the catch here
						// names Gson's JsonParseException, so Jackson's parse errors reach the
						// IOException clause.
						currentPlaces = objectMapper.readValue(jsonText,
								PlacesList.class);
						if (currentPlaces != null)
							placesCache.put(NextMenu, currentPlaces);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}


			// The result is unused; the loaded data is handed over through currentPlaces.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog and show
		 * the data in UI
		 * **/
		protected void showResult(String file_url) {
			// dismiss the dialog after getting all products
			progressDialog.dismiss();
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/**
					 * Updating parsed JSON data into ListView
					 * */
					String error = "OK";
					// A null list means every source failed, which shows a parse-failure alert; a
					// status other than "OK" shows an alert instead of a list.
					if (currentPlaces != null) {
						error = currentPlaces.status;
						if (error.equals("OK")) {
							if (currentPlaces.results != null) {
								int gOrder = 1;
								// distanceBetween writes the distance in metres into element 0,
								// which is the only element read here.
								float[] distances = new float[10];
								for (Place p : currentPlaces.results) {
									double latitude = p.geometry.location.lat;
									double longitude = p.geometry.location.lng;
									Location.distanceBetween(
											appState.useLocation.getLatitude(),
											appState.useLocation.getLongitude(),
											latitude, longitude, distances);
									// The place id falls back to place_id, because the image cache
									// and photo lookup in buildAdList are keyed by id.
									if (p.id == null)
										p.id = p.place_id;
									// Distance is stored in km, so a point 1500 m away gets a
									// score of 1.5.
									p.score = distances[0] / 1000;
									// Resetting the order makes buildAdList number places again in
									// their post-filter order, so the first kept place becomes 1.
									p.order = -1;
									if (p.rowtype == null)
										p.rowtype = "adlist";
									// Rows without an action, or with "none", open the ad detail
									// screen when clicked.
									if (p.action == null)
										p.action = "addetail";
									else if (p.action.equals("none"))
										p.action = "addetail";
									// Missing relevance values become zero-padded load positions,
									// "101", "102" and so on, in load order.
									if (p.relevance == null)
										p.relevance = String.format("%03d",
												gOrder + 100);
									++gOrder;

								}
								// The list is sorted by relevance before the first build; later
								// builds use the order chosen by the buttons.
								currentPlaces.sortByRelevance();
								buildAdList();
							} 
						} else {
							// ZERO_RESULTS gets a friendly message; any other status is shown as
							// the alert text.
							if (error.equals("ZERO_RESULTS")) {
								alertDialogManager
								.showAlertDialog(
										AdListActivity.this,
										"Ad",
										"Sorry no Ads found. Try to change the types of places",
										false);
							} else {
								alertDialogManager.showAlertDialog(
										AdListActivity.this, "Ad Error",
										currentPlaces.status, false);
							}
						}
					} else {
						// Reached when no source produced a list, including a read or parse
						// failure.
						alertDialogManager.showAlertDialog(
								AdListActivity.this, "Ad Error",
								"Failure to parse Ads", false);
					}
				}
			});
		}

		@Override
		protected String doInBackground(String... args) {
			// Runs off the main thread; it must not touch views, which is why the list is built in
			// onPostExecute.
			return loadPlaces(args);
		}

		/**
		 * After completing background task Dismiss the progress dialog and show
		 * the data in UI
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Runs on the main thread after loadPlaces, so views and the dialog can be updated
			// here.
			showResult(file_url);
		}

	} // Load Task

	// Binds rows like a SimpleAdapter but loads string image values through the shared image
	// loader.
	class AdAdapter extends SimpleAdapter {


		public AdAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		/**
		 * Called for each ImageView column with its string value, here the URI stored under
		 * KEY_OFFER_IMAGE; the image is displayed once the loader has fetched it.
		 */
		@Override
		public void setViewImage(ImageView imageView, String imageURI) {

			imageLoader.displayImage(imageURI, imageView);

		}
	}
	
	// The home arrow opens the grid screen for the application's home menu instead of simply going
	// back.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(), GridActivity.class);
			intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
