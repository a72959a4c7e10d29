/*
 * Shows a location-dependent start-up menu as a three-column image grid, and acts on the button
 * the user taps. onCreate settles a location from several sources and, when the shared location is
 * flagged for refresh, starts LoadMenuTask. That task reverse-geocodes the location, consults
 * HyperLocal data to choose a menu path and an advert path, and fetches those menus. It then fills
 * the application-wide menu maps and image list that ImageAdapter draws. Location state lives in
 * appState.useLocation, whose locationFixed and needsRefresh flags the buttons, menu actions,
 * permission callback and PlaceSelectTask change before restarting this activity with CLEAR_TOP.
 * The restart makes onCreate run the whole sequence again.
 */
package com.cynoria.guru;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Jackson's ignoreUnknown applies to this activity class itself; the JSON parsing below builds its
 * own ObjectMapper instances and turns off FAIL_ON_UNKNOWN_PROPERTIES on each one. The
 * DefaultLocale suppression covers calls such as the String.format in showResults that use the
 * default locale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("DefaultLocale")
public class MainActivity extends Activity {

	/**
	 * Passed to LoadMenuTask as its argument; in the asset branch it is appended to the menuStr
	 * field only as a record of what was loaded.
	 */
	public static String MAIN_MENU = "menu.json";
	/**
	 * File name appended to a menu path, both for the remote menu in LoadMenuTask and for the
	 * asset menu read by loadMenu.
	 */
	public static String START_MENU = "startup.json";
    /**
     * Appended to the advert base path from HyperLocal to fetch the advert menu.
     */
    public static String ADVERT_MENU = "adverts.gz";
    /**
     * Appended to the same advert base path to fetch the advert places, and also used as the key
     * for those places in appState.getAdvertsList().
     */
    public static String ADVERTS_LIST = "advertlist.gz";
	/**
	 * Key in appState.getMenu() for the ButtonDetails currently shown in the grid; showResults
	 * writes it, and both grid click handlers read it by position.
	 */
	public static String START_UP = "start-up";


	/**
	 * Hidden in onCreate and shown by the change-location button; its adapter offers place
	 * suggestions once five characters are typed.
	 */
	protected AutoCompleteTextView locationTextView;
	protected String Label = "";
	protected String PlaceName = "";
	/**
	 * onCreate replaces this with appState.imageUrls, so the grid and the application share one
	 * list, which showResults clears and refills.
	 */
	protected ArrayList<String> imageUrls = new ArrayList<String>();

	/**
	 * The three intent extras are read in onCreate; of them, only NextMenuLocation changes
	 * behaviour here.
	 */
	protected String NextMenu;
	protected String NextMenuLocation;
	protected String NextAction;
	/**
	 * place_id of the chosen autocomplete suggestion, handed to PlaceSelectTask.
	 */
	protected String referenceLocation;

	/**
	 * Set by LoadMenuTask to the menu path it loaded, remote or asset.
	 */
	protected String menuStr;

	protected TextView youarehereView;
	/**
	 * Declared as AbsListView but always assigned a GridView, so the casts in onCreate hold.
	 */
	protected AbsListView gridView;

	protected MyGuruApplication appState;

	
	/**
	 * Advert places fetched in LoadMenuTask.doInBackground and post-processed in showResults.
	 */
	PlacesList placesList;
	/**
	 * Written by PlaceSelectTask on its worker thread; only its coordinates are used.
	 */
	PlaceDetails placeDetails;
	/**
	 * Advert menu fetched by LoadMenuTask; showResults copies its OK results into appState's
	 * adverts menu.
	 */
	MenuDetails menuDetails;
	/**
	 * Result of the latest reverse geocoding; showResults chooses its message from its status.
	 */
	GeocodingDetails geocodingDetails;
	/**
	 * Set by the filter's publishResults on the UI thread, and read by the suggestion click
	 * listener to map a position to a place_id.
	 */
	AutoComplete autoComplete;
	Tracker tracker;


	int pendingCount = 0;
	/**
	 * Checked once in onCreate; without a connection no menu load starts.
	 */
	Boolean isConnected = false;
	ConnectionDetector connectionDetector;
	AlertDialogManager alertDialogManager = new AlertDialogManager();

	
	/**
	 * Request code shared by the location and phone permission request in onCreate and its result
	 * callback.
	 */
	static final int GPS_LOCATION = 1;
	/**
	 * Created lazily, and only when onCreate has to take a GPS fix.
	 */
	GPSTracker gpsTracker = null;
    AlertDialog alertDialog;

	Button nearbyLocationButton;
	Button changeLocationButton;
	Button showLocationButton;
	Button bookmarkLocationButton;


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the GPS_LOCATION code is handled, and only grantResults[0] is checked, which is the
		// fine-location entry because that permission comes first in the request array.
		switch (requestCode) {
			case GPS_LOCATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// On grant, the activity restarts with the location unfixed so onCreate takes
					// a GPS fix. When flavour.getDefaultLocationMode() is not 0, nothing is done.
					if (flavour.getDefaultLocationMode() == 0) {
						appState.useLocation.setLocationFixed(false);
						appState.useLocation.setNeedsRefresh(true);
						Intent intent = new Intent(this.getApplicationContext(),
								MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appState = ((MyGuruApplication) this.getApplication());
        // The tracker sends named screen views for events such as GPS off, no connection and each
        // loaded menu.
        tracker = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);

        Log.d("MainActivity", "OnCreate  : MainActivity");
        Intent intent = getIntent();
        action = intent.getAction();
		needsReload = false;
		
		NextMenu = intent.getStringExtra("com.cynoria.guru.NEXT_MENU");
		NextMenuLocation = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
		NextAction = intent.getStringExtra("com.cynoria.guru.NEXT_ACTION");

        // The Play Services availability check runs only while firstCreate is still true, which is
        // before the first menu load completes or after the bookmark button resets it.
        if (appState.firstCreate) {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            if (errorCode != ConnectionResult.SUCCESS){
                GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1);
            }
        }
        // Aliasing the shared list means that a restart without a refresh still shows the last
        // loaded menu images.
        imageUrls = appState.imageUrls;

		setContentView(R.layout.activity_main);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        // Each grid cell is a third of the screen width minus one pixel, so a 1080-pixel-wide
        // screen gives 359-pixel square cells in ImageAdapter.
        appState.GridImageWidth = (screenWidth / 3) - 1;

        context = this.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Both list preferences are stored as strings with a default of "1", and are parsed into
		// the application's int preferences below.
		orderList = preferences.getString("order_list", "1");
        distanceList = preferences.getString("distance_list", "1");

        appState.preferences.order = Integer.parseInt(orderList);
        appState.preferences.distanceUnit = Integer.parseInt(distanceList);
        
		this.youarehereView = (TextView) findViewById(R.id.you_are_hereView);

        locationTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewLocation);

