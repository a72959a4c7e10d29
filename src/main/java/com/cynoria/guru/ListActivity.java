/*
 * Shows a list of places for one category or free-text query: advert places held by the
 * application are filtered and listed first, then results from a nearby or text search are
 * appended, dropping any whose place_id was already listed as an advert. onCreate reads the
 * launching intent into the filter fields, checks connectivity and starts PlacesLoadTask. Its
 * background step fills searchResults; its UI step normalises those results (or builds a one-row
 * error list), creates displayedResults and mapPoints, then runs buildAdvertList followed by
 * buildSearchList. displayedResults and listItems are kept in the same order and size, because
 * PlaceListAdapter and the row click handler both look up displayedResults by row position. The
 * sort buttons reorder displayedResults and call rebuildList, while the map button and row clicks
 * hand displayedResults on to other activities.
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
 * DefaultLocale is suppressed because distances and ratings are formatted with String.format
 * without a Locale, so the decimal separator follows the device locale (for example "1,50 km" on
 * some devices).
 */
@SuppressLint("DefaultLocale")
public class ListActivity extends FragmentActivity {

	
	private static final String TAG = ListActivity.class.getSimpleName();

    /**
     * Banner view from the layout; adRequest is only built when this flavour shows ads.
     */
    private AdView adView = null;
    private AdRequest adRequest = null;

	ActionBar action_bar;
	protected MyGuruApplication appState;
	/**
	 * Key under which the application's adverts map holds the advert PlacesList that
	 * buildAdvertList filters.
	 */
	public static String ADVERTS_LIST = "advertlist.gz";

	/**
	 * Shared image loader; the adapter fetches row images through it, and it is paused while the
	 * list scrolls.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	ProgressDialog loadingDialog;
	
	/**
	 * Filter fields filled from the intent in onCreate and read by the load task and both list
	 * builders; several hold '|' separated lists, and the value "none" in types, TypeFilter or
	 * keyword switches off the matching advert filter.
	 */
	protected String types = "";	
	protected String keyword = "";
	/**
	 * Default used when the intent carries no RADIUS extra; passed unchanged to both search calls.
	 */
	protected long radius = 25000;
	protected String textQuery = "";
	protected String Label = "";
    protected String PlaceName = "";
    protected String TypeFilter =  "";    
    protected String ImageLocation = "";    
    /**
     * Running row counter: buildAdvertList resets it to -1 and each listed row adds one, so the
     * first advert gets order 0 and shows count "1"; buildSearchList and rebuildList continue from
     * whatever value is left.
     */
    protected int listOrder = -1;
    protected String SearchType = "nearby";
    /**
     * True selects the nearby search and the vicinity address; false selects the text search and
     * formatted_address.
     */
    protected boolean bNearby = true;
	/**
	 * True when the activity was opened with list extras; then the fallback row image comes from
	 * the intent instead of from per-type icons.
	 */
	boolean launchedFromList = false;
    Boolean isConnected = false;            
    ImageView poweredByGoogleView;

    
	/**
	 * Keys of each row map; the adapter binds them, in the order given there, to the item_list
	 * view ids.
	 */
	public static String KEY_TYPES = "typelist";
	public static String KEY_REFERENCE = "reference";
	public static String KEY_NAME = "name";
	public static String KEY_VICINITY = "vicinity";
	public static String KEY_COUNT = "place_count";
	public static String KEY_DISTANCE = "distance";
	public static String KEY_OPENNOW = "opennow";
	public static String KEY_RATING = "rating";
	public static String KEY_LIST_IMAGE = "listimage";
    public static String KEY_LIST_DESC = "short_description";

	/**
	 * One row map per entry of displayedResults, in the same order; replaced wholesale by
	 * rebuildList.
	 */
	ArrayList<HashMap<String, String>> listItems;

    HashMap <String, PlacesList> advertsLists;

