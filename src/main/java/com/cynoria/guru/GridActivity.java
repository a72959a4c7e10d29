/*
 * Shows a grid of image buttons for one named menu from the application-wide menu map, and sends a
 * tapped button to another screen chosen by its next_action string. onCreate first updates session
 * and version counters in this activity's preferences and may flag a rate or promote prompt. It
 * then sets up the banner ad, checks connectivity, and builds buttonDetails and imageUrls from the
 * menu entry plus any in-date adverts for the same key. When the key is not yet in the map,
 * LoadMenuTask fetches the menu from the server or assets, merges it into the shared map and
 * starts this activity again.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GridActivity extends Activity {
	private static final String TAG = GridActivity.class.getSimpleName();
	

	/**
	 * Application object shared by every screen; it holds the menu and advert maps, the prompt
	 * flags and the interstitial ad state used below.
	 */
	protected MyGuruApplication appState;
	ProgressDialog progressDialog;
	
	/**
	 * One image URL per grid cell, filled in onCreate; ImageAdapter.getCount returns its size, so
	 * the grid stays empty while this list is empty.
	 */
	protected ArrayList<String> imageUrls;
	protected AbsListView gridView;	
	protected String menuStr;
	/**
	 * Key into the shared menu map, read from the NEXT_MENU extra; openItem overwrites it for
	 * "menu" buttons, and LoadMenuTask passes it on when it restarts the grid.
	 */
	protected String NextMenu;
	protected String NextMenuLoc;
	private AdView adView = null;
	private AdRequest adRequest = null;
	
    boolean ready = false;

	ActionBar actionBar;
	ConnectionDetector connectionDetector;
	Boolean connected = false;

	AlertDialogManager alertManager = new AlertDialogManager();
	AlertDialog alertDialog;

	/**
	 * Written by LoadMenuTask.doInBackground and read in onPostExecute; null there means nothing
	 * could be loaded or parsed.
	 */
	MenuDetails menuDetails;
	/**
	 * Buttons shown in this grid; openItem and the long-press handler index its buttons list by
	 * grid position, so each entry is expected to line up with the URL at the same index in
	 * imageUrls.
	 */
	ButtonDetails buttonDetails;
	String lastError = "";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	SharedPreferences prefs;
	
	// to know what to do on error
	boolean backOnFail = false;
	
	// values for next menu
	protected String PlaceName;
	protected String DefaultTypes;
	protected String Places_type;
	protected long Radius;	
	protected String Keyword;
	protected String Label;
	protected String Action;
	protected String SearchMethod;
	protected String FilterFile;
	protected String TypeFilter;
	protected String DetailAction;
	protected String ImageLocation;
	protected String OfferLocation;
	protected String Website;
	protected String Microsite;
	protected String Telephone;


	
	/**
	 * Prompt bookkeeping runs at most once per process: bPromptPrefLoaded is set before the
	 * counters are read, and the block is skipped once a prompt has popped up. The grid is then
	 * filled from the shared menu map, or through LoadMenuTask when the key is missing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = (MyGuruApplication) this.getApplication();
		setContentView(R.layout.activity_grid);
		

	    // getPreferences stores values in a file tied to this activity class, so these counters
	    // are separate from the preferences of other activities.
	    prefs = getPreferences(MODE_PRIVATE);
		if ((!appState.bPromptPrefLoaded) && (!appState.bPromptPopUp)) {
	    
			if (prefs != null) {
			appState.bPromptPrefLoaded = true;

		    Date now = new Date();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			// Missing dates default to the current time in the same pattern, so on a first run
			// both dates parse back to about now and the day count below comes out 0.
			String sFirstDownloaded = prefs.getString(getString(R.string.FirstDownloaded), fmt.format(now));
			String sLastDownloaded = prefs.getString(getString(R.string.LastDownloaded), fmt.format(now));
			Date dFirstDownloaded = new Date();
			Date dLastDownloaded = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// If parsing fails, the Date keeps the current time it was created with, which also
			// gives a day count of 0.
			try {
				dFirstDownloaded = sdf.parse(sFirstDownloaded);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dLastDownloaded = sdf.parse(sLastDownloaded);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Counters default to 0; a stored FirstVersion of 0 is treated as a first run below.
			int nSessions = prefs.getInt(getString(R.string.Sessions), 0);
			
			int nFirstRun = prefs.getInt(getString(R.string.FirstVersion), 0);
			int nSecondRun = prefs.getInt(getString(R.string.LastVersion), 0);
			int nLastVersion = prefs.getInt(getString(R.string.CurrentVersion), 0);
 			
			int versionCode;
 			// If the package info cannot be read, versionCode falls back to 0.
 			try {
				String versionName = null;
				PackageManager pm = getPackageManager();
				PackageInfo pi;
				pi = pm.getPackageInfo(getPackageName(), 0);
				versionName = pi.versionName;
				versionCode = pi.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
				versionCode = 0;
			}
			
			// On a first run all three version slots take the installed code and sessions start at
			// 1. Otherwise sessions go up by one, and a changed version moves the old current code
			// into the LastVersion slot and resets dLastDownloaded to now. For example, a stored
			// CurrentVersion of 5 with 6 installed gives LastVersion 5, CurrentVersion 6 and a day
			// count that restarts from 0.
			if (nFirstRun == 0 ) {
				nFirstRun = versionCode;
				nSecondRun = versionCode;
				nLastVersion = versionCode;
				nSessions = 1;
			} else {
				nSessions += 1;
				if ( nLastVersion != versionCode ) {
					nSecondRun = nLastVersion;
					nLastVersion = versionCode;
					dLastDownloaded = new Date();
				}
			}
			
 			// Work out the days that have passed since the last download
			Date now2 = new Date();
			// Milliseconds since the last download or update.
			long diff = now2.getTime() - dLastDownloaded.getTime();
			// Integer division keeps whole days only: 36 hours gives 1, and 23 hours gives 0.
			long days = diff / (1000 * 60 * 60 * 24);
			
			String bRated = prefs.getString(getString(R.string.Rated), "NO");
			
			// If the last download was an odd number of days ago and the session number is even
			if ( bRated.equals("NO") ) {
				// The rate prompt is flagged only after at least one day, on odd day counts with
				// an even session count. For example, days 3 and sessions 4 give 3 % 2 == 1 and 4
				// % 2 == 0, so the prompt is flagged.
				if (days > 0 ) { 
					if ( (days % 2 == 1) && (nSessions % 2 == 0)) {
						appState.bRate = true;
						appState.bShowPromptDialog = true;
					}
				}
			}
			

			String bPrompt = prefs.getString(getString(R.string.Prompted), "NO");
			if (  flavour.promotesWorldEdition() ) {
				if ( bPrompt.equals("NO") ) {
					// The promote prompt needs an even day count of at least 2 and an even session
					// count, for example days 2 with sessions 6. Because the rate check needs odd
					// days, the two flags are never both set in the same run.
					if (days > 1 ) { 
						if ( days % 2 == 0 && nSessions % 2 ==0) {
							appState.bPrompt = true;
							appState.bShowPromptDialog = true;
						}
					}
				}
			}
			
			// Save the values for the next time we run
			SharedPreferences.Editor prefEditor = prefs.edit();
			// Rated and Prompted are written back unchanged; only the dialog buttons further down
			// switch them to "YES".
			prefEditor.putString(getString(R.string.Rated), bRated);
			prefEditor.putString(getString(R.string.Prompted), bPrompt);
			// The dates are stored in the same pattern they are parsed with above, so the next run
			// can read them back.
			prefEditor.putString(getString(R.string.FirstDownloaded), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(dFirstDownloaded));
			prefEditor.putString(getString(R.string.LastDownloaded), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(dLastDownloaded));
			prefEditor.putInt(getString(R.string.Sessions), nSessions);
			prefEditor.putInt(getString(R.string.FirstVersion), nFirstRun);
			prefEditor.putInt(getString(R.string.LastVersion), nSecondRun);
			prefEditor.putInt(getString(R.string.CurrentVersion), nLastVersion);
			// commit writes synchronously, so the updated counters are on disk before the layout
			// work continues.
			prefEditor.commit();
		    }
		}
		
		
        // The view is looked up in both branches because the layout always contains it; without
        // ads it is hidden with GONE, so it takes no space.
        adView  = (AdView) this.findViewById(R.id.adGenMenuView);
        // Banner ads load only when flavour.showsAds(); otherwise the view is removed from the
        // layout.
        if  ( flavour.showsAds() ) {
      

        	adRequest = new AdRequest.Builder().build();

        	adView.setAdListener(new AdListener() {
        		@Override
        		public void onAdLoaded() {
        			Log.d(TAG, "Ad Loaded (Banner)");
        		}

        		@Override
        		public void onAdFailedToLoad(int errorCode) {
        			Log.d(TAG, "Ad failed to load ");
        		}

        		@Override
        		public void onAdOpened() {}

				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdLeftApplication() {
				} 
        	});  
        	adView.loadAd(adRequest);
		} else {
			// INVISIBLE alone would still reserve the banner's space; the following GONE removes
			// it from layout.
			adView.setVisibility(View.INVISIBLE);
			adView.setVisibility(View.GONE); 
		}
        

		
		// Prefix for image locations that are neither absolute URLs nor asset paths.
		String serverPath = getString(R.string.server_path);
		

		// Get the action bar instance
		actionBar = this.getActionBar();
		// and enable it
		actionBar.setHomeButtonEnabled(true);

		// Check if the device has network connection
		connectionDetector = new ConnectionDetector(getApplicationContext());
		// Without a connection none of the grid setup below runs.
		connected = connectionDetector.isConnectingToInternet();

		
		if (!connected) {
			// If it cant connect to network then show a toast, which outlasts this screen
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();

			// Send back to previous screen
			Intent i = new Intent(getApplicationContext(), MainActivity.class);

			// Need to go back past the top activity
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity in
			// the task, which includes this one.
			startActivity(i);
			

		} else {
			// Internet connection - do work

			// get current list of buttons - they have already been
			// downloaded
			imageUrls = new ArrayList<String>();
			// Both maps belong to appState, so entries added here or by LoadMenuTask stay
			// available to later GridActivity instances.
			HashMap<String, ButtonDetails> menu = appState.getMenu();
			HashMap<String, ButtonDetails> adverts = appState.getAdvertsMenu();

			menuStr = getString(R.string.server_path);

			// And get the next menu name from the Intent
			Intent intent = getIntent();
			// A missing extra gives null, which is looked up in the map like any other key.
			NextMenu = intent
					.getStringExtra("com.cynoria.guru.NEXT_MENU");
			buttonDetails = new ButtonDetails();

			if (menu.containsKey(NextMenu)) {
				// get the next menu
				ButtonDetails MenuData = null;
		        
		        // Do the screen stats work
				try {
					// Any exception from the lookup or from analytics is caught and only printed,
					// so screen tracking cannot stop the grid from being built.
					MenuData = menu.get(NextMenu);
			        Tracker t = ((MyGuruApplication)getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);	
			        t.setScreenName("a.Grid." + MenuData.menu_label);
	                t.send(new HitBuilders.ScreenViewBuilder().build());
			   } catch (Exception ex) { ex.printStackTrace(); 	 }

				// Clearing these shared fields first means an earlier menu's label and types
				// cannot carry over into instant search when this menu lacks them.
				appState.menuDetails.defaultTypes = null;
				appState.menuDetails.label = null;
				if (MenuData != null) {
					// First we set the details into the buttonDetails
					buttonDetails.buttons = new ArrayList<ButtonInDetails>();
					// A new list is used so the adverts appended below do not change
					// MenuData.buttons in the shared map. The button objects are still shared, so
					// the image_location rewrite below changes them for later visits too.
					buttonDetails.menu_component = MenuData.menu_component;
					if (MenuData.default_types != null) {
						// used for instant search 
						appState.menuDetails.defaultTypes = MenuData.default_types;
						buttonDetails.default_types = MenuData.default_types;
					}
					if (MenuData.menu_label != null) {
						actionBar.setTitle("  "+MenuData.menu_label);
						// used for instant search 
						appState.menuDetails.label = MenuData.menu_label;
						buttonDetails.menu_label = MenuData.menu_label;
					}
					// Menu buttons are copied first, so adverts always come after them in grid
					// order.
					for (ButtonInDetails btn : MenuData.buttons) {
						buttonDetails.buttons.add(btn);
					}
					
					ButtonDetails AdvertDetails = null;
					// add adverts 
					if (adverts.containsKey(NextMenu)) {
						try {
							   
							AdvertDetails = adverts.get(NextMenu);
						    
						   } catch (Exception ex) { ex.printStackTrace(); AdvertDetails = null; }
						if (AdvertDetails != null) {
		
							// Advert dates have day precision, so each parsed date is midnight at
							// the start of that day.
							SimpleDateFormat sdfDate = new SimpleDateFormat(
									"yyyy/MM/dd");

							Date now = new Date();
							Date before = new Date();
							Date after = new Date();

							// only add adverts that are within their date range
							for (ButtonInDetails btn : AdvertDetails.buttons) {
								try {
									if (btn.date_from != null && btn.date_to != null) {
										before = sdfDate.parse(btn.date_from);
										after = sdfDate.parse(btn.date_to);

										// The range is inclusive at midnight, so an advert stops
										// showing at the start of its date_to day, because now is
										// later than that midnight for the whole day.
										if (now.compareTo(before) >= 0
												&& now.compareTo(after) <= 0) {
											buttonDetails.buttons.add(btn);
						            	}

									}
									else {
			
										// Adverts missing either date are always added.
										buttonDetails.buttons.add(btn);
							        }
								} catch (ParseException e) {
									// An unparsable date skips only that advert; the loop goes on
									// with the rest.
									e.printStackTrace();
								}
							}
						}
					}

					// Now we set the detail for the menu, including the list
					// items into the ArrayList- this is based on the buttonDetail
					// block

					// for each menu component
					for (ButtonInDetails buttonInDetails : buttonDetails.buttons) {
						if (buttonInDetails != null) {
							// Locations starting with "http" or "www" are kept as they are, as are
							// ones starting with "asset"; any other location gets serverPath in
							// front, so "img/a.png" becomes serverPath + "img/a.png".
							if (!buttonInDetails.image_location
									.startsWith("http")
									&& !buttonInDetails.image_location
											.startsWith("www")) {

								if (!(buttonInDetails.image_location
										.startsWith("asset"))) {
									buttonInDetails.image_location = serverPath
											+ buttonInDetails.image_location;
									
								    imageUrls.add(buttonInDetails.image_location);
								} else {
									imageUrls.add(buttonInDetails.image_location);
								}
							} else {
									imageUrls.add(buttonInDetails.image_location);
							}
						} else {
							// A null entry ends the URL collection, so buttons after it get no
							// grid cell.
							break;
						}
					}
				
				}

				// The adapter reads imageUrls on demand, so the lists have to be complete before
				// it is attached.
				gridView = (GridView) findViewById(R.id.gridView);
				((GridView) gridView).setAdapter(new ImageAdapter());
				gridView.requestFocus();
                
                // prompt the user to rate the app or to download the other edition
                if (appState.bShowPromptDialog && (!appState.bPromptPopUp)) {
            	    // Re-fetched because the dialog button listeners below write their answers
            	    // through this field.
            	    prefs = getPreferences(MODE_PRIVATE);

                	// Setting bPromptPopUp stops any other GridActivity in this process from
                	// showing a prompt. bAdFreePrompt is also set, so the ad-free offer is not
                	// shown in this process either.
                	appState.bPromptPopUp = true;
                	appState.bShowPromptDialog = false;
                	
                	appState.bAdFreePrompt = true;
                 	
                // The rate prompt takes priority; the promote prompt is considered only when bRate
                // is not set.
                if (appState.bRate) {
     			   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				   alertDialogBuilder.setMessage(R.string.rate_dialog_message)		
				   .setTitle(R.string.rate_dialog_title);
				    
				   // The answer is recorded before the store is opened. If no app handles the
				   // market scheme, ActivityNotFoundException leads to the store web page for this
				   // package instead.
				   alertDialogBuilder.setPositiveButton(R.string.rate,
				    	      new DialogInterface.OnClickListener() {
				    	         public void onClick(DialogInterface di, int i) {
					    		     // User clicked rate.....
				    	        	 // record that the rating had occurred
									SharedPreferences.Editor prefEditor = prefs.edit();
									prefEditor.putString(getString(R.string.Rated), "YES");
									prefEditor.commit();
									
				    	     			Uri uri = Uri.parse("market://details?id="+getApplicationContext().getPackageName());
				    	     			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				    	     			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				    	     			Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    	     			try {
				    	     			    startActivity(goToMarket);
				    	     			} catch (ActivityNotFoundException e) {
				    	     					startActivity(new Intent(Intent.ACTION_VIEW,
				    	     			       Uri.parse("http://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName())));
				    	     			}
				    	     		}
 					         });
				    	      
 					   // "Later" stores nothing, so the rate conditions are checked again in a
 					   // later process.
 					   alertDialogBuilder.setNeutralButton(R.string.later,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
						    		     // User clicked later.....
						    		 }
	 					         });
					   
 					   // "No" stores the same "YES" as rating, so the rate prompt is never flagged
 					   // again.
 					   alertDialogBuilder.setNegativeButton(R.string.no,
  				    	      new DialogInterface.OnClickListener() {
  				    	         public void onClick(DialogInterface di, int i) {
	   				    		     // User clicked no.....
	   				    	        	 // record that the rating had been refused
	   									SharedPreferences.Editor prefEditor = prefs.edit();
	   									prefEditor.putString(getString(R.string.Rated), "YES");
	   									prefEditor.commit();
	   					    		 }
					         });
					 	    
 					  alertDialog = alertDialogBuilder.create();
				    	     
 				      if (alertDialog != null ) alertDialog.show();
 				    			    	
                } else {
                	// Shown only when bRate is unset and the flavour promotes the other edition.
                	// Its positive button opens a fixed package id in the store.
                	if ( appState.bPrompt && ( flavour.promotesWorldEdition() ) ) {
				    	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					      alertDialogBuilder.setMessage(R.string.prompt_dialog_message)		
					    	       .setTitle(R.string.prompt_dialog_title);
					    	      
			
					      alertDialogBuilder.setPositiveButton(R.string.prompt,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
					    	     		// record that the prompt  had occurred
										SharedPreferences.Editor prefEditor = prefs.edit();
										prefEditor.putString(getString(R.string.Prompted), "YES");
										
										prefEditor.commit();
					    	     		// User clicked prompt.....
					    	     		Uri uri = Uri.parse("market://details?id=com.cynoria.world");
					    	     		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri); 
					    	     		try {
					    	     			startActivity(goToMarket); 
					    	     		} catch (ActivityNotFoundException e) {
					    	     			 startActivity(new Intent(Intent.ACTION_VIEW, 
					    	     			 Uri.parse("http://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()))); 
					    	     		}
					    	     	}
					    	      }); 
					      
					      alertDialogBuilder.setNeutralButton(R.string.later,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
					    		     // User clicked later.....
					    		 }
					         });
					      
					      // Declining marks Prompted as "YES", so the promote prompt is never
					      // flagged again.
					      alertDialogBuilder.setNegativeButton(R.string.no,
						    	      new DialogInterface.OnClickListener() {
						    	         public void onClick(DialogInterface di, int i) {
							    		     // User clicked no.....
							    	        	 // record that the prompt had been refused
 												SharedPreferences.Editor prefEditor = prefs.edit();
 												prefEditor.putString(getString(R.string.Prompted), "YES");
 												prefEditor.commit();
							    	     }
					         });
					      
					      alertDialog = alertDialogBuilder.create();
					    	      
					      if (alertDialog != null ) alertDialog.show();
                	}
                }
               } else {
                	// offer the ad free edition once
                	if ((!appState.bAdFreePrompt) && (! flavour.getAdFreePackage().equals("none") )) {
		               // The ad-free offer shows at most once per process and never when
		               // getAdFreePackage() is "none". The source value is the package opened in
		               // the store.
		               appState.bAdFreePrompt = true;
					   // The positive button opens the package returned by
					   // flavour.getAdFreePackage() in the store, falling back to the web page
					   // when no market app exists.
					   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					   alertDialogBuilder.setMessage(R.string.ad_dialog_message)		
					       .setTitle(R.string.ad_dialog_title);
					    	      
			
					    alertDialogBuilder.setPositiveButton(R.string.ad_prompt,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
					    	     		// User clicked prompt.....
					    	     		Uri uri = Uri.parse("market://details?id=" + flavour.getAdFreePackage());
					    	     		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					    	     		try {
					    	     			startActivity(goToMarket);
					    	     		} catch (ActivityNotFoundException e) {
					    	     			startActivity(new Intent(Intent.ACTION_VIEW,
					    	     					Uri.parse("http://play.google.com/store/apps/details?id="+ flavour.getAdFreePackage())));
					    	     		}
					    	     	}
					    	      }); 
					    // Declining stores nothing, but bAdFreePrompt stays true, so the offer is
					    // not repeated in this process.
					    alertDialogBuilder.setNegativeButton(R.string.no,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
					    		     // User clicked no.....
					    	     }
					    	      }); 
					      
					      alertDialog = alertDialogBuilder.create();
					    	      
					      if (alertDialog != null ) alertDialog.show();
                	}
                }
                
				// A tap is turned into navigation by openItem using the cell's position.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						openItem(position);
					}
				});
				gridView.setLongClickable(true);
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				    @Override
	 		        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	 		    	    // A long press shows the button's label in a short toast near the top of
	 		    	    // the screen, 150 pixels down. Returning true consumes the press.
	 		    	    if (position != -1) {
						    String label = buttonDetails.buttons.get(position).label;
						    Toast toast = Toast.makeText(getApplicationContext(),label, Toast.LENGTH_SHORT);
						    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 150);
				            toast.show();
	 		    	     }
	  		    	     return true;
	 		    	} 
					 					
				});
			} else {
				// have not obtained the menu this application has started (from the server)
				gridView = (GridView) findViewById(R.id.gridView);
				((GridView) gridView).setAdapter(new ImageAdapter());
				// The grid is empty at this point, because imageUrls was just created and nothing
				// was added to it.
				gridView.requestFocus();
            
	            // get menu from server
	            backOnFail = true; // we get back if this fails
				// The location handed to LoadMenuTask decides whether the menu comes from the
				// server, a full URL or the bundled assets.
				menuStr = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
				
				// With no location the menu cannot be loaded, so the activity backs out.
				if (menuStr != null ) {
					LoadMenuTask loadMenuTask = new LoadMenuTask();
					loadMenuTask.execute(menuStr);
				} else {
					// no menu location given
					this.onBackPressed();
				}
			}
		}
	}
	
    /**
     * With ads enabled, an interstitial is shown when appState says one is due and it has loaded.
     * If one is due but not loaded, the ad-free offer is shown instead. In both cases the ad
     * counter is reset, so the next attempt waits a full cycle.
     */
    @Override
    protected void onResume() {
        super.onResume();

		if  ( flavour.showsAds() ) {
	        if (appState.shouldShowAd()  && appState.interstitial != null) {
	        	if (appState.interstitial.isLoaded()) {
	                appState.interstitial.show();
	        		appState.resetAdCount();
	        	} else {
					   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					   alertDialogBuilder.setMessage(R.string.ad_dialog_message)		
					      .setTitle(R.string.no_ad_dialog_title);
					    	      
			
					    alertDialogBuilder.setPositiveButton(R.string.ad_prompt,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
					    	    	 	// User clicked prompt.....
					    	     		Uri uri = Uri.parse("market://details?id=" + flavour.getAdFreePackage());
					    	     		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					    	     		try {
					    	     			startActivity(goToMarket);
					    	     		} catch (ActivityNotFoundException e) {
					    	     			startActivity(new Intent(Intent.ACTION_VIEW,
					    	     					Uri.parse("http://play.google.com/store/apps/details?id="+ flavour.getAdFreePackage())));
					    	     		}
					    	     	}
					    	      }); 
					    alertDialogBuilder.setNegativeButton(R.string.no,
					    	      new DialogInterface.OnClickListener() {
					    	         public void onClick(DialogInterface di, int i) {
					    		     // User clicked no.....
					    	     }
					    	      }); 
					      
					      alertDialog = alertDialogBuilder.create();
					    	      
					      if (alertDialog != null ) alertDialog.show();

	        		appState.resetAdCount();
	        	} 
	        }
        	if (adView != null) adView.resume();
        } 
     
    }
    

	@Override
	public void onStart() {
		super.onStart();

	}
	
	/**
	 * The progress dialog is dismissed when the activity leaves the foreground, so it does not
	 * outlive its window; the banner is paused only when ads are on.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if ( progressDialog != null ) 
			progressDialog.dismiss();
		if ( flavour.showsAds() ) {
			if (adView != null) adView.pause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if ( progressDialog != null )
			progressDialog.dismiss();
			
	}

	/**
	 * The banner is destroyed only when ads are on, matching where it was loaded.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( flavour.showsAds() ) {
	        if (adView != null) adView.destroy();
	    }
	}

	/**
	 * Background Async Task to load menu details from the server or the assets
	 * */
	class LoadMenuTask extends AsyncTask<String, String, String> {

		/**
		 * Accumulates the asset file's lines; lines are joined without separators, which suits
		 * JSON unless a string value spans lines.
		 */
		String body = "";

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(GridActivity.this);
			progressDialog.setMessage("Loading next menu ..");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * getting menu details from the server or the assets
		 * */
		@Override
		protected String doInBackground(String... params) {
			// Chooses the source by prefix: "/menus/a.json" becomes server_path + "/menus/a.json",
			// a location starting with "http" is fetched as it is, and any other value such as
			// "a.json" is read from the asset "World/a.json". The result goes to the menuDetails
			// field, not the return value.
			String location = params[0];
			if ( location != null && location.startsWith("/")) {

				// Get the url to load from the resource file - which will be
				// server_path/next_menu_url.
				menuStr = getString(R.string.server_path);
				menuStr += location;
	
			
				GooglePlaces menuConnection = new GooglePlaces();
				try {
					// A failed fetch is only printed and leaves menuDetails with whatever it held
					// before, which is null unless an earlier task on this activity set it.
					menuDetails = menuConnection.getMenuDetails(menuStr);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ( location != null &&  location.startsWith("http") ) {
				menuStr = location;
		
				GooglePlaces menuConnection = new GooglePlaces();
				try {
					menuDetails = menuConnection.getMenuDetails(menuStr);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ( location != null ) {
					menuStr = "World/";
				    menuStr += location;

					BufferedReader reader;
					
					try {
						reader = new BufferedReader(new InputStreamReader(getAssets().open(menuStr)));
						// read until end of file
					       String mLine = reader.readLine();
					       while (mLine != null) {
					          body += mLine;
					          mLine = reader.readLine();
					       }  
					       reader.close();
	
							// Use Jackson to get the data from the loaded JSON file
							ObjectMapper objectMapper = new ObjectMapper();
							// Unknown JSON properties are ignored, and field visibility ANY lets
							// Jackson fill fields directly, including non-public ones.
							objectMapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
							
							try {
								menuDetails = objectMapper.readValue(body, MenuDetails.class);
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
			}
				
			return null;
		}

		/**
		 * After completing background task needs to dismiss the progress dialog
		 * and show found menu to display to the user in list.
		 **/
		@Override
		protected void onPostExecute(String result) {

			// dismiss the dialog after getting all the menu details
			if (progressDialog != null)
				progressDialog.dismiss();
				// Only the dismiss is guarded by the if; the field is cleared either way, so
				// onPause and onStop do not dismiss the dialog again.
				progressDialog = null;
				// updating UI from Background Thread
				runOnUiThread(new Runnable() {
					// onPostExecute already runs on the main thread, so runOnUiThread executes
					// this run() at once.
					public void run() {
						if (menuDetails != null) {
							String status = menuDetails.status;
							HashMap<String, ButtonDetails> menu = appState.getMenu();
							// On "OK" each received menu is added under its menu_component.
							// Existing keys are left alone, so the first version of a menu loaded
							// in this process is the one that stays.
							if (status.equals("OK")) {
								if (menuDetails.results != null) {
									// loop through all the menu received from the
									// server
										for (ButtonDetails details : menuDetails.results) {
										String menu_component = details.menu_component;
										// add the menu to the hashmap if the key doesn't exist only
										if (!menu.containsKey(menu_component)) {
											try  {
												menu.put(menu_component, details);
											} catch ( Exception ex ) { ex.printStackTrace(); }
										}
									}
								}
							} else {

								// A non-OK status shows an alert and backs out of this activity.
								alertManager.showAlertDialog(GridActivity.this, "Menu",
										"Sorry no menu found.", false);
								GridActivity.this.onBackPressed(); // kick back to main
							}

						} else {
							alertManager.showAlertDialog(GridActivity.this, "Menu  Error",
									"Potential internet access issue.", false);
							GridActivity.this.onBackPressed(); // kick back to
														// previous
						}
						
						// backOnFail is true only when onCreate itself had to load the menu; that
						// grid is empty, so it is backed out even on success.
						if (backOnFail) GridActivity.this.onBackPressed();
						
						// now start the grid again - we have the menu in appState
		                Intent i = new Intent(getApplicationContext(), GridActivity.class);
		                // pass the menu name to the next activity
		        		i.putExtra("com.cynoria.guru.NEXT_MENU", NextMenu);
		        		
		        		// A new grid for NextMenu always starts here. If the merge added that key,
		        		// the new instance shows it. Otherwise the intent has no NEXTMENULOCATION
		        		// extra, so the new instance backs out.
		        		startActivity(i);
					}
				});
		}
	}

	/**
	 * Draws one image per URL in imageUrls; getItem returns null and item ids are simply
	 * positions.
	 */
	public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// The square size from GridImageWidth is applied only to newly inflated views;
			// recycled views keep the size they already had.
			if (convertView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(
						R.layout.item_grid, parent, false);
				if (appState.GridImageWidth > 0 ) {
					imageView.setLayoutParams(new GridView.LayoutParams(appState.GridImageWidth, appState.GridImageWidth)); 
				    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				} else {
				imageView = (ImageView) convertView;
			}
			
			// Call the ImageLoader here
			
			imageLoader.displayImage(imageUrls.get(position), imageView);
			
			return imageView;
		}
	}


	// Deal with items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent i = null;
		Intent intent = null;
		// Home returns to an existing MainActivity, clearing the activities above it, and settings
		// opens its own screen. The four info items fall through to a WebActivity with action
		// "url"; any other id returns false so the system can handle it.
		int id = item.getItemId();
		String url_selected = null;
		String url_title = null;
		switch (id) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;			
		case R.id.action_settings:
			// open the settings
			i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		case R.id.action_about: 
			url_title = getString(R.string.action_about);
			url_selected = getString(R.string.file_about);
			break;
		case R.id.action_privacy: 
			url_selected = getString(R.string.file_privacy);
			url_title = getString(R.string.action_privacy);
			break;
		case R.id.action_terms: 
			url_selected = getString(R.string.file_terms);
			url_title = getString(R.string.action_terms);
			break;
		case R.id.action_faq:
			url_selected = getString(R.string.file_faq);
			url_title = getString(R.string.action_faq);
			break;
		default:
			return false;  // common exit
		}
		
		// The location is a file name from resources, and the title is reused as the list label.
		intent = new Intent(this, WebActivity.class);
		intent.putExtra("com.cynoria.guru.NEXTMENULOCATION",url_selected);
		intent.putExtra("com.cynoria.guru.PLACE_NAME", "not used for this action");
		intent.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
		intent.putExtra("com.cynoria.guru.LIST_LABEL",url_title);
		startActivity(intent);
		return true;
	}

	// use this method to open the activity based on the button details
	private void openItem(final int pos) {
		// 25000 is the radius used until the tapped button's own radius replaces it a few lines
		// below.
		Radius = 25000L;
		String nextAction = "";
		HashMap<String, ButtonDetails> menu = appState.getMenu();
		if (pos != -1) {
			// get the button details
			ButtonInDetails btn = buttonDetails.buttons.get(pos);
			Intent intent = null;

			nextAction = btn.next_action;

			// put details into an Intent and open the "next" activity
			Keyword = btn.keyword;
			Places_type = btn.types;
			Radius = btn.radius;

			Label = btn.label;
			SearchMethod = btn.search_method;
			PlaceName = btn.place_name;
			TypeFilter = btn.type_filter;
			FilterFile = btn.filter_file;
			// next line to swap %s for 'android', except in a "locationurl", which WebActivity fills in
			if ( !nextAction.equals("locationurl") && btn.next_menu_location != null && btn.next_menu_location.contains("%s") )
			btn.next_menu_location = btn.next_menu_location.replace("%s", "android");
			
			NextMenuLoc = btn.next_menu_location;
			ImageLocation = btn.image_location;
			OfferLocation = btn.offer_location;
			Website = btn.website;
			Microsite = btn.microsite;
			Telephone = btn.telephone;
		    // Buttons without a detail_action default to "detail".
		    if ( btn.detail_action != null ) DetailAction = btn.detail_action; else DetailAction = "detail";
			// Each action picks a target activity. "menu", "store", "location" and a successful
			// "ratethisapp" start or return on their own, and an unknown action returns with
			// nothing started. The rest reach the shared extras at the end.
			if (btn.next_action.equals("list")) {
				intent = new Intent(getApplicationContext(), GenericListActivity.class);
			} else if (btn.next_action.equals("menu")) {
				NextMenu = btn.next_menu;
				// A menu already in the shared map opens in a new grid at once. Otherwise
				// LoadMenuTask loads it and starts the grid from onPostExecute; backOnFail stays
				// false here, so this grid remains underneath.
				if (menu.containsKey(NextMenu)) {
			     	intent = new Intent(getApplicationContext(), GridActivity.class);
			    	intent.putExtra("com.cynoria.guru.NEXT_MENU", NextMenu);
			        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", btn.next_menu_location);
		        	startActivity(intent);
		        	return;
				} else {
					// so we must get the menu wait to call the grid activity again
					menuStr = btn.next_menu_location;
					LoadMenuTask loadMenuTask = new LoadMenuTask();
					loadMenuTask.execute(menuStr);
					
					return;
				}	
			} else if (btn.next_action.equals("gurulist")) {
				intent = new Intent(getApplicationContext(), GuruListActivity.class);
				// POSITION -1 is passed to both list screens that receive it.
				intent.putExtra("com.cynoria.guru.POSITION", -1);
					
			} else if (btn.next_action.equals("guruactivity")) {
				intent = new Intent(getApplicationContext(), GuruDetailsActivity.class);

			} else if (btn.next_action.equals("gurupageactivity")) {
				intent = new Intent(getApplicationContext(), GuruDetailsActivity.class);

			} else if (btn.next_action.equals("adlist")) {
				intent = new Intent(getApplicationContext(), AdListActivity.class);
			} else if (btn.next_action.equals("adactivity")) {
				intent = new Intent(getApplicationContext(), AdDetailActivity.class);
			} else if (btn.next_action.equals("eventbritelist")) {
				intent = new Intent(getApplicationContext(), EventBriteActivity.class);
			} else if (btn.next_action.equals("education")) {
				intent = new Intent(getApplicationContext(), EducationActivityList.class);
			} else if (btn.next_action.equals("locationurl")) {
				intent = new Intent(getApplicationContext(), WebActivity.class);
			} else if (btn.next_action.equals("url")) {
				intent = new Intent(getApplicationContext(), WebActivity.class);
			} else if (btn.next_action.equals("store")) {
			    final String appPackageName = btn.next_menu_location; 
			    try {
			           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (android.content.ActivityNotFoundException anfe) {
			           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			    }
				return;
			} else if (btn.next_action.equals("advert")) {
				intent = new Intent(getApplicationContext(), AdvertActivity.class);
				intent.putExtra("com.cynoria.guru.OFFER_LOCATION", OfferLocation);
				intent.putExtra("com.cynoria.guru.WEB_SITE",Website);
				intent.putExtra("com.cynoria.guru.MICROSITE", Microsite);
				intent.putExtra("com.cynoria.guru.TELEPHONE",Telephone);
				intent.putExtra("com.cynoria.guru.DETAIL_ACTION",DetailAction);
			} else if (btn.next_action.equals("maglist")) {
				intent = new Intent(getApplicationContext(), MagazineListActivity.class);
				intent.putExtra("com.cynoria.guru.POSITION", -1);
			} else if (btn.next_action.equals("train_stations")) {
				intent = new Intent(getApplicationContext(), TrainListActivity.class);
				
			} else if (btn.next_action.equals("bus_stops")) {
				intent = new Intent(getApplicationContext(), BusListActivity.class);
			} else if (btn.next_action.equals("london_tube")) {
				intent = new Intent(getApplicationContext(), TubeListActivity.class);
			    
			}else if (btn.next_action.equals("songkick")) {
				intent = new Intent(getApplicationContext(), SongKickerActivity.class);
			    
			}else if (btn.next_action.equals("locality")) {
				intent = new Intent(getApplicationContext(), LocalityActivity.class);
			    
			}	else if (btn.next_action.equals("police")) {
				intent = new Intent(getApplicationContext(), PoliceActivity.class);
			    
			}	else if (btn.next_action.equals("hygiene")) {
				intent = new Intent(getApplicationContext(), HygieneActivity.class);
			    
			}	else if (btn.next_action.equals("wikipoi")) {
				intent = new Intent(getApplicationContext(), WikiActivity.class);
			    // Coordinates come from the shared location in appState.
			    intent.putExtra("com.cynoria.guru.LONGITUDE",appState.useLocation.getLongitude());
			    intent.putExtra("com.cynoria.guru.LATITUDE",appState.useLocation.getLatitude());
				
			}	else if (btn.next_action.equals("rss")) {
				intent = new Intent(getApplicationContext(), RssActivity.class);
			    intent.putExtra("com.cynoria.guru.LONGITUDE",appState.useLocation.getLongitude());
			    intent.putExtra("com.cynoria.guru.LATITUDE",appState.useLocation.getLatitude());
        	
			    
		    } else if (btn.next_action.equals("ratethisapp")) {
					final String appPackageName = getApplicationContext().getPackageName();
			    	Uri uri = Uri.parse("market://details?id="+appPackageName);
			    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    	try {
			    	    startActivity(goToMarket);
			    	} catch (ActivityNotFoundException e) {
			    	    startActivity(new Intent(Intent.ACTION_VIEW,
							       Uri.parse("http://play.google.com/store/apps/details?id="+appPackageName)));
			 		return;
			    	}
			} else if (btn.next_action.equals("location")) {
					// Unfixes the location and asks for a refresh, then returns to MainActivity with
					// the button's next-menu details.
					appState.useLocation.setLocationFixed(false);
					intent = new Intent(getApplicationContext(),MainActivity.class);
					intent.putExtra("com.cynoria.guru.NEXT_MENU",btn.next_menu);
					intent.putExtra("com.cynoria.guru.NEXT_ACTION",btn.next_action);
					intent.putExtra("com.cynoria.guru.NEXTMENULOCATION",btn.next_menu_location);
					intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
			        // Need to go back past the top activity
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The location is unfixed and marked for refresh before MainActivity is
					// reached, so it starts a new location lookup there.
					appState.useLocation.setNeedsRefresh(true);
					startActivity(intent);
					return;
			    		
		      } else {
		    	 return ; // end of the events
		      }
			// Common extras are copied from the fields set above, so each target receives the
			// tapped button's values.
			if ( intent != null) {
				intent.putExtra("com.cynoria.guru.RADIUS", Radius);
				intent.putExtra("com.cynoria.guru.KEYWORD", Keyword);
				intent.putExtra("com.cynoria.guru.TYPE", Places_type);
				intent.putExtra("com.cynoria.guru.PLACE_NAME", PlaceName);
				intent.putExtra("com.cynoria.guru.LIST_LABEL", Label);
				intent.putExtra("com.cynoria.guru.SEARCH_TYPE",SearchMethod);
				intent.putExtra("com.cynoria.guru.FILTERFILE",FilterFile);
				intent.putExtra("com.cynoria.guru.TYPE_FILTER",TypeFilter);
				intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
				intent.putExtra("com.cynoria.guru.NEXT_ACTION",btn.next_action);
				intent.putExtra("com.cynoria.guru.NEXTMENULOCATION",btn.next_menu_location);
				startActivity(intent);
			}
		}
	}
	   
	    // Now search view
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// On Honeycomb and later, the SearchView is bound to this activity's searchable
    	// configuration and shown expanded instead of as an icon.
    	getMenuInflater().inflate(R.menu.grid, menu);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {            
        //Associate searchable configuration with the SearchView           
	    final MenuItem searchItem = menu.findItem(R.id.search);
 
	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = 
	            (SearchView) menu.findItem(R.id.search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    searchView.setIconifiedByDefault(false);
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {           
            @Override           
            public boolean onQueryTextSubmit(String query) {                       
                // collapse the search widget once the query is submitted
               if (searchItem != null) {
            	   // Collapsing after submit hides the widget once the query is sent.
            	   searchItem.collapseActionView();
               }
                // Returning false lets the SearchView perform its default action of launching the
                // search with the query.
                return false;      
             }            
            @Override           
             public boolean onQueryTextChange(String newText) {
                   // Text changes are left to the SearchView's default handling.
                   return false;            
             }
          }); 
    	}
      return true;
    	
    }  
   
   }
