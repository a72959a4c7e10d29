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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Activity to display Locations in a listView 
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class MagazineListActivity extends Activity {

	// Logcat tag
	private static final String LOG_TAG = MagazineListActivity.class
			.getSimpleName();

	// Places List   
	PlacesList nearPlaces;
	// Holds every place as loaded, before filtering. The same object is stored in placesCache, so
	// the scores and orders written here also change the cached copy.
	PlacesList fetchedPlaces;
	PlacesList zeroResultPlaces;
	Place emptyPlace;
	// Application-wide cache keyed by NextMenu. A later visit to the same menu reuses the stored
	// list and skips reloading it.
	HashMap<String, PlacesList> placesCache;

	// UI element declarations
	ListAdapter listAdapter;
	ListView guruListView;
	// Rows are added in step with nearPlaces.results, so a row's position is also its index into
	// nearPlaces.results.
	ArrayList<HashMap<String, String>> listData;
	ProgressDialog progressDialog;
	Button showMapButton;
	Button showDistanceButton;
	Button showRelevanceButton;
	Button showAlphaButton;
	ActionBar actionBar;
	
	// Connection detector
	ConnectionDetector connectionDetector;

	// KEY Strings
	public static String KEY_REFERENCE = "reference"; // id of the place
	public static String KEY_NAME = "name"; // name
	public static String KEY_VICINITY = "vicinity"; // Place location
	public static String KEY_COUNT = "place_count"; // count
	public static String KEY_DISTANCE = "distance"; // distance
	public static String KEY_TELEPHONE = "telephone"; // phone number
	public static String KEY_TYPES = "typelist"; // type list
	public static String KEY_ORDER = "googleorder"; // google order
	public static String KEY_LIST_IMAGE = "listimage"; // list image location
	public static String KEY_LIST_DESC = "short_description";

	// Image lookup
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	// Set for each place inside populateList's loop; it only holds a value while one row is being
	// built.
	String currentImageUri;
	
	private AdView adView = null;
	private AdRequest adRequest = null;

	// Map lookup
	ListMap mapPlaces = new ListMap();

	// JSON
	ObjectMapper jsonMapper = new ObjectMapper();

	// Global application state
	protected MyGuruApplication appState;

	// Location search preferences
	protected String Types = "";
	protected String Keyword = "";
	// Compared in metres against place.score, which is in km. Zero or less turns the distance
	// filter off.
	protected long radius = 0;
	protected String textQuery = "";
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	protected String NextMenu = "";
	protected String ImageLocation = "";
	protected String SearchType = "nearby";
	// Forced to true in onCreate, so rows always show vicinity and never formatted_address.
	protected boolean bNearby = true;

	// Internet detector
	Boolean connected = false;

	// Alert Dialog Manager
	AlertDialogManager alertDialogManager = new AlertDialogManager();

	// Reads the search settings from the Intent, starts the background load and wires up the sort,
	// map and row-click handlers. With no connection it starts MainActivity and sets up none of
	// the list.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guru_list);

		// Ignore unknown JSON fields
		jsonMapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// Enable or disable Google Ad
		adView = (AdView) findViewById(R.id.adGuruListView);

		// Ads load only when the flavour allows them. Otherwise the view is GONE so it takes no
		// layout space.
		if (flavour.showsAds()) {
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					Log.d(LOG_TAG, "Ad Loaded ");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.d(LOG_TAG, "Ad failed to load ");
				}

				@Override
				public void onAdOpened() {

				}

				@Override
				public void onAdClosed() {

				}

				@Override
				public void onAdLeftApplication() {

				}

			});
		} else {
			adView.setVisibility(View.INVISIBLE);
			adView.setVisibility(View.GONE);
		}
		
		// Set up action bar
        actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

		// List for display
		listData = new ArrayList<HashMap<String, String>>();

		// Global application data
		appState = ((MyGuruApplication) getApplication());
		appState.incrementAdCount();
		placesCache = appState.getPlacesList();

		// get the parameters from the calling Activity
		Intent intent = getIntent();
		// getStringExtra returns null for a missing extra. populateList calls contains/equals on
		// Types, Keyword, PlaceName and TypeFilter, and doInBackground does the same on NextMenu,
		// so callers must supply all of them.
		Types = intent.getStringExtra("com.cynoria.guru.TYPE");
		Keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
		// Defaults to 25000 m (25 km) when the caller passes no radius.
		radius = intent.getLongExtra("com.cynoria.guru.RADIUS", 25000);
		Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
		PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
		TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
		NextMenu = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
		ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");
		Tracker t = ((MyGuruApplication) getApplication())
				.getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		t.setScreenName("a.GuruList." + Label);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Set up action bar subtitle
		actionBar.setTitle( "  " + Label );

		// Get search preferences
		SearchType = intent.getStringExtra("com.cynoria.guru.SEARCH_TYPE");
		bNearby = true;

		// Check for Internet connection
		connectionDetector = new ConnectionDetector(getApplicationContext());
		connected = connectionDetector.isConnectingToInternet();
		if (!connected) {
			// Launch main Guru screen
			Intent iNext = new Intent(this, MainActivity.class);
			iNext.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iNext);

		} else {
			// Connected

			// ListView
			guruListView = (ListView) findViewById(R.id.guruListView);
			// Pauses image loading while the list scrolls or flings, then resumes it when
			// scrolling stops.
			guruListView.setOnScrollListener(new PauseOnScrollListener(
					imageLoader, true, true));

			// user selection buttons
			showDistanceButton = (Button) findViewById(R.id.btn_show_distance);
			showRelevanceButton = (Button) findViewById(R.id.btn_show_relevance);
			showMapButton = (Button) findViewById(R.id.btn_show_map);
			showAlphaButton = (Button) findViewById(R.id.btn_show_alpha);

			// Load the places list in the background

			new PlacesTask().execute();

			// User selected to see the places on the map
			showMapButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					// Launch Map activity
					Intent iNext = new Intent(getApplicationContext(),
							OnMapActivity.class);
					// The user's location is passed as strings, not doubles.
					iNext.putExtra("user_latitude",
							Double.toString(appState.useLocation.getLatitude()));
					iNext.putExtra("user_longitude",
							Double.toString(appState.useLocation.getLongitude()));
					iNext.putExtra("com.cynoria.guru.LIST_LABEL", Label);
					iNext.putExtra("com.cynoria.guru.NEXT_ACTION", "LISTMAP");
					iNext.putExtra("com.cynoria.guru.FROM", "maglist");
					iNext.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
					iNext.putExtra("map_places", mapPlaces);
					iNext.putExtra("near_places", nearPlaces);
					startActivity(iNext);
				}

			});

			showRelevanceButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (fetchedPlaces == null) return;
					// Create a new data list
					listData = new ArrayList<HashMap<String, String>>();
					// populateList appends one marker per row, so the old markers are cleared
					// first. Otherwise each re-sort would add a second set. The same applies to
					// the distance and alphabetical buttons.
					if (mapPlaces != null && mapPlaces.items != null) {
						mapPlaces.items.clear();
					}
					// Sort results by relevance
					fetchedPlaces.sortByRelevance();
					populateList();
				}
			});

			showDistanceButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (fetchedPlaces == null) return;

					// Create  new data
					// list
					listData = new ArrayList<HashMap<String, String>>();
					if (mapPlaces != null && mapPlaces.items != null) {
						mapPlaces.items.clear();
					}
					// Sort by distance
					fetchedPlaces.sortByScore();
					populateList();
				}
			});

			showAlphaButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (fetchedPlaces == null) return;

					// Create a new data list
					listData = new ArrayList<HashMap<String, String>>();
					if (mapPlaces != null && mapPlaces.items != null) {
						mapPlaces.items.clear();
					}
					// Sort results alpha
					fetchedPlaces.sortByName();
					populateList();
				}
			});

			// Click event for each list item
			// ---------------------------------------------
			guruListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int itemIndex, long id) {

					// itemIndex indexes nearPlaces.results. This works because that list holds the
					// filtered places in exactly the order the rows were built. The "no places"
					// row has no action and opens nothing.
					if (nearPlaces.results.get(itemIndex).action == null) {
						return;
					}
					if (nearPlaces.results.get(itemIndex).action
							.equals("magdetail")) {
						Intent iNext = new Intent(getApplicationContext(),
								AdvertActivity.class);
						iNext.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(itemIndex).action);
						iNext.putExtra("com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(itemIndex).reference);
						iNext.putExtra("com.cynoria.guru.POSITION",
								itemIndex);
						iNext.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
						iNext.putExtra("near_places", nearPlaces);
						startActivity(iNext);
					} else if (nearPlaces.results.get(itemIndex).action
							.equals("url")) {
						Intent iNext = new Intent(getApplicationContext(),
								WebActivity.class);
						iNext.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(itemIndex).action);
						iNext.putExtra("com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(itemIndex).reference);
						iNext.putExtra("com.cynoria.guru.LIST_LABEL",
								nearPlaces.results.get(itemIndex).name);
						startActivity(iNext);
					} else if ((nearPlaces.results.get(itemIndex).action
							.equals("googledetail"))
							|| (nearPlaces.results.get(itemIndex).action
									.equals("googlepagedetail"))) {
						Intent iNext = new Intent(getApplicationContext(),
								DetailsActivity.class);
						iNext.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(itemIndex).action);
						iNext.putExtra("com.cynoria.guru.POSITION",itemIndex);
						iNext.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
						iNext.putExtra("near_places", nearPlaces);
						startActivity(iNext);
					} else {
						// Any action other than magdetail, url, googledetail or googlepagedetail
						// opens GuruDetailsActivity.
						Intent iNext = new Intent(getApplicationContext(),
								GuruDetailsActivity.class);
						iNext.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(itemIndex).action);
						iNext.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
						iNext.putExtra(
								"com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(itemIndex).next_menu_location);
						iNext.putExtra("com.cynoria.guru.POSITION",
								itemIndex);
						iNext.putExtra("near_places", nearPlaces);
						startActivity(iNext);
					}
				}
			});
		}
	}
	
	// Rebuilds nearPlaces, listData and the map markers from fetchedPlaces in its current sort
	// order. It applies, in order: the type, keyword, excluded-type, excluded-name, radius and
	// date-range filters. listData must be fresh before the call, because rows are appended to it.
	@SuppressLint("DefaultLocale")
	void populateList () {
		
		int ilocation = 0;
		String strLetter;
		PlotPoint plotPoint;
		String strTypes = "";

		// Places we are interested in

		String strTypeInput = "";
		boolean bRetain = true;
		String[] arrayPlaceName;

		// use types from calling Activity
		strTypeInput = Types;
		
		int iplacename = 0;
		
		// Is the place name blank
		if (PlaceName.contains("!")) {
			// "!" marks a name-exclusion list, and the first segment is ignored. For example
			// "x!bar!cafe" drops places whose names contain "bar" or "cafe", ignoring case. An
			// empty segment, as in "x!!cafe", matches every name.
			arrayPlaceName = PlaceName.split("\\!");
			iplacename = 1;
		} else {
			arrayPlaceName = new String[1];
			arrayPlaceName[0] = "";
			iplacename = 0;
		}

		List<String> placeNameList = Arrays.asList(arrayPlaceName);
		
		int itypes = 0; // no types to look for

		// "none" switches the required-type check off.
		if (!strTypeInput.equals("none")) {
			itypes = 1; // types to look for

		} else {
			itypes = 0; // no types to look for
		}
		
		// Check for multiple types
		boolean typesAND = false;
		// "+" means a place must carry every listed type. For example "a+b" keeps only places
		// having both a and b. "|" means any one listed type is enough.
		if (strTypeInput.contains("+")) {
			typesAND = true;
			strTypeInput = strTypeInput.replace("+", "|");
		}

		String[] arrayTypes;

		if (strTypeInput.contains("|")) {
			arrayTypes = strTypeInput.split("\\|");
		} else {
			arrayTypes = new String[1];
			arrayTypes[0] = strTypeInput;

		}

		List<String> typeList = Arrays.asList(arrayTypes);

		String[] arrayTypeFilter;

		int itypefilter = 0;

		// TypeFilter lists types to exclude: a place with any of them is dropped. "none" switches
		// this off.
		if (!TypeFilter.equals("none")) {
			itypefilter = 1; // types to look for
		} else {
			itypefilter = 0; // no types to look for
		}

		if (TypeFilter.contains("|")) {
			arrayTypeFilter = TypeFilter.split("\\|");
		} else {
			arrayTypeFilter = new String[1];
			arrayTypeFilter[0] = TypeFilter;

		}

		List<String> typeFilterList = Arrays.asList(arrayTypeFilter);
		int keywordtypes=0;
	
		// Add a Keyword Filter
		String strKeywordInput = "";
		strKeywordInput = Keyword;

		// Keyword follows the same rules as Types, but it is matched against place.keywords.
		if (!strKeywordInput.equals("none")) {
			keywordtypes = 1; // types to look for

		} else {
			keywordtypes = 0; // no types to look for
		}
		
		// Check for multiple keywords
		boolean keywordsAND = false;
		if (strKeywordInput.contains("+")) {
			keywordsAND = true;
			strKeywordInput = strKeywordInput.replace("+", "|");
		}

		String[] arrayKeywords;

		if (strKeywordInput.contains("|")) {
			arrayKeywords = strKeywordInput.split("\\|");
		} else {
			arrayKeywords = new String[1];
			arrayKeywords[0] = strKeywordInput;

		}

		List<String> keywordList = Arrays.asList(arrayKeywords);

		// Shared map from place.id to the resolved image URI. It is filled below from the first
		// photo.
		HashMap<String, String> listImages = appState.getListImages();

		// Allocate a new list of places from the fetchedPlaces list.
		nearPlaces = new PlacesList();
		nearPlaces.status = "OK";
		// Paging and attribution data carry over from the loaded list unchanged.
		nearPlaces.html_attributions = fetchedPlaces.html_attributions;
		nearPlaces.next_page_token = fetchedPlaces.next_page_token;

		// Scroll the list to the top
		guruListView.smoothScrollToPosition(0);

		// Create a list entry for each of the places
		for (Place place : fetchedPlaces.results) {
		
			// Skip list entries
			if (place.options != null) {
				// Entries whose options are "list" are never shown as rows.
				if (place.options.equals("list")) {
					continue;
				}
			}
					
			// Create a data record
			HashMap<String, String> map = new HashMap<String, String>();
			
			// Check for place types
			if (itypes != 0) {
				// The place should be of required types

				if (place.types != null) {
					// Check for the required types
					if (typesAND) {
						// Loop thru required types
						boolean typeFound;
						// bRetain == true here means "drop this place". Any required type the
						// place lacks sets it.
						bRetain = false;
						for (String stype : typeList) {
							typeFound = false;
							for (String sreplytypes : place.types) {
								if (sreplytypes.equals(stype)) {
									typeFound = true;
									break;
								}
							}
							if (typeFound == false) {
								bRetain = true;
								break;
							}
						}
					} else {
						// Loop thru place replytypes
						bRetain = true;
						// A place is kept once any of its types equals a listed type. A "none"
						// entry keeps every place.
						for (String stype : place.types) {
							// Loop thru required types
							for (String typeFilter : typeList) {
								if (typeFilter.equals("none")) {
									bRetain = false;
									break;
								} else if (typeFilter.equals(stype)) {
									bRetain = false;
									break;
								}
							}
							if (bRetain == false) {
								break;
							}
						}

					}

					// Check if data meets requirements
					if (bRetain == true) {
						// A place with null types is never dropped by the required-type check.
						continue;
					}
				}
			}
			
			// With keywords required, a place with null keywords is always dropped.
			if (keywordtypes != 0) {

				if (place.keywords == null) {
					// No entry
					continue;
				}
				// Check for the required types
				if (keywordsAND) {
					// Loop thru required types
					boolean typeFound;
					bRetain = false;
					for (String stype : keywordList) {
						typeFound = false;
						for (String sreplytypes : place.keywords) {
							if (sreplytypes.equals(stype)) {
								typeFound = true;
								break;
							}
						}
						if (typeFound == false) {
							bRetain = true;
							break;
						}
					}
				} else {
					// Loop thru place replytypes
					bRetain = true;
					for (String stype : place.keywords) {
						// Loop thru required types
						for (String typeFilter : keywordList) {
							if (typeFilter.equals("none")) {
								bRetain = false;
								break;
							} else if (typeFilter.equals(stype)) {
								bRetain = false;
								break;
							}
						}
						if (bRetain == false) {
							break;
						}
					}

				}

				// Check if data meets requirements
				if (bRetain == true) {
					continue;
				}
		
			}
			
			if (itypefilter > 0) {
				if (place.types != null) {
					bRetain = false;
					for (String stype : place.types) {
						// Loop thru required types
						for (String typeFilter : typeFilterList) {

							if (typeFilter.equals(stype)) {
								bRetain = true;
								break;

							}
						}
						if (bRetain == true) {
							break;
						}

					}

					// Check if a match was found.
					if (bRetain == true) {
						continue;

					}
				}
			}
			
			if (iplacename > 0) {
				// Counts entries so the first "!" segment is skipped. A match sets typeFound,
				// which here means the place is excluded.
				int placenamefound = 0;
				boolean typeFound = false;
				// The first entry is skipped
				for (String placeFilter : placeNameList) {
					typeFound = false;
					if (placenamefound == 0) {
						placenamefound++;
						continue;
					}
					if (place.name.toLowerCase().contains(
							placeFilter.toLowerCase())) {
						typeFound = true;
						break;
					}
					placenamefound++;
				}

				if (typeFound == true) {
					continue;
				}
			}
			
			if (radius > 0) {
				// score is truncated to whole km before the comparison. For example 25.9 km
				// becomes 25000 m, which is kept under the 25000 default.
				if (( ((long) place.score) * 1000 ) > radius) {
					continue;
				}
			}
			
			if ( (place.date_from != null ) &&  (place.date_to != null ) ) {
				// Both dates parse to midnight at the start of that day. A place shows only when
				// now lies between date_from and the end of date_to's day.
				SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd");
				Date date_from = new Date();
				Date date_to = new Date();
				Date date_now = new Date();
				try {
					date_from = dt.parse(place.date_from);
					date_to = dt.parse(place.date_to);
					if ( date_now.compareTo(date_from) < 0)  {
						continue;
					}
					if ( date_now.compareTo(new Date(date_to.getTime() + 24 * 60 * 60 * 1000L)) >= 0)  {
						continue;
					}					
				} catch (ParseException e) {
					// An unparseable date leaves the place in the list.
					e.printStackTrace();
				}
			}
			
			// Check for place types and build string
			if (place.types != null) {
				strTypes = "";
				int itypecount=0;
				for (String type : place.types) {

					// "establishment" is left out of the displayed type text.
					if (type.equals("establishment")) {
					} else {
						if (itypecount>0 ) {
							strTypes = strTypes + ", ";
						}
						itypecount++;
						// Each type name is looked up as a string resource of the same name, and
						// "?" stands in when none exists. For example
						// ["cafe","establishment","food"] becomes "<cafe label>, <food label>".
						int res = this.getResources().getIdentifier(type,
								"string", this.getPackageName());
						if (res > 0) {
							strTypes = strTypes + getResources().getString(res);
						} else {
							strTypes = strTypes + "?";
						}
					}
				}
			} else {
				strTypes = "";
			}

			// Count the number of places
			ilocation++;
			// showPlaces sets order to -1. The first build then numbers places by their filtered
			// position, and later re-sorts keep that number, so a place's list number and map
			// marker stay the same.
			if (place.order == -1) {
				place.order = ilocation - 1;
			}
			nearPlaces.results.add(place);

			// Add place name to the current list entry map.
			map.put(KEY_TYPES, strTypes);
			// "^" is quoted because it is a regex anchor. Unquoted, replaceAll would prepend "'"
			// instead of replacing the character.
			String regex = Pattern.quote("^");
			String strName = place.name.replaceAll(regex, "'");
			map.put(KEY_NAME, strName);

			// Add place vicinity to the current list entry map.
			if (bNearby) {
				if (place.vicinity != null) {
					map.put(KEY_VICINITY, place.vicinity);
				}
			} else {
				if (place.formatted_address != null) {
					map.put(KEY_VICINITY, place.formatted_address);
				}
			}

			// Add the list letter or number
			if (place.venue_id != null) {
				if (!place.venue_id.equals("")) {
					// A non-empty venue_id must be a decimal index within
					// Constants.LETTER_STRINGS.
					map.put(KEY_COUNT,Constants.LETTER_STRINGS[Integer.parseInt(place.venue_id)]);
				} else {
					strLetter = Integer.toString(place.order + 1);
					map.put(KEY_COUNT, strLetter);
				}
			} else {
				strLetter = Integer.toString(place.order + 1);
				map.put(KEY_COUNT, strLetter);
			}

			// Add distance into the current list entry map
			float fplace_miles = place.score;
			int preferences_selection = appState.preferences.distanceUnit;
			
			String distance;
			if ( preferences_selection == 1 ) {
				// Converts km to miles, e.g. 16.1 km gives "10.00 miles". The format uses the
				// default locale, so the decimal separator may be a comma.
				fplace_miles = fplace_miles / 1.61f;
				distance = (String.format("%.2f", fplace_miles)) + " miles";
			} else {
				distance = (String.format("%.2f", fplace_miles)) + " km";
			}
			
			map.put(KEY_DISTANCE, distance);

			// Add telephone into the current list entry map
			if (place.formatted_phone_number != null) {
				map.put(KEY_TELEPHONE,(String.format("Tel %s", place.formatted_phone_number)));
			} else {
				map.put(KEY_TELEPHONE, " ");
			}

			// Allocate and store an image location

			/*
			 * Check for a custom (downloaded) icon
			 */
			if ((place.icon != null) && !(place.icon.startsWith("not"))) {
				// Check asset
				if (place.icon.startsWith("asset")) {
					place.iconUri = place.icon;
					currentImageUri = place.iconUri;
				} else {

					// Check for leading slash
					if (place.icon.startsWith("/")) {
						// Add server root path
						String server_path = getString(R.string.server_path);
						place.iconUri = server_path + place.icon;
						// Create absolute URL
						currentImageUri = place.iconUri;
					} else if (place.icon.startsWith("http")) {
						place.iconUri = place.icon;
						// Create URL
						currentImageUri = place.iconUri;
					} else {
						currentImageUri = "assets://World/"
								+ place.icon;
						place.iconUri = currentImageUri;
					}

				}

			} else if (listImages.containsKey(place.id)) {
				// Check for a previous lookup
				currentImageUri = listImages.get(place.id);
				// Reuses a URI resolved from this place's photo on an earlier build.
				place.iconUri = currentImageUri;

			} else if (place.photos != null) {
				// Use the first photo
				if (place.photos.get(0).photo_reference.startsWith("asset")) {
					currentImageUri = place.photos.get(0).photo_reference;

				} else {
					// The first photo reference is resolved with the same prefix rules as the
					// icon.
					String server_path = getString(R.string.server_path);
					if ( ( place.photos.get(0).photo_reference.startsWith("http") )) { 
						currentImageUri = place.photos.get(0).photo_reference;	
					} else if ( place.photos.get(0).photo_reference.startsWith("/")) {
						currentImageUri = server_path
								+ place.photos.get(0).photo_reference;
					} else {
						currentImageUri = "assets://World/"
								+ place.photos.get(0).photo_reference;
					}

				}
				// Cache the image location
				listImages.put(place.id, currentImageUri);
				// Cached by place.id so later builds take the lookup branch above.
				place.iconUri = currentImageUri;

			} else {
				// set the blank image
				currentImageUri = "assets://blank.png";
			}
			// With the blank image, place.iconUri is left as it was. photoUri is always set.
			place.photoUri = currentImageUri;
			map.put(KEY_LIST_IMAGE, currentImageUri);

			// Save the data row into the list model for display
			listData.add(map);

			// Add short description
			if (place.short_description != null) {
				// "^" is stored in place of apostrophes and "#" in place of "£".
				String strDescription = place.short_description.replaceAll(Pattern.quote("^"), "'");
				strDescription = strDescription.replaceAll(Pattern.quote("#"), "£");
				
				map.put(KEY_LIST_DESC, strDescription);
			}

			// Pin the location on the map
			plotPoint = new PlotPoint();
			if (plotPoint != null) {
				plotPoint.latitude = place.geometry.location.lat;
				plotPoint.longitude = place.geometry.location.lng;
				// Allocate Marker details here
				plotPoint.title = place.name;
				plotPoint.snippet = place.name;
				plotPoint.category = place.vicinity;
				plotPoint.imageUrl = place.iconUri;
				// mapOrder and the number label both derive from order, so the marker matches
				// the list number.
				plotPoint.mapOrder = place.order;
				if (place.venue_id != null && !place.venue_id.equals("")) {
					// venue_id must be numeric and in range for MAP_LETTERS_ID. Otherwise the
					// index comes from order + 1 into MAP_NUMBERS_ID, which bounds how many places
					// can be shown.
					plotPoint.iconResource = Constants.MAP_LETTERS_ID[Integer.parseInt(place.venue_id)];
				} else {
					plotPoint.iconResource = Constants.MAP_NUMBERS_ID[place.order + 1];
				}
				if (mapPlaces != null) {
					if (mapPlaces.items != null) {
						mapPlaces.items.add(plotPoint);
					} else {
						mapPlaces.items = new ArrayList<PlotPoint>();
						mapPlaces.items.add(plotPoint);
					}
				}
			}
		}
		// It is possible that no location were stored in the list
		if (listData.isEmpty()) {
			// When every place is filtered out, a single placeholder row replaces the list, and
			// nearPlaces points at it so row index 0 still resolves.
			zeroResultPlaces = new PlacesList();
			emptyPlace = new Place();
			zeroResultPlaces.status = "ZERO_RESULTS";
			emptyPlace.name = "No places were found in your area.";
			emptyPlace.vicinity = "Guru is sorry!";
			emptyPlace.types.add(nearPlaces.status);
			zeroResultPlaces.results.add(emptyPlace);
			nearPlaces = zeroResultPlaces;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_NAME, emptyPlace.name);
			map.put(KEY_VICINITY, emptyPlace.vicinity);
			map.put(KEY_LIST_IMAGE, "assets://images/sad.png");					
			map.put(KEY_COUNT, "1");
			map.put(KEY_TYPES, "Categories: Nothing found");
			listData.add(map);
		}
		
		// Add the list data to the listView
		String[] from = new String[] { KEY_NAME, KEY_VICINITY, KEY_COUNT,
				KEY_DISTANCE, KEY_TELEPHONE, KEY_TYPES, KEY_LIST_DESC ,KEY_LIST_IMAGE  };

		// Must stay in the same order as from: each key fills the view at the same index.
		int[] to = new int[] { R.id.name, R.id.vicinity, R.id.place_count,
				R.id.distance, R.id.telephone, R.id.typelist, R.id.short_description, R.id.listimage };
	
		// Set up the ListView adapter
		listAdapter = new ImageAdapter(this, listData,
				R.layout.item_guru_list, from, to);

		// Displays places list in the ListView
		guruListView.setAdapter(listAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	           Intent iNext = new Intent(getApplicationContext(), GridActivity.class);
	            iNext.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
	            startActivity(iNext);
	        return true;	        
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	class ImageAdapter extends SimpleAdapter {
		public ImageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView imageView, String url) {
			imageLoader.displayImage(url, imageView);
		}
	}


	// Loads fetchedPlaces from the cache, the server, a full URL or an asset file, then computes
	// distances and builds the list on the UI thread.
	@SuppressLint("DefaultLocale")
	class PlacesTask extends AsyncTask<String, Object, String> {

		// Structure for JSON Text
		String jsonText = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MagazineListActivity.this);
			progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
			progressDialog.setIndeterminate(false);
			// Not cancellable, so the user waits until loading finishes.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... place) {

			String strLocationResult = null;

			// NextMenu selects the source: a cache hit, a "/" path under server_path, an "http"
			// URL, or otherwise an asset file under World/.
			if (placesCache.containsKey(NextMenu)) {
				fetchedPlaces = placesCache.get(NextMenu);
				fetchedPlaces.reset();

			} else if (NextMenu.startsWith("/")) {
				// load the place name

				// Allocate base URL
				String server_path = getString(R.string.server_path);

				// Build URL from base URL and JSON location
				String strUrl = server_path + NextMenu;

				GooglePlaces placeSearch = new GooglePlaces();
				try {
					// Start Place Search returning a new location list

					fetchedPlaces = placeSearch
							.searchGuru(strUrl);

					// Add new locations to the cache
					if (fetchedPlaces != null) {
						// Only successful loads are cached, so a failure is retried on the next
						// visit.
						placesCache.put(NextMenu, fetchedPlaces);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (NextMenu.startsWith("http")) {
				// load the place name

				// Allocate URL
				String strUrl = NextMenu;

				GooglePlaces placeSearch = new GooglePlaces();
				try {
					// Start Place Search returning a new location list

					fetchedPlaces = placeSearch.searchGuru(strUrl);


					// Add new locations to the cache
					if (fetchedPlaces != null) {
						placesCache.put(NextMenu, fetchedPlaces);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// The asset JSON may contain fields PlacesList lacks; onCreate set the mapper to
				// ignore them.
				String strMapJson = "World/" + NextMenu;

				try {

					// Read the JSON file from the assets folder
					BufferedReader br = new BufferedReader(
							new InputStreamReader(getAssets().open(strMapJson)));
					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						// Line breaks are dropped, which is harmless for JSON.
						jsonText += inputLine;
					}

					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					// Parse the JSON into a new location list
					fetchedPlaces = jsonMapper.readValue(jsonText,
							PlacesList.class);
					// Add new locations to the cache
					if (fetchedPlaces != null) {
						placesCache.put(NextMenu, fetchedPlaces);
					}
				} catch (JsonParseException ex) {
					ex.printStackTrace();
				} catch (JsonMappingException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
			// Always null. Results travel through the fetchedPlaces field, not the return value.
			return strLocationResult;
		}

		@Override
		protected void onPostExecute(String result) {
			showPlaces(result);
		}

		/**
		 * Dismisses the progress dialog and shows the fetched places
		 * */
		protected void showPlaces(String result) {
			// Dismissed before the list is built, on every path including errors.
			progressDialog.dismiss();
			// Updating UI from Background Thread
			runOnUiThread(new Runnable() {
				// showPlaces already runs on the UI thread, so this runs straight away.
				public void run() {
					/**
					 * Updating parsed Places into LISTVIEW
					 * */

					// Check for all possible status
					if (fetchedPlaces != null) {
						// Status = OK
						if (fetchedPlaces.status.equals("OK")) {

							// Successfully retrieved data from the server
							if (fetchedPlaces.results != null) {

								// loop through each place
								int iloop = 1;
								// distanceBetween writes the distance in metres to element 0. The
								// array needs at least one slot.
								float distanceHolder[] = new float[10];

								for (Place place : fetchedPlaces.results) {
									double latitude = place.geometry.location.lat; // latitude
									double longitude = place.geometry.location.lng; // longitude

									Location.distanceBetween(
											appState.useLocation.getLatitude(),
											appState.useLocation.getLongitude(),
											latitude, longitude, distanceHolder);
									float distance = distanceHolder[0];
									// score is the distance in km. The radius filter and the
									// distance label both rely on this.
									place.score = distance / 1000;

									// -1 lets populateList assign a fresh number from the new
									// order.
									place.order = -1;
									
									// Fill in missing details
									if (place.rowtype == null) {
										place.rowtype = "maglist";
									}

									if (place.action == null) {
										// A missing or "none" action becomes magdetail, which
										// opens AdvertActivity.
										place.action = "magdetail";
										
									} else {
										if (place.action.equals("none")) {
											place.action = "magdetail";
											
										}
									}
									if (place.relevance == null) {
										// The default relevance follows load order: "101" for the
										// first place, "102" for the second, and so on.
										String strRelevance = String.format(
												"%03d", iloop + 100);
										place.relevance = strRelevance;
									}
									if (place.place_id == null) {
										// When place_id is present, id and reference both take its
										// value.
										place.place_id = place.id;
										place.reference = place.reference;
									} else {
										place.id = place.place_id;
										place.reference = place.place_id;
									}

									iloop++;

								}
								// Relevance sort runs before the first build, so list numbers
								// follow relevance.
								fetchedPlaces.sortByRelevance();
								// Populate the list using the fetched data
								populateList();

							}

						} else if (fetchedPlaces.status.equals("ZERO_RESULTS")) {
							// Zero results found
							alertDialogManager.showAlertDialog(
									MagazineListActivity.this,
									"Guru",
									"Sorry no places found. Try to change the"
											+ " types of places",
									false);
						} else {
							alertDialogManager
									.showAlertDialog(MagazineListActivity.this,
											"Guru Error",
											fetchedPlaces.status, false);
						}
					} else {
						// fetchedPlaces stays null when loading or parsing threw.
						alertDialogManager.showAlertDialog(
								MagazineListActivity.this, "Places Error",
								"Failure to parse GooglePlaces", false);
					}

				}
			});
		}
	}
	
}