        // Filtering, and with it the network lookup in findSuggestions, starts only after five
        // characters have been typed.
        locationTextView.setThreshold(5);
        locationTextView.setAdapter(new AutoCompleteAdapter(this, R.layout.item_list_location));

        // The adapter reads the shared imageUrls, so the grid stays empty until a menu has been
        // loaded at least once.
        gridView = (GridView) findViewById(R.id.mainView);
        ((GridView) gridView).setAdapter(new ImageAdapter());


        // Permission is requested whenever fine location is not granted, with a rationale first
        // once the user has refused it. One request code covers fine location, coarse location
        // and CALL_PHONE.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                Toast.makeText(context, "Guru uses your location to find what is around you.", Toast.LENGTH_LONG).show();
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.CALL_PHONE},
                    GPS_LOCATION);
        }

        // Location sources are tried in this order. On first creation, when flavour.getDefaultLocationMode()
        // is 1, the flavour's coordinates win. Next comes a location passed in the intent. GPS is
        // used only if no location is fixed yet. A fixed location is kept across restarts until
        // something calls setLocationFixed(false).
        if (appState.firstCreate && flavour.getDefaultLocationMode() == 1) {
            appState.useLocation.setLatitude(flavour.getDefaultLatitude());
            appState.useLocation.setLongitude(flavour.getDefaultLongitude());
            appState.useLocation.setLocationFixed(true);
        } else if (NextMenuLocation != null){
            // The extra is split on commas with longitude first: "-0.12,51.5" sets latitude 51.5
            // and longitude -0.12. A value with fewer than two parts throws here.
            List<String> latAndLong = Arrays.asList(NextMenuLocation.split(","));
            appState.useLocation.setLatitude(Double.parseDouble(latAndLong.get(1)));
            appState.useLocation.setLongitude(Double.parseDouble(latAndLong.get(0)));
            appState.useLocation.setLocationFixed(true);
        } else if (!appState.useLocation.isLocationFixed()){

            // The tracker is kept in the field, so a second pass through this branch in the same
            // instance reuses it.
            if (gpsTracker == null) {
                gpsTracker = new GPSTracker(MainActivity.this);
            }

            if (gpsTracker.canGetLocation()) {
                appState.useLocation.setLatitude(gpsTracker.getLatitude());
                appState.useLocation.setLongitude(gpsTracker.getLongitude());
                appState.useLocation.setLocationFixed(true);
                // The raw Location object is stored as well as the two coordinates.
                appState.useLocation.setLocation(gpsTracker.getLocation());
            } else {
                // When flavour.getDefaultLocationMode() is 0, this 0.0/0.0 fallback makes LoadMenuTask read
                // lastlocation.txt instead of geocoding.
                appState.useLocation.setLatitude(0.0);
                appState.useLocation.setLongitude(0.0);
                appState.useLocation.setLocationFixed(true);
                alertDialogManager.showAlertDialog(MainActivity.this, "GPS Status",
                        "GPS is off or location is unavailable.\nDefault location has been selected\n Please select manually or enable", false);
                tracker.setScreenName("a.Main.GpsOff");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

		connectionDetector = new ConnectionDetector(getApplicationContext());

		// Connectivity is checked after the location is settled, so a fixed location is recorded
		// even when no menu can be loaded.
		isConnected = connectionDetector.isConnectingToInternet();
		if (!isConnected)
		{
			alertDialogManager.showAlertDialog(MainActivity.this, "Internet Connection Error", "Please connect to working Internet connection", false);
			tracker.setScreenName("a.Main.Internet");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} else {
			// needsRefresh decides between a full reload and reusing the stored geocoding; the
			// flag is cleared straight after execute, so if the activity is recreated during
			// loading, no second load starts.
			if (appState.useLocation.needsRefresh()) {
				imageUrls = appState.imageUrls;
				loadMenuTask = new LoadMenuTask();
				loadMenuTask.execute(MAIN_MENU);
				appState.useLocation.setNeedsRefresh(false);
			} else {
				// Without a reload, the header text comes from the geocoding details kept in the
				// application.
				youarehereView.setText(appState.geoDetails.WhereIsThisPlace());
                locationTextView.setText("");
			}
		}


		nearbyLocationButton = (Button) findViewById(R.id.btn_nearby_location);
		changeLocationButton = (Button) findViewById(R.id.btn_change_location);
		showLocationButton = (Button) findViewById(R.id.btn_show_location);
		bookmarkLocationButton = (Button) findViewById(R.id.btn_bookmark_location);



		// The location field stays hidden until the change-location button is pressed; focus goes
		// to the grid instead.
		locationTextView.setVisibility(View.GONE);

		gridView.requestFocus();

		// Keeps the soft keyboard closed when the activity opens, even though the layout contains
		// a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	

		// A tap is handled entirely by openGridItem, using the grid position as the button index.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                MainActivity.this.openGridItem(position);
            }
		});


		gridView.setLongClickable(true);

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// A long press shows the label of the button at that position as a toast near the
				// top of the screen, 150 pixels down. Any exception, such as an index outside the
				// button list, is printed and ignored.
				HashMap<String,ButtonDetails> menu = appState.getMenu();
				if (menu.containsKey(START_UP)) {
					try 
					{
						startUpMenu = menu.get(START_UP);
						if (pos != -1)
						{
							String str = startUpMenu.buttons.get(pos).label;
							Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 150);
							toast.show();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
        locationTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Cleared first so a tap with no lookup available starts no place lookup.
                referenceLocation = null;

                locationTextView.setText("");
                if (autoComplete != null) {

                    // position indexes autoComplete.predictions directly. This works because
                    // findSuggestions builds the names in prediction order, and publishResults
                    // sets the names and their lookup together.
                    referenceLocation = autoComplete.predictions.get(position).place_id;

                    new PlaceSelectTask().execute(referenceLocation);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput closes the keyboard that the visible text field opened, before
                // the field is hidden again.
                imm.toggleSoftInput(0, 0);
                locationTextView.setVisibility(View.GONE);
                gridView.requestFocus();
            }
        });
        nearbyLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Unfixing the location makes the restarted onCreate take a new GPS fix, and
                // needsRefresh makes it reload the menu for that fix.
                appState.useLocation.setLocationFixed(false);
                appState.useLocation.setNeedsRefresh(true);
                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        changeLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Only reveals the field; the lookup happens as the user types and selects a
                // suggestion.
                locationTextView.setVisibility(View.VISIBLE);

                locationTextView.requestFocus();
            }
        });

        showLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // The coordinates are sent as strings, under keys separate from the NEXT_ACTION
                // and FROM extras.
                Intent intent = new Intent(getApplicationContext(), OnMapActivity.class);
                intent.putExtra("com.cynoria.guru.NEXT_ACTION", "LOCATIONMAP");
                intent.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
                intent.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
                intent.putExtra("com.cynoria.guru.FROM", "main");
                startActivity(intent);
            }
        });

        bookmarkLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Setting firstCreate again lets the restarted activity apply the flavour's
                // default location and default menu path, as on the first launch.
                appState.firstCreate = true;
                appState.useLocation.setLocationFixed(false);
                appState.useLocation.setNeedsRefresh(true);
                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
	}

    @Override
    protected void onResume()
    {
        super.onResume();

        // An interstitial is considered only when the flavour shows ads, the application's ad
        // counter says one is due, and an interstitial exists.
        if (flavour.showsAds() && appState.shouldShowAd() && appState.interstitial != null) {
            if (appState.interstitial.isLoaded()) {
                appState.interstitial.show();
                // The counter is reset both after showing the ad and after showing the ad-free
                // prompt, so either outcome restarts the count.
                appState.resetAdCount();
            } else {
                // When the interstitial has not loaded yet, a dialog offers the ad-free package
                // instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.ad_dialog_message)
                        .setTitle(R.string.no_ad_dialog_title);


                builder.setPositiveButton(R.string.ad_prompt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The market: scheme opens the store app; when no activity handles it, the
                        // catch opens the same package page over HTTP in a browser.
                        Uri uri = Uri.parse("market://details?id="+ flavour.getAdFreePackage());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try
                        {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + flavour.getAdFreePackage())));
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                alertDialog = builder.create();
                if (alertDialog != null) {
                    alertDialog.show();
                }
                // Reset even if the dialog was not created, so the prompt does not repeat on every
                // resume.
                appState.resetAdCount();
            }
        }
        // Dismisses the dialog left by PlaceSelectTask, which shares this field.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same field as in onResume; LoadMenuTask's own dialog is handled in onDestroy.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        if (loadMenuTask != null && loadMenuTask.progressDialog != null) loadMenuTask.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; "no" just closes the dialog, and showResults also comes here
        // when geocoding finds no place.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        // Only the confirmed path calls the default back handling, which finishes
                        // the activity.
                        MainActivity.super.onBackPressed();
                    }
                }).create().show();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and settings start their activity and return at once; the four information items
		// fall through to open WebActivity.
		Intent intent = null;
		String nextLocation = null;
		String listLabel = null;
		// WebActivity always receives a place name; these items have no place.
		String placeName  = "not used for this action" ;

		switch (item.getItemId()) {
			case android.R.id.home:
				intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case R.id.action_settings:
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_about:
				listLabel=getString(R.string.action_about);
				nextLocation = getString(R.string.file_about);
				break;
			case R.id.action_privacy:
				nextLocation = getString(R.string.file_privacy);
				listLabel=getString(R.string.action_privacy);
				break;
			case R.id.action_terms:
				nextLocation = getString(R.string.file_terms);
				listLabel=getString(R.string.action_terms);
				break;
			case R.id.action_faq:
				nextLocation = getString(R.string.file_faq);
				listLabel=getString(R.string.action_faq);
				break;
			// Returning false leaves any other item to the framework.
			default:
				return false;
		}

		// The information pages are opened with the "url" action, with the resource string as the
		// location.
		String nextAction = "url";

		
		intent = new Intent(this, WebActivity.class);
		intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", nextLocation);
		intent.putExtra("com.cynoria.guru.PLACE_NAME",placeName);
		intent.putExtra("com.cynoria.guru.NEXT_ACTION", nextAction);
		intent.putExtra("com.cynoria.guru.LIST_LABEL", listLabel);

		startActivity(intent);
		
		return true;
	}

	/**
	 * Reads serverPath plus startup.json from the app's assets and maps it to MenuDetails; any
	 * read or mapping failure is printed and the method returns null.
	 */
	private MenuDetails loadMenu(String serverPath) {
		MenuDetails m = null;

		String jsonResponse = "";

		String jsoFile = serverPath + START_MENU;

		try {
			BufferedReader buff = new BufferedReader(new InputStreamReader(getAssets().open(jsoFile)));

			// Lines are joined without their line breaks, which leaves the JSON meaning unchanged.
			String line = buff.readLine();
			while (line != null) {
				jsonResponse += line;
				line = buff.readLine();
			}
			buff.close();

			// Field visibility ANY lets Jackson fill fields directly, without setters; unknown
			// JSON properties are skipped.
			ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {

				// The JsonParseException caught below is Gson's class, as imported; Jackson's own
				// parse errors are IOExceptions and reach the third catch.
				m = objectMapper.readValue(jsonResponse, MenuDetails.class);

			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null here makes LoadMenuTask keep menu null, so showResults leaves the current grid as
		// it was.
		return m;
	}
	/**
	 * Looks up the button at pos in the stored start-up menu and dispatches on its next_action;
	 * every handled action returns after starting its activity.
	 */
	private void openGridItem(int pos) {
        HashMap<String,ButtonDetails> menu = appState.getMenu();
        if (menu.containsKey(START_UP)) {
            try
            {
                Intent intent;
                startUpMenu = menu.get(START_UP);
                // -1 is the adapter's invalid position, which is skipped straight to the home-menu
                // fallback.
                if (pos != -1)
                {
                    ButtonInDetails bi = startUpMenu.buttons.get(pos);
                    // "%s" in a button location is replaced with "android", except in a
                    // "locationurl", which WebActivity fills in. This changes the button object in
                    // the stored menu, so the replacement persists for later clicks.
                    if (!bi.next_action.equals("locationurl") && bi.next_menu_location.contains("%s")) {
                        bi.next_menu_location = bi.next_menu_location.replace("%s", "android");
                    }
                    // "menu" records the button's menu as the home menu before opening
                    // GridActivity, so the fallback below can reopen it.
                    if (bi.next_action.equals("menu")) {
                        intent = new Intent(this.getApplicationContext(), GridActivity.class);
                        appState.homeMenu = bi.next_menu;
                        intent.putExtra("com.cynoria.guru.NEXT_MENU", bi.next_menu);
                        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", bi.next_menu_location);
                        intent.putExtra("com.cynoria.guru.NEXT_ACTION", bi.next_action);

                        startActivity(intent);
                        return;
                    } else if (bi.next_action.equals("locationurl") || bi.next_action.equals("url")) {
                        // A "url" button whose place_name is "browser" opens in an external
                        // browser instead of WebActivity.
                        if (bi.next_action.equals("url") && bi.place_name.equals("browser")) {
                        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bi.next_menu_location));
							startActivity(browserIntent);
                        } else {
                            intent = new Intent(this.getApplicationContext(), WebActivity.class);
                            intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", bi.next_menu_location);
                            intent.putExtra("com.cynoria.guru.PLACE_NAME", bi.place_name);
                            intent.putExtra("com.cynoria.guru.NEXT_ACTION", bi.next_action);
                            intent.putExtra("com.cynoria.guru.LIST_LABEL", bi.label);

                            startActivity(intent);
                        }
                        return;
                    } else if (bi.next_action.equals("location")) {
                        appState.useLocation.setLocationFixed(false);
                        appState.useLocation.setNeedsRefresh(true);
                        intent = new Intent(this.getApplicationContext(),
                                MainActivity.class);
                        intent.putExtra("com.cynoria.guru.NEXT_MENU", bi.next_menu);
                        intent.putExtra("com.cynoria.guru.NEXT_ACTION", bi.next_action);
                        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", bi.next_menu_location);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return;
                    } else if (bi.next_action.equals("ratethisapp")) {
                        Uri uri = Uri.parse("market://details?id=" + this.getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try
                        {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName())));
                        }
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // fall back to the home menu
        Intent intent = new Intent(this.getApplicationContext(), GridActivity.class);

        // Reached when there is no start-up menu, when pos is -1, when next_action matches none of
        // the branches, or after any exception above.
        intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);

        startActivity(intent);
    }
    /**
     * Returns null when no autocomplete response is available, and an empty list when the response
     * has no predictions. The response goes in lookup[0], for publishResults to hand to
     * autoComplete on the UI thread together with the names.
     */
    private ArrayList<String> findSuggestions(String place, AutoComplete[] lookup) {
        ArrayList<String> names = null;
        GooglePlaces googlePlaces = new GooglePlaces();
        // Line breaks are removed before lookup; getAutoComplete encodes the rest, so "new york"
        // is sent as "new+york".
        String input = place;
        input = input.replaceAll("[\n\r]", "");

        try
        {
            lookup[0] = googlePlaces.getAutoComplete(input);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With no response, the method returns null; otherwise the list has one description for
        // each prediction.
        if (lookup[0] != null) {
            names = new ArrayList<String>();
            for (Predictions p : lookup[0].predictions) {
                names.add(p.description);
            }
        }
        return names;
    }

    /**
     * Keeps its own suggestions list instead of ArrayAdapter's storage, so getCount and getItem
     * are overridden to read it, and the filter replaces it as a whole.
     */
    class AutoCompleteAdapter extends ArrayAdapter implements Filterable {
        private ArrayList<String> suggestions;

        @Override
        public Object getItem(int pos) {
            // The list, not the position, is checked here; a position beyond the list throws.
            return suggestionAt(pos);
        }

        public AutoCompleteAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // Null before the first filter pass completes, which counts as empty.
            return suggestions == null ? 0 : suggestions.size();
        }

        public String suggestionAt(int pos) {
            return suggestions.get(pos);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call, so each holds no state between calls.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(
                        CharSequence chars) {
                    try {
                        FilterResults fr = new FilterResults();

                        if (chars != null) {
                            // performFiltering runs on a Filter worker thread, so the lookup in
                            // findSuggestions happens off the UI thread; publishResults hands the
                            // list and its lookup to the adapter and autoComplete on the UI thread.
                            // A null result leaves count at 0.
                            AutoComplete[] lookup = new AutoComplete[1];
                            ArrayList<String> found = findSuggestions(chars.toString(), lookup);
                            // The lookup and the names travel together in one Pair, so
                            // publishResults installs both at once.
                            fr.values = Pair.create(lookup[0], found);
                            if (found != null) {
                                fr.count = found.size();
                            }
                            return fr;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Null chars or an exception yields null results, which publishResults treats
                    // as no suggestions.
                    return null;
                }

                @Override
                protected void publishResults(
                        CharSequence charSequence,
                        FilterResults filterResults) {

                    // Null results keep the previous suggestions and lookup, but the adapter is
                    // still invalidated below.
                    if (filterResults != null) {
                        Pair<AutoComplete, ArrayList<String>> found = (Pair<AutoComplete, ArrayList<String>>) filterResults.values;
                        autoComplete = found.first;
                        suggestions = found.second;
                    }
                    // A positive count refreshes the drop-down; zero or null invalidates it.
                    if (filterResults != null && filterResults.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };

            return filter;
        }

    }

	/**
	 * Application context, set in onCreate and used for the preference lookup and the permission
	 * check.
	 */
	Context context;
	String orderList = "1";
	String distanceList = "1";

	boolean needsReload = false;
	/**
	 * One shared loader instance serves every grid cell in ImageAdapter.getView.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	
	/**
	 * Refreshed from appState on each grid click, so it always reflects the current START_UP menu.
	 */
	ButtonDetails startUpMenu = null;
    String action;
	
	/**
	 * Shared by PlaceSelectTask and the lifecycle callbacks; LoadMenuTask uses its own field of
	 * the same name.
	 */
	ProgressDialog progressDialog;
	LoadMenuTask loadMenuTask;
	SharedPreferences preferences;

	/**
	 * Runs geocoding, HyperLocal lookup and menu fetches off the UI thread, storing results in
	 * fields, then applies them all in showResults. It depends on appState.useLocation having been
	 * set by onCreate first.
	 */
	class LoadMenuTask extends AsyncTask<String, String, String> {
		/**
		 * This dialog belongs to the task. onResume and onStop dismiss the activity's field of the
		 * same name, not this one; onDestroy dismisses this one with the activity's window.
		 */
		ProgressDialog progressDialog;
		MenuDetails menu;
		String json = "";
		String path = "";
		/**
		 * Stays empty unless HyperLocal supplies an advert path, and an empty path loads no
		 * adverts.
		 */
		String advert = "";
		String pathPrefix = "";
        /**
         * Read from the resource when the task is constructed; the asset branch later clears it so
         * showResults adds no server prefix to asset image paths.
         */
        String serverPath = getString(R.string.server_path);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled by the user; it stays up until showResults or
			// onDestroy dismisses it.
			this.progressDialog = new ProgressDialog(MainActivity.this);
			this.progressDialog.setMessage("Loading hyper local ...");
			this.progressDialog.setIndeterminate(false);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();

		}

		@Override
		protected String doInBackground(String... args) {

			// The argument is MAIN_MENU from onCreate; it shadows the activity field of the same
			// name.
			String menuStr = args[0];
			ObjectMapper objectMapper;
            List<Address> addresses = null;

			GooglePlaces googlePlaces = new GooglePlaces();

            // Longitude is compared with the int 0, which Java widens to 0.0, so both checks test
            // the exact 0.0 fallback coordinates.
            if (flavour.getDefaultLocationMode() == 0 && appState.useLocation.getLatitude() == 0.0 && appState.useLocation.getLongitude() == 0) {
                //read location history
                String jsoFile = getFilesDir() + "/lastlocation.txt";
                File next = new File (jsoFile);
                FileInputStream fis;
                String jsonString = "";
                try {
                    // A missing file is printed and leaves jsonString empty; mapping an empty
                    // string then fails in the catches below, and appState's geocoding stays
                    // unchanged.
                    fis = new FileInputStream(next);
                    BufferedReader buff = new BufferedReader(new InputStreamReader(fis));
                    String line = buff.readLine();
                    while (line != null) {
                        jsonString += line;
                        line = buff.readLine();
                    }
                    buff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    // The file is mapped to GeocodingDetails and then processed again from the
                    // same raw JSON, after which its coordinates replace the 0.0 fallback.
                    geocodingDetails = objectMapper.readValue(jsonString, GeocodingDetails.class);
                    if (geocodingDetails != null) {
                        try {
                            geocodingDetails.ProcessGeocode(jsonString);
                            if (geocodingDetails != null) {
                                appState.useLocation.setLatitude(geocodingDetails.latitude);
                                appState.useLocation.setLongitude(geocodingDetails.longitude);
                                appState.SetGeoDetails(geocodingDetails);
                            }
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
            } else {

                    try {
                        GeocodingDetails geocodingD = new GeocodingDetails();
                        // The device Geocoder is used when the platform reports one; otherwise,
                        // and on any exception in this path, the Places reverse geocoding is used.
                        if (Geocoder.isPresent()) {
                            Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());

                            // Up to 12 addresses are requested for the current coordinates.
                            addresses = geocoder.getFromLocation(
                                    appState.useLocation.getLatitude(),
                                    appState.useLocation.getLongitude(),
                                    12);

                            if (addresses != null && addresses.size() > 0) {
                                String thoroughfare = "";
                                String subLocality = "";
                                String locality = "";
                                String adminArea = "";
                                String adminCountry = "";
                                String ukCountry = "";
                                String countryCode = "";
                                String addressLine1 = "";
                                String addressLine2 = "";
                                String addressLine3 = "";
                                String postalCode = "";
                                String postalCodePre = "";
                                String formattedAddress = "";

                                // Each field takes the first non-null value found across the
                                // addresses, in order; later addresses only fill fields still
                                // empty.
                                for (Address address : addresses) {
                                    if (address != null) {
                                        if (countryCode != null && countryCode.isEmpty() && address.getCountryCode() != null) {
                                            countryCode = address.getCountryCode();
                                        }
                                        if (adminCountry != null && adminCountry.isEmpty() && address.getCountryName() != null) {
                                            adminCountry = address.getCountryName();
                                        }
                                        // In the United Kingdom, ukCountry takes the first feature
                                        // name that is one of the four nations, and it later fills
                                        // administrative area level 1.
                                        if (adminCountry != null && !adminCountry.isEmpty() && adminCountry.equals("United Kingdom")) {
                                            if (ukCountry != null && ukCountry.isEmpty()) {
                                                String test = address.getFeatureName();
                                                if (test.equals("England") || test.equals("Scotland") || test.equals("Wales") || test.equals("Northern Ireland")) {
                                                    ukCountry = test;
                                                }
                                            }
                                        }
                                        if (adminArea != null && adminArea.isEmpty() && address.getAdminArea() != null) {
                                            adminArea = address.getAdminArea();
                                        }
                                        if (locality != null && locality.isEmpty() && address.getLocality() != null) {
                                            locality = address.getLocality();
                                        }
                                        if (subLocality != null && subLocality.isEmpty() && address.getSubLocality() != null) {
                                            subLocality = address.getSubLocality();
                                        }
                                        if (postalCode != null && postalCode.isEmpty() && address.getPostalCode() != null) {
                                            postalCode = address.getPostalCode();
                                            if (postalCode != null) {
                                                // The prefix is the postcode up to its first space,
                                                // so "AB1 2CD" gives "AB1"; a postcode without a
                                                // space is kept whole.
                                                List<String> pcx = Arrays.asList(postalCode.split(" "));
                                                if (pcx != null && !pcx.isEmpty()) {
                                                    postalCodePre = pcx.get(0);
                                                }
                                            }
                                        }
                                        if (thoroughfare != null && thoroughfare.isEmpty() && address.getThoroughfare() != null) {
                                            thoroughfare = address.getThoroughfare();

                                        }
                                        if (addressLine1 != null && addressLine1.isEmpty() && address.getAddressLine(0) != null) {
                                            addressLine1 = address.getAddressLine(0);
                                            // The formatted address starts as the first address
                                            // line.
                                            formattedAddress = addressLine1;


                                        }
                                        if (addressLine2 != null && addressLine2.isEmpty() && address.getAddressLine(1) != null) {
                                            addressLine2 = address.getAddressLine(1);
                                            // The second line is appended after a comma, so "1
                                            // High St" and "Town" give "1 High St,Town".
                                            formattedAddress = formattedAddress + "," + addressLine2;

                                        }
                                        if (addressLine3 != null && addressLine3.isEmpty() && address.getAddressLine(2) != null) {
                                            addressLine3 = address.getAddressLine(2);

                                        }


                                    }
                                }
                                // Status is set to OK whenever at least one address came back;
                                // with no addresses, neither geocodingDetails nor appState is
                                // updated.
                                geocodingD.status = "OK";

                                geocodingD.formatted_address = formattedAddress;
                                Log.d("MainActivity", "Formatted address : " + geocodingD.formatted_address);
                                geocodingD.street_address = addressLine2;
                                Log.d("MainActivity", "Street : " + geocodingD.street_address);
                                geocodingD.postal_code = postalCode;
                                Log.d("MainActivity", "Post code : " + geocodingD.postal_code);
                                if (subLocality != null && !subLocality.isEmpty()) {
                                    geocodingD.sublocality = subLocality;
                                }
                                Log.d("MainActivity", "Sub Locality : " + geocodingD.sublocality);
                                if (locality != null && !locality.isEmpty()) {
                                    geocodingD.locality = locality;
                                }
                                Log.d("MainActivity", "Locality : " + geocodingD.locality);
                                geocodingD.country = adminCountry;
                                Log.d("MainActivity", "Country : " + geocodingD.country);
                                geocodingD.countryCode = countryCode;
                                Log.d("MainActivity", "Country Code : " + geocodingD.countryCode);
                                geocodingD.administrative_area_level_2 = adminArea;
                                Log.d("MainActivity", "Admin 2 : " + geocodingD.administrative_area_level_2);
                                // Outside the United Kingdom this stays empty, so level 1 is empty
                                // too.
                                geocodingD.administrative_area_level_1 = ukCountry;
                                Log.d("MainActivity", "Admin 1 : " + geocodingD.administrative_area_level_1);
                                geocodingD.countryUK = ukCountry;
                                Log.d("MainActivity", "UK Country : " + geocodingD.countryUK);
                                geocodingD.postal_code_prefix = postalCodePre;
                                Log.d("MainActivity", "PC Prefix : " + geocodingD.postal_code_prefix);
                                // Coordinates come from the location in use, not from the
                                // geocoder's addresses.
                                geocodingD.longitude = appState.useLocation.getLongitude();
                                geocodingD.latitude = appState.useLocation.getLatitude();
                                appState.SetGeoDetails(geocodingD);
                                geocodingDetails = geocodingD;

                            }
                        } else {
                            // Geocoder not present, use google geocoding
                            try {
                                // Only an OK result is stored in appState, but geocodingDetails
                                // keeps any result, so showResults can report its status.
                                geocodingDetails = googlePlaces.reverseGeocoding(
                                        appState.useLocation.getLatitude(),
                                        appState.useLocation.getLongitude());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (geocodingDetails != null) {
                                if (geocodingDetails.status.equals("OK")) {
                                    appState.SetGeoDetails(geocodingDetails);
                                }
                            }

                        }


                    } catch (Exception ex) {
                        // Same fallback as when no Geocoder is present, used when the device
                        // Geocoder throws, for example when its service cannot be reached.
                        ex.printStackTrace();
                        // use google geocoding
                        try
                        {
                            geocodingDetails = googlePlaces.reverseGeocoding(
                                    appState.useLocation.getLatitude(),
                                    appState.useLocation.getLongitude());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (geocodingDetails != null) {
                            if (geocodingDetails.status.equals("OK")) {
                                appState.SetGeoDetails(geocodingDetails);
                            }
                        }

                    }

            }

            HyperLocal h = null;

            // HyperLocal data is kept in appState; the loaded flag is set only after a remote
            // fetch succeeds, so a load from assets is tried again remotely the next time.
            if (!appState.hyperLocal.loaded) {
                Log.d("MainActivity", "Load Hyperlocal");
                String path1 = flavour.getGlobalDataPath();

                // A global data path starting with "/" is fetched from the server; any other path
                // uses only the hyperlocal.json asset.
                if (path1.startsWith("/")) {
                    try {

                        h = googlePlaces.getHyperLocations(getString(R.string.server_path)+path1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (h != null) {
                        appState.hyperLocal = h;
                        // Marks the remote copy as loaded so later tasks skip straight to the
                        // stored data.
                        appState.hyperLocal.loaded = true;
                    } else {
                        // Remote fetch failed, so the bundled asset is read and mapped without
                        // setting loaded.
                        json = "";
                        try {
                            BufferedReader buff = new BufferedReader(new InputStreamReader(getAssets().open("hyperlocal.json")));

                            String line = buff.readLine();
                            while (line != null) {
                                json += line;
                                line = buff.readLine();
                            }
                            buff.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        try {
                            h = objectMapper.readValue(json, HyperLocal.class);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (h != null) {
                            appState.hyperLocal = h;
                        }
                    }

                } else {
                    json = "";
                    try {
                        BufferedReader buff = new BufferedReader(new InputStreamReader(getAssets().open("hyperlocal.json")));

                        String line = buff.readLine();
                        while (line != null) {
                            json += line;
                            line = buff.readLine();
                        }
                        buff.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    try {
                        h = objectMapper.readValue(json, HyperLocal.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (h != null) {
                        appState.hyperLocal = h;
                    }
                }
            } else {
                h = appState.hyperLocal;
                Log.d("MainActivity", "Load Hyperlocal is already Loaded");

            }
			// With no HyperLocal data, path stays empty, and the empty-path asset menu below is
			// loaded.
			if (h != null) {

				// The geocoded fields are passed from country down to neighborhood; findPath and
				// findAdvert set the values read back by getPath and getAdvert.
				h.findPath(appState.geoDetails.country,
						appState.geoDetails.administrative_area_level_1,
						appState.geoDetails.administrative_area_level_2,
						appState.geoDetails.administrative_area_level_3,
						appState.geoDetails.postal_code_prefix,
						appState.geoDetails.postal_town,
						appState.geoDetails.locality,
						appState.geoDetails.sublocality,
						appState.geoDetails.political,
						appState.geoDetails.neighborhood);

				h.findAdvert(
						appState.geoDetails.country,
						appState.geoDetails.administrative_area_level_1,
						appState.geoDetails.administrative_area_level_2,
						appState.geoDetails.administrative_area_level_3,
						appState.geoDetails.postal_code_prefix,
						appState.geoDetails.postal_town,
						appState.geoDetails.locality,
						appState.geoDetails.sublocality,
						appState.geoDetails.political,
						appState.geoDetails.neighborhood);

				advert = h.getAdvert();

				// On first creation, a flavour's default menu path overrides the path HyperLocal
				// found.
				if (appState.firstCreate && flavour.getDefaultMenuPath() != null) {
					path = flavour.getDefaultMenuPath();
				} else {
					path = h.getPath();
				}
				// Stored back together with the network and topic names it provides, for use
				// elsewhere in the application.
				appState.hyperLocal = h;
				appState.setNetwork(h.getNetwork());
				appState.setChannelNames(h.getTopics());


			}

			// An advert path starting with "/" is relative to serverPath and one starting with
			// "http" is absolute; adverts.gz (the advert menu) and advertlist.gz (the advert
			// places) are appended in both cases. Anything else, including
			// the empty default, loads no advert menu.
			if (advert.startsWith("/")) {
				try {

					menuDetails = googlePlaces.getMenuDetails(serverPath + appState.hyperLocal.getAdvert() + ADVERT_MENU);
					placesList = googlePlaces.searchGuru(serverPath + appState.hyperLocal.getAdvert() + ADVERTS_LIST);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (advert.startsWith("http")) {
				try {

					menuDetails = googlePlaces.getMenuDetails(appState.hyperLocal.getAdvert() + ADVERT_MENU);
					placesList = googlePlaces.searchGuru(appState.hyperLocal.getAdvert() + ADVERTS_LIST);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A path starting with "/" is a remote menu under serverPath, so "/a/b/" fetches
			// serverPath + "/a/b/startup.json".
			if (path.startsWith("/")) {

				MainActivity.this.menuStr = serverPath + path +START_MENU;
				try {
					menu = googlePlaces.getMenuDetails(MainActivity.this.menuStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any other path is an asset under "World/": a path "a/b/" reads
				// "World/a/b/startup.json", and the empty path reads "World/startup.json".
				String worldPath = "World/" + path;
                MainActivity.this.menuStr = "World/" + path;
				MainActivity.this.menuStr += menuStr;
				json = "";

				try
				{
					menu = loadMenu(worldPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
                // With serverPath empty, showResults leaves relative image paths from asset menus
                // unchanged.
                serverPath = "";
			}

			// Cleared after the first load so the flavour default location and menu path apply
			// only once, unless the bookmark button sets the flag again.
			appState.firstCreate = false;

			// The return value carries nothing; all results are passed through fields.
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// onPostExecute already runs on the UI thread, which showResults relies on.
			showResults(s);
		}

		protected void showResults(String s) {
			// Dismisses the task's own dialog, not the activity field.
			progressDialog.dismiss();
			// Already on the UI thread here, so runOnUiThread runs the block immediately.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

                    // An OK status updates the header; ZERO_RESULTS alerts and asks to exit; any
                    // other status is shown as the alert text.
                    if (geocodingDetails != null) {
                        String errOut = geocodingDetails.status;
                        if (errOut.equals("OK")) {
                            youarehereView.setText(appState.geoDetails.WhereIsThisPlace());
                            locationTextView.setText("");
                        } else if (errOut.equals("ZERO_RESULTS")) {
                            alertDialogManager.showAlertDialog(MainActivity.this,
                                    "Geocoding", "Sorry no place found.", false); //zero geocoding
                            // This shows the exit confirmation rather than finishing directly.
                            MainActivity.this.onBackPressed();
                        } else {
                            alertDialogManager.showAlertDialog(MainActivity.this,
                                    "Geocoding", errOut, false); //geocoding error
                        }
                    }
                    // The advert menu map is emptied on every load, so adverts from a previous
                    // location never remain.
                    HashMap<String,ButtonDetails> advertsMenu = appState.getAdvertsMenu();
                    if (advertsMenu != null) {
                        advertsMenu.clear();
                    }
                    if (menuDetails != null) {
                        // Entries are keyed by menu_component, so a later entry with the same key
                        // replaces an earlier one.
                        if (menuDetails.status.equals("OK")) {
                            if (menuDetails.results != null) {
                                for (ButtonDetails bd : menuDetails.results) {
                                    String key = bd.menu_component;
                                    try {
                                        advertsMenu.put(key, bd);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    HashMap<String,PlacesList> advertsList = appState.getAdvertsList();

                    // The advert places entry is removed first and put back only when the new list
                    // has status OK.
                    if (advertsList != null && advertsList.containsKey(ADVERTS_LIST)) advertsList.remove(ADVERTS_LIST);

                    if (placesList != null) {

                        if (placesList.status.equals("OK")) {

                            if (placesList.results != null) {
                                // distanceBetween writes the distance in metres into the first
                                // element; only that element is read.
                                float[] x = new float[10];
                                int ndx = 1;
                                for (Place place : placesList.results) {
                                    double latitude1 = place.geometry.location.lat;
                                    double longitude1 = place.geometry.location.lng;
                                    // Distance is measured from the location in use to each advert
                                    // place.
                                    android.location.Location.distanceBetween(
                                            appState.useLocation.getLatitude(),
                                            appState.useLocation.getLongitude(),
                                            latitude1, longitude1,x);
                                    // Score is the distance in kilometres, so 2500 metres gives
                                    // 2.5.
                                    place.score = x[0]/1000;
                                    place.order = -1;
                                    // A missing action or "none" becomes "detail".
                                    if (place.action == null) {
                                        place.action = "detail";
                                    } else if (place.action.equals("none")) {
                                        place.action = "detail";
                                    }
                                    if (place.relevance == null) {
                                        // A missing relevance is numbered from the place's
                                        // position plus 50, so the first such place gets "051" and
                                        // the second "052"; a given value such as "7" becomes
                                        // "007", and three-digit strings compare alphabetically in
                                        // the same order as their numbers.
                                        place.relevance = String.format("%03d",ndx+50);
                                    } else {
                                        place.relevance = String.format("%03d",Integer.parseInt(place.relevance));
                                    }

                                    // place_id wins when present and is copied to id and
                                    // reference; otherwise it is filled from id.
                                    if (place.place_id == null) {
                                        place.place_id = place.id;
                                    } else {
                                        place.id = place.place_id;
                                        place.reference = place.place_id;
                                    }

                                    ndx++;
                                }

                            }
                            // Sorted and stored only when the status is OK.
                            placesList.sortByRelevance();
                            advertsList.put(ADVERTS_LIST, placesList);
                        }
                    }


                    // Only a loaded menu replaces the grid; otherwise the previous START_UP entry
                    // and images remain.
                    if(menu != null)
                    {
                        HashMap<String,ButtonDetails> menu1 = appState.getMenu();

                        if (menu1.containsKey(START_UP)) {
                            try {
                                // The old entry is removed first, then each result is put under
                                // the same key, so the last result in the list is the one left in
                                // place.
                                menu1.remove(START_UP);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                        if (menu != null)
                        {
                            if (menu.status.equals("OK"))
                            {
                                if (menu.results != null)
                                {
                                    // The shared list is cleared once and refilled from every
                                    // result's buttons, in order.
                                    imageUrls.clear();
                                    for (ButtonDetails bd : menu.results) {
                                        String key = bd.menu_component;

                                        for (ButtonInDetails b : bd.buttons) {

                                            // A null button ends the loop over that result's
                                            // buttons.
                                            if (b == null) break;
                                            // Image locations that do not start with "http", "www"
                                            // or "asset" get serverPath in front, which is empty
                                            // for asset menus.
                                            if (!b.image_location.startsWith("http") && !b.image_location.startsWith("www")) {

                                                if (!b.image_location.startsWith("asset")) {
                                                    b.image_location = serverPath + b.image_location;
                                                    imageUrls.add(b.image_location);
                                                } else {
                                                    imageUrls.add(b.image_location);
                                                }

                                            } else {
                                                imageUrls.add(b.image_location);
                                            }
                                        }
                                        try {

                                            // The tracker sends one screen view named after each
                                            // result's menu label.
                                            menu1.put(START_UP, bd);
                                            tracker.setScreenName("a.Main." + bd.menu_label);
                                            tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // Stored back so a restart without a refresh shows the same
                                    // images.
                                    appState.imageUrls = imageUrls;


                                    // Redraws the grid from the refilled list.
                                    gridView.invalidateViews();
                                    gridView.requestFocus();


                                }
                            }
                        }
                    }
				}
			});
		}
	}

	/**
	 * Resolves the selected suggestion to coordinates, then restarts this activity with the
	 * location fixed so the menu reloads there.
	 */
	class PlaceSelectTask extends AsyncTask<String, String, String> {
		String pendingText = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the activity's dialog field, which onResume and onStop also dismiss.
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage("Loading location of selection ...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
		}
		@Override
		protected String doInBackground(String... args) {

			String reference = args[0];
			double latitude;
			double longitude;
			GooglePlaces googlePlaces = new GooglePlaces();

			try
			{				
				// The place_id is looked up by GooglePlaces.
				placeDetails = googlePlaces.getPlaceDetails(reference);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Without an OK result the coordinates stay unchanged, yet finishPlaceLoad still
			// restarts and reloads for the old location.
			if (placeDetails != null) {
				if (placeDetails.status.equals("OK") && placeDetails != null) {
					latitude = placeDetails.result.geometry.location.lat;
					longitude = placeDetails.result.geometry.location.lng;
					appState.useLocation.setLatitude(latitude);
					appState.useLocation.setLongitude(longitude);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			finishPlaceLoad(s);
		}

		protected void finishPlaceLoad(String s) {
			// Dismissed and set to null, so the lifecycle callbacks skip it afterwards.
			if (progressDialog != null) progressDialog.dismiss();
			
			progressDialog=null;
			
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Fixing the location stops the restarted onCreate from taking GPS, and
					// needsRefresh makes it geocode and load the menu for the chosen place.
					appState.useLocation.setLocationFixed(true);
					Intent intent = new Intent(MainActivity.this.getApplicationContext(),
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					appState.useLocation.setNeedsRefresh(true);
					startActivity(intent);					

				}
			});
		}
	}

	/**
	 * One cell for each entry in the shared imageUrls list, which is also the button order used by
	 * the click handlers.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int i) {
			// Clicks use the position rather than the item, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			ImageView imageView;

			// The square size is applied only when a cell is inflated, and recycled cells keep it;
			// a width of zero keeps the layout's own size.
			if (view == null) {
				imageView = (ImageView) getLayoutInflater().inflate(R.layout.item_grid_image, viewGroup, false);
				// Image should be a square
                if (appState.GridImageWidth > 0) {
                    imageView.setLayoutParams(new AbsListView.LayoutParams(
							appState.GridImageWidth, appState.GridImageWidth));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
			} else {
				imageView = (ImageView) view;
			}

			// The loader fetches and caches the image, then sets it on this cell.
			imageLoader.displayImage(imageUrls.get(i), imageView);
			return imageView;
		}
	}

}
