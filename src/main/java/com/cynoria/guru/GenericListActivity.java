/*
 * Shows a list of places for a menu entry or a typed search. A background task queries the Places
 * service around the app's chosen location. The results are then filtered, turned into adapter
 * rows and map markers, and shown in a ListView. When the app holds an advert list under
 * ADVERTS_LIST, matching adverts are listed first, and two buttons switch between them and the
 * search results. populateAdverts records the ids it shows in shownPlaceIds so that
 * populateSearchResults leaves them out, so populateAdverts must run first. Each populate method
 * rebuilds nearPlaces, rowData and mapPlaces together, and rowData must stay index-aligned with
 * nearPlaces.results because the adapter and the click handler look up a row's place by its
 * position.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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
import java.util.regex.Pattern;


/**
 * The list activity: the fields below hold the search parameters read from the launching intent,
 * the raw and displayed place lists, and the row maps handed to the adapter. These are shared by
 * onCreate, the populate methods, refreshList and the SearchTask callbacks.
 */
@SuppressLint("DefaultLocale")
public class GenericListActivity extends FragmentActivity {

	private static final String TAG = GenericListActivity.class.getSimpleName();

	/**
	 * Key into the app's advert map; when it is present, onPostExecute shows adverts before the
	 * search results.
	 */
	public static String ADVERTS_LIST = "advertlist.gz";

	/**
	 * Each KEY_ value is a key in a row map and also a column in the adapter's from array, which
	 * binds it to the view with the matching id. KEY_REFERENCE is put into rows but is not bound
	 * to any view.
	 */
	public static String KEY_REFERENCE = "reference"; // id of the place
	public static String KEY_NAME = "name"; // name of the place
	public static String KEY_VICINITY = "vicinity";
	public static String KEY_COUNT = "place_count";
	public static String KEY_DISTANCE = "distance";
	public static String KEY_OPENNOW = "opennow";
	public static String KEY_RATING = "rating";
	public static String KEY_TYPES = "typelist";
	public static String KEY_LIST_IMAGE = "listimage";
	public static String KEY_LIST_DESC = "short_description";

	/**
	 * Markers built alongside the rows by the populate methods and passed whole to OnMapActivity
	 * by the map button.
	 */
	ListMap mapPlaces;

	ActionBar actionBar;

	protected MyGuruApplication appState;

	Button mapButton;
	Button distanceButton;
	Button relevanceButton;
	Button ratingButton;
	Button contentButton1;
	Button contentButton2;
	View contentButtons;

	ConnectionDetector connectionDetector;

	String imageUri;
	String defaultImage;

	// Progress dialog
	ProgressDialog progressDialog;

	/**
	 * Holds a footer image after the last place row, so a tap's position can point past
	 * nearPlaces.results.
	 */
	ListView listView;
	ImageView poweredByImage;
	/**
	 * One map per visible row, in the same order as nearPlaces.results, so that row i describes
	 * place i.
	 */
	ArrayList<HashMap<String, String>> rowData;

	/**
	 * Advert lists held by the application, looked up by file name; advertList is the one found
	 * under ADVERTS_LIST and survives between calls.
	 */
	HashMap<String, PlacesList> advertLists;
	PlacesList advertList;

	/**
	 * nearPlaces is what the list shows and what clicks and sorting act on. fetchedPlaces is the
	 * search response, whose results populateSearchResults prunes in place.
	 */
	PlacesList nearPlaces;
	PlacesList fetchedPlaces;
	PlacesList errorList;
	Place errorPlace;

	ListAdapter listAdapter;

	// Ads and Analytics

	private AdView adView = null;

	private AdRequest adRequest = null;

	// Universal Image Loader
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	// Parameters passed from the Menu through Intent

	protected String types = "";
	protected String keyword = "";
	/**
	 * Search radius passed to the Places query; it is replaced by the RADIUS extra when opened
	 * from a menu.
	 */
	protected long radius = 25000;
	protected String textQuery = "";
	protected String Label = "";
	protected String PlaceName = "";
	protected String TypeFilter = "";
	/**
	 * bNearby picks searchNearby over searchTxt, and also picks whether a row shows a place's
	 * vicinity or its formatted_address.
	 */
	protected String SearchType = "nearby";
	protected boolean bNearby = true;
	/**
	 * True when opened from a menu, so that the IMAGE extra stays the default row image; for typed
	 * searches the icon is chosen per place from its types.
	 */
	boolean fromIntent = false;
	protected String ImageLocation = "";
	/**
	 * Row counter that each populate method resets to -1, so the first row it numbers gets order 0
	 * and shows as "1".
	 */
	protected int listOrder = -1;

	// flag for Internet connection status
	Boolean connected = false;

	AlertDialogManager alertDialogManager = new AlertDialogManager();

