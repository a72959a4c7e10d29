/*
 * Shows one place's details and a list of follow-up actions for it. onCreate checks connectivity
 * and reads the place, the nearby list, a label, a position, a header image and a next-action code
 * from the launching Intent. It then calls bindDetails, which fills the header views, works out
 * the distance, rating and type text, and builds dispatchItems with one map per action row. The
 * list click handler reads the action code stored in the clicked row and starts the matching
 * screen or external Intent, so the codes written in bindDetails and the branches in the handler
 * must stay in step. The shared application object supplies the user's location, preferences,
 * region and cached place images.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

public class MoreDetailActivity extends FragmentActivity {

	/**
	 * Map keys for each action row. DispatchAdapter binds the icon URI and the label to the row
	 * views, and the click handler reads the action code back.
	 */
	public static String KEY_ICON = "icon";
	public static String KEY_DESC = "desc";
	public static String KEY_ACTION = "action";

	protected MyGuruApplication appState;
	ActionBar actionBar;
	PlaceDetails placeDetails;
	PlacesList nearPlaces;

	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Maps a place id to an image URL, taken from the application. It is used for the header image
	 * and the map marker.
	 */
	HashMap<String,String> imageUris;

	int typeStringId;
	String imageUrl;
	ImageView detailImage;
	ListView listView;
	ListAdapter adapter;
	String distanceText;
	int resultCount = 0;
	double latitude;
	double longitude;
	Boolean isConnected = false;
	ConnectionDetector connectionDetector;
	// Alert Dialog Manager
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	String siteUrl = "";
	String placeholder = "";
	String listLabel;
	protected String Action;
	boolean isHygieneRated = false;
	int typeCount = 0;
	String typeLabel = "";
	/**
	 * Index of this place in nearPlaces.results, or -1 when the Intent has no POSITION extra. The
	 * map action indexes with it when the place id has no cached image.
	 */
	int listPosition = -1;
	boolean flagValue = false;
	/**
	 * One map per action row, in display order. The adapter and the click handler share this list,
	 * so a click position maps straight to an entry.
	 */
	ArrayList<HashMap<String, String>> dispatchItems;
	ListMap mapPlaces;
	String placeName = "";
	String formattedAddress = "";
	String phoneNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_detail);
		appState = ((MyGuruApplication) this.getApplication());
		appState.incrementAdCount();
		imageUris = appState.getListImages();
		listView = (ListView) findViewById(R.id.moreListView);

		dispatchItems = new ArrayList<HashMap<String, String>>();

		connectionDetector = new ConnectionDetector(getApplicationContext());
		// When offline, the activity leaves at once, and no views are bound and no listeners are
		// set.
		isConnected = connectionDetector.isConnectingToInternet();
		if (!isConnected) {
			// Internet connection is not present
			// Ask user to connect to Internet
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			onBackPressed();
		} else {

			// Up navigation is handled in onOptionsItemSelected.
			actionBar = this.getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);

			detailImage = (ImageView) findViewById(R.id.detail_image);
			Intent i = getIntent();
			placeDetails = (PlaceDetails) i
					.getSerializableExtra("place_details");
			listLabel = i.getStringExtra("com.cynoria.guru.LIST_LABEL");
			listPosition = i.getIntExtra("com.cynoria.guru.POSITION",-1);
			nearPlaces = (PlacesList) i
					.getSerializableExtra("near_places");
			imageUrl = i.getStringExtra("com.cynoria.guru.IMAGE");
			// Action must be present in the Intent, since both click handlers call equals on it.
			Action = i.getStringExtra("com.cynoria.guru.NEXT_ACTION");


			// The screen view is reported under the list label; bindDetails reports a second view
			// under the place name.
			Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
			t.setScreenName("a.MoreDetail." + listLabel);
			t.send(new HitBuilders.ScreenViewBuilder().build());

			// bindDetails reads placeDetails, dispatchItems and actionBar, so it must run after
			// they are set above.
			bindDetails();

			detailImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Nothing happens when the place has no photos. Twelve fixed action values
					// pick GuruPhotoActivity, and any other value picks PhotoActivity.
					if (placeDetails.result.photos != null) {

						if (Action.equals("guruactivity") || Action.equals("gurupageactivity") || Action.equals("gurupagedetail") || Action.equals("adactivity") || Action.equals("none") || Action.equals("adpage") || Action.equals("detail") || Action.equals("addetail") || Action.equals("magdetail") || Action.equals("advert") || Action.equals("gurudetail") || Action.equals("gurupage")){
							Intent i = new Intent(getApplicationContext(),
									GuruPhotoActivity.class);
							i.putExtra("place_details", placeDetails);
							startActivity(i);
						}
						else
						{
							Intent i = new Intent(getApplicationContext(),
									PhotoActivity.class);
							i.putExtra("place_details", placeDetails);
							startActivity(i);
						}
					}
				}

			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressLint("DefaultLocale")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The row's stored action code decides what to do, not its position, because
					// rows are added only when the place has the matching data.
					String key = dispatchItems.get(position).get(KEY_ACTION);
					if (key.equals("PH"))
					{
						if (Action.equals("guruactivity") || Action.equals("gurupageactivity") || Action.equals("gurupagedetail") || Action.equals("adactivity") || Action.equals("none") || Action.equals("adpage") || Action.equals("detail") || Action.equals("addetail") || Action.equals("magdetail") || Action.equals("advert") || Action.equals("gurudetail") || Action.equals("gurupage")){
							Intent i = new Intent(getApplicationContext(),
									GuruPhotoActivity.class);
							i.putExtra("place_details", placeDetails);
							startActivity(i);
						}
						else
						{
							Intent i = new Intent(getApplicationContext(),
									PhotoActivity.class);
							i.putExtra("place_details", placeDetails);
							startActivity(i);
						}
					}
					// siteUrl holds the place url, and this row is only added when that url is
					// non-null.
					if (key.equals("GP"))
					{
						Uri webPage = Uri.parse(siteUrl);
						Intent useSite = new Intent(Intent.ACTION_VIEW, webPage);
						// Starting only when some activity resolves the Intent avoids
						// ActivityNotFoundException on a device with nothing to handle it.
						boolean isIntentSafe = getPackageManager().queryIntentActivities(useSite, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(useSite);
						} 
					}
					if (key.equals("TW"))
					{
						// The TW, FB, FS and MN rows open their links the same way, and each row
						// exists only when its link is non-null.
						Uri webPage = Uri.parse(placeDetails.result.twitter_link);
						Intent useSite = new Intent(Intent.ACTION_VIEW, webPage);
						boolean isIntentSafe = getPackageManager().queryIntentActivities(useSite, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(useSite);
						} 
					}
					if (key.equals("FB"))
					{
						Uri webPage = Uri.parse(placeDetails.result.facebook_link);
						Intent useSite = new Intent(Intent.ACTION_VIEW, webPage);
						boolean isIntentSafe = getPackageManager().queryIntentActivities(useSite, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(useSite);
						} 
					}
					if (key.equals("FS"))
					{
						Uri webPage = Uri.parse(placeDetails.result.foursquare_link);
						Intent useSite = new Intent(Intent.ACTION_VIEW, webPage);
						boolean isIntentSafe = getPackageManager().queryIntentActivities(useSite, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(useSite);
						} 
					}
					if (key.equals("MN"))
					{
						Uri webPage = Uri.parse(placeDetails.result.menu_link);
						Intent useSite = new Intent(Intent.ACTION_VIEW, webPage);
						boolean isIntentSafe = getPackageManager().queryIntentActivities(useSite, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(useSite);
						} 
					}
					if (key.equals("EM"))
					{
						// EXTRA_EMAIL takes an array of addresses; here it holds the single place
						// email.
						Intent Email = new Intent(Intent.ACTION_SEND);
						Email.putExtra(Intent.EXTRA_EMAIL, new String[]{placeDetails.result.email});
						Email.setType("text/plain");
						boolean isIntentSafe = getPackageManager().queryIntentActivities(Email, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(Email);
						} 

					}
					if (key.equals("GR"))
					{
						Intent i = new Intent(getApplicationContext(),
								ReviewsActivity.class);
						i.putExtra("place_details", placeDetails);
						startActivity(i);

					}
					if (key.equals("SV"))
					{
						// Locale.US keeps a decimal point in the coordinates where the default
						// locale would use a comma, so 51.5 is written as 51.500000 rather than
						// 51,500000.
						String url = String.format(Locale.US, "https://www.google.com/maps/embed/v1/streetview?location=%f,%f&key=%s",latitude,longitude,"YOUR_GOOGLE_API_KEY");
						Intent i = new Intent(getApplicationContext(), WebActivity.class);
						i.putExtra("com.cynoria.guru.LIST_LABEL", "Street view");
						i.putExtra("com.cynoria.guru.NEXT_ACTION","streetview");
						i.putExtra("com.cynoria.guru.NEXTMENULOCATION",url);
						startActivity(i);
					}

					if (key.equals("MP"))
					{
						// Builds a one-point map list for this place. The marker image comes from
						// the cached place image, else from the nearby result's photo at
						// listPosition, else from a blank asset. When the id is not cached,
						// listPosition must be a valid index into nearPlaces.results.
						mapPlaces = new ListMap();
						PlotPoint point = new PlotPoint();
						point.title = placeName;
						point.snippet = formattedAddress;
						point.mapOrder = listPosition;

						if (imageUris.containsKey(placeDetails.result.id)) {
							point.imageUrl = imageUris.get(placeDetails.result.id);}
						else
						{
							if (nearPlaces.results.get(listPosition).photoUri != null) {
								point.imageUrl = nearPlaces.results.get(listPosition).photoUri;
							}
							else  {point.imageUrl = "assets://blank.png";}
						}
						point.iconResource = placeDetails.iconMap;
						point.latitude = latitude;
						point.longitude = longitude;
						mapPlaces.items = new ArrayList<PlotPoint>();
						mapPlaces.items.add(point);
						Intent i = new Intent(getApplicationContext(), OnMapActivity.class);
						// The user's location is passed as strings, not doubles.
						i.putExtra("user_latitude",Double.toString(appState.useLocation.getLatitude()));
						i.putExtra("user_longitude",Double.toString(appState.useLocation.getLongitude()));
						i.putExtra("com.cynoria.guru.LIST_LABEL", placeName);
						i.putExtra("com.cynoria.guru.NEXT_ACTION","LISTMAP");
						i.putExtra("com.cynoria.guru.IMAGE",imageUrl);
						i.putExtra("map_places", mapPlaces);
						i.putExtra("near_places", nearPlaces);
						startActivity(i);

					}
					// The crime screen and the points-of-interest screen get raw coordinates from
					// the place geometry; points of interest also get the vicinity as search text.
					if (key.equals("CS"))
					{
						Intent i = new Intent(getApplicationContext(),
								CrimeListActivity.class);
						i.putExtra("com.cynoria.guru.LONGITUDE",placeDetails.result.geometry.location.lng);
						i.putExtra("com.cynoria.guru.LATITUDE", placeDetails.result.geometry.location.lat);
						startActivity(i);

					}
					if (key.equals("PO"))
					{
						Intent i = new Intent(getApplicationContext(),
								WikiActivity.class);
						i.putExtra("com.cynoria.guru.LONGITUDE",placeDetails.result.geometry.location.lng);
						i.putExtra("com.cynoria.guru.LATITUDE", placeDetails.result.geometry.location.lat);
						i.putExtra("com.cynoria.guru.SEARCH_POINT", placeDetails.result.vicinity);
						startActivity(i);

					}
					// This row exists only for UK places with a hygiene type, as decided in
					// bindDetails.
					if (key.equals("FH"))
					{
						Intent i = new Intent(getApplicationContext(),
								HygieneListActivity.class);
						i.putExtra("place_details", placeDetails);
						startActivity(i);

					}
					if (key.equals("AC"))
					{
						// Opens the contacts insert screen filled in with the name, address and
						// phone. The row exists only when phoneNumber is non-empty.
						Intent addContacts = new Intent(ContactsContract.Intents.Insert.ACTION,
								ContactsContract.Contacts.CONTENT_URI);
						addContacts.putExtra(ContactsContract.Intents.Insert.NAME, placeName);
						addContacts.putExtra(ContactsContract.Intents.Insert.POSTAL, formattedAddress);
						addContacts.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
						boolean isIntentSafe = getPackageManager().queryIntentActivities(addContacts, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(addContacts);
						} 

					}

				}
			});

		}
	}

	/**
	 * Fills the header views and builds the action rows from placeDetails.result. It adds to
	 * dispatchItems without clearing it, so calling it twice would duplicate every row.
	 */
	void bindDetails() {
		if (placeDetails.result.name != null)
		{
			placeName = placeDetails.result.name;
		}
		Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		t.setScreenName("a.MoreDetail." + placeName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		if (placeDetails.result.formatted_address != null)
		{
			formattedAddress = placeDetails.result.formatted_address;
		}
		phoneNumber = "";
		// The international number wins; the formatted number is used only when the international
		// one is null or empty.
		if (placeDetails.result.international_phone_number != null && !placeDetails.result.international_phone_number.equals(""))
		{	// Get only one phone number
			phoneNumber = placeDetails.result.international_phone_number;
		}

		if (phoneNumber.equals("") && placeDetails.result.formatted_phone_number != null && 
				!placeDetails.result.formatted_phone_number.equals("")) 
		{
			phoneNumber = placeDetails.result.formatted_phone_number;
		}

		// distanceBetween writes the distance in metres to results[0]; the later slots hold
		// bearings.
		float[] results = new float[10];
		resultCount = 0;
		// This local imageUrl feeds the header image, not the field read from the Intent, and it
		// falls back to a blank asset when the place id has no cached image. The field is only
		// passed on to the map screen.
		String imageUrl = "assets://blank.png";
		if (imageUris.containsKey(placeDetails.result.id)) {
			imageUrl = imageUris.get(placeDetails.result.id);}

		if (placeDetails.result.url != null)
		{
			siteUrl = placeDetails.result.url;
		}
		latitude = placeDetails.result.geometry.location.lat;
		longitude = placeDetails.result.geometry.location.lng;
		Location.distanceBetween(appState.useLocation.getLatitude(),appState.useLocation.getLongitude(),latitude,longitude,results);

		// Unit 1 shows miles by dividing kilometres by 1.61. For example, 3220 m gives 3.22 km and
		// then 2.00 miles. Any other unit value shows kilometres.
		if (appState.preferences.distanceUnit == 1)
		{
			distanceText = String.format("%.2f",(results[0]/1000.0f)/1.61f) + " miles";}

		else
		{
			distanceText = String.format("%.2f",(results[0]/1000.0f)) + " km";
		}
		String openText = "";
		// open_now is a Boolean that may be null, so it is checked before unboxing.
		if (placeDetails.result.opening_hours != null && placeDetails.result.opening_hours.open_now != null && placeDetails.result.opening_hours.open_now == true) {
			openText = "Open";
		}
		String ratingText = "";
		// A rating of 0 counts as no rating: with reviews the text stays empty, and without
		// reviews it reads Not yet rated. A rating of 4.5 shows as Rated: 4.50.
		if (placeDetails.result.rating != 0) {
			ratingText = "Rated: " +  String.format("%2.2f",placeDetails.result.rating);	        	
		}
		else if (placeDetails.result.reviews != null)
		{
			ratingText = "";
		}
		else
		{
			ratingText = "Not yet rated";
		}
		ImageView photoIv = (ImageView) findViewById(R.id.detail_image);
		TextView countTv = (TextView) findViewById(R.id.detail_count);
		TextView nameTv = (TextView) findViewById(R.id.detail_name);
		TextView addressTv = (TextView) findViewById(R.id.formatted_address);
		TextView openTv = (TextView) findViewById(R.id.detail_opennow);
		TextView ratingTv = (TextView) findViewById(R.id.detail_rating);
		TextView distanceTv = (TextView) findViewById(R.id.detail_distance);
		TextView phoneTv = (TextView) findViewById(R.id.phone);
		TextView typeTv = (TextView) findViewById(R.id.detail_types);


		String typeStr = "";
		typeCount = 0;
		// Builds a list of type names from string resources named after each type, skipping
		// establishment and point_of_interest. For the types cafe, establishment and food it gives
		// the cafe label, a comma, then the food label. A type with no resource adds a single
		// space, and a null type list shows Unclassified.
		if (placeDetails.result.types != null) {
			for (String type : placeDetails.result.types)
			{
				if (type.equals("establishment") || type.equals("point_of_interest") )
				{
					continue;
				}
				// The separator goes before every counted label except the first, including labels
				// that fell back to a space.
				if (typeCount != 0) {typeStr = typeStr + ", ";}
				typeCount += 1;
				typeStringId = getResources().getIdentifier(type,"string",getPackageName());
				if (typeStringId > 0) {typeLabel = getResources().getString(typeStringId);}
				else {typeLabel = " ";}
				typeStr = typeStr + typeLabel;
			}
			// Any type listed in Constants.HYGIENE_TYPES marks the place for the food hygiene row,
			// and the first match stops the scan.
			List<String> fhTypes = Arrays.asList(Constants.HYGIENE_TYPES);
			for (String type : placeDetails.result.types) {
				if (fhTypes.contains(type)){isHygieneRated = true; break;}
			}
		}
		else
		{
			typeStr = "Unclassified";
		}


		// Rows are appended in a fixed order. Street view, points of interest and the location map
		// are always present; the other rows depend on the place data, the region and the phone
		// number.
		if (placeDetails.result.url != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/googleplus_colour.png");
			item.put(KEY_DESC, "Google Plus");
			item.put(KEY_ACTION, "GP");
			dispatchItems.add(item);
		}
		if (placeDetails.result.email != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/email_colour.png");
			item.put(KEY_DESC, "E-mail");
			item.put(KEY_ACTION, "EM");
			dispatchItems.add(item);
		}
		if (placeDetails.result.twitter_link != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/twitter_colour.png");
			item.put(KEY_DESC, "Twitter");
			item.put(KEY_ACTION, "TW");
			dispatchItems.add(item);
		}
		if (placeDetails.result.facebook_link != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/facebook_colour.png");
			item.put(KEY_DESC, "Facebook");
			item.put(KEY_ACTION, "FB");
			dispatchItems.add(item);
		}
		if (placeDetails.result.foursquare_link != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/foursquare_colour.png");
			item.put(KEY_DESC, "Foursquare");
			item.put(KEY_ACTION, "FS");
			dispatchItems.add(item);
		}
		if (placeDetails.result.menu_link != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/menu_dark.png");
			item.put(KEY_DESC, "Menu");
			item.put(KEY_ACTION, "MN");
			dispatchItems.add(item);
		}
		if (placeDetails.result.reviews != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/googlereviews2dark.png");
			item.put(KEY_DESC, "Google Reviews");
			item.put(KEY_ACTION, "GR");
			dispatchItems.add(item);
		}
		HashMap<String, String> streetViewItem = new HashMap<String, String>();
		streetViewItem.put(KEY_ICON, "assets://images/streetview_blackgrey.png");
		streetViewItem.put(KEY_DESC, "Street View");
		streetViewItem.put(KEY_ACTION, "SV");
		dispatchItems.add(streetViewItem);
		if (placeDetails.result.photos != null) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/photos_dark.png");
			item.put(KEY_DESC, "Photos");
			item.put(KEY_ACTION, "PH");
			dispatchItems.add(item);
		}
		// The hygiene row needs both a UK country and a hygiene type, and geoDetails.country must
		// be non-null here.
		if (appState.geoDetails.country.equals("United Kingdom") && isHygieneRated ) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(KEY_ICON, "assets://images/hygiene_dark.png");
			item.put(KEY_DESC, "Food Hygiene");
			item.put(KEY_ACTION, "FH");
			dispatchItems.add(item);
		}

		// Crime statistics show for the UK when the first-level area is unknown, or is England,
		// Northern Ireland or Wales.
		if (appState.geoDetails.country.equals("United Kingdom")) {
			if (appState.geoDetails.administrative_area_level_1 != null) {
				if (appState.geoDetails.administrative_area_level_1.equals("England") || appState.geoDetails.administrative_area_level_1.equals("Northern Ireland") || appState.geoDetails.administrative_area_level_1.equals("Wales")) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put(KEY_ICON, "assets://images/crimestats_dark.png");
					item.put(KEY_DESC, "Crime Statistics");
					item.put(KEY_ACTION, "CS");
					dispatchItems.add(item);
				}
			}
			else
			{
				HashMap<String, String> item = new HashMap<String, String>();
				item.put(KEY_ICON, "assets://images/crimestats_dark.png");
				item.put(KEY_DESC, "Crime Statistics");
				item.put(KEY_ACTION, "CS");
				dispatchItems.add(item);
			}
		}

		HashMap<String, String> item1 = new HashMap<String, String>();
		item1.put(KEY_ICON, "assets://images/pointsofinterest_dark.png");
		item1.put(KEY_DESC, "Points of Interest");
		item1.put(KEY_ACTION, "PO");
		dispatchItems.add(item1);

		HashMap<String, String> item2 = new HashMap<String, String>();
		item2.put(KEY_ICON, "assets://images/map_dark.png");
		item2.put(KEY_DESC, "Location MAP");
		item2.put(KEY_ACTION, "MP");
		dispatchItems.add(item2);

		if (!phoneNumber.equals("")){
			HashMap<String, String> item3 = new HashMap<String, String>();
			item3.put(KEY_ICON, "assets://images/contacts_dark.png");
			item3.put(KEY_DESC, "Add To Contacts");
			item3.put(KEY_ACTION, "AC");
			dispatchItems.add(item3);
		}

		// Only the icon and the label are bound to views; the action code stays in the map for the
		// click handler.
		adapter = new DispatchAdapter(
				this, dispatchItems, R.layout.item_dispatch,
				new String[] { KEY_ICON, KEY_DESC }, new int[] {
						R.id.dispatch_image, R.id.dispatch_description });

		listView.setAdapter(adapter);

		imageLoader.displayImage(imageUrl, photoIv, options);
		nameTv.setText(Html.fromHtml(placeName));
		countTv.setText(Html.fromHtml(placeDetails.letterId));
		addressTv.setText(Html.fromHtml(formattedAddress));
		openTv.setText(Html.fromHtml(openText));
		ratingTv.setText(Html.fromHtml(ratingText));
		distanceTv.setText(Html.fromHtml(distanceText));
		phoneTv.setText(Html.fromHtml(phoneNumber));
		typeTv.setText(Html.fromHtml("<b>" + typeStr + "</b>"));
		actionBar.setTitle("  " + placeName);
	}

	class DispatchAdapter extends SimpleAdapter {
		public DispatchAdapter(Context context,
				List<? extends Map<String, ?>> data, int dataItem,
				String[] from, int[] to) {

			super(context, data, dataItem, from, to);
		}

		@Override
		public void setViewImage(ImageView v, String value) {

			imageLoader.displayImage(value, v); 
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		// Up starts GridActivity with the application's home menu instead of finishing this
		// activity; other items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:

			Intent homeIntent = new Intent(getApplicationContext(), GridActivity.class);
			homeIntent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
			startActivity(homeIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
