/*
 * Shows food hygiene ratings for establishments near the application's current location, with
 * buttons that re-sort the list and one that opens the results on a map. onCreate reads the search
 * settings from the launching Intent, checks connectivity and starts LoadHygieneTask, which
 * fetches a HygieneList on a background thread through GooglePlaces.searchHygiene. When the task
 * finishes, it computes each establishment's distance, or builds a one-entry placeholder list if
 * nothing usable came back, and then calls populateList. populateList turns the shared hygieneList
 * into row maps for HygieneAdapter and into PlotPoints in mapPlaces. The sort buttons reorder
 * hygieneList in place and rebuild both, so they rely on the load having set hygieneList.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class HygieneActivity extends Activity {

    //---Values passed by Intent---//
    protected String types = "";
    protected String keyword = "";   
    /**
     * Replaced in onCreate by the RADIUS extra, with the same 25000 used as the fallback when that
     * extra is absent.
     */
    protected long radius = 25000;
    protected String textQuery = "";
    protected String Label = "";
    protected String ImageLocation = "";
    /**
     * Rebuilt from scratch by every populateList call and handed to OnMapActivity as the
     * "map_places" extra; it is null until the first populateList call.
     */
    ListMap mapPlaces;
    protected MyGuruApplication appState;
    ListAdapter adapter;
    Button showMapButton;
    Button showDistanceButton;
    Button showTypesButton;
    Button showRatingButton;
    protected String PlaceName = "";
    protected String TypeFilter = "";
    protected String NextMenu = "";
    protected String FilterFile = "";

    ProgressDialog progressDialog;

    /**
     * Shared state: doInBackground assigns it, showResult fills in distances or replaces it with a
     * placeholder, and populateList and the sort buttons read and reorder its establishment list.
     */
    HygieneList hygieneList;
    /**
     * Keys of each row HashMap. The keys listed in the adapter's from array bind by position to
     * views in the row layout; KEY_ORDER is stored in rows but is not bound to any view.
     */
    public static String KEY_REFERENCE = "reference"; // id of the place
    public static String KEY_NAME = "name"; // name of the place
    public static String KEY_VICINITY = "vicinity"; // Place area name
    public static String KEY_COUNT = "place_count"; // position in the list
    public static String KEY_DISTANCE = "distance"; // Distance in km or miles
    public static String KEY_OPENNOW = "opennow";
    public static String KEY_RATING = "rating"; // Place Rating
    public static String KEY_TYPES = "typelist";
    public static String KEY_ORDER = "googleorder";
    public static String KEY_LIST_IMAGE = "listimage";
    public static String KEY_LIST_DESC = "short_description";
    
    ConnectionDetector connectionDetector;
    Boolean isConnected = false;
    
    // Alert dialog manager
    AlertDialogManager alertDialogManager = new AlertDialogManager();

    ListView listView;
  
    /**
     * Rows handed to the adapter. populateList only appends to it, so each sort handler swaps in a
     * fresh list first.
     */
    ArrayList<HashMap<String, String>> resultList;
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    
    ActionBar actionBar;
    /**
     * Holds the image URI of the last row built by populateList.
     */
    String imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hygiene);
        actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        resultList = new ArrayList<HashMap<String, String>>();
        appState = ((MyGuruApplication) getApplication());
        appState.incrementAdCount();
        
        // Getting the Intent that started this activity
        Intent intent = getIntent();

        // Retrieve data in the intent
        types = intent.getStringExtra("com.cynoria.guru.TYPE");
        keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
        // getLongExtra supplies 25000 when the RADIUS extra is missing, but the String extras read
        // here come back null when missing.
        radius = intent.getLongExtra("com.cynoria.guru.RADIUS", 25000);
        Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
        PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
        TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
        NextMenu = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
        FilterFile = intent.getStringExtra("com.cynoria.guru.FILTERFILE");
        ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");  

        // FILTERFILE must be present, since equals is called on it. An "NA" value is turned into
        // "0" before it reaches searchHygiene.
        if (FilterFile.equals("NA"))
        	FilterFile="0";

        actionBar.setTitle("  "+Label); 
        
        // creating connection detector class instance
        connectionDetector = new ConnectionDetector(getApplicationContext());

        // get Internet status
        isConnected = connectionDetector.isConnectingToInternet();

        // check for Internet status
        if (!isConnected) {
            // Internet Connection is not present
            Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
            // Without a connection this only starts MainActivity with CLEAR_TOP. The list view and
            // buttons are never looked up, and no load task starts.
            Intent nextIntent = new Intent(HygieneActivity.this, MainActivity.class);
    	    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);
        } else {

	        // List View
	        listView = (ListView) findViewById(R.id.hygieneListView);
	        // Pauses image loading while the list is scrolling or flinging, and resumes it when
	        // scrolling stops.
	        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,true,true));
	        
	        // Button
	        showDistanceButton = (Button) findViewById(R.id.btn_show_distance);
	        showTypesButton = (Button) findViewById(R.id.btn_show_hygiene_types);
	        showMapButton = (Button) findViewById(R.id.btn_show_map);
	        showRatingButton = (Button) findViewById(R.id.btn_show_rating);
	        
	        // The task runs asynchronously, so the click handlers below are attached while the
	        // load may still be running. Until it finishes, mapPlaces and hygieneList can still be
	        // null.
	        new LoadHygieneTask().execute();
	
	        // Sends the current location as decimal strings, along with whatever mapPlaces the
	        // latest populateList call produced.
	        showMapButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	
	                Intent i = new Intent(getApplicationContext(), OnMapActivity.class);
	                // Sending latitude and longitude to map
	                i.putExtra("user_latitude",
	                        Double.toString(appState.useLocation.getLatitude()));
	                i.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
	                i.putExtra("com.cynoria.guru.LIST_LABEL",
	                        Label);
	                i.putExtra("com.cynoria.guru.NEXT_ACTION","HYGIENE_MAP");
	                i.putExtra("com.cynoria.guru.FROM","hygienelist");
	                i.putExtra("com.cynoria.guru.IMAGE",ImageLocation);
	                // passing the map points
	                i.putExtra("map_places", mapPlaces);
	                startActivity(i);
	    
	            }
	        });
	        
	        // Replaces resultList before rebuilding, because populateList appends rows; reusing
	        // the old list would show every row twice.
	        showTypesButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {   
	                resultList = new ArrayList<HashMap<String, String>>();
	                hygieneList.sortByType();
	                populateList();
	            }
	        });
	
	        showDistanceButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {   
	                resultList = new ArrayList<HashMap<String, String>>();
	                hygieneList.sortByDistance();
	                populateList();
	            }
	        });
	
	        showRatingButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {   
	                resultList = new ArrayList<HashMap<String, String>>();
	                hygieneList.sortByRating();
	                populateList();
	            }
	        });
        }
    }

    @SuppressLint("DefaultLocale")
	void populateList(){      
        // The map points are rebuilt on each call, so their order follows the current sort of the
        // establishment list.
        mapPlaces = new ListMap();
        PlotPoint newPoint;
        int markeridx=0;
        boolean Matches = false;
        // count is the 1-based row number that is shown. placeCount starts at -1, so the first
        // establishment gets position 0.
        int count = 1; 
        int placeCount=-1;

        // Walks the establishments in their current order, which reflects any sort applied since
        // loading.
        for (EstablishmentDetails p : hygieneList.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail) {

            String vicinity = "";
            String capVic = "";
            String capRate = "";
            // creating a new HashMap
            HashMap<String, String> map = new HashMap<String, String>();
            
                 
            capVic = "Category: " + p.BusinessType;
            map.put(KEY_TYPES, capVic);  
            
            // Place Name
            map.put(KEY_NAME, p.BusinessName);

            // Joins whichever of AddressLine1, AddressLine2 and PostCode are non-null, with ", "
            // between them. For example, "1 High St", null and "AB1 2CD" give "1 High St, AB1
            // 2CD", and all three null give "".
            if (p.AddressLine1 != null) {
                vicinity = p.AddressLine1;
                if (p.AddressLine2 != null)
                {
                    vicinity = vicinity + ", " + p.AddressLine2;
                    if (p.PostCode != null)
                        vicinity = vicinity + ", " + p.PostCode;
                }
                else if (p.PostCode != null)
                    vicinity = vicinity + ", " + p.PostCode;
            } else if (p.AddressLine2 != null) {
                vicinity = p.AddressLine2;
                if (p.PostCode != null)
                    vicinity = vicinity + ", " + p.PostCode;
            }
            else if (p.PostCode != null)
                vicinity = p.PostCode;
            
            // Stored on the establishment so that the map point built below can reuse it as its
            // category.
            p.vicinity = vicinity;

            // order is filled in only while it is still -1, as showResult leaves it, so it keeps
            // the server's original position across re-sorts. For example, A, B and C get 0, 1 and
            // 2, and after a sort to C, A, B they keep 2, 0 and 1.
            placeCount++;
            if (p.order == (-1))
            {
            	p.order = placeCount;
            }
            
            map.put(KEY_VICINITY, vicinity);
            map.put(KEY_COUNT, Integer.toString(count));

            // distance is in kilometres, as set by showResult. A distanceUnit of 1 converts to
            // miles by dividing by 1.61; for example, 3.22 km shows as "2.00 miles". The format
            // follows the default locale, so the decimal separator can vary.
            float distance = p.distance;
            String capDist = "";
            if (appState.preferences.distanceUnit  == 1)
                capDist = String.format("%.2f", (distance / 1.61F))
    		+ " miles";
            else
                capDist = String.format("%.2f", distance) + " km";

            map.put(KEY_DISTANCE, capDist);
            
            String capDesc = "Last rated " + p.RatingDate + " by " + p.LocalAuthorityName + "\n";

            map.put(KEY_LIST_DESC, capDesc);
            
            capRate = "";
            // Rows with no RatingValue get an empty rating label instead of "Rated: null".
            if (p.RatingValue != null)
            	capRate = "Rated: " + p.RatingValue;
            map.put(KEY_RATING, capRate);
            
            String order = String.format("%d", p.order);
            map.put(KEY_ORDER, order); 
            
            imageUri = "assets://Food/"+p.RatingKey.toLowerCase()+".jpg";
            p.photoUri = imageUri;
            map.put(KEY_LIST_IMAGE, imageUri); 
  
            // adding HashMap to ArrayList
            resultList.add(map);
    

            newPoint = new PlotPoint();
            if (newPoint != null) {
                // Each establishment needs a non-null Geocode, or building its map point throws.
                newPoint.latitude = p.Geocode.Latitude;
                newPoint.longitude = p.Geocode.Longitude;
                newPoint.title = p.BusinessName;
                newPoint.snippet = p.BusinessName;
                newPoint.category = p.vicinity;
                newPoint.imageUrl = ImageLocation;
                // The map point carries the establishment's original server position, not its row
                // number in the current sort.
                newPoint.mapOrder = p.order;
                // The pre-increment means the first point uses index 1 and index 0 is never read.
                // MAP_NUMBERS_ID needs more entries than there are rows, or this throws
                // ArrayIndexOutOfBoundsException.
                newPoint.iconResource = Constants.MAP_NUMBERS_ID[++markeridx];
                // items is created the first time a point is added, if the ListMap does not
                // already provide one.
                if (mapPlaces != null) {
                    if (mapPlaces.items != null) {
                        mapPlaces.items.add(newPoint);
                    } else {
                        mapPlaces.items = new ArrayList<PlotPoint>();
                        mapPlaces.items.add(newPoint);
                    }
                }        
            }
            Matches=true;
      
            count++;
        }
        
        // Matches stays false only when the establishment list is empty. In that case, a single
        // "NO MATCH FOUND" row with a fallback image is shown instead.
        if(!Matches) // When no Results found
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_NAME, "NO MATCH FOUND");
            map.put(KEY_COUNT, "1");
            map.put(KEY_LIST_IMAGE, "assets://images/sad.png");
            resultList.add(map);

		}
        
        // A new adapter is built on every call. The from keys and the to view ids pair up by
        // position; KEY_LIST_IMAGE lands on an ImageView, which SimpleAdapter routes through
        // setViewImage.
        adapter = new HygieneAdapter(
                HygieneActivity.this,
                resultList,
                R.layout.item_hygiene_list,
                new String[] { KEY_NAME, KEY_VICINITY, KEY_COUNT, KEY_DISTANCE, KEY_RATING, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE},
                new int[] { R.id.name, R.id.vicinity, R.id.place_count, R.id.distance, R.id.rating, R.id.typelist, R.id.short_description, R.id.foodimage});

        listView.setAdapter(adapter);  
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Up navigation starts GridActivity with the application's homeMenu as the
                // NEXT_MENU extra, rather than just finishing this activity.
                Intent nextIntent = new Intent(getApplicationContext(),GridActivity.class);
                nextIntent.putExtra("com.cynoria.guru.NEXT_MENU",appState.homeMenu);
                startActivity(nextIntent);
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * All three type parameters are String, but the work result is always null. The useful output
     * is the hygieneList field, which the task sets as a side effect.
     */
    class LoadHygieneTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until showResult dismisses it.
            progressDialog = new ProgressDialog(HygieneActivity.this);
            progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Hygiene data..."));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            GooglePlaces googlePlaces = new GooglePlaces();



            // Any exception is only printed. hygieneList then keeps its previous value, which is
            // null on the first load, and showResult reports a service issue.
            try {
            	hygieneList = googlePlaces.searchHygiene(FilterFile,
                        appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute already runs on the UI thread. The runOnUiThread call inside
            // showResult therefore runs its Runnable immediately, not later.
            showResult(result);
        }

        @SuppressLint("DefaultLocale")
		protected void showResult(String file_url) {
        	
            // dismiss the dialog after loading
            progressDialog.dismiss();
            // updating UI from Background Thread
            runOnUiThread(new Runnable() {
            	// fsaResponse holds the message for the placeholder entry. success becomes 1 once
            	// any establishment with a location has been processed.
            	String fsaResponse;
            	int success=0;
                @Override
                public void run() {

            	    if(hygieneList != null)
            	    {
            	       	// A parsed response must carry a Header, since its ReturnCode is compared
            	       	// against "Success" before anything else.
            	       	if(hygieneList.FHRSEstablishment.Header.ReturnCode.equals("Success"))
            	       	{
	            	    	if (hygieneList.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail != null)
	            	    	{
	            	       		// distanceBetween writes the distance in metres into dist[0] and
	            	       		// the bearings into later slots. Only dist[0] is read.
	            	       		float[] dist = new float[10] ;
		            	       	fsaResponse = "No results found by the Food Standards Agency Server";
		            	    	for (EstablishmentDetails p : hygieneList.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail) 
		            	    	{
		            	    		double useLat = p.Geocode.Latitude;
		            	    		double useLng = p.Geocode.Longitude;

		            	    	    Location.distanceBetween(appState.useLocation.getLatitude(),
		    	            	                    appState.useLocation.getLongitude(), useLat, useLng, dist);
		    		 	         	// Converts metres to kilometres; for example, 1500 m becomes
		    		 	         	// 1.5, which populateList later formats.
		    		 	         	p.distance = dist[0]/1000;
		            	    		
		            	    		success = 1;
		            	    		fsaResponse = "";
		            	    		// Resetting order to -1 lets populateList number the
		            	    		// establishments in the order the server returned them.
		            	    		p.order = -1;
		            	    	}
	            	    		
	            	    	}
	            	    	else
	            	    		fsaResponse = "No results found by the Food Standards Agency Server";
            	    	}
            	       	else
            	       		fsaResponse = "Error reported by Food Standards Agency Server";
	            	}
            	    else
            	    {
            	    	fsaResponse = "Potential Internet or Service issue";
            	    	
            	    }

                    // With no usable results, a fresh HygieneList is built, whose constructors
                    // supply an empty establishment list. One placeholder entry is added, carrying
                    // the message as its name and the user's location as its geocode, so the list
                    // and the map still show something.
                    if(success == 0)
                    {

                    	hygieneList = new HygieneList();
                    	EstablishmentDetails nullHyg = new EstablishmentDetails();
                    	nullHyg.AddressLine1 = "Guru is Sorry!";
                    	nullHyg.BusinessType = "Not used";
                    	nullHyg.BusinessTypeID = "NU";
                    	nullHyg.BusinessName = fsaResponse;
                    	nullHyg.RatingKey = "fhrs_exempt_en-gb";
                    	nullHyg.RatingValue = "NA";
                    	nullHyg.RatingDate = "Never";
                    	nullHyg.LocalAuthorityName = "NA";
                    	nullHyg.Geocode = new HygieneList.Geocodes();
                    	nullHyg.Geocode.Latitude = appState.useLocation.getLatitude();
                    	nullHyg.Geocode.Longitude = appState.useLocation.getLongitude();
                        hygieneList.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail.add(nullHyg);
                    }
                    	
                    
                    // Runs for both real and placeholder data, so the list and mapPlaces are
                    // always rebuilt after a load.
                    populateList();

                }
            });

        }

    }
    
    class HygieneAdapter extends SimpleAdapter {

        /**
         * Constructor
         *
         * @param context  The context where the View associated with this
         *                 SimpleAdapter is running
         * @param data     A List of Maps. Each entry in the List corresponds
         *                 to one row in the list. The Maps contain the data for
         *                 each row, and should include all the entries specified in
         *                 "from"
         * @param resource Resource identifier of a view layout that defines
         *                 the views for this list item. The layout file should
         *                 include at least those named views defined in "to"
         * @param from     A list of column names that will be added to the Map
         *                 associated with each item.
         * @param to       The views that should display column in the "from"
         *                 parameter. The first N views in this list are given
         *                 the values of the first N columns in the from parameter.
         */
        public HygieneAdapter(Context context,
                                                    List<? extends Map<String, ?>> data, int resource,
                                                    String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Overriding this method allows us to "catch" the setting of each View's
         * image. This hook is used to load the images of the ImageView through
         * the image loader.
         *
         * @param image The image view to bind the image against.
         * @param data  A String representing the URI for the image.
         */
        @Override
        public void setViewImage(ImageView image, String data) {
                // Called by SimpleAdapter for each ImageView in the to array, with the row's
                // string value for that key; here that value is the KEY_LIST_IMAGE URI.
                imageLoader.displayImage(data, image);
        }
    }
}
