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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows food hygiene records near a place passed in the intent as "place_details". Only records
 * whose business type fits the place's types and whose name shares a word with the place name are
 * listed.
 */
public class HygieneListActivity extends Activity {

	// Keys used in Hash Map
	public static String KEY_REFERENCE = "reference";
	public static String KEY_NAME = "name";
	public static String KEY_VICINITY = "vicinity";
    public static String KEY_COUNT = "place_count";
    public static String KEY_DISTANCE = "distance";
    public static String KEY_OPENNOW = "opennow";
    public static String KEY_RATING = "rating";
	public static String KEY_TYPES = "typelist";
	public static String KEY_ORDER = "googleorder";
	public static String KEY_LIST_IMAGE = "listimage";
	public static String KEY_LIST_DESC = "short_description";

	ActionBar actionBar;
	protected MyGuruApplication appState;
	ConnectionDetector connectionDetector;
	// Progress Dialog
	ProgressDialog progressDialog;
	HygieneSearchTask hygieneSearchTask;
	ListView hygieneListView;
	
	// Passed in via the intent
	PlaceDetails placeDetails;
	ArrayList<HashMap<String, String>> hygieneItems;
	HygieneList hygiene;
	ListAdapter listAdapter;

	TextView nameView;
	TextView typesView;
	TextView addressView;
	TextView descriptionView;
	ImageView imageView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	Boolean isConnected = false;
	String imageUri;
	AlertDialogManager alertDialogManager = new AlertDialogManager();

