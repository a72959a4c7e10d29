/*
 * Shows a filtered, sortable list of places for one menu entry, whose settings arrive as intent
 * extras. A background PlacesLoadTask fetches the PlacesList from the shared cache, a server path,
 * an absolute URL or a bundled asset. It then computes each place's distance from
 * appState.useLocation, normalises fields and applies the list's default sort. populateList turns
 * the shared places field into three parallel outputs: the visible row maps in listData, the
 * clicked-item list nearPlaces, and the map markers in listMap. The sort buttons re-sort places
 * and rebuild all three; a row click routes by the place's action to a web, detail, guru detail or
 * advert screen.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class GuruListActivity extends Activity {
	private static final String TAG = GuruListActivity.class.getSimpleName();
    // Progress dialog
    ProgressDialog progressDialog;
	
	// Places Listview
	ListView listView;
	
	// ListItems data
	ArrayList<HashMap<String, String>> listData;
	/**
	 * Bundle keys for each row's HashMap; populateList fills them and RemoteImageAdapter binds
	 * each one to the view id at the same index.
	 */
	public static String KEY_REFERENCE = "reference"; // id of the place
	public static String KEY_NAME = "name"; 
	public static String KEY_VICINITY = "vicinity"; 
	public static String KEY_COUNT = "place_count";
	public static String KEY_DISTANCE = "distance";
	public static String KEY_TELEPHONE = "telephone";
	public static String KEY_TYPES = "typelist";
	public static String KEY_ORDER = "googleorder";
	public static String KEY_LIST_IMAGE = "listimage";
	public static String KEY_LIST_DESC = "short_description";
	
	// Button
	Button btnShowMap;
	Button btnShowDistance;
	Button btnShowRelevance;
	Button btnShowAlpha;
	
	ActionBar actionBar;

	protected MyGuruApplication appState; 
	/**
	 * Maximum distance in metres; populateList drops places farther away, and zero or less turns
	 * the check off.
	 */
	protected long radius = 0;
	String imageUri;

	// boolean detect internet connection
	Boolean isConnected = false;
	ConnectionDetector connectionDetector;
	/**
	 * places holds every loaded result in its current sort order, while nearPlaces holds only the
	 * rows that passed the filters, in the same order as listData.
	 */
	PlacesList places;
	PlacesList nearPlaces;
	PlacesList emptyPlaces;
	Place emptyPlace;
	/**
	 * Taken from appState, so loaded lists are shared with later instances of this screen, keyed
	 * by the NextMenu location.
	 */
	HashMap<String,PlacesList> placesCache;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	/**
	 * Marker data handed to OnMapActivity; populateList only appends to its items, so callers
	 * clear it before a rebuild.
	 */
	ListMap listMap = new ListMap();

	// listview adaptor
	ListAdapter adapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private AdView adView = null;
	private AdRequest adRequest = null;
	ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Filter settings from the intent; "none" turns off the type, type filter and keyword checks
	 * in populateList.
	 */
	protected String Types = "";
	protected String Keyword = "";
	protected String textQuery = "";
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	protected String NextMenu = "";
	protected String ImageLocation = "";
	protected String SearchType = "nearby";
	protected boolean bNearby = true;
	
	/**
	 * Reads the list settings from the intent, sets up ads and analytics, and starts loading
	 * places only when a connection is present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guru_list);
		// Lets the asset JSON carry fields that PlacesList has no property for without failing the
		// parse.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		listData = new ArrayList<HashMap<String, String>>();
		
		appState = ((MyGuruApplication)this.getApplication());
		appState.incrementAdCount();
		
		// Shared with other screens through the application object, so cached lists outlive this
		// activity.
		placesCache = appState.getPlacesList();
		
		adView = (AdView)findViewById(R.id.adGuruListView);
		if (flavour.showsAds()){
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener()
		    {
		    	  public void onAdLoaded()
		    	  {
		    	    Log.d(TAG, "Ad Loaded ");
		    	  }
		    	  public void onAdFailedToLoad(int errorCode)
		    	  {
		    	    Log.d(TAG, "Ad failed to load ");
		    	  }
		    	  public void onAdOpened()
		    	  {
		    	  }
		    	  public void onAdClosed()
		    	  {
		    	  }
		    	  public void onAdLeftApplication()
		    	  {
		    	  }
		    });
		}	else {
			adView.setVisibility(View.INVISIBLE);
			adView.setVisibility(View.GONE);
		}
		
        Intent intent = getIntent();
        Types = intent.getStringExtra("com.cynoria.guru.TYPE");
        Keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
        // The default of 25000 means a 25 km cut-off when the caller gives no radius.
        radius = intent.getLongExtra("com.cynoria.guru.RADIUS",25000);
        Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
        PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
        TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
        NextMenu = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
        ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");
        
		// Get tracker.
		Tracker t = ((MyGuruApplication)getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		// Where path is a String representing the screen name.
		t.setScreenName("a.GuruList." + Label);

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
        
        actionBar.setTitle("  " + Label);

        SearchType = intent.getStringExtra("com.cynoria.guru.SEARCH_TYPE");
		bNearby = true;
		
		connectionDetector = new ConnectionDetector(getApplicationContext());
        isConnected = connectionDetector.isConnectingToInternet();
        // Without a connection the user is sent back to MainActivity, and none of the list views
        // or click handlers are set up.
        if (isConnected == false){
    		Intent i = new Intent(this, MainActivity.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
        } else {
            listView = (ListView) findViewById(R.id.guruListView);
            // Pauses image loading while the list scrolls or flings, so row images are not fetched
            // for rows that fly past.
            listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
            btnShowDistance = (Button) findViewById(R.id.btn_show_distance);
            btnShowRelevance = (Button) findViewById(R.id.btn_show_relevance);
            btnShowMap = (Button) findViewById(R.id.btn_show_map);
            btnShowAlpha = (Button) findViewById(R.id.btn_show_alpha);
    		
    		// Runs asynchronously; places stays null until it finishes, which is why every button
    		// handler checks for null first.
    		new PlacesLoadTask().execute();
    		
    		// Load map on button click event
    		btnShowMap.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				// The map button does nothing until the first load has produced places.
    				if (places != null){
	    			// Map activity
	    				Intent i = new Intent(getApplicationContext(),OnMapActivity.class);
	    				// Sending user current geo location
	    				i.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
	    				i.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
	    				// passing near places to map activity
	    				i.putExtra("com.cynoria.guru.LIST_LABEL", Label);
	    				i.putExtra("com.cynoria.guru.NEXT_ACTION", "LISTMAP");
	    				i.putExtra("com.cynoria.guru.FROM", "gurulist");
	    				i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
	    				// listMap and nearPlaces reflect the current filtered, sorted list, so the
	    				// map shows the same rows as the list.
	    				i.putExtra("map_places", listMap);
	    				i.putExtra("near_places", nearPlaces);
	    				// staring activity
	    				startActivity(i);
    				}
    			}
    		});
    		
    		btnShowRelevance.setOnClickListener( new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				// The three sort handlers share one pattern: start a fresh listData and clear
    				// the markers, because populateList appends to both, then re-sort and rebuild.
    				if (places == null) return;
    				// Remove items from listData
    				listData = new ArrayList<HashMap<String, String>>();
    				if (listMap != null && listMap.items != null){
    					listMap.items.clear();
    				}
    	    		// Row numbers don't change on re-sort, because populateList only numbers
    	    		// places whose order is still -1, which is set only at load time.
    	    		places.sortByRelevance();
    	    		populateList();
    			}
    		});
    		
    		btnShowDistance.setOnClickListener( new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
	    			if (places == null) return;
	    			// Remove items from listData
	    			listData = new ArrayList<HashMap<String, String>>();
    				if (listMap != null && listMap.items != null){
    					listMap.items.clear();
    				}
	    			places.sortByScore();
    	    		populateList();
    			}
    		});
    		
    		btnShowAlpha.setOnClickListener( new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
	    			if (places == null) return;
	    			// Remove items from listData
	    			listData = new ArrayList<HashMap<String, String>>();
    				if (listMap != null && listMap.items != null){
    					listMap.items.clear();
    				}
	    			places.sortByName();
    	    		populateList();
    			}
    		});
    		
    		// On item click event
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
    			// position indexes nearPlaces.results, which populateList fills in the same order
    			// as listData, so row and place line up; the no-results placeholder row has no
    			// action and falls through to the default.
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position,
    					long id) {
    				
    				// default action is detail
    				if (nearPlaces.results.get(position).action == null){
    					nearPlaces.results.get(position).action = "detail";
    				}
    				// "url" opens WebActivity and passes the place's reference as the page
    				// location.
    				if (nearPlaces.results.get(position).action.equals("url")){
    					Intent i = new Intent(getApplicationContext(), WebActivity.class);
    					i.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(position).action);

    					i.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(position).reference);
    					i.putExtra("com.cynoria.guru.LIST_LABEL", nearPlaces.results.get(position).name);
    					startActivity(i);
    				} else if (nearPlaces.results.get(position).action.equals("googledetail") || nearPlaces.results.get(position).action.equals("googlepagedetail")){
    					Intent i = new Intent(getApplicationContext(), DetailsActivity.class);
    					i.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(position).action);
    					i.putExtra("com.cynoria.guru.POSITION", position);
    					i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
    					i.putExtra("near_places", nearPlaces);
    					startActivity(i);
    				} else if (nearPlaces.results.get(position).action.equals("detail") || nearPlaces.results.get(position).action.equals("gurupage") || nearPlaces.results.get(position).action.equals("gurupagedetail") ){
    					Intent i = new Intent(getApplicationContext(), GuruDetailsActivity.class);
    					i.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(position).action);
    					i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
    					i.putExtra("com.cynoria.guru.NEXTMENULOCATION", nearPlaces.results.get(position).next_menu_location);
    					i.putExtra("com.cynoria.guru.POSITION", position);
    					i.putExtra("near_places", nearPlaces);
    					// Starting the activity
    					startActivity(i);
    				} else if (nearPlaces.results.get(position).action.equals("magdetail") ){
    					Intent i = new Intent(getApplicationContext(), AdvertActivity.class);
    					i.putExtra("com.cynoria.guru.NEXT_ACTION", nearPlaces.results.get(position).action);
    					i.putExtra("com.cynoria.guru.POSITION", position);
    					i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
    					i.putExtra("near_places", nearPlaces);
    					startActivity(i);
    				} 
    			}
		    });
        }
	}
    	
	/**
	 * Ads are only paused when this build shows them and the view exists.
	 */
	@Override
	public void onPause(){ 
		// pause the ad when ads are shown
		if (flavour.showsAds() && (adView != null)){
			adView.pause();
		}
		super.onPause(); 
	}
	
	@Override
	protected void onResume() {
		if (flavour.showsAds() && (adView != null)){
			adView.resume();
		}
		super.onResume();
	}
	
	/**
	 * Rebuilds the list rows, nearPlaces and map markers from places in its current order. It
	 * requires places to be loaded and Types, Keyword, PlaceName and TypeFilter to be non-null. A
	 * place survives only if it passes, in order, the type check, the type exclusion, the keyword
	 * check, the name exclusion and the radius check.
	 */
	void populateList(){
		
		boolean bSelected;
		String typeRow;
		typeRow = Types;
		String keywordRow;
		keywordRow = Keyword;
		String nameFilterRow;
		nameFilterRow = PlaceName;
		// nearPlaces is replaced on each call, so a row click always uses the latest filtered
		// list.
		nearPlaces = new PlacesList();
		nearPlaces.status = "OK";
		nearPlaces.html_attributions = places.html_attributions;
		nearPlaces.next_page_token = places.next_page_token;
		// check for filters
		List<String> toFind = new ArrayList<String>();
		boolean hasFilter;
		// PlaceName holds exclusion words after "!": "x!club!bar" splits to [x, club, bar], and
		// the first piece is skipped below, so names containing club or bar are dropped.
		if (nameFilterRow.contains("!") == false){
			toFind.add("");
			hasFilter = false;
		} else {
			toFind = Arrays.asList(nameFilterRow.split("\\!"));
			hasFilter = true;
		}
    	// types selection
		List<String> allTypes = new ArrayList<String>();
		List<String> allTypeFilters = new ArrayList<String>();
		List<String> allKeywords = new ArrayList<String>();
		boolean hasTypes;
		boolean hasTypeFilter;
		boolean hasKeywords;
		boolean allowNone = true;
		boolean allowNoneKeywords = true;
		boolean typeChk = true;
		boolean keywordChk = true;

		if (typeRow.equals("none"))
			hasTypes = false;
		else {
			hasTypes = true;
			// "+" means a place must have all the listed types: "cafe+bar" becomes [cafe, bar] and
			// needs both, while "cafe|bar" needs only one.
			if (typeRow.contains("+")){
				allowNone = false;
				typeRow = typeRow.replace("+", "|");
			}
			if (typeRow.contains("|") == false)
				allTypes.add(typeRow);
			else
				allTypes = Arrays.asList(typeRow.split("\\|"));
		}
		// type filter
		if (TypeFilter.equals("none"))
			hasTypeFilter = false;
		else {
			// Type filter entries exclude: a place with any of these types is dropped.
			hasTypeFilter = true;
			if (TypeFilter.contains("|") == false)
				allTypeFilters.add(TypeFilter);
			else 
				allTypeFilters = Arrays.asList(TypeFilter.split("\\|"));
		}
		// if keyword(s) selected per item
		if (keywordRow.equals("none"))
			hasKeywords = false;
		else {
			hasKeywords = true;
			// Keywords use the same "+" (all) and "|" (any) rules as types.
			if (keywordRow.contains("+")){
				allowNoneKeywords = false;
				keywordRow = keywordRow.replace("+", "|");
			}
			if (keywordRow.contains("|") == false)
				allKeywords.add(keywordRow);
			else 
				allKeywords = Arrays.asList(keywordRow.split("\\|"));
		}

		// Image URIs already resolved for each place id, shared through appState and added to
		// below.
		HashMap<String,String> listImages = appState.getListImages();

		// Returns to the top, because the rows are about to be replaced.
		listView.smoothScrollToPosition(0);
		
		// Counts the rows accepted so far, starting at -1, so the first accepted place gets number
		// 0.
		int num = -1;
		// looping through all the places
		for (Place p : places.results) {
			String cat = "";
			
			bSelected = true;
			HashMap<String, String> map = new HashMap<String, String>();
			
			// filter on types or keywords
			if (hasTypes == true && (p.types != null)){
				// Places with no types skip the type check entirely and stay selected.
				int x;
				// All-of mode: x becomes 1 as soon as one wanted type is missing from the place.
				if (allowNone == false){
					x = 0;
					for (String t : allTypes) {
						typeChk = false;
						for (String s : p.types) {
							if (s.equals(t)) {
								typeChk = true;
								break;
							}
						}
					    if (typeChk == false){
					    	x = 1;
					        break;
					    }
					}
				} else {
					// Any-of mode: x starts at 1 and becomes 0 on the first matching type, or at
					// once if the list contains "none".
					x = 1;
	    			for (String s : p.types) {
					    for (String t : allTypes) {
					    	if (t.equals("none")){
					    		x = 0;
					    		break;
					    	} else if (t.equals(s)) {
					    		x = 0;
					    		break;
					    	}
					    }
					    if (x == 0)
					    	break;
					}
				}
				if (x == 1)
					bSelected = false;
			}
			if (bSelected == true && (hasTypeFilter == true && (p.types != null))){
				// x becomes 1 when any of the place's types appears in the exclusion list.
				int x = 0;
    			for (String s : p.types) {
				    for (String t : allTypeFilters) {
				    	if (t.equals(s)) {
				    		x = 1;
				    		break;
				    	}
				    }
				}
    			if (x == 1)
    				bSelected = false;
			}
			if (bSelected == true && (hasKeywords == true)){
				// With keywords required, a place without a keywords list is always dropped,
				// unlike the type check.
				if (p.keywords != null){
					int x;
					if (allowNoneKeywords == false){
						x = 0;
						for (String t : allKeywords) {
							keywordChk = false;
							for (String s : p.keywords) {
								if (s.equals(t)) {
									keywordChk = true;
									break;
								}
							}
							if (keywordChk == false){
								x = 1;
								break;
							}
						}
					} else {
						x = 1;
		    			for (String s : p.keywords) {
						    for (String t : allKeywords) {
						    	if (t.equals("none")){
						    		x = 0;
						    		break;
						    	} else if (t.equals(s)) {
						    		x = 0;
						    		break;
						    	}
						    }
						    if (x == 0)
						    	break;
						}
					}
					if (x == 1)
						bSelected = false;
					} else {
    					bSelected = false;
					}	
			} 
			if (bSelected == true && hasFilter == true){
				// now apply filter over the top
				int a = 0;
				for (String t : toFind){
					if (a == 0){
						a += 1;
						continue;
					} else if (p.name.toLowerCase().contains(t.toLowerCase())){
						bSelected = false;
						break;
					}
					a += 1;
				}
			}
			// The cast applies to score before multiplying, so distance is cut to whole km: with a
			// 2500 m radius, score 2.9 gives 2000 and stays, while 3.1 gives 3000 and is dropped.
			if (bSelected == true && radius > 0){
				// now apply distance, truncated to whole kilometres
				if ((long)p.score*1000 > radius)
					bSelected = false;
			}
			if (bSelected == true){
				// set place types
				if (p.types != null){
					// y counts the labels added so far, so the ", " separator goes only between
					// labels.
					int y = 0;
	    			for (String t : p.types) {
	    				if (t.equals("establishment") || t.equals("point_of_interest")){
	    					// skip these
	    				} else {
		    				if (y != 0)
		    					cat += ", ";
			    			y += 1;
	    					// Each type name is looked up as a string resource of the same name; a
	    					// missing one adds a single space instead.
	    					int resourceId = getResources().getIdentifier(t, "string", getPackageName());
	    					cat += (resourceId > 0 ? getResources().getString(resourceId) : " ");
	    				}
	    			}
				}
				
				// able to add place to list
				num = num + 1;
				// set list position if not already set
				if (p.order == -1)
					p.order = num;
				// add place to working list
				nearPlaces.results.add(p);
				// Adding place type into list
				map.put(KEY_TYPES, cat);
				// Adding name/place type into HashMap key => value
				String name = p.name.replaceAll(Pattern.quote("^"), "'");
				// Each "^" in the name is shown as an apostrophe.
				map.put(KEY_NAME, name);
				// bNearby is set true in onCreate, so vicinity is used rather than
				// formatted_address.
				if (bNearby){
					// Adding a place vicinity no need to do this for full search
					if (p.vicinity != null)
					  map.put(KEY_VICINITY, p.vicinity);
				} else {
					if (p.formatted_address != null)
						  map.put(KEY_VICINITY, p.formatted_address);
				}
				// put list order letter or number into hashmap
				if (p.venue_id != null){
					// A non-empty venue_id is parsed as an index into Constants.LETTER_STRINGS for
					// the row label; otherwise the row shows order + 1, so order 0 reads "1".
					if (!p.venue_id.equals(""))
					    map.put(KEY_COUNT, Constants.LETTER_STRINGS[Integer.parseInt(p.venue_id)]);
					else
					    map.put(KEY_COUNT, Integer.toString(p.order + 1));
				} else {
					map.put(KEY_COUNT, Integer.toString(p.order + 1));
				}
				// format distance in user selected unit of measurement e.g. KM or Mi
				String distance;
				float miles;
				float dist_val = p.score;
				// score is kilometres; with unit 1, 8.05 km / 1.61 shows as "5.00 miles",
				// otherwise "8.05 km".
				if (appState.preferences.distanceUnit 
						== 1){
					// convert kilometers to miles
					miles = dist_val / 1.61f;
					distance = String.format("%.2f", miles) + " miles";
				} else
					distance = String.format("%.2f", dist_val) + " km";
				map.put(KEY_DISTANCE, distance);
		    	// A single space keeps the telephone view filled when there is no number.
		    	if (p.formatted_phone_number != null){
				    map.put(KEY_TELEPHONE, String.format("Tel %s",p.formatted_phone_number));
		    	} else {
			    	map.put(KEY_TELEPHONE, " ");
		    	}
		    	// Icon prefixes: "asset" and "http" are used as they are, "/" is joined to the
		    	// server path, and any other name is read from the World assets folder; an icon
		    	// starting with "not" is skipped.
		    	if (p.icon != null && p.icon.startsWith("not") == false){
		    		if (p.icon.startsWith("asset"))
		    			p.iconUri = p.icon;
		    		else if (p.icon.startsWith("/"))
		    			p.iconUri = getString(R.string.server_path) + p.icon;
		    		else if (p.icon.startsWith("http"))
		    			p.iconUri = p.icon;
		    		else
		    			p.iconUri = "assets://World/" + p.icon;
		    		imageUri = p.iconUri;
		    	} else if (listImages.containsKey(p.id)) {
		    		// Falls back to a URI resolved for this place id on an earlier pass or screen.
		    		imageUri = listImages.get(p.id);
		    		p.iconUri = imageUri;
		    	} else if (p.photos != null){
		    		// Only the first photo is used, with the same prefix rules as icons, and the
		    		// result is cached by place id for later calls.
		    		if (p.photos.get(0).photo_reference.startsWith("asset"))
		    			imageUri = p.photos.get(0).photo_reference;
		    		else {
			    		String path = getString(R.string.server_path);
			    		if (p.photos.get(0).photo_reference.startsWith("http") == true)
			    			imageUri = p.photos.get(0).photo_reference;
			    		else if (p.photos.get(0).photo_reference.startsWith("/"))
			    			imageUri = path + p.photos.get(0).photo_reference;
			    		else
			    			imageUri = "assets://World/" + p.photos.get(0).photo_reference;
		    		}
		    		listImages.put(p.id, imageUri);
		    		p.iconUri = imageUri;
		    	} else {
		    		// Places without an icon, cached image or photos get the blank asset, and no
		    		// iconUri is set for them.
		    		imageUri = "assets://blank.png";
		    	}
		    	// imageUri is a field reused across iterations; each branch above sets it before
		    	// it is read here.
		    	p.photoUri = imageUri;
		    	map.put(KEY_LIST_IMAGE, imageUri);
			    listData.add(map);
			    
				// The map is already in listData, so adding the description here still reaches the
				// row.
				if (p.short_description != null){
					String desc = p.short_description.replaceAll(Pattern.quote("^"), "'");
				    // "^" becomes an apostrophe and "#" becomes the pound sign in descriptions.
				    desc = desc.replaceAll(Pattern.quote("#"), "\u00A3");
				    map.put(KEY_LIST_DESC, desc);
				}
		    	
				// add selected item to map list data
				PlotPoint item = new PlotPoint();
				if (item != null){
					// add point to map data
					item.latitude = p.geometry.location.lat;
					item.longitude = p.geometry.location.lng;
					item.title = p.name;
					item.snippet = p.vicinity;
					item.imageUrl = p.iconUri; // (can be icon or photo)
					item.mapOrder = p.order;
					// The marker icon uses the same letter-or-number choice as the row label, with
					// the number array indexed by order + 1.
					if (p.venue_id != null && !p.venue_id.equals(""))
						item.iconResource = Constants.MAP_LETTERS_ID[Integer.parseInt(p.venue_id)];
					else
						item.iconResource = Constants.MAP_NUMBERS_ID[p.order + 1];
					// Creates the marker list on first use, so a ListMap without items still gets
					// markers.
					if (listMap != null){
						if (listMap.items != null)
							listMap.items.add(item);
						else {
							listMap.items = new ArrayList<PlotPoint>();
							listMap.items.add(item);
						}
					}	
				}
			} 
		}
		// With no row left after filtering, one placeholder row is shown, and nearPlaces becomes a
		// single placeholder place so a click still finds an entry at position 0.
		if (listData.isEmpty()){
			// if no items add a placeholder row
			emptyPlaces = new PlacesList();
			emptyPlace = new Place();
			emptyPlaces.status = "ZERO_RESULTS";
			emptyPlace.name = "No places were found in your area."; 
			emptyPlace.vicinity = "Guru is sorry!"; 
			// Records the status of the discarded filtered list, which is always "OK" here.
			emptyPlace.types.add(nearPlaces.status);
			emptyPlaces.results.add(emptyPlace);
			nearPlaces = emptyPlaces;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_NAME, emptyPlace.name);
			map.put(KEY_VICINITY, emptyPlace.vicinity);
			map.put(KEY_LIST_IMAGE, "assets://images/sad.png");
			map.put(KEY_COUNT, "1");
			String cat = "Categories: Nothing found";
			map.put(KEY_TYPES, cat);
			listData.add(map);
		}
		// Each key in the from array feeds the view id at the same index in the to array;
		// KEY_LIST_IMAGE feeds the ImageView through setViewImage.
		adapter = new RemoteImageAdapter(this, listData,
				R.layout.item_guru_list, new String[]{KEY_NAME, KEY_VICINITY, KEY_COUNT, KEY_DISTANCE, 
						KEY_TELEPHONE, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE}, 
		new int[] { R.id.name, R.id.vicinity, R.id.place_count, R.id.distance, R.id.telephone, R.id.typelist, R.id.short_description, R.id.listimage});
		// Adding data into listview
		listView.setAdapter(adapter);
	}
	
	  class RemoteImageAdapter extends SimpleAdapter {
	    public RemoteImageAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
	        String[] from, int[] to) {
	      super(context, data, resource, from, to);
	    }

	    /**
	     * SimpleAdapter passes each ImageView's string value here; the loader fetches it
	     * asynchronously and caches it.
	     */
	    @Override
	    public void setViewImage(ImageView v, String url) {
	      imageLoader.displayImage(url, v);
	    }
	  }
	
	/**
	 * Loads places off the main thread in doInBackground, then shows them in onPostExecute; the
	 * dialog opened in onPreExecute is dismissed in showResults.
	 */
	class PlacesLoadTask extends AsyncTask<String, String, String> {
		/**
		 * Collects the asset file's lines; they are joined with no line breaks, which JSON doesn't
		 * need.
		 */
		String jsonText = "";
		
		 @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        // A dialog that can't be cancelled blocks the screen until loading ends.
		        progressDialog = new ProgressDialog(GuruListActivity.this);
		        progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
		        progressDialog.setIndeterminate(false);
		        progressDialog.setCancelable(false);
		        progressDialog.show();
		    }

		    /**
		     * Fills places from one of four sources chosen by NextMenu, and caches any non-null
		     * result under NextMenu. On failure places keeps its earlier value, which is null on
		     * first load, and showResults reports the error.
		     */
		    protected String loadPlaces(String... args) {
		    	
		    	// A cached list is reused without fetching again; reset is called on it first.
		    	if (placesCache.containsKey(NextMenu)){
		    		places = placesCache.get(NextMenu);
		    		places.reset();
		    	} else if (NextMenu.startsWith("/")) {
		    		// A leading "/" marks a path on the app's server, so the server_path resource
		    		// is put in front.
		    		String path = getString(R.string.server_path);
		    		String url = path + NextMenu;
		        	GooglePlaces googlePlaces = new GooglePlaces();
		        	try {
	
		                // get the places by next menu location
		                places = googlePlaces.searchGuru(url);
	
		                if (places != null){
		                	placesCache.put(NextMenu, places);
		                }

		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}

		    	} else if (NextMenu.startsWith("http")) {
		    		// A full http or https URL is fetched as given.
		    		String url = NextMenu;
		        	GooglePlaces googlePlaces = new GooglePlaces();
		        	try {
	
		                // get the places by next menu location
		                places = googlePlaces.searchGuru(url);
	
		                if (places != null){
		                	placesCache.put(NextMenu, places);
		                }

	
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
	    			// Any other value names a JSON file under the bundled World assets folder.
	    			String path = "World/" + NextMenu;
		    		// this assumes asset location
			    	try { 
			    	    // The asset reader is closed only when reading succeeds; on an IOException
			    	    // jsonText stays partly or fully empty and the parse below fails.
			    	    BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(path))); 
			    	    String line = reader.readLine();
			    	    while (line != null) { 
			    	    	jsonText = jsonText + line;
			    	        line = reader.readLine();
			    	    }
			    	    reader.close(); 
			    	} catch (IOException e) { 
			    	    e.printStackTrace(); 
			    	}
				    // A failed parse leaves places unchanged and caches nothing.
				    try {
			            // parse the places from the asset
						places = objectMapper.readValue(jsonText, PlacesList.class);
						if (places != null){
		                	placesCache.put(NextMenu, places);
		                }
				    } catch (JsonParseException e) {
						e.printStackTrace();
			    	} catch (JsonMappingException e) {
						e.printStackTrace();
			    	} catch (IOException e) {
						e.printStackTrace();
			    	}		    	
	    		}
		    	// The return value is unused; results reach the UI through the places field.
		    	return null;
		    }
 
		    /**
			 * After completing background task dismiss the progress dialog and
		     * show the data in UI
		     */
		    protected void showResults(String file_url) {
		        // dismiss the dialog after loading the places
		    	progressDialog.dismiss();
		        // updating UI from Background Thread
		        runOnUiThread(new Runnable() {
		            // runOnUiThread runs this at once, since onPostExecute is already on the main
		            // thread.
		            public void run() {
		                /**
		                 * Updating parsed Places into LISTVIEW
		                 * */
			            	// Get json response status
			                if (places!=null)
			                {
	                			// Any status other than "OK" or "ZERO_RESULTS" is shown to the
	                			// user as the alert text.
	                			if (places.status.equals("OK"))
	                			{
	            			        // Successfully got places
	            			        if (places.results != null)
	            			        {
	            			    		// distanceBetween writes the distance in metres to index
	            			    		// 0; the array is reused for every place.
	            			    		float[] results = new float[10];
	            			        	// update list object
	            			        	int counter = 1;
	            			        	String tempNo;
										for (Place p : places.results) {
											 // Latitude and Longitude
											double lat = p.geometry.location.lat;
											double lng = p.geometry.location.lng;
											// get distance to place
											Location.distanceBetween(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), lat, lng, results);
											// score becomes the distance in km, which drives the
											// distance sort, the radius check and the distance
											// label.
											p.score = results[0]/1000; // distance in km

											// -1 marks the place as unnumbered so the next
											// populateList numbers it by its position in the
											// sorted, filtered list.
											p.order = -1;
											
											if (p.options == null)
												p.options = "list";
											if (p.rowtype == null)
												p.rowtype = "gurulist";
											if (p.action == null){
												p.action = "detail";
											} else {
												if (p.action.equals("none"))
													p.action = "detail";
											}
											if (p.relevance == null){
	    										// Missing relevance becomes 100 plus the place's
	    										// position, so the third place gets "103"; a given
	    										// relevance is zero-padded, so "7" becomes "007".
	    										tempNo = String.format("%03d", (100 + counter));
	    										p.relevance = tempNo;
											} else {
												// A relevance that isn't an integer throws
												// NumberFormatException here, on the main thread.
												int g = Integer.parseInt(p.relevance);
												tempNo = String.format("%03d", g);
												p.relevance = tempNo;
											}
											// Without place_id the place keeps its own id; with
											// one, both id and reference take its value, so later
											// lookups use a single identifier.
											if (p.place_id == null){
												p.place_id = p.id;
												p.reference = p.reference;
											} else {
												p.id = p.place_id;
												p.reference = p.place_id;
											}
											counter += 1;
										}
										// Missing, empty or unknown default_order sorts by
										// distance; only "relevance" and "name" pick other orders.
										if (places.default_order != null){
											if (places.default_order.isEmpty()){
												places.sortByScore();
											} else if (places.default_order.equals("relevance")){
												places.sortByRelevance();
											} else if (places.default_order.equals("distance")){
												places.sortByScore();
											} else if (places.default_order.equals("name")){
												places.sortByName();
											} else {
												places.sortByScore();
											}
										} else {
											places.sortByScore();
										}
	                					// plot the new sorted result set
	                					populateList();
	            			        }
		                		} else if (places.status.equals("ZERO_RESULTS")){
			                		// Zero results found
				                	alertDialogManager.showAlertDialog(GuruListActivity.this, "Guru", "Sorry no places found. Try to change the types of places", false);
	            			    } else {
	            			        // any other status of what went wrong
				                	alertDialogManager.showAlertDialog(GuruListActivity.this, "Guru Error", places.status, false);
	            			    }
			                } else {
			                	// Shown when every load path left places null.
			                	alertDialogManager.showAlertDialog(GuruListActivity.this, "Places Error", "Failure to parse GooglePlaces", false);
			                }
		            }
		        });
		    }
		    
		/**
		 * Runs on a worker thread; it only sets places and the cache and touches no views.
		 */
		@Override
	    protected String doInBackground(String... args) {
		    return loadPlaces(args);
		} 
		/**
		 * Runs on the main thread after loading ends.
		 */
		@Override
	    protected void onPostExecute(String file_url) {
		    showResults(file_url);
		} 
	}

	/**
	 * The action bar's home arrow opens GridActivity at the app's home menu instead of going back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
            Intent i = new Intent(getApplicationContext(),GridActivity.class);
            i.putExtra("com.cynoria.guru.NEXT_MENU",appState.homeMenu);
            startActivity(i);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
}
