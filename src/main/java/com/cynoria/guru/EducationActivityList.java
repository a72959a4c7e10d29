/*
 * Shows the schools near the user as a list that can be re-sorted, shown on a map or opened into a
 * details screen. onCreate reads the search settings from the launching intent and starts
 * EducationLoadTask. Its fetchEducationData runs off the UI thread and fills the shared `lists`:
 * it pages through the school search, filters by phase, keeps the first fifteen after a distance
 * sort and tries to pair each school with a Google place. onPostExecute then calls populateList on
 * the UI thread. populateList builds the row maps, gives every item a place and fills mapPlaces.
 * The row-click handler relies on that, because it reads item.place for every item.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EducationActivityList extends Activity {

	// All static variables
	public static String KEY_REFERENCE = "reference"; // id of the place
	/**
	 * These keys name the fields of each row map built in populateList; the adapter there binds
	 * name, vicinity, count, distance, local authority, types and image to the item layout's
	 * views, in the order of its from and to arrays.
	 */
	public static String KEY_NAME = "name"; // name of the place
	public static String KEY_LA = "local_authority"; // local authority of the place
	public static String KEY_VICINITY = "vicinity"; // Place area name
	public static String KEY_COUNT = "place_count"; // count name of the place
	public static String KEY_DISTANCE = "distance"; // distance to the place
	public static String KEY_TYPES = "typelist"; // categories of the place
	public static String KEY_ORDER = "order"; // order to the place
	public static String KEY_LIST_IMAGE = "listimage";	// image to show in list

	/**
	 * fetchEducationData compares the keyword extra with these four strings to choose the phase
	 * filter and the search radius, for example primary gives 3 km and further gives 5 km; the
	 * keyword is also sent as-is to searchEducation.
	 */
	public static String nursery = "?typeOfEstablishment.label=EY Setting"; 
	public static String primary = "?phaseOfEducation.label=Primary"; 
	public static String secondary = "?phaseOfEducation.label=Secondary"; 
	public static String further = "?typeOfEstablishment.label=Further Education"; 

	// Geolocation
	protected MyGuruApplication appState;
	
	// List view
	ListView listView;

	// Listview Adapter
	ListAdapter adapter;
	
	Button mapButton;
	Button distanceButton;
	Button stageButton;
	Button typeButton;

	// ListItems data
	ArrayList<HashMap<String, String>> listData;
	/**
	 * Rebuilt on every populateList call, so the map button always sends the markers for the
	 * list's current order; it stays null until the first load has finished.
	 */
	ListMap mapPlaces;

	Boolean loaded = false;
	ProgressDialog progressDialog;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
    
    // Images
    protected ImageLoader imageLoader = ImageLoader.getInstance();

	// Action bar
	ActionBar actionBar;
    /**
     * Set from the locality if one was found, else from the postal town; it stays null when
     * neither was found.
     */
    GeocodingDetails.Area selectedArea;

    /**
     * Holds the loaded schools, shared by the background task, populateList and every click
     * handler; previousLists holds the last page returned by the school search.
     */
    EducationData.Lists lists = new EducationData.Lists();
	EducationData.Lists previousLists;
	
	// Place List from google
	PlacesList placesList;
	
	// Values retrieved from activity
	protected String types = "";
	protected String keyword = "";
	/**
	 * Overwritten from the intent; the school search itself uses fetchEducationData's own
	 * radius_km instead.
	 */
	protected long radius = 25000;
	protected String textQuery = "";
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	protected String FilterFile = "";
	protected String SearchType = "nearby";
	protected boolean bNearby = true;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_education_activity_list);
        
    	actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        appState = ((MyGuruApplication) getApplication());
        appState.incrementAdCount();
        
		listData = new ArrayList<HashMap<String, String>>();
        
		Intent intent = getIntent();
		types = intent.getStringExtra("com.cynoria.guru.TYPE");
		keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
		radius = intent.getLongExtra("com.cynoria.guru.RADIUS", 25000L);
		Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
		PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
		TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
		FilterFile = intent.getStringExtra("com.cynoria.guru.FILTERFILE");
        // The two leading spaces put a gap between the up arrow and the label.
        actionBar.setTitle("  " + Label);
		
		// Get tracker
        ((MyGuruApplication) getApplication()).getTracker(
            MyGuruApplication.TrackerName.APP_TRACKER).setScreenName("a."+"EduList"+ "." + Label);

        if( appState.geoDetails.Locality.found) {
        	selectedArea = appState.geoDetails.Locality;
        }
        else if( appState.geoDetails.PostalTown.found) {
        	selectedArea = appState.geoDetails.PostalTown;
        }
		
        listView = (ListView) findViewById(R.id.listViewEducation);
        distanceButton = (Button) findViewById(R.id.btn_show_distance);
        stageButton = (Button) findViewById(R.id.btn_show_stage);
        mapButton = (Button) findViewById(R.id.btn_show_map);
        typeButton = (Button) findViewById(R.id.btn_show_edu_type);
        
        // execute returns at once; the list appears only when onPostExecute calls populateList.
        new EducationLoadTask().execute();
        
        mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent theIntent = new Intent(getApplicationContext(), OnMapActivity.class); 
				
				// Coordinates are passed as strings, together with the current mapPlaces built by
				// the last populateList.
				theIntent.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
				theIntent.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
				theIntent.putExtra("com.cynoria.guru.LIST_LABEL", Label);
				theIntent.putExtra("com.cynoria.guru.NEXT_ACTION","LISTMAP");
				theIntent.putExtra("map_places", mapPlaces);
				startActivity(theIntent);
			}
        });
        
        typeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				 // Each sort button starts a new listData before populateList appends to it, so
				 // rows from the previous order are not kept; populateList also installs a fresh
				 // adapter.
				 listData = new ArrayList<HashMap<String, String>>();
				 lists.sortByType();
		         populateList();
			}
        });
        distanceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				 listData = new ArrayList<HashMap<String, String>>();
				 lists.sortByDistance();
		         populateList();
			}
        });
        stageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listData = new ArrayList<HashMap<String, String>>();
		        lists.sortByPhase();
		        populateList();
			}
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The list is rebuilt from lists.result.items in their current order, the same
				// order populateList used for the rows. A tap on position 2 therefore sends
				// results.get(2), the third school's place, with order numbers counted from 1.
				placesList = new PlacesList();
            	int place_order = 1;
		        for( EducationData.Item item : lists.result.items) {
		        	item.place.order = place_order;
		        	// Each school opens as a place's details, as on the other list screens.
		        	item.place.action = "googledetail";
		        	placesList.results.add(item.place);
		        	place_order++;
		        }            	

                // Starting new intent
                Intent theIntent = new Intent(getApplicationContext(), DetailsActivity.class);
                                
                // NEXT_ACTION is the "googledetail" just set on every place, and POSITION tells
                // the details screen which entry of near_places to open.
                theIntent.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
                theIntent.putExtra("com.cynoria.guru.POSITION", position);
                theIntent.putExtra("near_places", placesList);
                startActivity(theIntent);
                
            }
        });
    }
    
    /**
     * Walks the items in their current order and builds one row map per item. It makes sure every
     * item has a place, creating one when no Google place was paired. It records each place's
     * image under its id in the application's listImages map and adds a numbered map marker, then
     * replaces the list adapter.
     */
    private void populateList() {
		// Marker icon indices; both are pre-incremented, so the first icon used is entry 1 of each
		// array.
		int map_letters_id = 0;
		int map_numbers_id = 0;
		HashMap<String, String> listImages = appState.getListImages();
	    // The 1-based count shown on each row; it follows the current sort, not item.index.
	    int place_count = 1;

	    mapPlaces = new ListMap();

	    // Keeps the last known local authority for items without one
	    String localAuthority = "";
        
        for( EducationData.Item item : lists.result.items) {
            // For example a Primary, Community School, Mixed school gives "Categories: Primary,
            // Community School, Mixed". A religious character is appended only when it is not
            // "Does not apply", and, being last, it does not update the separator.
            String listitem_str = "Categories: ";
            String listitem_sep = "";
            String vicinity = "";
	        String seperator = ", ";
	        String seperate = "";
            HashMap<String, String> map = new HashMap<String, String>();
            
            if(item.phaseOfEducation != null && ! item.phaseOfEducation.label.equals("")){
                listitem_str += seperate + item.phaseOfEducation.label;
                seperate = seperator;
            }
            if(item.typeOfEstablishment != null && ! item.typeOfEstablishment.label.equals("")){
                listitem_str += seperate + item.typeOfEstablishment.label;
                seperate = seperator;
            }
            if(item.gender != null && ! item.gender.label.equals("")){
                listitem_str += seperate + item.gender.label;
                seperate = seperator;
            }
            if(item.religiousCharacter != null && ! item.religiousCharacter.label.equals("") && ! item.religiousCharacter.label.equals("Does not apply")){
                listitem_str += seperate + item.religiousCharacter.label;
            }
            map.put(KEY_TYPES, listitem_str);
            
	        // name of the place
        	map.put(KEY_NAME, item.label);                
        
        
        	// The separator is set only once address1 is seen. For example address1 "1 High St",
        	// town "Leeds" and postcode "LS1" give "1 High St, Leeds, LS1".
        	if (item.address != null) {
	            if( item.address.address1 != null) {
	            	vicinity += item.address.address1;
	            	listitem_sep += seperator;
	            }
	            if( item.address.address2 != null) {
	            	vicinity += listitem_sep;
	            	vicinity += item.address.address2;
	            }
	            if( item.address.town != null) {
	            	vicinity += listitem_sep;
	            	vicinity += item.address.town;
	            }
	            if( item.address.region != null) {
	            	vicinity += listitem_sep;
	            	vicinity += item.address.region;
	            }
	            if( item.address.postcode != null) {
	            	vicinity += listitem_sep;
	            	vicinity += item.address.postcode;
	            }
	        }

	        map.put(KEY_VICINITY, vicinity);
        	map.put(KEY_COUNT, Integer.toString(place_count++));
        
	        // Place distance from user
        	float score = item.distance;
	        // Unit 1 means miles; item.distance is in km, so 4.83 km becomes 4.83 / 1.61 = "3.00
	        // miles".
	        if( appState.preferences.distanceUnit == 1) {
		        score /= 1.61F;
		        map.put(KEY_DISTANCE, String.format("%.2f", score)+" miles");
	        }
	        else {
		        map.put(KEY_DISTANCE, String.format("%.2f", score)+" km");
	        }

        	map.put(KEY_ORDER, String.format("%d", item.index)); 
        	if (item.localAuthority != null) {
        		localAuthority = item.localAuthority.label;
        	}
        	map.put(KEY_LA, localAuthority);

        	// The icon is chosen from the phase first. fetchEducationData replaces a missing phase
        	// with an empty label, so the type branch is taken only when the phase label is empty.
        	// A phase that is present but not listed keeps the blank image.
        	String imageUri = "assets://blank.png";
        	if( item.phaseOfEducation != null && ! item.phaseOfEducation.label.equals("")) {
        		if (item.phaseOfEducation.label.equals("Early Years")) imageUri = "assets://images/nursery.png";
        		else if (item.phaseOfEducation.label.equals("Nursery")) imageUri = "assets://images/nursery.png";
        		else if (item.phaseOfEducation.label.equals("Primary")) imageUri = "assets://images/primary.png";
        		else if (item.phaseOfEducation.label.equals("16 Plus")) imageUri = "assets://images/college.png";
        		else if (item.phaseOfEducation.label.equals("Secondary")) imageUri = "assets://images/secondary.png";
        	}
        	else if( item.typeOfEstablishment != null && ! item.typeOfEstablishment.label.equals("")) {
        		if (item.typeOfEstablishment.label.equals("Other Independent School")) imageUri = "assets://images/private.png";
        		else if (item.typeOfEstablishment.label.equals("Community Special School")) imageUri = "assets://images/community.png";
        		else imageUri = "assets://images/localinfo.png";
        	}
        	// The chosen phase or type icon is kept on the item even when the row later shows a
        	// different image.
        	item.detail = imageUri;
        	
        	// A paired place with photos gets a Places photo URL built from its first photo
        	// reference, and that URL goes into listImages; otherwise the phase or type icon is
        	// used.
        	if (item.place != null) {
        		if (item.place.photos != null) {
        			String ref_url = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=200&photoreference=";
        			String photoUri = ref_url + item.place.photos.get(0).photo_reference;
        			photoUri += "&sensor=true"+"&key="+"YOUR_API_KEY";
        			item.place.photoUri = photoUri;
        			listImages.put(item.place.id, photoUri);
        		}
        		else {
        			item.place.photoUri = imageUri;
        			listImages.put(item.place.id, imageUri);
        		}
        	}
        	else {
        		// A school with no paired place gets a new Place with id "EDU" plus its reference
        		// number, which keys listImages and lets the click handler and details screen
        		// treat it like any other place. imageUri is reset to blank here, so such rows
        		// show the blank image instead of the phase icon. score holds the distance already
        		// converted to the user's unit.
        		imageUri = "assets://blank.png";
        		item.place = new Place();
        		item.place.id = "EDU"+item.uniqueReferenceNumber;
        		item.place.reference = "NOREF";
        		listImages.put(item.place.id, "assets://blank.png");
        		item.place.photoUri ="assets://blank.png";
        		
        		item.place.score = score;
        		item.place.vicinity = vicinity;
        		item.place.formatted_address = vicinity; 
        		item.place.name = item.label;
        		item.place.types = new ArrayList<String>();
        		item.place.types.add("school");
        		item.place.geometry = new Place.Geometry();
        		item.place.geometry.location = new Place.Location();
        		item.place.geometry.location.lat = item.lat;
        		item.place.geometry.location.lng = item.lng;

        		listImages.put(item.place.id, "assets://blank.png");
        	}
        	// The categories text and icon are set on every place, paired or created, for the
        	// details screen.
        	item.place.short_description = listitem_str;
        	item.place.iconUri = imageUri;
        	

        	map.put(KEY_LIST_IMAGE, imageUri);
		    
	        // adding HashList to ArrayList
	        listData.add(map);

	        // Add to map list
	        PlotPoint mapLocation;
			mapLocation = new PlotPoint();
			if( mapLocation != null) {
				mapLocation.latitude = item.lat;
				mapLocation.longitude = item.lng;
				mapLocation.snippet = item.label;
				mapLocation.category = vicinity;
				mapLocation.title = item.label;
				mapLocation.mapOrder = item.index;
				// The first 100 markers use number icons 1 to 100, and any later ones use letter
				// icons. Loading keeps at most fifteen items, so only number icons are reached.
				if( map_numbers_id < 100 ) {
					mapLocation.iconResource = Constants.MAP_NUMBERS_ID[++map_numbers_id];
				}
				else {
					mapLocation.iconResource = Constants.MAP_LETTERS_ID[++map_letters_id];            		
				}
				// The items list is created here if the new ListMap has none yet, so the first
				// marker is never lost.
				if( mapPlaces != null ) {
					if( mapPlaces.items != null) {
						mapPlaces.items.add(mapLocation);
					}
					else {
		        		mapPlaces.items = new ArrayList<PlotPoint>();
		        		mapPlaces.items.add(mapLocation);
					}
				}
			}        	
        }

				
        // Adding items to listview
        adapter = new ImageSimpleAdapter(this, listData,
                R.layout.item_education_list, new String[] { KEY_NAME,
            KEY_VICINITY, KEY_COUNT, KEY_DISTANCE, KEY_LA, KEY_TYPES, KEY_LIST_IMAGE }, new int[] { R.id.name,
                R.id.edu_addr, R.id.place_count, R.id.distance , R.id.edu_localauthority, R.id.edutypelist, 
                R.id.edu_listimage});

        // Replacing the adapter drops the previous rows; listData must already hold the new ones.
        listView.setAdapter(adapter);

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.education_activity_list, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up opens the grid screen with the application's home menu instead of finishing this
            // activity.
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                Intent edInt = new Intent(getApplicationContext(), GridActivity.class);
		        edInt.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
                startActivity(edInt);
                return true;
        }
            return super.onOptionsItemSelected(item);
    }
	
	
	/**
	 * onPreExecute shows a progress dialog, doInBackground runs fetchEducationData off the UI
	 * thread, and onPostExecute dismisses the dialog and fills the list.
	 */
	class EducationLoadTask extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        // Not cancellable, so the screen stays blocked until onPostExecute dismisses it.
	        progressDialog = new ProgressDialog(EducationActivityList.this);
	        progressDialog.setMessage(Html.fromHtml("<b>Education</b><br/>Loading Schools..."));
	        progressDialog.setIndeterminate(false);
	        progressDialog.setCancelable(false);
	        progressDialog.show();			
		}
		
		/**
		 * Loads every page of schools inside a bounding box around the user and sets each school's
		 * distance and index. It sorts by distance, removes schools outside the chosen phase and
		 * keeps the first fifteen. It then pairs each one with a place from a nearby Google
		 * search, by name and then by closeness, fetching up to three more pages of places while
		 * some remain unpaired.
		 */
		protected String fetchEducationData(String...args) {
		    int bNurserySchool = 0;
		    int bPrimarySchool = 0;
		    int bSecondarySchool = 0;
		    int bFurtherEducation = 0;
		    // Defaults used when the keyword matches none of the four phase strings: no phase
		    // filter and a 1 km box.
		    int radius_km = 1;            	
            	
			if( keyword.equals(nursery) == true) {
	            	bNurserySchool = 1;
	            	radius_km = 3;
            }
            else if( keyword.equals(primary) == true) {
            	bPrimarySchool = 1;
            	radius_km = 3;
            }
            else if( keyword.equals(secondary) == true) {
            	bSecondarySchool = 1;
            	radius_km = 3;
            }
            else if( keyword.equals(further) == true) {
            	bFurtherEducation = 1;
            	radius_km = 5;
            }
            
		    lists.result = new EducationData.ListResult();
		    // Starts with an empty list so the loops below run zero times when nothing is loaded,
		    // and later pages can be added to it.
		    lists.result.items = new ArrayList<EducationData.Item>();

		    // Creating Google Places class object
            GooglePlaces googlePlaces = new GooglePlaces();
            // Paging starts at page 0; items_per_page and items_retrieved decide whether another
            // page is requested.
            int items_per_page = 0;
            int items_retrieved = 0;
            int page = 0;
            GeocodingDetails.Area area = null;
            int pages_retrieved = 0;
            
            try {                            		
        		// The keyword "none" means no keyword, so an empty string is sent to the search.
        		if( keyword.equals("none")) keyword = "";
        		// A box of radius_km around the geocoded point limits the school search.
        		area = GeocodingDetails.GetBounds(appState.geoDetails.longitude, appState.geoDetails.latitude, radius_km);
        		previousLists = googlePlaces.searchEducation(keyword, area, page);
        		
        		if( previousLists != null) {
	        		if( previousLists.result.items == null) {
	        			items_per_page = previousLists.result.itemsPerPage;
	        			items_retrieved = 0;
	        		}
	        		else {
	        			lists.result.items = previousLists.result.items;
	        			items_per_page = previousLists.result.itemsPerPage;
	        			items_retrieved = previousLists.result.items.size();
	        		}
	        	}
            } catch (Exception e) {
              e.printStackTrace();
            }
        	// Another page is requested only while the last one came back full. For example with
        	// itemsPerPage 10, a page of 10 items asks for the next page, while a page of 7 ends
        	// the loop.
        	while( previousLists != null ) {

        		if( items_per_page != items_retrieved ) break;
        		
	            try {
	            	// The next page of schools; a failed or missing page ends the loop.
	            	previousLists = googlePlaces.searchEducation(keyword, area, ++page);
	            	if( previousLists != null ) { 
		        		if( previousLists.result.items == null) {
	        				items_per_page = previousLists.result.itemsPerPage;
		        			items_retrieved = 0;
		        			continue;
		        		}
		        		items_per_page = previousLists.result.itemsPerPage;		        	
	        			items_retrieved = previousLists.result.items.size();
	        			lists.result.items.addAll(previousLists.result.items);
	            	}
	            } catch (Exception e) {
	              e.printStackTrace();
	            }
        		
        	}
        	
			// Distance from the user to each item
        	float [] dist = new float[10];
        	int i = 0;
        	
            for( EducationData.Item item : lists.result.items) {
            	
            	double lt = item.lat;
            	double lg = item.lng;
            	Location.distanceBetween(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), lt, lg, dist);
            	// Metres become km. index records load order before any sort and is later shown as
            	// the map order.
            	item.distance = dist[0]/1000;
            	item.index = i++;
            	
            	// Missing phase and type are replaced with empty labels, so the equals calls below
            	// and the checks in populateList need no null tests.
            	if( item.phaseOfEducation == null){
            		item.phaseOfEducation = new EducationData.Label();
            		item.phaseOfEducation.label = "";
            	}
            	if( item.typeOfEstablishment == null){
            		item.typeOfEstablishment = new EducationData.Label();
            		item.typeOfEstablishment.label = "";
            	}
            	else {
            		// Early-years settings are relabelled "Early Years" so that the nursery filter
            		// below, which tests only the phase, keeps them.
            		if( item.typeOfEstablishment.label.equals("EY Setting")) item.phaseOfEducation.label = "Early Years"; 
            	}
            }
            
            // The sort runs before filtering and limiting, so the fifteen kept are the first
            // fifteen in sortByDistance's order.
            lists.sortByDistance();
            i = lists.result.items.size();
            try {
            	// The place search covers one km more than the school box, for example 3 km gives
            	// 4000 m. An exception leaves placesList unchanged, and pairing is skipped when it
            	// is null.
            	placesList = googlePlaces.searchNearby(appState.useLocation.getLatitude(), appState.useLocation.getLongitude(), 
            			1000*(radius_km+1), types, FilterFile, PlaceName);
            } catch (Exception e) {
                e.printStackTrace();
            }
    		i = 0;
    		Iterator<EducationData.Item> itemIterator = lists.result.items.iterator();
            while( itemIterator.hasNext()) {
            	EducationData.Item item = itemIterator.next();
            	boolean bKeepItem = false;
            	// Any earlier pairing is cleared so that only the pairing below counts.
            	item.place = null;
            	// Filter by type of education
            	if( bNurserySchool == 1 ) {
	            	// Only "Early Years" items survive the nursery filter. When none of the four
	            	// flags is set, no item is removed.
	            	if( item.phaseOfEducation.label.equals("Early Years") && !item.phaseOfEducation.label.equals("Nursery")){
	            		bKeepItem = true;
	            	}
	            	if( !bKeepItem) {
	            		itemIterator.remove();
	            	}
            	}
            	else if( bPrimarySchool == 1 ) {
	            	if( !item.phaseOfEducation.label.equals("Primary")){
	            		itemIterator.remove();
	            	}
	            	else bKeepItem = true;
	            }
            	else if( bSecondarySchool == 1 ) {
	            	if( !item.phaseOfEducation.label.equals("Secondary")){
	            		itemIterator.remove();
	            	}
	            	else bKeepItem = true;
	            }
            	else if( bFurtherEducation == 1 ) {
	        		// Further education keeps only items whose phase is "16 Plus".
	        		if( !item.phaseOfEducation.label.equals("16 Plus")){
	            		itemIterator.remove();
	            	}
            		else {
            			if( item.phaseOfEducation.label.equals("16 Plus"))
            				bKeepItem = true;
            		}
            	}
	            	
        		i++;
            }
            
            // Limit number of items returned
    		i = 0;
    		Iterator<EducationData.Item> limitIterator = lists.result.items.iterator();
            while( limitIterator.hasNext()) {
            	limitIterator.next();
        		// Items at positions 15 and later are removed, leaving at most fifteen.
        		if( i >= 15) {
        			limitIterator.remove();
        		}
        		i++;
            }
            
            // Match each item to a Google place, by name first and then by distance under 100 m
            i = 0;
            if( placesList != null) {
	            for( EducationData.Item item : lists.result.items) {
	            	item.place = null;
	            	// Both names are lowercased and normalised, with "saint" and "st." made "st",
	            	// "preschool" hyphenated and "cofe "/"c of e " removed. A place matches when
	            	// its name contains the school's 20-character prefix. "Saint Mary's CofE
	            	// Primary School" gives "st mary's pr", which is found in "st mary's primary"
	            	// from "St Mary's C of E Primary".
	            	String item_label = item.label.substring(0, Math.min(20, item.label.length())).toLowerCase()
	            			.replace("saint", "st").replace("st.", "st").replace("pre school", "pre-school")
	            			.replace("preschool", "pre-school").replace("cofe ", "").replace("c of e ", "");
	            	double lt = item.lat;
	            	double lg = item.lng;
	            	for( Place place : placesList.results ) {
	                	String place_label = place.name.toLowerCase().replace("saint", "st").replace("st.", "st")
	                			.replace("pre school", "pre-school").replace("preschool", "pre-school")
	                			.replace("cofe ", "").replace("c of e ", "");
	                	if( place_label.contains(item_label)) {
	            	        item.place = place;
	            	        i++;
	            	        break;
	                	}
	            	}
	            	// If no name matches, the first place within 100 m of the school is used.
	            	if( item.place == null ) {
		            	for( Place place : placesList.results ) {
		            		Location.distanceBetween(place.geometry.location.lat, place.geometry.location.lng, lt, lg, dist);
		            		if( dist[0] < 100 ) {
		            	        item.place = place;
		            	        i++;
		            	        break;
		            		}
		            	}
	            	}
	            }
            }

            // items_retrieved now holds the number of kept schools, the target for the paging loop
            // below.
            items_retrieved = lists.result.items.size();
            if( placesList != null) {
	            // Fetch further pages of places while some items are still unmatched
	            pages_retrieved = 0;                	
	            // More pages of places are fetched with next_page_token while some schools are
	            // still unpaired; pages_retrieved goes up on every pass, so at most three more
	            // requests are made.
	            while( i < items_retrieved && pages_retrieved < 3) {
	        		if( placesList.next_page_token == null ) break;

	            	try {
	                	placesList = googlePlaces.searchNearbyMore(placesList.next_page_token);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
	                // i is recounted on each page: schools already paired count first, then new
	                // matches are added.
	                i = 0;
		            if( placesList != null) {
			            for( EducationData.Item item : lists.result.items) {
			            	if( item.place != null) {
			            		i++;
			            		continue;
			            	}
			            	// On later pages only unpaired schools are tried, using a 16-character
			            	// prefix; the item label is lowercased after its substitutions.
			            	String item_label = item.label.substring(0, Math.min(16, item.label.length()));
			                item_label = item_label.replace("Saint", "St");
			                item_label = item_label.replace("St.", "St");
			                item_label = item_label.replace("Pre School", "Pre-School");
			                item_label = item_label.replace("PreSchool", "Pre-School");
			                item_label = item_label.replace("CofE", "C of E");
			        		item_label = item_label.toLowerCase();
			            	double lt = item.lat;
			            	double lg = item.lng;
			            	for( Place place : placesList.results ) {
			                	String place_label = place.name.toLowerCase();
				                place_label = place_label.replace("Saint", "St");
				                place_label = place_label.replace("St.", "St");
				                place_label = place_label.replace("Pre School", "Pre-School");
				                place_label = place_label.replace("PreSchool", "Pre-School");
				                place_label = place_label.replace("CofE", "C of E");
			                	if( place_label.contains(item_label)) {
			            	        item.place = place;
			            	        i++;
			            	        break;
			                	}
			            	}
			            	if( item.place == null ) {
				            	for( Place place : placesList.results ) {
				            		Location.distanceBetween(place.geometry.location.lat, place.geometry.location.lng, lt, lg, dist);
				            		if( dist[0] < 100 ) {
				            	        item.place = place;
				            	        i++;
				            	        break;
				            		}
				            	}
			            	}
			            }
		            }
		            pages_retrieved++;
	            }
            }
		    
			// The return value is not used; results are passed through `lists`.
			return null;
		}
		
		protected String doInBackground(String... params) {
		    fetchEducationData(params);
			return null;
		}
		
		/**
		 * After completing background task Dismiss the progress dialog
		 * and show the data in UI
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after loading
			progressDialog.dismiss();
			// onPostExecute already runs on the UI thread, so runOnUiThread runs populateList
			// straight away.
			runOnUiThread(new Runnable() {
				public void run() {
	                populateList();
				}
			});

		}
	}
	
    class ImageSimpleAdapter extends SimpleAdapter {

        public ImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {			
            super(context, data, resource, from, to);
        }

        @Override
        public void setViewImage(ImageView imageView, String value) {
        	imageLoader.displayImage(value, imageView);
        }
    }
}