	// Ids of the adverts already shown, kept out of the search results
	HashMap<String, String> shownPlaceIds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_list);

		appState = ((MyGuruApplication) this.getApplication());

		advertLists = appState.getAdvertsList();
		this.adView = (AdView) this.findViewById(R.id.adGenListView);
		// Only the ad-showing flavour builds a request; otherwise the banner is removed from the
		// layout.
		if (flavour.showsAds()) {
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					Log.d(TAG, "Ad Loaded ");

				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.d(TAG, "Ad failed to load ");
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

		// Home-as-up makes the app icon send android.R.id.home, which onOptionsItemSelected turns
		// into a jump to the home grid.
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The toggle buttons sit inside content_buttons, which is hidden until onPostExecute finds
		// adverts to show.
		contentButtons = this.findViewById(R.id.content_buttons);
		if (contentButtons != null) {
			contentButton1 = (Button) this.findViewById(R.id.btn_show_content1);
			contentButton2 = (Button) this.findViewById(R.id.btn_show_content2);
			contentButtons.setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		// A typed search arrives as ACTION_SEARCH with the query text. Two passes of halving
		// double spaces collapse runs of up to four spaces before spaces become '+'; for example
		// "red   lion" becomes "red  lion", then "red lion", then "red+lion".
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			types = appState.menuDetails.defaultTypes;
			types = "establishment";
			textQuery = intent.getStringExtra(SearchManager.QUERY);
			textQuery = textQuery.replace("  ", " ");
			textQuery = textQuery.replace("  ", " ");
			textQuery = textQuery.replace(" ", "+");
			actionBar.setTitle("  " + textQuery);
			bNearby = false;
			defaultImage = "";
			// With fromIntent false, populateSearchResults chooses each place's icon from its
			// types.
			fromIntent = false;

			// Get tracker.
			Tracker t = ((MyGuruApplication) this.getApplication())
					.getTracker(MyGuruApplication.TrackerName.APP_TRACKER);

			t.setScreenName("a.ListQuery");
			// Send a screen view.
			t.send(new HitBuilders.ScreenViewBuilder().build());

		} else {
			// Menu launches carry their search settings as extras; IMAGE is stored both as the
			// default row image and as the image passed on to detail screens.
			types = intent.getStringExtra("com.cynoria.guru.TYPE");
			keyword = intent.getStringExtra("com.cynoria.guru.KEYWORD");
			radius = intent.getLongExtra("com.cynoria.guru.RADIUS", 25000);
			Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
			PlaceName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
			TypeFilter = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");
			defaultImage = intent.getStringExtra("com.cynoria.guru.IMAGE");
			ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");

			fromIntent = true;

			actionBar.setTitle("  " + Label);
			SearchType = intent.getStringExtra("com.cynoria.guru.SEARCH_TYPE");
			// Any SEARCH_TYPE other than "nearby" runs a text search, with the keyword as the
			// query.
			if (SearchType.equals("nearby")) {
				bNearby = true;
			} else {
				// Just set text to keyWord for now
				textQuery = keyword;
				bNearby = false;
			}

			// Get tracker.
			Tracker t = ((MyGuruApplication) this.getApplication())
					.getTracker(MyGuruApplication.TrackerName.APP_TRACKER);

			t.setScreenName("a.GoogleList." + Label);
			// Send a screen view.
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// creating connection detector class instance
		connectionDetector = new ConnectionDetector(getApplicationContext());

		// Without a connection the user is sent back to MainActivity and onCreate returns early,
		// so no list, buttons or search task are set up.
		connected = connectionDetector.isConnectingToInternet();

		if (!connected) {

			// Internet Connection is not present
			// Ask user to connect to Internet
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();

			// End Execution and go back to menu
			Intent homeIntent = new Intent(this, MainActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return;
		}

		// The footer logo is added before any adapter is set, and it takes the position after the
		// last place.
		poweredByImage = new ImageView(appState);
		poweredByImage.setImageResource(getResources().getIdentifier(
				"powered_by_google_on_white", "drawable", getPackageName()));

		listView = (ListView) findViewById(R.id.genericListView);

		listView.addFooterView(poweredByImage);

		// Pause on scroll
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));

		// Buttons
		distanceButton = (Button) findViewById(R.id.btn_show_distance);
		relevanceButton = (Button) findViewById(R.id.btn_show_relevance);
		mapButton = (Button) findViewById(R.id.btn_show_map);
		ratingButton = (Button) findViewById(R.id.btn_show_rating);

		// Load the places in a background task
		new SearchTask().execute();

		// The two content buttons act as a toggle: the pressed one turns dark grey and stops
		// taking clicks, and the other turns light grey and becomes clickable. Button 1 rebuilds
		// the advert list and button 2 rebuilds the search results.
		contentButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contentButton1.setBackgroundColor(Color.GRAY);
				contentButton1.setClickable(false);
				contentButton2.setBackgroundColor(Color.LTGRAY);
				contentButton2.setClickable(true);
				populateAdverts();
			}
		});

		contentButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contentButton1.setBackgroundColor(Color.LTGRAY);
				contentButton1.setClickable(true);
				contentButton2.setBackgroundColor(Color.GRAY);
				contentButton2.setClickable(false);
				populateSearchResults();
			}
		});

		// The map opens only when there is a search response and nearPlaces is not a single
		// NORESULT entry. The user's position is sent as strings together with the whole marker
		// and place lists.
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (fetchedPlaces != null && nearPlaces != null
						&& !(nearPlaces.results.size() == 1 
								&& nearPlaces.results.get(0).id.equals("NORESULT"))) {
					// Launch Place Activity
					Intent i = new Intent(getApplicationContext(),
							OnMapActivity.class);

					i.putExtra("user_latitude",
							Double.toString(appState.useLocation.getLatitude()));
					i.putExtra("user_longitude",
							Double.toString(appState.useLocation
									.getLongitude()));

					i.putExtra("com.cynoria.guru.LIST_LABEL", Label);
					i.putExtra("com.cynoria.guru.NEXT_ACTION", "LISTMAP");
					i.putExtra("com.cynoria.guru.FROM", "googlelist");
					i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
					i.putExtra("map_places", mapPlaces);
					i.putExtra("near_places", nearPlaces);

					startActivity(i);

				}

			}
		});

		// Each sort button reorders nearPlaces.results and then redraws it with refreshList. The
		// number column keeps each place's stored order, so numbers move with their places rather
		// than being renumbered.
		relevanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nearPlaces.sortByOrder();
				refreshList();
			}
		});

		distanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nearPlaces.sortByScore();
				refreshList();
			}
		});

		ratingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nearPlaces.sortByRating();
				refreshList();
			}
		});

		// Add menu click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position < size keeps taps on the footer image from reaching a place. The place's
			// action picks the screen: "url" opens WebActivity with the place's reference;
			// "googledetail" and "googlepagedetail" open DetailsActivity; "detail", "gurupage" and
			// "gurupagedetail" open GuruDetailsActivity; "magdetail" opens AdvertActivity. Any
			// other action does nothing.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// The footer image has no place behind it
				if (fetchedPlaces != null && nearPlaces != null
						&& position < nearPlaces.results.size()
						&& !(nearPlaces.results.size() == 1 
								&& nearPlaces.results.get(0).id.equals("NORESULT"))) {

					// If no reference to details in place it's detail is in
					// structure
					if (nearPlaces.results.get(position).action == null) {
						// A place with no action is treated as a local detail entry and is stored
						// that way on the place itself.
						nearPlaces.results.get(position).action = "detail";
					}

					Intent i;
					if (nearPlaces.results.get(position).action.equals("url")) {

						i = new Intent(getApplicationContext(),
								WebActivity.class);

						i.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);
						i.putExtra("com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(position).reference);
						i.putExtra("com.cynoria.guru.LIST_LABEL", nearPlaces.results
								.get(position).name);

						startActivity(i);

					} else if (nearPlaces.results.get(position).action
							.equals("googledetail")
							|| nearPlaces.results.get(position).action
									.equals("googlepagedetail")) {

						i = new Intent(getApplicationContext(),
								DetailsActivity.class);

						// DetailsActivity gets the whole list and the tapped position rather than
						// a single place.
						i.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);
						i.putExtra("com.cynoria.guru.POSITION", position);
						i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);

						i.putExtra("near_places", nearPlaces);

						startActivity(i);

					}

					else if (nearPlaces.results.get(position).action
							.equals("detail")
							|| nearPlaces.results.get(position).action
									.equals("gurupage")
							|| nearPlaces.results.get(position).action
									.equals("gurupagedetail")) {

						i = new Intent(getApplicationContext(),
								GuruDetailsActivity.class);

						i.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);
						i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
						i.putExtra(
								"com.cynoria.guru.NEXTMENULOCATION",
								nearPlaces.results.get(position).next_menu_location);
						i.putExtra("com.cynoria.guru.POSITION", position);
						i.putExtra("near_places", nearPlaces);

						startActivity(i);
					}

					else if (nearPlaces.results.get(position).action
							.equals("magdetail")) {

						i = new Intent(getApplicationContext(),
								AdvertActivity.class);

						i.putExtra("com.cynoria.guru.NEXT_ACTION",
								nearPlaces.results.get(position).action);

						i.putExtra("com.cynoria.guru.POSITION", position);
						i.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
						i.putExtra("near_places", nearPlaces);
						startActivity(i);
					}

				}

			}
		});
	}

	/**
	 * The banner is paused before super.onPause, and only in the flavour that loaded it.
	 */
	@Override
	public void onPause() {
		if (flavour.showsAds()) {
			if (adView != null) {
				adView.pause();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (flavour.showsAds()) {
			if (adView != null) {
				adView.resume();
			}
		}

		super.onResume();

		// After resuming, a loaded interstitial is shown when the app says one is due, and the
		// app's ad counter is reset only once the interstitial is actually shown.
		if (appState.shouldShowAd()) {
			if (appState.interstitial != null) {
				if (appState.interstitial.isLoaded()) {
					appState.interstitial.show();
					appState.resetAdCount();
				}
			}
		}
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		// The banner exists in both flavours, so it is destroyed whether or not it loaded an ad.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();

	}

	/**
	 * Rebuilds nearPlaces, rowData and mapPlaces from the advert list, keeping only adverts that
	 * pass the type, type-exclusion, keyword and name filters, and records each kept id in
	 * shownPlaceIds. If there is no advert list, nearPlaces is left empty and no adapter is set,
	 * so the caller can fall back to search results.
	 */
	void populateAdverts() {

		boolean filterOut;

		// Initiate flag variable for name filter option
		boolean matchPlaceName = false;
		boolean matchType = false;
		boolean matchTypeFilter = false;
		String[] sPlaceName;
		String[] sArrayType;
		String[] sArrayTypeFilter;
		String[] sKeyword;
		listOrder = -1;

		// Temp variables
		String xType;
		int iTemp;
		boolean bFound;
		boolean bKeyword = false;
		boolean all_types = false;

		String gTypes = types;
		String gKeyword = keyword;

		// When the map lacks the key, advertList keeps whatever an earlier call found.
		if (advertLists != null && advertLists.containsKey(ADVERTS_LIST)) {
			advertList = advertLists.get(ADVERTS_LIST);
		}
		mapPlaces = new ListMap();
		rowData = new ArrayList<HashMap<String, String>>();
		nearPlaces = new PlacesList();
		nearPlaces.status = "OK";

		if (advertList != null) {

			// Now find places to filter out or include

			if (!PlaceName.contains("!")) {
				// List of places to filter in just one
				sPlaceName = new String[1];
				sPlaceName[0] = "";
				matchPlaceName = false;
			} else {
				matchPlaceName = true;
				sPlaceName = PlaceName.split("\\!");
			}

			// Set the details list of places to filter out

			List<String> mustLike = Arrays.asList(sPlaceName);

			// Prepare Filter Tokens

			if (gTypes.equals("none")) {
				matchType = false;
			} else {
				matchType = true;
			}

			// A "+" list requires every type to be present, while "|" accepts any one. "bar+food"
			// becomes "bar|food" with all_types set, so only places typed both bar and food remain.
			if (gTypes.contains("+")) {
				all_types = true;
				gTypes = gTypes.replace("+", "|");

			}

			// Filter according to Subtypes

			if (!gTypes.contains("|")) {
				sArrayType = new String[1];
				sArrayType[0] = gTypes;
			} else {
				sArrayType = gTypes.split("\\|");
			}
			List<String> typeList = Arrays.asList(sArrayType);

			// Unless TypeFilter is "none", any advert having one of its '|'-separated types is
			// dropped.
			if (TypeFilter.equals("none")) {
				matchTypeFilter = false;
			} else {
				matchTypeFilter = true;
			}

			if (!TypeFilter.contains("|")) {
				sArrayTypeFilter = new String[1];
				sArrayTypeFilter[0] = TypeFilter;
			} else {
				sArrayTypeFilter = TypeFilter.split("\\|");
			}
			List<String> strTypeList = Arrays.asList(sArrayTypeFilter);

			// Now match keywords

			if (gKeyword.equals("none")) {
				bKeyword = false;
			} else {
				bKeyword = true;
			}

			if (gKeyword.contains("+")) {
				gKeyword = gKeyword.replace("+", " ");
			}

			if (!gKeyword.contains("|")) {
				sKeyword = new String[1];
				sKeyword[0] = gKeyword;
			} else {
				sKeyword = gKeyword.split("\\|");
			}
			List<String> keyList = Arrays.asList(sKeyword);

			// Image URIs cached by place id in the application, shared with populateSearchResults.
			HashMap<String, String> listImages = appState.getListImages();

			// Recreated on each call, so it holds only the adverts from the latest advert rebuild.
			shownPlaceIds = new HashMap<String, String>();

			// scroll to top of list
			listView.smoothScrollToPosition(0);

			for (Place p : advertList.results) {

				// Firstly ignore all non companion places
				if (p.options != null && p.options.equals("directory")) {
					continue;
				}

				// "maglist" is the row type PlaceListAdapter draws as an advert: white row, red
				// count, with the description shown.
				if (p.rowtype == null) {
					p.rowtype = "maglist";
				}

				filterOut = false;

				// Keep only places matching the requested types
				if (matchType) {

					// Adverts with no types skip this filter and are kept.
					if (p.types != null) {

						if (all_types) {
							// Every requested type must be present
							filterOut = false;
							for (String ptype : typeList) {
								bFound = false;
								for (String ttype : p.types) {
									if (ttype.equalsIgnoreCase(ptype)) {
										bFound = true;
										break;
									}
								}
								if (!bFound) {
									filterOut = true;
									break;
								}
							}
						} else {
							// At least one requested type must be present
							filterOut = true;
							for (String ttype : p.types) {

								for (String ptype : typeList) {
									if (ptype.equalsIgnoreCase("none")) {
										filterOut = false;
										break;
									} else if (ptype.equalsIgnoreCase(ttype)) {
										filterOut = false;
										break;
									}
								}
								if (!filterOut) {
									break;
								}
							}
						}
						if (filterOut) {
							continue;
						}
					}
				}

				// Now Filter out places having one of the filtered types

				if (matchTypeFilter && p.types != null) {


					// type_check starts at -1 and reaches 0 on the first excluded type found, so a
					// value of 0 or more means the advert carries a filtered-out type. Comparison
					// ignores case.
					int type_check = -1;

					for (String ttype : p.types) {
						bFound = false;

						for (String ptype : strTypeList) {

							if (ptype.equalsIgnoreCase(ttype)) {
								bFound = true;
								break;
							}
						}/* of types */

						if (bFound) {
							type_check++;
							break;
						}
					}/* of next */

					if (type_check >= 0) {
						continue;
					}
				}

				// When keywords are required, an advert with no keywords is dropped. A "none"
				// entry accepts any advert with at least one keyword, and matching ignores case.
				if (bKeyword) {
					// Check if place has at least one Keyword
					filterOut = true;
					if (p.keywords == null) {
						continue;
					} else {

						for (String tkey : p.keywords) {
							for (String pkey : keyList) {
								if (pkey.equalsIgnoreCase("none")) {
									filterOut = false;
									break;
								} else if (pkey.equalsIgnoreCase(tkey)) {
									filterOut = false;
									break;
								}
							}

							if (!filterOut) {
								break;
							}
						}

						if (filterOut) {
							continue;
						}

					}
				}

				// Now Finish  that filter
				if (matchPlaceName) {
					// iTemp skips the first segment, which is the search filter, not an exclusion;
					// names are matched as case-insensitive substrings.
					Iterator<String> itr = mustLike.iterator();
					iTemp = -1;
					while (itr.hasNext()) {
						xType = itr.next();
						iTemp++;
						if (iTemp > 0) {
							// If matches Placename remove it
							if ((p.name.toLowerCase()
									.contains(xType.toLowerCase()))) {
								filterOut = true;
								break;
							}
						}
					}/* of while */

					if (filterOut) {
						continue;
					}
				}

				// Do not include incomplete data

				if (p.place_id == null) {
					// A fixed text replaces a missing id so the advert can still be recorded in
					// shownPlaceIds.
					p.place_id = "whoops no place_id";
				}

				shownPlaceIds.put(p.place_id, p.place_id);

				// Add content to placelist
				String strDescr = "";
				iTemp = 0;

				// Builds the type line from string resources named after each type, skipping
				// "establishment" and "point_of_interest". For example, ["bar", "establishment",
				// "food"] gives the bar label, ", ", then the food label. A type with no resource
				// still adds its separator, plus a space.
				if (p.types != null) {
					for (String placeType : p.types) {
						if (placeType.equals("establishment")
								|| placeType.equals("point_of_interest")) {
							continue;
						}

						if (iTemp != 0) {
							strDescr += ", ";
						}

						iTemp++;

						int xId = getResources().getIdentifier(placeType,
								"string", getPackageName());
						if (xId > 0) {

							strDescr += getResources().getString(xId);
						} else {
							strDescr += " ";
						}
					}
				}

				HashMap<String, String> map = new HashMap<String, String>();

				// Orders count only kept adverts: the first kept advert gets order 0 and shows as
				// "1".
				listOrder++;
				p.order = listOrder;
				nearPlaces.results.add(p);

				// places reference won't display in listview - it will be used
				// to get details
				map.put(KEY_TYPES, strDescr);

				// '^' marks an apostrophe in stored names; Pattern.quote is needed because '^' on
				// its own is a regex anchor.
				String newplaceName = p.name.replaceAll(
						Pattern.quote("^"), "'");
				map.put(KEY_NAME, newplaceName);

				// Place's vicinity
				if (bNearby) {
					if (p.vicinity != null) {
						map.put(KEY_VICINITY, p.vicinity);
					}
				} else {
					if (p.formatted_address != null) {
						map.put(KEY_VICINITY, p.formatted_address);
					}
				}

				// A non-empty venue_id must be a decimal index into LETTER_STRINGS, and it shows a
				// letter instead of the row number; parseInt throws on any other text.
				if (p.venue_id != null) {
					if (!p.venue_id.equals("")) {
						map.put(KEY_COUNT, Constants.LETTER_STRINGS[Integer
								.parseInt(p.venue_id)]);
					} else {
						map.put(KEY_COUNT, Integer.toString(p.order + 1));
					}
				} else {
					map.put(KEY_COUNT, Integer.toString(p.order + 1));
				}

				String dist = "";
				float score = p.score;

				// A distanceUnit of 1 shows miles by dividing the kilometre score by 1.61, so 3.22
				// becomes "2.00 miles". Unlike search rows, adverts show a distance even when the
				// score is zero.
				if (appState.preferences.distanceUnit == 1) {

					dist = String.format("%.2f", (score / 1.61f)) + " miles";

				} else {
					dist = String.format("%.2f", score) + " km";
				}
				map.put(KEY_DISTANCE, dist);
				map.put(KEY_OPENNOW, " ");
				// For adverts the rating column shows the phone number, and the open-now column
				// stays blank.
				if (p.formatted_phone_number != null) {
					String rTxt = String.format("Tel %s",
							p.formatted_phone_number);

					map.put(KEY_RATING, rTxt);
				} else {
					map.put(KEY_RATING, " ");
				}

				// Pick the list image: own icon, cached image, photo or blank

				if (p.icon != null && !p.icon.startsWith("not")) {

					if (p.icon.startsWith("asset")) {
						p.iconUri = p.icon;
					} else if (p.icon.startsWith("/")) {
						p.iconUri = getString(R.string.server_path) + p.icon;
					} else if (p.icon.startsWith("http")) {
						p.iconUri = p.icon;
					} else {
						p.iconUri = "assets://World/" + p.icon;
					}
					imageUri = p.iconUri;

				} else if (listImages.containsKey(p.id)) {

					imageUri = listImages.get(p.id);
					p.iconUri = imageUri;

				} else if (p.photos != null) {

					// The first photo reference follows the same prefix rules as icons, and the
					// result is cached by id for later calls.
					if (p.photos.get(0).photo_reference.startsWith("asset")) {
						imageUri = p.photos.get(0).photo_reference;
					} else {

						String urlPath = getString(R.string.server_path);

						if (p.photos.get(0).photo_reference.startsWith("http")) {
							imageUri = p.photos.get(0).photo_reference;
						} else if (p.photos.get(0).photo_reference
								.startsWith("/")) {
							imageUri = urlPath + p.photos.get(0).photo_reference;
						} else {
							imageUri = "assets://World/"
									+ p.photos.get(0).photo_reference;
						}

					}
					listImages.put(p.id, imageUri);
					p.iconUri = imageUri;

				}

				else {

					// In this blank case p.iconUri is not reassigned, so the map marker uses
					// whatever icon URI the place already had.
					imageUri = "assets://blank.png";
				}

				p.photoUri = imageUri;
				map.put(KEY_LIST_IMAGE, imageUri);

				// Add class to hold on to rowData
				rowData.add(map);

				// Set description if it exists
				// Strip the markers ^ to apostrophe when updated
				if (p.short_description != null) {

					strDescr = p.short_description.replaceAll(
							Pattern.quote("^"),
							"'");

					strDescr = strDescr.replaceAll(Pattern.quote("#"), "\u00a3");
					map.put(KEY_LIST_DESC, strDescr);

				}

				// Add the data to map points as well

				PlotPoint mapPoint = new PlotPoint();
				if (mapPoint != null) {

					// Adverts must carry geometry, because their coordinates are read here without
					// a null check.
					mapPoint.latitude = p.geometry.location.lat;
					mapPoint.longitude = p.geometry.location.lng;
					mapPoint.title = p.name;
					mapPoint.snippet = p.vicinity;
					mapPoint.imageUrl = p.iconUri;

					// Remember map placemarks are numbered from zero
					mapPoint.mapOrder = p.order;

					// A venue_id picks a letter marker; otherwise the marker comes from
					// MAP_NUMBERS_ID at order + 1, the same offset used for search markers.
					if (p.venue_id != null && !p.venue_id.equals("")) {

						mapPoint.iconResource = Constants.MAP_LETTERS_ID[Integer
								.parseInt(p.venue_id)];
					} else {
						mapPoint.iconResource = Constants.MAP_NUMBERS_ID[p.order + 1];
					}

					if (mapPlaces != null) {
						if (mapPlaces.items != null) {
							mapPlaces.items.add(mapPoint);

						} else {
							mapPlaces.items = new ArrayList<PlotPoint>();
							mapPlaces.items.add(mapPoint);

						}

					}
				}

			}

			// Display the list
			if (!rowData.isEmpty())  {

				// The from and to arrays pair up in order, so each key fills the view at the same
				// index; the image URI goes through setViewImage.
				listAdapter = new PlaceListAdapter(this,
						rowData, R.layout.item_list, new String[] {
								KEY_NAME, KEY_VICINITY, KEY_COUNT,
								KEY_DISTANCE, KEY_RATING, KEY_OPENNOW,
								KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE },
						new int[] { R.id.name, R.id.vicinity,
								R.id.place_count, R.id.distance,
								R.id.rating, R.id.opennow, R.id.typelist,
								R.id.short_description, R.id.listimage });

				listView.setAdapter(listAdapter);
			}

		}

	}

	/**
	 * Rebuilds the displayed list from fetchedPlaces. Places already shown as adverts, places
	 * excluded by name, and places failing the type filter are removed from fetchedPlaces.results
	 * itself, so later calls only see survivors. If nothing is left, a single message row is shown
	 * instead.
	 */
	@SuppressLint("DefaultLocale")
	void populateSearchResults() {

		boolean flag;

		// Initiate flag variable for name filter option
		boolean matchPlaceName = false;
		String[] sPlaceName;

		String[] sArrayType;
		boolean Not_Included = false;
		String xType;
		int iTemp;
		boolean bRemove;

		// Reset so that places still without an order are numbered from 0.
		listOrder = -1;
		// scroll to top of list
		listView.smoothScrollToPosition(0);

		if (!PlaceName.contains("!")) {
			// List of places to filter in just one
			sPlaceName = new String[1];
			sPlaceName[0] = "";
			matchPlaceName = false;
		} else {
			matchPlaceName = true;
			sPlaceName = PlaceName.split("\\!");
		}

		List<String> mustLike = Arrays.asList(sPlaceName);

		// A leading "!" turns TypeFilter into the list of allowed types, so places with any type
		// outside it are dropped. Without it, places with any listed type are dropped.
		// The field keeps its "!", so the next rebuild reads the same filter.
		String filterTypes = TypeFilter;
		if (TypeFilter.startsWith("!")) {
			Not_Included = true;
			filterTypes = TypeFilter.replace("!", "");
		} else {
			Not_Included = false;
		}
		// Prepare Filter Tokens

		if (!filterTypes.contains("|")) {
			sArrayType = new String[1];
			sArrayType[0] = filterTypes;
		} else {
			sArrayType = filterTypes.split("\\|");
		}
		List<String> TypeList = Arrays.asList(sArrayType);

		HashMap<String, String> listImages = appState.getListImages();

		mapPlaces = new ListMap();
		rowData = new ArrayList<HashMap<String, String>>();
		nearPlaces = new PlacesList();
		nearPlaces.status = "OK";

		// Attributions and the next-page token are carried onto the rebuilt list.
		nearPlaces.html_attributions = fetchedPlaces.html_attributions;
		nearPlaces.next_page_token = fetchedPlaces.next_page_token;

		// A failed search reaches here already replaced by an error list whose status is not "OK",
		// so the loop is skipped and the message row below is built.
		if (fetchedPlaces.status.equals("OK")) {
			Iterator<Place> iterate = fetchedPlaces.results.iterator();

			while (iterate.hasNext()) {

				Place p = iterate.next();

			flag = false;

			// Skip places already shown as adverts
			if ((shownPlaceIds != null) && (shownPlaceIds.get(p.place_id) != null)) {
				iterate.remove();
				continue;
			}

			// Now find places to filter out
			if (matchPlaceName) {
				Iterator<String> itr = mustLike.iterator();
				iTemp = -1;
				while (itr.hasNext()) {
					xType = itr.next();
					iTemp++;
					if (iTemp > 0) {

						// If matches Placename remove it
						if ((p.name.toLowerCase().contains(xType
								.toLowerCase()))) {
							flag = true;
							break;
						}
					}
				}

				if (flag) {
					iterate.remove();
					continue;
				}
			}

			HashMap<String, String> map = new HashMap<String, String>();

			String strDescr = "";
			// Places with no types pass the type filter. The check runs before "establishment" and
			// "point_of_interest" are skipped, so an allow-list must name those too. For example,
			// with "!bar|restaurant", a place typed bar and establishment is dropped. Types here
			// are compared with exact case.
			if (p.types != null) {
				flag = false;
				iTemp = 0;

				for (String thisType : p.types) {

					if (!Not_Included) {
						// A type found in the list removes the place
						bRemove = false;

						for (String localPlaceType : TypeList) {

							if (localPlaceType.equals(thisType)) {
								bRemove = true;
								break;
							}
						}

					} else {
						// A type missing from the list removes the place
						bRemove = true;

						for (String localPlaceType : TypeList) {

							if (localPlaceType.equals(thisType)) {
								bRemove = false;
								break;
							}

						}

					}
					if (bRemove) {
						flag = true;
						break;
					}

					if (thisType.equals("establishment")
							|| thisType.equals("point_of_interest")) {
						continue;
					}

					if (iTemp != 0) {
						strDescr += ", ";
					}

					iTemp++;
					int xId = getResources().getIdentifier(thisType, "string",
							getPackageName());
					if (xId > 0) {

						strDescr += getResources().getString(xId);
					} else {
						strDescr += " ";
					}
				}

				// The half-built type line of a dropped place is simply discarded.
				if (flag) {
					// Take off list
					iterate.remove();
					continue;
				}

			}

			listOrder++;

			// onPostExecute sets every fetched order to -1, so the first rebuild numbers the kept
			// places and later rebuilds keep those numbers.
			if (p.order == -1) {
				p.order = listOrder;
			}

			nearPlaces.results.add(p);
			// places reference won't display in listview - it will be used
			// to get details

			map.put(KEY_TYPES, strDescr);
			map.put(KEY_REFERENCE, p.reference); // id of the place

			String localplaceName = p.name;

			map.put(KEY_NAME, localplaceName);

			// Place's vicinity
			if (bNearby) {
				if (p.vicinity != null) {
					map.put(KEY_VICINITY, p.vicinity);
				}
			} else {
				if (p.formatted_address != null) {
					map.put(KEY_VICINITY, p.formatted_address);
				}
			}

			map.put(KEY_COUNT, Integer.toString(p.order + 1));
			String dist = "";
			float score = p.score;
			// A zero score leaves the distance blank.
			if (score != 0) {

				if (appState.preferences.distanceUnit == 1) {
					dist = String.format("%.2f", (score / 1.61f)) + " miles";
				} else {

					dist = String.format("%.2f", score) + " km";

				}
			}
			map.put(KEY_DISTANCE, dist);

			String stat = "";
			if (p.opening_hours != null) {
				if (p.opening_hours.open_now) {
					stat = "Open";
				} else {
					stat = "Closed";
				}

			}
			map.put(KEY_OPENNOW, stat);

			String rTxt = "";
			// For example, a rating of 4.5 shows as "Rated: 4.50"; unrated places show nothing.
			if (p.rating != 0) {
				rTxt = "Rated: "
						+ String.format("%2.2f", p.rating);
			}
			map.put(KEY_RATING, rTxt);

			if (listImages.containsKey(p.id)) {
				listImages.remove(p.id);
			}

			// Without an image from the menu, use the icon of the first known type
			if (!fromIntent) {
				defaultImage = "assets://blank.png";

				if (p.types != null) {
					for (String t : p.types) {
						if (appState.iconImage.containsKey(t)) {
							defaultImage = appState.iconImage.get(t);
							break;
						}
					}
				}
			}

			// A place with photos gets a Places photo request for its first photo, 200 pixels
			// wide, as its list image. Its marker icon stays the default image.
			if (p.photos != null) {
				// Use Google image from photo
				imageUri = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=200";

				imageUri += "&photoreference="
						+ p.photos.get(0).photo_reference;

				imageUri += "&sensor=true&key=YOUR_PLACES_API_KEY";

				listImages.put(p.id, imageUri);

				p.photoUri = imageUri;
				// Just take the default
				p.iconUri = defaultImage;
			} else {

				listImages.put(p.id, defaultImage);

				p.photoUri = defaultImage;
				p.iconUri = defaultImage;
			}

			
			if (p.photos != null) {
				map.put(KEY_LIST_IMAGE, p.photoUri);
			} else {
				map.put(KEY_LIST_IMAGE, p.iconUri);
			}

			// Add class to hold on to rowData
			rowData.add(map);

			// Add the data to map points as well

			PlotPoint mapPoint = new PlotPoint();

			if (mapPoint != null) {

				// Places without geometry still get a marker, but its coordinates are not set.
				if (p.geometry != null) {
					mapPoint.latitude = p.geometry.location.lat;
					mapPoint.longitude = p.geometry.location.lng;
				}
				mapPoint.title = p.name;

				// The marker snippet prefers vicinity and falls back to the formatted address.
				if(p.vicinity != null) {
					mapPoint.snippet = p.vicinity;
				}
				else if(p.formatted_address != null){
					mapPoint.snippet = p.formatted_address;
				}
				mapPoint.mapOrder = p.order;
				mapPoint.imageUrl = p.iconUri;

				// The marker table is read one past the order, so order 0 uses entry 1. p.order +
				// 1 must stay within MAP_NUMBERS_ID, which bounds how many mapPoint can be plotted.
				mapPoint.iconResource = Constants.MAP_NUMBERS_ID[p.order + 1];

				if (mapPlaces != null) {
					if (mapPlaces.items != null) {
						mapPlaces.items.add(mapPoint);

					} else {
						mapPlaces.items = new ArrayList<PlotPoint>();
						mapPlaces.items.add(mapPoint);

					}

				}
			}

		}
	}
		// Check if there's anything in list, if not put error message
		if (rowData.isEmpty()) {
			// The message row replaces nearPlaces so that row 0 and place 0 still line up for the
			// adapter and for clicks. Its "list" row type draws it as an ordinary row.
			errorList = new PlacesList();
			errorPlace = new Place();

			errorPlace.rowtype = "list";
			errorPlace.options = "list";

			errorList.status = "ZERO_RESULTS";

			// A failed search keeps the text that names its failure.
			if (fetchedPlaces.status.equals("OK")) {
				errorPlace.name = "No places were found in your area.";
			} else {
				// Error lists built by onPostExecute carry their message place at index 0.
				errorPlace.name = fetchedPlaces.results.get(0).name;
			}
			errorPlace.vicinity = "Guru is sorry!";
			errorPlace.types.add(fetchedPlaces.status);

			errorList.results.add(errorPlace);
			nearPlaces = errorList;

			HashMap<String, String> map = new HashMap<String, String>();

			map.put(KEY_NAME, errorPlace.name);

			map.put(KEY_VICINITY, errorPlace.vicinity);
			// The image is the menu image, the per-type default, or the sad image set by
			// onPostExecute for errors.
			map.put(KEY_LIST_IMAGE, defaultImage);

			map.put(KEY_COUNT, "1");

			map.put(KEY_TYPES, "Categories: Nothing found");
			rowData.add(map);

		}
		
		// Update the list adapter for the fetched data
		
		listAdapter = new PlaceListAdapter(this,
				rowData, R.layout.item_list, new String[] { KEY_NAME,
						KEY_VICINITY, KEY_COUNT, KEY_DISTANCE, KEY_RATING,
						KEY_OPENNOW, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE },
				new int[] { R.id.name, R.id.vicinity, R.id.place_count,
						R.id.distance, R.id.rating, R.id.opennow,
						R.id.typelist, R.id.short_description, R.id.listimage });

		listView.setAdapter(listAdapter);

	}

	/**
	 * Redraws nearPlaces in its current order without filtering, after a sort. Rows reuse the
	 * image URIs stored on each place by the populate methods, and a missing description becomes a
	 * single space.
	 */
	void refreshList() {


		rowData = new ArrayList<HashMap<String, String>>();

		for (Place p : nearPlaces.results) {
			String strDescr = "";
			HashMap<String, String> map = new HashMap<String, String>();

			if (p.types != null) {
				int iTemp = 0;
				for (String t : p.types) {
					if (t.equals("establishment")
							|| t.equals("point_of_interest")) {
						continue;
					}

					if (iTemp != 0)
						strDescr += ", ";
					iTemp++;

					int xId = getResources().getIdentifier(t, "string",
							getPackageName());
					if (xId > 0) {

						strDescr += getResources().getString(xId);
					} else {
						strDescr += " ";
					}
				}
			}

			// listOrder carries on from its last value; it only matters for places whose order is
			// still -1.
			listOrder++;

			if (p.order == -1) {
				p.order = listOrder;
			}

			// places reference won't display in listview - it will be used
			// to get details

			map.put(KEY_TYPES, strDescr);
			map.put(KEY_REFERENCE, p.reference); // id of the place

			String localplaceName = p.name;

			map.put(KEY_NAME, localplaceName);

			// Place's vicinity
			if (bNearby) {
				if (p.vicinity != null) {
					map.put(KEY_VICINITY, p.vicinity);
				}
			} else {
				if (p.formatted_address != null)
					map.put(KEY_VICINITY, p.formatted_address);
			}

			// The number shown is the stored order plus one, so after a sort each row keeps the
			// number its map marker uses.
			map.put(KEY_COUNT, Integer.toString(p.order + 1));
			String dist = "";
			float score = p.score;
			if (score != 0) {

				if (appState.preferences.distanceUnit == 1) {
					dist = String.format("%.2f", (score / 1.61f)) + " miles";
				} else {

					dist = String.format("%.2f", score) + " km";

				}
			}
			map.put(KEY_DISTANCE, dist);

			String stat = "";
			if (p.opening_hours != null) {
				if (p.opening_hours.open_now) {
					stat = "Open";
				} else {
					stat = "Closed";
				}

			}
			map.put(KEY_OPENNOW, stat);

			String rTxt = "";
			if (p.rating != 0) {
				rTxt = "Rated: "
						+ String.format("%2.2f", p.rating);
			}
			map.put(KEY_RATING, rTxt);

			if (p.photos != null) {
				map.put(KEY_LIST_IMAGE, p.photoUri);
			} else {
				map.put(KEY_LIST_IMAGE, p.iconUri);
			}

			if (p.short_description != null) {
				String strDescriptions = "";
				strDescriptions = p.short_description.replaceAll(
						Pattern.quote("^"),
						"'");

				strDescriptions = strDescriptions.replaceAll(
						Pattern.quote("#"), "\u00a3");

				map.put(KEY_LIST_DESC, strDescriptions);

			} else {
				map.put(KEY_LIST_DESC, " ");
			}

			// Add class to hold on to rowData
			rowData.add(map);
		

			// Add the data to map points as well

			PlotPoint mapPoint = new PlotPoint();

			if (mapPoint != null) {



				if (p.geometry != null) {
					mapPoint.latitude = p.geometry.location.lat;
					mapPoint.longitude = p.geometry.location.lng;
				}
				mapPoint.title = p.name;

				if(p.vicinity != null) {
					mapPoint.snippet = p.vicinity;
				}
				else if(p.formatted_address != null){
					mapPoint.snippet = p.formatted_address;
				}
				mapPoint.mapOrder = p.order;
				mapPoint.imageUrl = p.iconUri;
				mapPoint.iconResource = Constants.MAP_NUMBERS_ID[p.order + 1];

			}

		}

		// Update the list adapter for the fetched data
		listAdapter = new PlaceListAdapter(this,
				rowData, R.layout.item_list, new String[] { KEY_NAME,
						KEY_VICINITY, KEY_COUNT, KEY_DISTANCE, KEY_RATING,
						KEY_OPENNOW, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE },
				new int[] { R.id.name, R.id.vicinity, R.id.place_count,
						R.id.distance, R.id.rating, R.id.opennow,
						R.id.typelist, R.id.short_description, R.id.listimage });

 		listView.setAdapter(listAdapter);

		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button opens the grid screen on the app's home menu instead of finishing this
		// activity.
		case android.R.id.home:
			// app icon in action bar clicked; go home
			Intent intent = new Intent(getApplicationContext(), GridActivity.class);
			intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	 /**
	  * Runs the Places query off the main thread and stores the response in fetchedPlaces.
	  * onPostExecute then fixes up each place and picks between adverts and search results.
	  */
	 class SearchTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {

			String[] pat;

			String placeFilter = "";

			// Only the first '!' segment of PlaceName goes to the search, and a leading '!' sends
			// "none". For example, "pizza!hut" sends "pizza", "!hut" sends "none", and a null
			// PlaceName sends "".
			if (PlaceName != null) {
				if (!PlaceName.contains("!")) {
					// List of places to filter in just one
					placeFilter = PlaceName;
				} else {
					// Contains ! so just take first part for GP search
					if(PlaceName.startsWith("!")){
						placeFilter = "none";
					}
					else {

						pat = PlaceName.split("\\!");
						placeFilter = pat[0];
					}
				}
			}

			GooglePlaces googlePlaces = new GooglePlaces();

			// The name filter is used only by the nearby search. Any exception is printed, and
			// fetchedPlaces keeps its previous value, which is null on the first run, so
			// onPostExecute reports an internet error.
			try {
				if (bNearby) {

					fetchedPlaces = googlePlaces.searchNearby(
							appState.useLocation.getLatitude(),
							appState.useLocation.getLongitude(), radius, types,
							keyword, placeFilter);

				} else {
					fetchedPlaces = googlePlaces.searchTxt(
							appState.useLocation.getLatitude(),
							appState.useLocation.getLongitude(), radius, types,
							textQuery);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Showing progress dialog before sending http request
			progressDialog = new ProgressDialog(GenericListActivity.this);
			progressDialog.setMessage(Html
					.fromHtml("<b>Search</b><br/>Loading Places..."));
			progressDialog.setIndeterminate(false);
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		// After completing background task Dismiss the progress dialog
		@Override
		protected void onPostExecute(String file_url) {

			// Dismiss the progress dialog after receiving all places
			progressDialog.dismiss();
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (fetchedPlaces != null) {

						// Check for all possible status
						if (fetchedPlaces.status.equals("OK")) {

							// Successfully got places details
							if (fetchedPlaces.results != null) {
								// distanceBetween writes the distance in metres into results[0];
								// the rest of the array is not read.
								float[] results = new float[10];

								int iCount = 0;

								// Loop through each Place fetched
								for (Place p : fetchedPlaces.results) {

									iCount++;

									p.flagged = false;


									// Each fetched place is reset: order -1 so
									// populateSearchResults numbers it, id and reference set from
									// place_id, and the Google detail screen as its action.
									// Relevance keeps the response order as text, so the third
									// place gets "103".
									p.order = -1;
									p.id = p.place_id;
									p.reference = p.place_id;
									p.action = "googledetail";

									p.relevance = String.format("%03d",
											(100 + iCount));

									double lat = p.geometry.location.lat;
									double lng = p.geometry.location.lng;

									if (p.rowtype == null) {
										p.rowtype = "list";
									}

									if (p.options == null) {
										p.options = "list";
									}

									// Find distance
									Location.distanceBetween(appState.useLocation.getLatitude(),
											appState.useLocation.getLongitude(), lat, lng,
											results);

									// The score is the straight-line distance in kilometres, so
									// 2500 m becomes 2.5.
									p.score = results[0] / 1000;
								}

							}

						} // Places Status is OK

						else {
							// Dump list and just set status
							errorList = new PlacesList();
							errorPlace = new Place();
							errorList.status = fetchedPlaces.status;

							if (errorList.status.equals("ZERO_RESULTS")) {

								errorPlace.name = "No places were found in your area.";

							} else if (errorList.status
									.equals("OVER_QUERY_LIMIT")) {

								  errorPlace.name = "Guru has exceeded its daily allowance.";
							}

							else {

								errorPlace.name = "Guru has experienced an error.";
								defaultImage = "assets://images/sad.png";

							}

							errorPlace.vicinity = "Guru is sorry!";
							errorPlace.rowtype = "list";
							errorPlace.options = "list";

							errorPlace.types.add(fetchedPlaces.status);

							errorList.results.add(errorPlace);

							fetchedPlaces = errorList;

						}

					} else {
						// Possible Internet error

						errorList = new PlacesList();

						errorPlace = new Place();

						errorList.status = "INTERNET";
						errorPlace.rowtype = "list";
						errorPlace.options = "list";

						defaultImage = "assets://images/sad.png";

						errorPlace.name = "Guru detected an internet error";

						errorPlace.vicinity = "Guru is sorry!";

						// Used for error
						errorPlace.types.add("INTERNET");

						errorList.results.add(errorPlace);

						fetchedPlaces = errorList;

					}

					//If query refers to an ADVERTS major list then display it first
					// followed by the other list.
					if (advertLists != null) {

						if (advertLists.containsKey(ADVERTS_LIST)) {

							populateAdverts();
							// Set list buttons
							if (nearPlaces.results.isEmpty()) {
								populateSearchResults();
							} else {

								// Set Default Buttons   -   Adverts ON for default
								if (contentButtons != null) {
									contentButtons
											.setVisibility(View.VISIBLE);
								}

								if (contentButton1 != null) {
									contentButton1
											.setBackgroundColor(Color.GRAY);
									contentButton1.setClickable(false);
								}

								if (contentButton2 != null) {
									contentButton2
											.setBackgroundColor(Color.LTGRAY);
								}

								if (advertList != null) {

									if (advertList.content_provider != null) {
										if (contentButton1 != null) {
											contentButton1
													.setText(advertList.content_provider);
										}

									}
								}
							}
						} else {
							populateSearchResults();
						}
					} else {
						populateSearchResults();
					}

				}

			});

		}
	}

	/**
	 * SimpleAdapter whose image columns load through the Universal Image Loader. Rows are styled
	 * by the place at the same position in nearPlaces, so the adapter's rows and
	 * nearPlaces.results must be replaced together.
	 */
	class PlaceListAdapter extends SimpleAdapter {

		public PlaceListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {

			super(context, data, resource, from, to);

		}

		// Images are loaded through the Universal Image Loader
		@Override
		public void setViewImage(ImageView iv, String uri) {
			// SimpleAdapter hands string values bound to an ImageView to this method. The loader
			// then resolves the asset, http and server URIs built by the populate methods.
			imageLoader.displayImage(uri, iv);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);
			// Symbol if number count

			TextView countView = (TextView) v.findViewById(R.id.place_count);

			// Advert rows ("maglist") get a white background, a red count and a visible
			// description; every other row type gets the plain style with a black count and the
			// description hidden.
			if (nearPlaces.results.get(position).rowtype.equals("maglist")) {
				v.setBackgroundColor(Color.WHITE);
			} else {
				v.setBackgroundColor(0xf5f5f5);
			}

			if (countView != null) {

				if (nearPlaces.results.get(position).rowtype.equals("maglist")) {
					countView.setBackgroundColor(Color.RED);

				} else {
					countView.setBackgroundColor(Color.BLACK);
				}

			}
			TextView descriptionView = (TextView) v.findViewById(R.id.short_description);
			if (descriptionView != null) {
				if (nearPlaces.results.get(position).rowtype.equals("maglist")) {
					descriptionView.setVisibility(View.VISIBLE);
				} else {
					descriptionView.setVisibility(View.GONE);
				}
			}

			return v;

		}

	}

}