    /**
     * searchResults holds the raw search answer (swapped for an error list on failure),
     * advertsResults the advert list, and displayedResults the places actually shown, which
     * sorting, clicks and the map button all act on.
     */
    PlacesList advertsResults, displayedResults, searchResults;    
	PlacesList errorResults;
	Place errorPlace;
	/**
	 * Plot points handed to the map activity; the build methods add one per listed row.
	 */
	ListMap mapPoints;
	ListAdapter adapter;
	ConnectionDetector connectionDetector;    
	String imageUri, fallbackImageUri;        
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	Button showMapButton;
    Button showDistanceButton;    
    Button showRelevanceButton;
    Button showRatingButton;
	/**
	 * Place ids already listed as adverts; buildSearchList removes search results whose place_id
	 * is a key here. Stays null when there is no advert list.
	 */
	HashMap <String, String> seenPlaceIds = null;

    
	/**
	 * Reads the intent, sets up ads, title and analytics, then, when online, adds the attribution
	 * footer, starts PlacesLoadTask and installs the button and row listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// The application object carries the adverts, the image-URI cache, the user location,
		// preferences and the interstitial counter shared by all activities.
		appState = ((MyGuruApplication)this.getApplication());
        listItems = new ArrayList<HashMap<String, String>>();
        action_bar = getActionBar();
        action_bar.setDisplayUseLogoEnabled(false);
        action_bar.setDisplayHomeAsUpEnabled(true);
        advertsLists = appState.getAdvertsList();

        adView = (AdView) this.findViewById(R.id.adListView);
        // When flavour.showsAds() is false the banner is set GONE so it takes no layout space.
        if( flavour.showsAds()) {
            adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
               @Override
               public void onAdLoaded() {
                  Log.d(TAG, "Ad Loaded ");
               }

               @Override
               public void onAdFailedToLoad(int i) {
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

        }
        else {
            adView.setVisibility(View.INVISIBLE);
            adView.setVisibility(View.GONE);
        }

		// get the intent...and check if its a search intent.
	    Intent i = getIntent();
	    // A search-widget intent carries only the query text, so none of the list extras are read
	    // in this branch.
	    if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            // The second assignment wins, so a query search always asks for the "establishment"
            // type.
            types = appState.menuDetails.defaultTypes;
            types = "establishment";
	    	textQuery = i.getStringExtra(SearchManager.QUERY);
			// The two replacements shrink runs of up to four spaces to one, then spaces become
			// '+'; for example "thai   food" (three spaces) becomes "thai  food", then "thai
			// food", then "thai+food".
			textQuery = textQuery.replace("  ", " ");
			textQuery = textQuery.replace("  ", " ");
			textQuery = textQuery.replace(" ", "+");
			// The title is set after the '+' substitution, so it reads "thai+food".
			action_bar.setTitle("  " + textQuery);
			// Routes the load task to searchTxt with textQuery.
			bNearby = false;
            fallbackImageUri = "";
			launchedFromList = false;
	        Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
	        t.setScreenName("a.ListQuery");
	        t.send(new HitBuilders.ScreenViewBuilder().build());
	    } else {
	    	// Read the intent extras
	    	types = i.getStringExtra("com.cynoria.guru.TYPE");
	    	keyword = i.getStringExtra("com.cynoria.guru.KEYWORD");
	    
	    	radius = i.getLongExtra("com.cynoria.guru.RADIUS", 25000);
	    	Label = i.getStringExtra("com.cynoria.guru.LIST_LABEL");
            PlaceName =  i.getStringExtra("com.cynoria.guru.PLACE_NAME");
            TypeFilter =  i.getStringExtra("com.cynoria.guru.TYPE_FILTER");
            // The IMAGE extra serves both as the fallback row image and as ImageLocation, which is
            // forwarded to the map and detail activities.
            fallbackImageUri = i.getStringExtra("com.cynoria.guru.IMAGE");
            ImageLocation = i.getStringExtra("com.cynoria.guru.IMAGE");
            launchedFromList = true;
            action_bar.setTitle("  " + Label);
            SearchType = i.getStringExtra("com.cynoria.guru.SEARCH_TYPE");
            // Any SEARCH_TYPE other than "nearby" becomes a text search whose query is the keyword
            // extra.
            if (SearchType.equals("nearby")) {
            	bNearby = true;
            } else {
            	textQuery = keyword;
    			bNearby = false;
            }
	        Tracker t = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
	        // The screen name carries the list label, so each category is counted separately.
	        t.setScreenName("a.GoogleList." + Label);
	        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

	    
		connectionDetector = new ConnectionDetector(getApplicationContext());        
        isConnected = connectionDetector.isConnectingToInternet();
        // When offline the user is sent back to MainActivity with CLEAR_TOP; returning here means
        // no footer, load task or listeners are set up.
        if (!isConnected) {
            // Internet Connection is not present
            Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
            Intent nextScreen = new Intent(this, MainActivity.class);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextScreen);
            return;
        } 
 		
     	// The attribution image is found by drawable name at runtime; getIdentifier returns 0 when
     	// no such drawable exists.
     	poweredByGoogleView = new ImageView(appState);
        String footerPath = "powered_by_google_on_white";
        int footerId = 0;
        footerId = getResources().getIdentifier(footerPath, "drawable", getPackageName());
        poweredByGoogleView.setImageResource(footerId);
		
	    placesListView = (ListView) findViewById(R.id.listView);
		// Added as a non-selectable footer so it never reaches the row click handler.
		placesListView.addFooterView(poweredByGoogleView, null, false);

			// listening to scroll events on the ListView
	    placesListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		
	    showDistanceButton = (Button) findViewById(R.id.btn_show_distance);
	    showRelevanceButton = (Button) findViewById(R.id.btn_show_relevance);
	    showMapButton = (Button) findViewById(R.id.btn_show_map);
	    showRatingButton = (Button) findViewById(R.id.btn_show_rating);

	    // Started before the listeners are installed; onPostExecute is posted to the main thread,
	    // so results cannot arrive until onCreate has returned.
	    new PlacesLoadTask().execute();
	    
	    // On clicking show on map button
	    showMapButton.setOnClickListener(new View.OnClickListener() {
	     
	     // Acts only once the search has finished and displayedResults is not a single "NORESULT"
	     // placeholder; it passes the user location as decimal strings plus the label, map points
	     // and displayed list.
	     public void onClick(View arg0) {
	       if (searchResults != null) {
	    	   if (displayedResults != null) {
	    	       if (displayedResults.results.size() != 1
	    	               || !(displayedResults.results.get(0).id.equals("NORESULT"))) {
			    	  
			    	   Intent i2 = new Intent(getApplicationContext(), OnMapActivity.class);
			    	   // Sending user current geo location
			    	   i2.putExtra("user_latitude", Double.toString(appState.useLocation.getLatitude()));
			    	   i2.putExtra("user_longitude", Double.toString(appState.useLocation.getLongitude()));
			    	   i2.putExtra("com.cynoria.guru.LIST_LABEL",  Label);
	                   i2.putExtra("com.cynoria.guru.NEXT_ACTION",  "LISTMAP");
			    	   i2.putExtra("com.cynoria.guru.FROM",  "googlelist");
			    	   i2.putExtra("com.cynoria.guru.IMAGE",  ImageLocation);
			    	   // passing map points to map activity
			    	   i2.putExtra("map_places", mapPoints);
			    	   // passing near places to map activity
			    	   i2.putExtra("near_places", displayedResults);
			    	   // staring activity
			    	   startActivity(i2);
	    	       }
	    	   }
	       }
	      }
	 
	     });

	    // On clicking show by button
	    showRelevanceButton.setOnClickListener(new View.OnClickListener() {
	     
	     // These three handlers need the load to have finished, since displayedResults is set only
	     // in the task's UI step; rebuildList then regenerates every row from displayedResults in
	     // whatever order it now holds.
	     public void onClick(View arg0) {
	    	 displayedResults.sortByOrder();	    	 
	    	 rebuildList();
	     }
	    });	    
	    
	    // On clicking show by button
	    showDistanceButton.setOnClickListener(new View.OnClickListener() {
	     
	     public void onClick(View arg0) {
	    	 displayedResults.sortByScore();	    	 
	    	 rebuildList();
	     }
	    });
	    
	    // On clicking show by button
	    showRatingButton.setOnClickListener(new View.OnClickListener() {
	     
	     public void onClick(View arg0) {
	    	 displayedResults.sortByRating();   	 
	    	 rebuildList();
	     }
	    });
	    	    
	    // position indexes displayedResults directly, which works because rows are built in the
	    // same order; the place's action picks the target, a null action is treated as "detail",
	    // and an action matching no branch does nothing.
	    placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        	if (displayedResults.results.get(position).action == null) {
	        		displayedResults.results.get(position).action = "detail";
	        	}
	        	if (displayedResults.results.get(position).action.equals("url")) {
	        		// "url" rows open a web view whose location is the place reference and whose
	        		// title is the place name.
	        		Intent i2 = new Intent(getApplicationContext(), WebActivity.class);
	                i2.putExtra("com.cynoria.guru.NEXT_ACTION", displayedResults.results.get(position).action);
	                i2.putExtra("com.cynoria.guru.NEXTMENULOCATION", displayedResults.results.get(position).reference);                
	             	i2.putExtra("com.cynoria.guru.LIST_LABEL", displayedResults.results.get(position).name);	                
	                startActivity(i2);        		
	        	} else if ((displayedResults.results.get(position).action.equals("googledetail"))
	        			|| (displayedResults.results.get(position).action.equals("googlepagedetail"))) {
	        		// Search results get "googledetail" in showResults; the whole list and the
	        		// position are passed so the detail screen can read the place itself.
	        		Intent i2 = new Intent(getApplicationContext(), DetailsActivity.class);
	                i2.putExtra("com.cynoria.guru.NEXT_ACTION", displayedResults.results.get(position).action);
					i2.putExtra("com.cynoria.guru.POSITION", position);
					i2.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
					i2.putExtra("near_places", displayedResults);
	                startActivity(i2);
	        	} else if ((displayedResults.results.get(position).action.equals("detail"))
	        			|| (displayedResults.results.get(position).action.equals("gurupage"))
	        			|| (displayedResults.results.get(position).action.equals("gurupagedetail"))) {
	        		// Curated pages go to the other detail screen, which also needs
	        		// next_menu_location to find their content.
	        		Intent i2 = new Intent(getApplicationContext(), GuruDetailsActivity.class);
	                i2.putExtra("com.cynoria.guru.NEXT_ACTION", displayedResults.results.get(position).action);
					i2.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
		        	i2.putExtra("com.cynoria.guru.NEXTMENULOCATION", displayedResults.results.get(position).next_menu_location);
					i2.putExtra("com.cynoria.guru.POSITION", position);
					i2.putExtra("near_places", displayedResults);

	                startActivity(i2);        		
	        	} else if (displayedResults.results.get(position).action.equals("magdetail")){
	        		// Advert rows open the advert screen with the same list-and-position pair.
	        		Intent i2 = new Intent(getApplicationContext(), AdvertActivity.class);
	                i2.putExtra("com.cynoria.guru.NEXT_ACTION", displayedResults.results.get(position).action);
					i2.putExtra("com.cynoria.guru.POSITION", position);
					i2.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
					i2.putExtra("near_places", displayedResults);
		                startActivity(i2);        		
	        	} 
	        }
	    });    
	}


	@Override
	protected void onResume() {
	super.onResume();
		// The interstitial is shown only when the application counter says one is due and it has
		// finished loading; resetting the count afterwards starts the next interval.
		if (appState.shouldShowAd()) {
	        if (appState.interstitial != null) {
	          if (appState.interstitial.isLoaded()) {
	             appState.interstitial.show();
	             appState.resetAdCount();
	          }
	        }
	     }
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
 	 * Filters the application's advert places and appends each survivor to displayedResults,
 	 * listItems and mapPoints, recording its place_id in seenPlaceIds. Runs after displayedResults
 	 * and mapPoints are freshly created and before buildSearchList, which relies on seenPlaceIds
 	 * and the listOrder left here. Adds nothing when no advert list is loaded. A place must pass,
 	 * in turn, the category filter (types), the exclusion filter (TypeFilter), the keyword filter
 	 * and the excluded-name filter (PlaceName).
 	 */
 	void buildAdvertList() {
 	   String categories; // type list
 	   String searchStr;
    	
    	// Restarts numbering so the first advert gets order 0.
    	listOrder = -1;    	
 	   	categories = types; 
 	   	searchStr = keyword;
    	
        String[] splitStr = null;
        String[] placesStr = null;
        String[] filterStr = null;
        String[] keyStr = null;
        boolean nameFilter = false;
        boolean categoryFilter = true;
        boolean magFilter = true;
        boolean keywordFilter = true;
        boolean magTypeFilter = false;
        boolean isInside = false;

        if (advertsLists != null) {
            if (advertsLists.containsKey(ADVERTS_LIST)) {
                advertsResults = advertsLists.get(ADVERTS_LIST);
            }
        }

        // Without adverts seenPlaceIds is never created, so buildSearchList removes no duplicates.
        if (advertsResults == null) return;
        
        // With a '!' the first piece is the name searched for (see doInBackground) and later
        // pieces are fragments to exclude; for example "pizza!hut" drops adverts whose name
        // contains "hut". Without '!' no name filtering happens.
        if (!PlaceName.contains("!")) {
       		placesStr = new String[1];
        	placesStr[0] = "";
        	nameFilter = false;
        }else {
        	placesStr = PlaceName.split("\\!"); 
        	nameFilter = true;
        }
        List<String> placesList = Arrays.asList(placesStr);

 
   	// A '+' means every listed type is required and is turned into '|' for splitting; for example
   	// "bar+music" keeps only adverts tagged both bar and music, while "bar|music" keeps those with
   	// either.
   	if (categories.equals("none")) {
    		categoryFilter = false;
    	}
    	if (categories.contains("+")) {
    		categories = categories.replace("+", "|");
            magTypeFilter = true;
    	}	
      	if (!categories.contains("|")) {
      		filterStr = new String[1];
      		filterStr[0] = categories;
      	}else {
      		filterStr = categories.split("\\|");
      	}
        List<String> filterList = Arrays.asList(filterStr);

        
    	// Adverts carrying any listed type are dropped, ignoring case. This runs before
    	// buildSearchList strips a leading '!' from TypeFilter, so here that '!' stays on the
    	// first entry.
    	if (TypeFilter.equals("none")) {
      		magFilter = false;
      	}
      	splitStr = TypeFilter.split("\\|");
        if (!TypeFilter.contains("|")) {
        	splitStr = new String[1];
        	splitStr[0] = TypeFilter;
        }
        List<String> splitList = Arrays.asList(splitStr);
    	
      	// '+' becomes a space and '|' separates alternatives; for example "fish+chips|cafe"
      	// matches the keyword "fish chips" or "cafe".
      	if (searchStr.equals("none")) {
      		keywordFilter = false;
      	}
      	if (searchStr.contains("+")) {
      		searchStr = searchStr.replace("+", " ");
      	}	
        if (!searchStr.contains("|")) {
          	keyStr = new String[1];
          	keyStr[0] = searchStr;
        }else {
          	keyStr = searchStr.split("\\|");
        }
        List<String> searchList = Arrays.asList(keyStr);

        // Image-URI cache shared through the application and keyed by place id; filled here and
        // overwritten for search places in buildSearchList.
        HashMap<String, String> advertsMap = appState.getListImages();
        seenPlaceIds =  new HashMap <String, String>();
        // The list contents are about to be replaced, so scrolling returns to the top.
        placesListView.smoothScrollToPosition(0);
		// loop through all the places fetched from the adverts list
        for (Place p : advertsResults.results) {
            isInside = false;

            // Directory entries are never listed here.
            if ((p.options != null) && (p.options.equals("directory"))) {
            	continue;
            }
            // "maglist" rows get the advert styling in the adapter: white background, red count
            // badge and a visible description.
            if (p.rowtype == null) {p.rowtype = "maglist";}            	
            
             // check if we need to filter out category/types.
            if (categoryFilter) {
            	// Adverts without types pass the category filter.
            	if (p.types != null) {
            		boolean excluded;
            		// Each filter entry must equal one of the place's types, ignoring case; the
            		// first entry not found excludes the place.
            		if (magTypeFilter) { // then ALL tags must match
                        excluded = false;
            			for (String findString: filterList) {
                            isInside = false;
                            for (String realString : p.types) {
                                if (realString.equalsIgnoreCase(findString)) {
                                    isInside = true;
                                    break;
                                }
                            }
                     if (!isInside) {
                         excluded = true;
                         break; // if this findString was not found then pointless continuing
                     }
                 }
            		}else { // then ANY tag may match
            			// Starts excluded; a single matching type, or any "none" entry, clears it.
            			excluded = true;
            			for (String realString : p.types) {
                    			for (String findString: filterList) {
                                    if (findString.equalsIgnoreCase("none")) { // a filter of none lets every place through
                                        excluded = false;
                                        break;
                                    }
                                    if (findString.equalsIgnoreCase(realString)) {
                                         excluded = false;
                                         break;
                                    }
                                }

                                if (!excluded) {
                                    break; // if this realString was found in filterList then need look no more
                                }
                        }
            		}
            	if (excluded) // if match failed
            		{
            			continue; // fails filter requirements
            		}
            	}
            }

            // Adverts with no types are kept; otherwise one type found in splitList is enough to
            // drop the place.
            if (magFilter) {
            	if (p.types != null) {
            		isInside = false;
                    for (String realString : p.types) {
            			isInside = false;
            			for (String findString: splitList) {
                               if (findString.equalsIgnoreCase(realString)) {
                                 isInside = true;
                                 // match any entry in types - find as soon as any do match - as exclusions
                               break;
                               }
               			}

            			if (isInside) break;
             	}
            			if (isInside)  {
            			continue; // matched mag types so dont process 
            			}
            	}
            }
            
            if (keywordFilter) {
                // While the keyword filter is on, adverts without keywords are dropped.
                if (p.keywords == null) {
                	continue;
                }
            	// Here isInside means "no match yet"; it is cleared by the first keyword equal to
            	// any search entry (ignoring case) or by a "none" entry, and a place left with it
            	// set is dropped.
            	isInside = true;
                for (String realString : p.keywords) {
        		    isInside = true;
                	for (String findString: searchList) {
                        if (findString.equalsIgnoreCase("none")) { // a filter of none lets every place through
                          isInside = false;
                          break;
                        }
                        if (findString.equalsIgnoreCase(realString)) {
                          isInside = false;
                          // match any entry in keywords
                         break;
                         }
        			}
        			if (!isInside) {
        				break; // found a matching keyword
        			}
                }

        		if (isInside) {
        			continue; // no keyword matched so dont process 
        		}
            }
            
            // The first piece is skipped because it is the searched name; a place whose lowercased
            // name contains any later piece is dropped.
            if (nameFilter) {
                int i = 0;
                String realString, findString;
            	isInside = false;
            	for (String s: placesList) {
            	   	if (i!= 0) { // skip first entry
            	   		findString = s;
            	   		realString = p.name;
            	   		findString = findString.toLowerCase();
            	   		realString = realString.toLowerCase();
            	   		if (realString.contains(findString)) {
            	   			isInside = true;
            	   			break;
            	   		}
            		}
            		i++;
            	}

            	if (isInside) {
            		continue;
            	}
            }
            
            if (p.place_id == null) {
            	// Keeps the seen-id map key non-null; every place lacking an id shares this one
            	// key.
            	p.place_id = "whoops no place_id";
            }
        	seenPlaceIds.put (p.place_id, p.place_id);
                                    
            // Building items
            String listOfTypes = "";
            // Builds the category label: "establishment" and "point_of_interest" are skipped, each
            // other type is looked up as a string resource of the same name, and a type without
            // one adds a blank. For example [cafe, establishment, bar] with both resources present
            // gives "<cafe text>, <bar text>".
            if (p.types != null) {
                int i = 0;
                for (String type : p.types) {
                	if (type.equals("establishment")) continue;
                	if (type.equals("point_of_interest")) continue;            	
                	if (i!= 0) {
            		   listOfTypes = listOfTypes + ", ";
            		}
            		i++;
                	int id = getResources().getIdentifier(type, "string", getPackageName());
                    if(id > 0) {
                        listOfTypes = listOfTypes + getResources().getString(id);
                    } else {
                    	listOfTypes = listOfTypes + " ";
                    }
                }
            }            

            HashMap<String, String> map = new HashMap<String, String>();

            // Start parsing data
            listOrder = listOrder + 1;
            // Advert orders are reassigned on every build, unlike search places, which keep
            // theirs.
            p.order = listOrder;
            // adding advert reference 
            displayedResults.results.add(p);
            map.put(KEY_TYPES, listOfTypes);
            // adding advert label name                
            String name = p.name.replaceAll(Pattern.quote("^"), "'");  
            map.put(KEY_NAME, name);

            // adding address
            if (bNearby) {
            	if (p.vicinity != null ) {
	            	map.put(KEY_VICINITY, p.vicinity);
            	}        	
            } else {
            	if (p.formatted_address != null ) {
	            	map.put(KEY_VICINITY, p.formatted_address);
            	}        	
            }
            if (p.venue_id != null ) {
            	if (!p.venue_id.equals("")) {
            		// A non-empty venue_id must be a decimal index inside LETTER_STRINGS; that
            		// entry replaces the running number, and otherwise order 0 shows "1".
            		map.put(KEY_COUNT, Constants.LETTER_STRINGS[Integer.parseInt(p.venue_id)]);
            	} else {
                      map.put(KEY_COUNT, Integer.toString(p.order+1));
            	}
            } else {
                    map.put(KEY_COUNT, Integer.toString(p.order+1));
            }
            float miles;
            String formatted_miles = "";
            // Adverts always show a distance, even 0.00, unlike search rows; with miles selected a
            // score of 3.22 gives 3.22 / 1.61 = "2.00 miles".
            float f1 = p.score;
             
            if (appState.preferences.distanceUnit == 1) {
            	miles = f1 / 1.61f;
                formatted_miles = String.format("%.2f", miles) + " miles";
            } else {
                formatted_miles = String.format("%.2f", f1) + " km";
            }
            map.put(KEY_DISTANCE, formatted_miles);
            // The open-now slot stays blank, and the rating slot is reused for the phone number,
            // as "Tel " followed by the number.
            String openNow = " ";
            map.put(KEY_OPENNOW, openNow);
            // adding phone number
            if (p.formatted_phone_number != null) {
                String rated = String.format("Tel %s",p.formatted_phone_number);
                map.put(KEY_RATING, rated);
            } else {
                map.put(KEY_RATING, " ");
            }
            
             // adding advert preview image

            if ((p.icon != null) && !p.icon.startsWith("not")){
                if (p.icon.startsWith("asset")){
                       p.iconUri = p.icon;
                 } else {
                	String server_path = getString(R.string.server_path);                      
                     if (p.icon.startsWith("/")) {
                        p.iconUri = server_path+ p.icon;
                    } else if (p.icon.startsWith("http")) {
                        p.iconUri = p.icon;
                    } else {
                           p.iconUri = "assets://World/" + p.icon;
                    }
                }
                imageUri = p.iconUri;
           } else if (advertsMap.containsKey(p.id)) {
                   imageUri = advertsMap.get(p.id);
                   p.iconUri = imageUri;
           	} else if (p.photos != null) {
           		    // Photo references follow the same path rules as icons, and the result is
           		    // cached by id so later builds take the cached branch.
           		    if (p.photos.get(0).photo_reference.startsWith("asset")){
                		imageUri = p.photos.get(0).photo_reference;
                	} else {
                        String server_path = getString(R.string.server_path);
                    	if (p.photos.get(0).photo_reference.startsWith("http")) {
                            imageUri = p.photos.get(0).photo_reference;
                    	} else if (p.photos.get(0).photo_reference.startsWith("/")) {
                            imageUri = server_path + p.photos.get(0).photo_reference;
                    	} else {
        	               	imageUri = "assets://World/" + p.photos.get(0).photo_reference;
                    	}
                	}
                	advertsMap.put(p.id, imageUri);
                	p.iconUri = imageUri;
           	} else {
                  imageUri = "assets://blank.png";
           	}
            p.photoUri = imageUri;           
            map.put(KEY_LIST_IMAGE, imageUri);
            // The map is already in listItems, so the description put into it below still appears
            // in the row.
            listItems.add(map);                        
                        
            if (p.short_description != null) {            
            	String description = p.short_description.replaceAll(Pattern.quote("^"), "'");
                // '#' in advert descriptions stands for a pound sign.
                description = description.replaceAll(Pattern.quote("#"), "\u00A3");
            	map.put(KEY_LIST_DESC, description);
            }

            // The pin mirrors the row: a venue_id picks the icon from MAP_LETTERS_ID to match the
            // letter label, and mapOrder ties the pin to the row's order.
            PlotPoint tmp_point = new PlotPoint();
            if (tmp_point != null) {
                tmp_point.latitude = p.geometry.location.lat;
                tmp_point.longitude = p.geometry.location.lng;
            	tmp_point.title = p.name;
            	tmp_point.snippet = p.name;
            	tmp_point.category = p.vicinity;
            	tmp_point.imageUrl = p.iconUri;
            	tmp_point.mapOrder = p.order;
            	if (p.venue_id != null && !p.venue_id.equals("")) {
            		tmp_point.iconResource = Constants.MAP_LETTERS_ID[Integer.parseInt(p.venue_id)];
            	} else {
            		// Indexed by order+1, so MAP_NUMBERS_ID needs more entries than there are
            		// listed places.
            		tmp_point.iconResource = Constants.MAP_NUMBERS_ID[p.order+1];
            	}
            	
            	// The items list is created on the first point added.
            	if (mapPoints != null) {
            		if (mapPoints.items != null) {
            			mapPoints.items.add(tmp_point);
            		} else {
            			mapPoints.items = new ArrayList<PlotPoint>();
            			mapPoints.items.add(tmp_point);
            		}
                }
            }
        }
    }
   	