	int classificationResId;
	int typeCount = 0;
	String classification = "";
	String typeLabel = "";
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	protected String NextMenu = "";
	protected String ImageLocation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hygiene_list);

		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		hygieneItems = new ArrayList<HashMap<String, String>>();
		appState = ((MyGuruApplication) this.getApplication());
		appState.incrementAdCount();
		HashMap<String, String> listImages = appState.getListImages();

		Intent i = getIntent();
		// Get values from intent
		classification = "";
		Label = i.getStringExtra("com.cynoria.guru.LIST_LABEL"); 
		PlaceName = i.getStringExtra("com.cynoria.guru.PLACE_NAME");
		TypeFilter = i.getStringExtra("com.cynoria.guru.TYPE_FILTER"); 
		ImageLocation = i.getStringExtra("com.cynoria.guru.IMAGE");

		// Cast Response back to PlaceDetails
		placeDetails = (PlaceDetails) i.getSerializableExtra("place_details");

		// Report to Google Analytics
		// Include the list label with each page view
		Tracker myTracker = ((MyGuruApplication)  this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		myTracker.setScreenName("a.HygieneList." + Label);
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		connectionDetector = new ConnectionDetector(getApplicationContext());
		isConnected = connectionDetector.isConnectingToInternet();

		// Check for network
		if(!isConnected){
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else{
			// Without a network none of these views are bound and no search is started.
			hygieneListView = (ListView) findViewById(R.id.hygieneListView);
			
			// Setup image loader to only load ahead when flicking through
			hygieneListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
			
			nameView = (TextView) findViewById(R.id.more_hygiene_name);
			typesView = (TextView) findViewById(R.id.more_hygiene_types);
			addressView = (TextView) findViewById(R.id.more_hygiene_address);
			descriptionView = (TextView) findViewById(R.id.more_description);

			nameView.setText(Html.fromHtml(placeDetails.result.name));
			imageView = (ImageView)findViewById(R.id.hygiene_image);
			// A list image cached under this place id is reused; otherwise a blank asset is shown.
			if (listImages.containsKey(placeDetails.result.id))
				imageUri = listImages.get(placeDetails.result.id);
			else
				imageUri = "assets://blank.png";

			// Build up the type label
			if (placeDetails.result.types != null){
				// Every type except "establishment" adds a label, with ", " before all but the
				// first. A type with no string resource of the same name adds " ", so ["cafe",
				// "xyz"] ends in ",  ".
				for (String type : placeDetails.result.types){
					if (!type.equals("establishment")) {
						if (typeCount != 0) 
							classification = classification + ", ";
						typeCount++;
						classificationResId = getResources().getIdentifier(type, "string", getPackageName());
						if (classificationResId > 0)
							typeLabel = getResources().getString(classificationResId);
						else
							typeLabel = " ";
						classification = classification + typeLabel;
					}
				}
			}
			typesView.setText(Html.fromHtml("<b>Classification:</b> " + classification));
			addressView.setText(Html.fromHtml(placeDetails.result.formatted_address));
			descriptionView.setText(Html.fromHtml("Please select from the list below"));
			
			// Load the place image on the place detail screen
			imageLoader.displayImage(imageUri, imageView);

			// Call the task to get the hygiene data
			hygieneSearchTask = new HygieneSearchTask();
			// The list is filled only after the task finishes, in populateList.
			hygieneSearchTask.execute();
		}
	}

	/**
	 * Updating parsed hygiene data into ListView.
	 */
	@SuppressLint("DefaultLocale")
	void populateList() {
		// "NU" is always present so the placeholder record built in onPostExecute (BusinessTypeID
		// "NU") can pass the type check. Types are appended in order and may repeat, e.g.
		// restaurant then bar gives "NU|1|7843|8|7843|1".
		String businessTypeFilter = "NU";

		PlaceName = placeDetails.result.name;
		if (placeDetails.result.types != null){
			for (String type : placeDetails.result.types){
				if (type.equals("school") || type.equals("university"))
					businessTypeFilter = businessTypeFilter + "|11|7845";
				else if (type.equals("hospital"))
					businessTypeFilter = businessTypeFilter + "|5"; // 5  Hospitals/Childcare/Caring Premises
				else if (type.equals("grocery_or_supermarket"))
					businessTypeFilter = businessTypeFilter + "|4|7840"; // 4 retailers - supermarket/grocery store
				else if (type.equals("lodging"))
					businessTypeFilter = businessTypeFilter + "|2|7842|7843"; // 2 Hotel/bed & breakfast/guest house
				else if (type.equals("restaurant") || type.equals("cafe"))
					businessTypeFilter = businessTypeFilter + "|1|7843"; // 1 Restaurant/Cafe/Canteen
				else if (type.equals("night_club") || type.equals("bar"))
					businessTypeFilter = businessTypeFilter + "|8|7843|1"; // 8 pub/bar/nightclub
				else if (type.equals("meal_takeaway"))
					businessTypeFilter = businessTypeFilter + "|10|7844"; // 10 Takeaway/sandwich shop
				else if (type.equals("food"))
					businessTypeFilter = businessTypeFilter + "|3"; // 3 Mobile caterer
				else if (type.equals("aquarium") || type.equals("amusement_park") || type.equals("zoo")
						|| type.equals("museum") || type.equals("art_gallery"))
					businessTypeFilter = businessTypeFilter + "|1"; // 1 Restaurant/Cafe/Canteen
			}
		}

		List<String> placeWords;
		// Each space-separated word of the place name is a candidate; a business name matching any
		// one of them is kept.
		if (PlaceName.contains(" ")) {
			placeWords =  Arrays.asList(PlaceName.split(" "));
		}
		else {
			placeWords = Arrays.asList(PlaceName);
		}

		String[] result =  businessTypeFilter.split("\\|");
		List<String> typeFilters;
		if (result == null) {
			typeFilters = Arrays.asList(" ");
		}
		else {
			typeFilters = Arrays.asList(result);
		}
		
		boolean hasMatch = false; // Assume at first that there is no match
		boolean isExcluded;
		int placeCount = 1;
		
		// looping through all hygiene records
		Iterator<EstablishmentDetails> iterator = hygiene.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail.iterator();
		while(iterator.hasNext()) { // one for each hygiene record
			EstablishmentDetails item = iterator.next();
			
			// Keep an entry only if it is of a matching business type and its name contains a word of the target name
			isExcluded = true;
			// Repeated type ids do no harm, because the word check gives the same answer for every
			// matching id. A record whose type is not in the list stays excluded.
			for (String typeFilter : typeFilters) {
				if (typeFilter.equals(item.BusinessTypeID)) {
					isExcluded = true;
					for (String placeWord: placeWords) {
						if (item.BusinessName.toLowerCase().contains(placeWord.toLowerCase())){
							isExcluded = false;
							break;
						}
					}
				}
			}
			if (isExcluded)
				iterator.remove();
			else {
				hasMatch = true;
				// creating new HashMap for the list view
				HashMap<String, String> map = new HashMap<String, String>();
				
				String classification = "Category: " + item.BusinessType;
				map.put(KEY_TYPES, classification);
				map.put(KEY_NAME, item.BusinessName);
				
				String addressText = "";
				if (item.AddressLine1 != null) {
					addressText = item.AddressLine1;
					if (item.AddressLine2 != null) {
						addressText = addressText + ", " + item.AddressLine2;
						if (item.PostCode != null) {
							addressText = addressText + ", " +  item.PostCode;
						}
					}
					else {
						if (item.PostCode != null) {
							addressText = addressText + ", " +  item.PostCode;
						}
					}
				}
				else {
					if (item.AddressLine2 != null) {
						addressText = addressText + item.AddressLine2;
						if (item.PostCode != null) {
							addressText = addressText + ", " +  item.PostCode;
						}
					}
					else {
						if (item.PostCode != null) {
							addressText = addressText + item.PostCode;
						}
					}
				}
				item.vicinity = addressText;
				map.put(KEY_VICINITY, addressText);
				
				// Numbers rows 1, 2, 3 in the order they are kept, which is the order left by
				// sortByType.
				map.put(KEY_COUNT, Integer.toString(placeCount++));
				
				// Convert distance to miles for radius display
				float sdist = item.distance;
				String sdistString;
				// A distanceUnit of 1 selects miles at 1.61 km per mile, e.g. 3.22 km gives "2.00
				// miles". Formatting uses the device locale, so the decimal separator follows it.
				if (appState.preferences.distanceUnit == 1)
				   sdistString = String.format("%.2f", sdist/1.61f)  + " miles";
				else
				   sdistString = String.format("%.2f", sdist) + " km";
				map.put(KEY_DISTANCE, sdistString);
				
				String longText = "Last rated " + item.RatingDate + " by " + item.LocalAuthorityName + "\n";
				map.put(KEY_LIST_DESC, longText);
				
				String openText = "";
				if (item.RatingValue != null)
					openText = "Rated: " + item.RatingValue;
				map.put(KEY_RATING, openText);
				
		    	String placeOrder = String.format("%d", item.order);
		    	map.put(KEY_ORDER, placeOrder);

				// Use rating key to calculate food image
				imageUri = "assets://Food/" + item.RatingKey.toLowerCase() + ".jpg";
				item.photoUri = imageUri;
			   	map.put(KEY_LIST_IMAGE, imageUri);

				// adding HashMap to ArrayList
				hygieneItems.add(map);
			}
		}

		// When nothing passed both filters, a single row says so, numbered 1.
		if (!hasMatch) {
			// Then add a dummy marker to show that no match is found
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_NAME, "NO MATCH FOUND");
			map.put(KEY_COUNT, "1"); 
			map.put(KEY_LIST_IMAGE, "assets://images/sad.png");
			hygieneItems.add(map);
		}
		
		// Adding items to adapter list
		// Uses a modified SimpleAdapter to allow the image loader to be used
		listAdapter = new HygieneAdapter(this, hygieneItems,
				R.layout.item_hygiene_list, new String[] { KEY_NAME, KEY_VICINITY,
						KEY_COUNT, KEY_DISTANCE, KEY_RATING, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE }, new int[] {
						R.id.name, R.id.vicinity, R.id.place_count,
						R.id.distance, R.id.rating, R.id.typelist, R.id.short_description, R.id.foodimage });

		// Adding items to list
		hygieneListView.setAdapter(listAdapter);
	}

	/**
	 * Background Async Task to Load Hygiene by making HTTP Request
	 * */
	class HygieneSearchTask extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(HygieneListActivity.this);
			progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Hygiene data..."));
			progressDialog.setIndeterminate(false);
			// The dialog cannot be dismissed by the user, so the screen stays blocked until
			// onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * getting hygiene data
		 * */
		@Override
		protected String doInBackground(String... args) {
			// creating Places class object
			GooglePlaces googlePlaces = new GooglePlaces();

			// Run the Food Standards Hygiene API call on the background thread
			try {
				// Any failure is only logged and leaves hygiene null, which onPostExecute reports
				// as an Internet or service issue.
				hygiene = googlePlaces.searchHygiene("0", placeDetails.result.geometry.location.lat, placeDetails.result.geometry.location.lng);
 			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog and show
		 * the data in UI Always use runOnUiThread(new Runnable()) to update UI
		 * from background thread, otherwise you will get error
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting the hygiene data
			progressDialog.dismiss();
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					
					// purpose is set only inside the loop, so a non-null but empty list also falls
					// through to the placeholder with the first "No results" message.
					boolean purpose = false;	// Set once at least one result has been found
					String name = "No results found by the Food Standards Agency Server";
					if (hygiene != null) {
						if (hygiene.FHRSEstablishment.Header.ReturnCode.equals("Success")) {
							// Check any results have been found
							if (hygiene.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail != null) {
								// Calculate distance to target lat/lng for each entry
								float[] getHygieneDistance = new float[10];
								int hygieneCount = 0;
								
								Iterator<EstablishmentDetails> iterator = hygiene.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail.iterator();
								while(iterator.hasNext()) { // one for each hygiene record
									EstablishmentDetails item = iterator.next();
							    	double tLat = item.Geocode.Latitude;
							    	double tLng = item.Geocode.Longitude;
								    Location.distanceBetween(placeDetails.result.geometry.location.lat,
								    		placeDetails.result.geometry.location.lng, tLat, tLng, getHygieneDistance);
								    // For example, 2500 m gives 2.5 km.
								    item.distance = getHygieneDistance[0] / 1000; // Divide by 1000 to get distance in km
								    // Records the server's order before sortByType reorders them.
								    item.order = hygieneCount++; // Preserve order for first sort
								    name = "";
								    purpose = true;
								}
							}
							else {
								name = "No results found by the Food Standards Agency Server";
							}
						}
						else {
							name = "Error reported by Food Standards Agency Server";
						}
					}
					else {
						name = "Potential Internet or Service issue";
					}
					// If no hygiene result found, create a dummy with generic info filled in
					if (!purpose) {
						// The placeholder carries the message as its business name and uses the
						// app's current location. Its distance is never computed here.
						hygiene = new HygieneList();
						EstablishmentDetails estab = new EstablishmentDetails();
						estab.AddressLine1 = "Guru is Sorry!";
						estab.RatingKey = "fhrs_exempt_en-gb";
						estab.RatingValue = "NA"; // Exempt or not rated
						estab.LocalAuthorityName = "NA";
						estab.BusinessType = "Not used";
						estab.BusinessTypeID = "NU";
						estab.RatingDate = "Never";
						estab.BusinessName = name;
						estab.Geocode = new HygieneList.Geocodes();
						estab.Geocode.Latitude = appState.useLocation.getLatitude();
						estab.Geocode.Longitude = appState.useLocation.getLongitude();
						hygiene.FHRSEstablishment.EstablishmentCollection.EstablishmentDetail.add(estab);
					}	
					
					// Sorting must happen before populateList, which numbers the rows as it walks
					// the list.
					hygiene.sortByType();
					populateList();
				}
			});

		}

	}

	class HygieneAdapter extends SimpleAdapter {

		public HygieneAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView imageView, String uri) {
			imageLoader.displayImage(uri, imageView);
		}
	}

	@Override
	protected void onDestroy() {
		// A load still running ends with this screen, and its dialog goes with the window.
		if (hygieneSearchTask != null) hygieneSearchTask.cancel(true);
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
		    case android.R.id.home:
                // app icon in action bar clicked; go home
                Intent intent = new Intent(getApplicationContext(), GridActivity.class);
                // The home button opens the grid at the app's stored home menu.
                intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
    			startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