	@SuppressLint("DefaultLocale")
	void buildSearchList() {
        String listOfTypes;
        boolean categoryFilter = true;
        String[] splitStr = null;
        String[] placesStr = null;
        boolean nameFilter = false;
    	boolean isInside = true;
    	
    	
        placesListView.smoothScrollToPosition(0);
        // This is where we should check for types/place names to exclude
        if (!PlaceName.contains("!")) {
       		placesStr = new String[1];
        	placesStr[0] = "";
        	nameFilter = false;
        }else {
        	placesStr = PlaceName.split("\\!"); 
        	nameFilter = true;
        }
        List<String> placesList = Arrays.asList(placesStr);
        
       	// A leading '!' switches to keep mode: every '!' is removed from the field itself, and a
       	// place with any type outside the list is dropped. Without it, a place with any listed
       	// type is dropped. For example "!bar|pub" keeps [bar, pub] but drops [bar, establishment];
       	// an empty TypeFilter splits to [""] and drops nothing. Matching is case-sensitive.
       	if (TypeFilter.startsWith("!")) {
       		TypeFilter = TypeFilter.replace("!", "");
       		categoryFilter = true;
       	} else {
       		categoryFilter = false;
       	}
		splitStr = TypeFilter.split("\\|");
     	if (!TypeFilter.contains("|")) {
     		splitStr = new String[1];
     		splitStr[0] = TypeFilter;
    	}

    	List<String> filterList = Arrays.asList(splitStr);
    	
        HashMap<String, String> advertsMap = appState.getListImages();

    	// Error lists built in showResults have a non-OK status, so they skip the loop and reach
    	// the empty-list row.
    	if (searchResults.status.equals("OK")) {
        	for (Iterator<Place> i = searchResults.results.iterator(); i.hasNext();) 
			{
	               Place p = i.next();
                // Removing the duplicate from searchResults too keeps it out of any later use of
                // that list.
                if ((seenPlaceIds != null) && (seenPlaceIds.get(p.place_id) != null)) {
                	i.remove();
                	continue;
                }
                isInside = false;

                if (nameFilter) {
                    int iCount = 0;
                    String realString, findString;
                	isInside = false;
                	for (String s: placesList) {
                	   	if (iCount!= 0) { // skip first entry
                	   		findString = s;
                	   		realString = p.name;
                	   		findString = findString.toLowerCase();
                	   		realString = realString.toLowerCase();
                	   		if (realString.contains(findString)) {
                	   			isInside = true;
                	   			break;
                	   		}
                		}
                		iCount++;
                	}
                	if (isInside) {
                		i.remove();
                		continue;
                	}
                }            
                
                listOfTypes = "";            
                if (p.types != null) {
                    int iCount = 0;
                    for(String type : p.types){
 

                        if (!categoryFilter) {
                        	// exclude places with any type in the filter list
                        	isInside = false;
                        	for (String string: filterList) {
                    			if (string.equals(type)) {
                    				isInside = true;
                    				break;
                    			}
                    		}
                        	if (isInside) {
                        		break;
                        	}
                    	} else {
                    		// exclude places with a type outside the filter list
                    		isInside = true;
                    	 	for (String string: filterList) {
                    			if (string.equals(type)) {
                    				isInside = false;
                    				break;
                    			}
                    		}
                    	 	if (isInside) {
                    	 		break;
                    	 	}
                    	}
  
                	// These two types are skipped only for the label; the filter check above has
                	// already seen them.
                	if (type.equals("establishment")) continue;
                	if (type.equals("point_of_interest")) continue;
                        if (iCount!= 0) {
                    		   listOfTypes = listOfTypes + ", ";
                    		}
                		iCount++;
                        	int id = getResources().getIdentifier(type, "string", getPackageName());
                        if(id > 0) {
                            listOfTypes = listOfTypes + getResources().getString(id);
                        }  else {
                                listOfTypes = listOfTypes + " ";
                        }
                    }
                    // isInside reflects the type that stopped the loop; when the loop ends without
                    // a break it is false and the place stays.
                    if (isInside) {
                    	 i.remove();
                    	continue;
                    }
                }

                HashMap<String, String> map = new HashMap<String, String>();
               
                // adding each child node to HashMap key => value
                listOrder = listOrder +1;
                // Search places arrive with order -1 from showResults, so each takes the next
                // number after the adverts; with two adverts at orders 0 and 1 the first search
                // result gets order 2 and count "3".
                if (p.order == -1) p.order = listOrder;
                displayedResults.results.add(p);
                map.put(KEY_TYPES, listOfTypes);
                map.put(KEY_REFERENCE, p.reference);
                // adding place name
                map.put(KEY_NAME, p.name);
                // adding address
                if (bNearby) {
                	if (p.vicinity != null ) {
   	            	map.put(KEY_VICINITY, p.vicinity);
                	}        	
                } else {
                	if (p.formatted_address != null ) {
	            	map.put(KEY_VICINITY, p.formatted_address);
                	}        	
                }
                map.put(KEY_COUNT, Integer.toString(p.order+1));
                float miles;
                String formatted_miles = "";
                float f1 = p.score;  // distance in km
                // A zero score leaves the distance blank.
                if (f1 != 0) {
                    if (appState.preferences.distanceUnit == 1) {
                    	miles = f1 / 1.61f;
                        formatted_miles = String.format("%.2f", miles) + " miles";
                    } else {
                        formatted_miles = String.format("%.2f", f1) + " km";
                    }
                }
                map.put(KEY_DISTANCE, formatted_miles);
                String openNow = "";
                if (p.opening_hours != null) {
                	if (p.opening_hours.open_now ) {
                		openNow = "Open";                		
                	} else {
                		openNow = "Closed";
                	}
                }
                map.put(KEY_OPENNOW, openNow);
                // adding rating
                if (p.rating != 0 ) {
                	// Two decimals, so 4.5 shows "Rated: 4.50"; a zero rating is treated as
                	// unrated.
                	String rated ="Rated: "+ String.format("%2.2f", p.rating);
                	map.put(KEY_RATING, rated);
                } else {
                	map.put(KEY_RATING, "");
                }
                // adding preview image
                if (advertsMap.containsKey(p.id)) {
                    advertsMap.remove(p.id);
                }
                // When not launched from a list, the fallback is the icon of the first type found
                // in the application's icon map, else a blank image, recomputed for each place.
                if (!launchedFromList) {                    
                    String fallbackCatIcon = "assets://blank.png";
                    // set unknown category wil assets blank.png image
                    fallbackImageUri = fallbackCatIcon;
                    if (p.types != null) {
                        for (String s: p.types) {
                    		if (appState.iconImage.containsKey(s)) {
                                fallbackCatIcon = appState.iconImage.get(s);
                    			fallbackImageUri = fallbackCatIcon;
                    			break;
                            }
                    	}
                    }
                }
                if (p.photos != null) {
                	// Builds a photo URL from the Places web service at most 200 pixels wide from
                	// the first photo's reference; iconUri stays the fallback so map pins use the
                	// category image.
                	imageUri = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=200";
                	imageUri += "&photoreference=" + p.photos.get(0).photo_reference;	                	
                	imageUri += "&sensor=true&key=YOUR_API_KEY";
                	advertsMap.put(p.id, imageUri);
                	p.photoUri = imageUri;
                	p.iconUri = fallbackImageUri;
                } else {
                	advertsMap.put(p.id, fallbackImageUri);
                	p.photoUri = fallbackImageUri;
                	p.iconUri = fallbackImageUri;
                }
           	    // The row shows the photo when there is one, otherwise the fallback image.
           	    if (p.photos != null) {
           		   map.put(KEY_LIST_IMAGE, p.photoUri);
           	   } else {
           		   map.put(KEY_LIST_IMAGE, p.iconUri);
           	   }
                listItems.add(map);
                PlotPoint tmp_point = new PlotPoint();
                if (tmp_point != null) {
                  if (p.geometry != null) {
                      tmp_point.latitude = p.geometry.location.lat;
                      tmp_point.longitude = p.geometry.location.lng;
                   }
                	tmp_point.title = p.name;
                	tmp_point.snippet = p.name;
                    if (p.vicinity != null ) {
                    	tmp_point.category = p.vicinity;
                    } else if (p.formatted_address != null ) {
                    	tmp_point.category = p.formatted_address;
                    }
                	tmp_point.mapOrder = p.order;
                	tmp_point.imageUrl = p.iconUri;
                	tmp_point.iconResource = Constants.MAP_NUMBERS_ID[p.order+1];
                	if (mapPoints != null) {
                		if (mapPoints.items != null) {
                			mapPoints.items.add(tmp_point);
                		} else {
                			mapPoints.items = new ArrayList<PlotPoint>();
                			mapPoints.items.add(tmp_point);
                		}
                    }
                }

            }
        }
        // add an empty status row if there are zero results
        if (listItems.isEmpty()) {
                errorResults = new PlacesList();
                errorPlace = new Place();
                errorPlace.rowtype = "list";
                errorPlace.options = "list";
                errorResults.status = "ZERO_RESULTS";
                // A failed search keeps the text that names its failure.
                if (searchResults.status.equals("OK")) {
                    errorPlace.name = "No places were found in your area.";
                } else {
                    errorPlace.name = searchResults.results.get(0).name;
                }
                errorPlace.vicinity = "Guru is sorry!";
                // The search status is kept as the row's only type, so the error row keeps the
                // status that caused it.
                errorPlace.types.add(searchResults.status);
                errorResults.results.add(errorPlace);
                displayedResults = errorResults;
                HashMap<String, String> map = new HashMap<String, String>();	
                map.put(KEY_NAME, errorPlace.name);
                map.put(KEY_VICINITY, errorPlace.vicinity);
                // Uses the fallback image, which showResults sets to the sad image for unexpected
                // errors and internet failures.
                map.put(KEY_LIST_IMAGE, fallbackImageUri);
                map.put(KEY_COUNT, "1");
                map.put(KEY_TYPES, "Categories: Nothing found");
                listItems.add(map);
        }		            
        // updating ListView
        adapter = new PlaceListAdapter(this, listItems,
                R.layout.item_list,
                new String[] { KEY_NAME, KEY_VICINITY, KEY_COUNT,
                        KEY_DISTANCE, KEY_RATING, KEY_OPENNOW, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE  }, new int[] {
                        R.id.name, R.id.vicinity, R.id.place_count, R.id.distance, R.id.rating, R.id.opennow,
                        R.id.typelist, R.id.short_description, R.id.listimage});
        
        	// Each build installs a new adapter over the current listItems.
        	placesListView.setAdapter(adapter);     
   }
 	 
    
 	/**
 	 * Regenerates listItems from displayedResults in its current order after a sort, reusing the
 	 * image URIs and order numbers fixed during the first build, then installs a new adapter. The
 	 * count label comes from order+1 for every row, so a sorted list keeps the numbers shown
 	 * before sorting.
 	 */
 	void rebuildList() {
         String listOfTypes;

         // A new list object; the new adapter built at the end reads it.
         listItems = new ArrayList<HashMap<String, String>>();
 		 for (Place p : displayedResults.results) {             
             listOfTypes = "";
             HashMap<String, String> map = new HashMap<String, String>();

             if (p.types != null) {
                 int iCount = 0;
                 for(String type : p.types){
              	if (type.equals("establishment")) continue;
                	if (type.equals("point_of_interest")) continue;
                	if (iCount!= 0) {
            		   listOfTypes = listOfTypes + ", ";
            		}
            		iCount++;
                    int id = getResources().getIdentifier(type, "string", getPackageName());
                    if(id > 0) {
                        listOfTypes = listOfTypes + getResources().getString(id);
                    }  else {
                    	listOfTypes = listOfTypes + " ";
                    }
                }

             }
             
             // adding each child node to HashMap key => value
             listOrder = listOrder +1;
             // Orders were already set by the first build, so the advancing listOrder only affects
             // places still at -1.
             if (p.order == -1) p.order = listOrder;
             map.put(KEY_TYPES, listOfTypes);
             map.put(KEY_REFERENCE, p.reference);                
             map.put(KEY_NAME, p.name);
             // adding address
             if (bNearby) {
             	if (p.vicinity != null ) {
	            	map.put(KEY_VICINITY, p.vicinity);
             	}        	
             } else {
             	if (p.formatted_address != null ) {
	            	map.put(KEY_VICINITY, p.formatted_address);
             	}        	
             }
             map.put(KEY_COUNT, Integer.toString(p.order+1));
             float miles;
             String formatted_miles = "";
             float f1 = p.score;
             if (f1 != 0) {
                 if (appState.preferences.distanceUnit == 1) {
                     	miles = f1 / 1.61f;
                     formatted_miles = String.format("%.2f", miles) + " miles";
                 } else {
                     formatted_miles = String.format("%.2f", f1) + " km";
                 }
             }
             map.put(KEY_DISTANCE, formatted_miles);
             String openNow = "";
             if (p.opening_hours != null) {
                 if (p.opening_hours.open_now ) {
                     openNow = "Open";                		
                 } else {
                     openNow = "Closed";
                 }
             }
             map.put(KEY_OPENNOW, openNow);
             // adding rating
             if (p.rating != 0 ) {
                 String rated ="Rated: "+ String.format("%2.2f", p.rating);
                 map.put(KEY_RATING, rated);
             } else {
                 map.put(KEY_RATING, "");
             }
        	    // Same image rule as the first build: the photo URI when photos exist, otherwise
        	    // the icon URI.
        	    if (p.photos != null) {
            		   map.put(KEY_LIST_IMAGE, p.photoUri);
        	   } else {
            		   map.put(KEY_LIST_IMAGE, p.iconUri);
        	   }            
        	   if (p.short_description != null) {            
                       String description = p.short_description.replaceAll(Pattern.quote("^"), "'");
                       description = description.replaceAll(Pattern.quote("#"), "\u00A3");
                       map.put(KEY_LIST_DESC, description);
                   } else {
                       // A blank description keeps the key present in every rebuilt row.
                       map.put(KEY_LIST_DESC, " ");  	   	
        		}
        	   
             listItems.add(map);
             PlotPoint tmp_point = new PlotPoint();
             if (tmp_point != null) {
                 if (p.geometry != null) {
                     tmp_point.latitude = p.geometry.location.lat;
                     tmp_point.longitude = p.geometry.location.lng;
                 }
                 tmp_point.title = p.name;
               	tmp_point.snippet = p.name;
                 if (p.vicinity != null ) {
                	 tmp_point.category = p.vicinity;
                 } else if (p.formatted_address != null ) {
                	 tmp_point.category = p.formatted_address;
                 }
             	tmp_point.mapOrder = p.order;
             	tmp_point.imageUrl = p.iconUri;
             	tmp_point.iconResource = Constants.MAP_NUMBERS_ID[p.order+1];
             }
         }

         // updating listview
         adapter = new PlaceListAdapter(this, listItems,
                 R.layout.item_list,
                 new String[] { KEY_NAME, KEY_VICINITY, KEY_COUNT,
                         KEY_DISTANCE, KEY_RATING, KEY_OPENNOW, KEY_TYPES, KEY_LIST_DESC, KEY_LIST_IMAGE }, new int[] {
                         R.id.name, R.id.vicinity, R.id.place_count, R.id.distance, R.id.rating, R.id.opennow,
                         R.id.typelist, R.id.short_description, R.id.listimage});

         placesListView.setAdapter(adapter);     
    }

 	
    ListView placesListView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow opens the home grid menu rather than returning to the previous screen.
        switch (item.getItemId()) {
        case android.R.id.home:
           Intent i3 = new Intent(getApplicationContext(),GridActivity.class);
           i3.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
           startActivity(i3);                
        return true;
        default:
        return super.onOptionsItemSelected(item);
        }
    }

	
	/**
	 * Background Async Task to Load Google places
	 */
	class PlacesLoadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Before starting background thread
		 */
		@Override
		protected void onPreExecute() {
			// The dialog is modal and cannot be cancelled; showResults dismisses it when the
			// search has ended, whether it succeeded or failed.
			super.onPreExecute();
			loadingDialog = new ProgressDialog(ListActivity.this);
			loadingDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
			loadingDialog.setIndeterminate(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		/**
		 * Getting places JSON
		 * */
		@Override
		protected String doInBackground(String... args) {

		    // Name passed to the nearby search: the whole PlaceName without '!', "none" when it
		    // starts with '!', otherwise the text before the first '!'; for example "pizza!hut"
		    // gives "pizza", and a null PlaceName leaves "".
		    String filterName = "";
			
		    if (PlaceName != null) {
		         if (!PlaceName.contains("!")) {
		             filterName = PlaceName;
		         } else {
		             if (PlaceName.startsWith("!")) {
		                 filterName = "none";
		             } else {
		                 String[] splitName = PlaceName.split("\\!");
		                 filterName = splitName[0];
		             }
		         }
		    }

		    GooglePlaces googlePlaces = new GooglePlaces();

			// Any exception leaves searchResults unchanged (null on the first load), which
			// showResults then reports as an internet error; the returned value is not used.
			try {
 				if (bNearby) {
 				    searchResults = googlePlaces.searchNearby(appState.useLocation.getLatitude(),appState.useLocation.getLongitude()
 				        		,radius, types, keyword, filterName);
 				} else {
 				    searchResults = googlePlaces.searchTxt(appState.useLocation.getLatitude(), 
 				        		appState.useLocation.getLongitude(),radius, types, textQuery);
 				}
			} catch (Exception e) {
			    e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

		/**
		 * After completing background task dismiss the progress dialog and show
		 * the data in the UI
		 * **/
		protected void showResults(String value) {
			// dismiss the dialog after getting all the places
			loadingDialog.dismiss();
			// onPostExecute already runs on the main thread, so runOnUiThread executes this block
			// at once.
			runOnUiThread(new Runnable() {
				public void run() {
					/**
					 * Updating parsed Places into LinkedList
					 */       
                    if (searchResults != null) {
                    	String status = searchResults.status;
                    	if (status.equals("OK")) {
                    		if (searchResults.results != null) {
                    			// relevance numbers results in arrival order as text: the first
                    			// gets "101", the second "102", and so on, so they compare
                    			// correctly as strings while they stay three digits.
                    			int iCount = 1;
                    			float dist[] = new float[10];
                    			for (Place p : searchResults.results) {
                            		p.flagged = false; 
                            		p.order = -1;                               	
                            		// id and reference are both set to place_id, so the image
                            		// cache and click extras key on it.
                            		p.id = p.place_id;
                            		p.reference = p.place_id;
                            		p.action = "googledetail";
                            		p.relevance = String.format("%03d", iCount++ + 100);
                            		double lat2 = p.geometry.location.lat;
                            		double lng2 = p.geometry.location.lng;
                            		if (p.rowtype == null) {p.rowtype = "list"; }
                            		if (p.options == null) {p.options = "list"; }
                            	    // distanceBetween writes metres into dist[0]; dividing by 1000
                            	    // stores kilometres, so 1500 m becomes a score of 1.5.
                            	    Location.distanceBetween(appState.useLocation.getLatitude(), 
                            				appState.useLocation.getLongitude(), lat2, lng2, dist);
                            		p.score = dist[0] / 1000;
                    			}
                    		}			
                    	} else {                			
                        	// A non-OK status replaces searchResults with a one-row error list
                        	// whose name explains the status; buildSearchList shows that row only
                        	// when no advert rows were listed.
                        	errorResults = new PlacesList();
                        	errorPlace = new Place();
                       		errorResults.status = searchResults.status;
                            if (errorResults.status.equals("ZERO_RESULTS")) {
                                errorPlace.name = "No places were found in your area.";
                             } else if (errorResults.status.equals("OVER_QUERY_LIMIT")) {
                                errorPlace.name = "Guru has exceeded its daily allowance.";
                             }  else {
                                errorPlace.name = "Guru has experienced an error.";
				                fallbackImageUri = "assets://images/sad.png";          
                             }              
                            errorPlace.vicinity = "Guru is sorry!";  
                            errorPlace.rowtype = "list";
                            errorPlace.options = "list";
                            errorPlace.types.add(searchResults.status);
                            errorResults.results.add(errorPlace);
                            searchResults = errorResults;
                     	}    
                    }  else {                			
                    	// A null searchResults means the search threw or returned nothing, and is
                    	// reported as an internet error.
                    	errorResults = new PlacesList();
                    	errorPlace = new Place();
                   		errorResults.status = "INTERNET";
                        errorPlace.rowtype = "list";
                        errorPlace.options = "list";
    			        fallbackImageUri = "assets://images/sad.png";          
                        errorPlace.name = "Guru detected an internet error";
                        errorPlace.vicinity = "Guru is sorry!";
                        errorPlace.types.add("INTERNET");
                        errorResults.results.add(errorPlace); 
                        searchResults = errorResults;
                    }                	  
                	// A fresh displayedResults carries over the attribution and next-page token
                	// from whichever list searchResults now holds.
                	displayedResults = new PlacesList();
                	displayedResults.status = "OK";
                	displayedResults.html_attributions = searchResults.html_attributions;
                	displayedResults.next_page_token = searchResults.next_page_token;

                	mapPoints = new ListMap();
                	
                    // Order matters: adverts first, then search results, which depend on
                    // seenPlaceIds and listOrder set by the advert pass.
                    buildAdvertList();
                    buildSearchList();
			   }
				
			});

		}
	}

	/**
	 * SimpleAdapter that loads row images through the shared image loader and styles each row from
	 * the rowtype of the displayedResults entry at the same position.
	 */
	class PlaceListAdapter extends SimpleAdapter {

		public PlaceListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		    super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView v, String value) {
       	    // value is the URI string stored under KEY_LIST_IMAGE (asset, http or server path),
       	    // which the loader fetches in the background.
       	    imageLoader.displayImage(value, v);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // The superclass binds the texts and calls setViewImage before the styling below.
		    View row = super.getView(position, convertView, parent);
		    TextView textView = (TextView)row.findViewById(R.id.place_count);
		    // "maglist" rows are white with a red count badge and a visible description, and other
		    // rows get a black badge and a hidden description. Every listed place needs a rowtype,
		    // which buildAdvertList, showResults and the error rows all set.
		    if(displayedResults.results.get(position).rowtype.equals("maglist")) {
		        row.setBackgroundColor(Color.WHITE); // Sets the background   
	        } else {
		        row.setBackgroundColor(0xf5f5f5); // Sets the background   
                }

		    if (textView != null) {
		        if(displayedResults.results.get(position).rowtype.equals("maglist")) {
		            textView.setBackgroundColor(Color.RED); // Sets the background
			}else {
		            textView.setBackgroundColor(Color.BLACK); // Sets the background
				}
		    }
		    TextView descriptionView = (TextView)row.findViewById(R.id.short_description);
		    if (descriptionView != null) {
		        if(displayedResults.results.get(position).rowtype.equals("maglist")) {
	               	descriptionView.setVisibility(View.VISIBLE);	                
		    } else {
	               	descriptionView.setVisibility(View.GONE);                
		        }
		    }
		    return row;
		}
	}

    
}
