/*
 * Shows one advert image in a WebView, with buttons to call, open a website, list offers, open a
 * directory or detail screen, and step through a result list. onCreate reads every value from the
 * launching Intent. When a POSITION and a serialized PlacesList arrive, the entry at that index
 * overrides the link fields and the first/next/previous/last buttons become visible. Each action
 * button is enabled only when its target value is non-null. The step buttons change position and
 * call openCurrentItem, which picks the next screen from the entry's action string and passes the
 * list and index on. Without a connection only an alert is shown, and no button listeners are
 * attached.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

public class AdvertActivity extends Activity{
	
	/**
	 * Image address built in onCreate from Microsite, either prefixed with the server path or used
	 * as given.
	 */
	protected String url ="";
	protected String placeName = "";
	protected String nextAction = "";
	protected String label = "";
	protected String description = "";
	protected String content ="";
	protected String types ="";
	protected String keyword ="";
	/**
	 * Overwritten in onCreate by the RADIUS extra, which falls back to 25000 when absent, and
	 * forwarded to the detail screens.
	 */
	protected long radius = 2500;
	protected String TypeFilter = "";
	protected String ImageLocation ="";
	protected String Action = "";	
	protected String DetailAction;
	WebView webView;
	protected String Microsite;
	protected String Website;
	protected String Telephone;
	protected String NextMenuLoc;
	protected MyGuruApplication  appState;
	protected String OfferLocation;
	/**
	 * Index into placesList.results, or -1 when no list was passed. The step buttons keep it
	 * within 0 to size-1.
	 */
	int position = -1;
	protected String SearchType = "nearby";
	ActionBar actionBar;
	/**
	 * Set only when position is not -1, and read by every list-based branch below.
	 */
	PlacesList placesList;   
	protected boolean bNearby = true;
	Button directoryButton; 
	Button callButton;
    Button offerButton;	
    Button  websiteButton;

    Button  firstButton;
    Button  nextButton;
    Button  previousButton;
    Button  lastButton;
 	ConnectionDetector connectionDetector;
	Boolean isConnected = false;
	AlertDialogManager alertDialogManager = new AlertDialogManager();

 
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advert);
		
		directoryButton = (Button) findViewById(R.id.btn_show_directory);
		callButton = (Button) findViewById(R.id.btn_show_call);
        offerButton = (Button) findViewById(R.id.btn_show_offer);	
        websiteButton = (Button) findViewById(R.id.btn_show_website);	
        
        firstButton = (Button) findViewById(R.id.btn_first);
        nextButton = (Button) findViewById(R.id.btn_next);
        previousButton = (Button) findViewById(R.id.btn_previous);
        lastButton = (Button) findViewById(R.id.btn_last);
        
		// Increment ad counter in application state
		appState = ((MyGuruApplication)getApplication());
		// Runs on every creation, including each advert reopened through openCurrentItem.
		appState.incrementAdCount();
		 
       //Show the Up button in the action bar.
  		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

 		Intent intent = getIntent();
   		// Position is -1 when no result list was passed in
   		position = intent.getIntExtra("com.cynoria.guru.POSITION",-1);

   		// Menu location or link that the directory button forwards on; it may be replaced by the
   		// list entry below.
   		NextMenuLoc = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
   		Action    = intent.getStringExtra("com.cynoria.guru.NEXT_ACTION");
  
        // Get the message from the intent
   		placeName    = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
   		nextAction    = intent.getStringExtra("com.cynoria.guru.NEXT_ACTION");
   		label        = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
   		description = intent.getStringExtra("com.cynoria.guru.DESCRIPTION"); 
  		OfferLocation = intent.getStringExtra("com.cynoria.guru.OFFER_LOCATION");
  		Website = intent.getStringExtra("com.cynoria.guru.WEB_SITE");
   		Microsite = intent.getStringExtra("com.cynoria.guru.MICROSITE");  		
   		Telephone = intent.getStringExtra("com.cynoria.guru.TELEPHONE");	
   		types         = intent.getStringExtra("com.cynoria.guru.TYPE");
  	 	keyword       = intent.getStringExtra("com.cynoria.guru.KEYWORD");  	
    	// Uses 25000 when the launching Intent has no RADIUS extra.
    	radius        = intent.getLongExtra("com.cynoria.guru.RADIUS", 25000); 
  	 	TypeFilter    = intent.getStringExtra("com.cynoria.guru.TYPE_FILTER");		
    	ImageLocation    = intent.getStringExtra("com.cynoria.guru.IMAGE");  
    	SearchType    = intent.getStringExtra("com.cynoria.guru.SEARCH_TYPE");
    	DetailAction  = intent.getStringExtra("com.cynoria.guru.DETAIL_ACTION");		

    	// A list entry takes precedence over the individual extras for the link fields and the
    	// title label. If position is set but no list arrives, the extras stay and the step
    	// buttons keep their layout visibility.
    	if(position != -1)
    	{
         	placesList = (PlacesList) intent.getSerializableExtra("near_places");
         	if(placesList != null)
         	{
         		// These lookups read the same entry repeatedly, so position must be a valid index
         		// into results.
         		OfferLocation = placesList.results.get(position).offer_location;
         		Microsite = placesList.results.get(position).microsite;
         		Website = placesList.results.get(position).website;
         		Telephone = placesList.results.get(position).formatted_phone_number;
         		nextAction = placesList.results.get(position).next_action;
         		NextMenuLoc = placesList.results.get(position).next_menu_location;
         		// The title set below then shows the entry's name instead of the LIST_LABEL extra.
         		label       = placesList.results.get(position).name;
           		// The step buttons only make sense when a list exists to move through.
           		firstButton.setVisibility(View.VISIBLE);
           		nextButton.setVisibility(View.VISIBLE);
           		previousButton.setVisibility(View.VISIBLE);
           		lastButton.setVisibility(View.VISIBLE);   	  
         	}
    	}
   		else
   		{
          	firstButton.setVisibility(View.GONE);
       		nextButton.setVisibility(View.GONE);
       		previousButton.setVisibility(View.GONE);
       		lastButton.setVisibility(View.GONE);   	          			
   		}
   		
      	// Only null disables the button, so an empty string still enables it.
      	if(Telephone != null)
      	{
      		callButton.setClickable(true);
       		callButton.setEnabled(true);
       		}
       	else
      	{
       		callButton.setClickable(false);
       		callButton.setEnabled(false);
       	}
      	
      	if(Website != null)
      	{
      		websiteButton.setClickable(true);
       		websiteButton.setEnabled(true);
       		}
       	else
      	{
       		websiteButton.setClickable(false);
       		websiteButton.setEnabled(false);
       	}

      	if(OfferLocation != null)
      	{
      		offerButton.setClickable(true);
       		offerButton.setEnabled(true);
       		}
       	else
      	{
       		offerButton.setClickable(false);
       		offerButton.setEnabled(false);
       	}

      	// The directory button stays usable if either a menu location or a next action exists.
      	if(NextMenuLoc == null && nextAction == null)
      	{
      		directoryButton.setClickable(false);
       		directoryButton.setEnabled(false);
       		}
       	else
      	{
       		directoryButton.setClickable(true);
       		directoryButton.setEnabled(true);
       	}
 
      	
      	// Set the ActionBar title
   		actionBar.setTitle("  " + label);


  		// creating connection detector class instance
		connectionDetector = new ConnectionDetector(getApplicationContext());
		// get Internet status
		isConnected = connectionDetector.isConnectingToInternet();

		// check for Internet status
		if (!isConnected) {
			// Internet Connection is not present
	 		alertDialogManager.showAlertDialog(this, 
					"Internet Connection Error",
				    "Please connect to working Internet connection", false);
		} else {
       		// Microsite is dereferenced here, so it must be present whenever the device is online.
       		if(Microsite.startsWith("/")){
    			//Returned url is relative to server base path
 		  		url = getString(R.string.server_path) + Microsite;    			
         	}
        	else{
              	url = Microsite;
              }

     		// htmlEncode escapes quotes and angle brackets in the URL so they cannot end the src
     		// attribute early. The page holds nothing but the image, stretched to the view width.
     		String data =  "<html> <body> <img src=\"" + TextUtils.htmlEncode(url) +" \"width=\"100%%\" > </body></html>";
  	
     		    		    this.webView = (WebView) findViewById(R.id.webview_advert);

    		    // JavaScript, zoom, overview mode, DOM storage, wide viewport, popups and
    		    // geolocation are all enabled on the advert view.
    		    webView.getSettings().setJavaScriptEnabled(true);
    		    webView.getSettings().setBuiltInZoomControls(true);
    		    webView.getSettings().setLoadWithOverviewMode(true);
    		    webView.getSettings().setDomStorageEnabled(true);
    		       // Fit image to width of screen
    		    webView.getSettings().setUseWideViewPort(true);
     		    webView.getSettings().setJavaScriptEnabled(true);
     		    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
     		    webView.getSettings().setGeolocationEnabled(true); 
    		    
    		    // Routes load errors and auth requests to toasts (see AdvertWebClient).
    		    webView.setWebViewClient(new AdvertWebClient());
    		 
    		// The HTML is loaded directly as a string rather than fetched, so only the img src
    		// goes to the network.
    		webView.loadData(data, "text/html", "utf-8");
    		
       		callButton.setOnClickListener(new View.OnClickListener() {
				   
    		        @Override
    		        public void onClick(View view) {
 
    		        	 // For example, a Telephone of 0123 456 becomes the URI tel:0123 456 for
    		        	 // the dialer.
    		        	 Uri uri = Uri.parse("tel:"+ Telephone);                   
    		        	 Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        PackageManager packageManager = getPackageManager();
                        // Asks the package manager whether any activity handles ACTION_DIAL. On
                        // devices without a dialer the list is empty and the click does nothing,
                        // so startActivity never throws ActivityNotFoundException.
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			        boolean isIntentSafe = activities.size() > 0;
			        //If the intent won't cause a crash then fire the intent, else don't do anything
			        if( isIntentSafe ){
                           startActivity(intent);

			        }

    		        }
    		    });
    		
       		websiteButton.setOnClickListener(new View.OnClickListener() {
				   
	            @Override
    		        public void onClick(View view) {
	        	
	                  // WebActivity receives the site address in the NEXTMENULOCATION slot, with
	                  // NEXT_ACTION set to "url" to mark it as a plain link.
	                  Intent intent = new Intent(getApplicationContext(), WebActivity.class);
	      		  
	        	      intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", Website);
	        	      intent.putExtra("com.cynoria.guru.PLACE_NAME", "none");
	        	      intent.putExtra("com.cynoria.guru.NEXT_ACTION", "url");	        
	        	      intent.putExtra("com.cynoria.guru.LIST_LABEL",label);	        
 
	        	      startActivity(intent);
    		        }
    		    });
       		
       		directoryButton.setOnClickListener(new View.OnClickListener() {
    			   
    		        @Override
    		        public void onClick(View view) {
    		        	
    		           // Without a list, DetailAction picks the target. "detail" opens
    		           // GuruDetailsActivity with nextAction, "googledetail" opens DetailsActivity
    		           // with DetailAction itself as NEXT_ACTION, and any other value, or null,
    		           // does nothing.
    		           if(position == -1)   //No previous item list exists for this button
    		           {
            		       if(DetailAction != null && DetailAction.equals("detail"))
            		       {
   	        		            Intent intent = new Intent(getApplicationContext(), GuruDetailsActivity.class);
            	
             		            intent.putExtra("com.cynoria.guru.RADIUS", radius);
            		            intent.putExtra("com.cynoria.guru.KEYWORD", keyword);
             		            intent.putExtra("com.cynoria.guru.TYPE", types);   
            		            intent.putExtra("com.cynoria.guru.PLACE_NAME", placeName); 
            		            intent.putExtra("com.cynoria.guru.LIST_LABEL", label); 
      		            	    intent.putExtra("com.cynoria.guru.SEARCH_TYPE", SearchType);
       		            	    intent.putExtra("com.cynoria.guru.TYPE_FILTER", TypeFilter);
       		     		        intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
       		     		        intent.putExtra("com.cynoria.guru.NEXT_ACTION", nextAction);
       		     		        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", NextMenuLoc);

       		            	    startActivity(intent);
            		       }
            		       else if(DetailAction != null && DetailAction.equals("googledetail"))
            		       {
  	        		            Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);
           	
            		            intent.putExtra("com.cynoria.guru.RADIUS", radius);
            		            intent.putExtra("com.cynoria.guru.KEYWORD", keyword);
            		            intent.putExtra("com.cynoria.guru.TYPE", types);   
            		            intent.putExtra("com.cynoria.guru.PLACE_NAME", placeName); 
            		            intent.putExtra("com.cynoria.guru.LIST_LABEL", label); 
     		            	    intent.putExtra("com.cynoria.guru.SEARCH_TYPE", SearchType);
      		            	    intent.putExtra("com.cynoria.guru.TYPE_FILTER", TypeFilter);
      		     		        intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
      		     		        intent.putExtra("com.cynoria.guru.NEXT_ACTION", DetailAction);
      		     		        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", NextMenuLoc);

      		            	    startActivity(intent);
            		       }
    		           }
    		           else if(placesList.results.get(position).action.equals("magdetail"))
    		           {
    		        	   Intent intent = new Intent(getApplicationContext(), GuruDetailsActivity.class);

   		     		        intent.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).next_action);
   		     		        intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);
   		     		        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).next_menu_location);
		     			    intent.putExtra("com.cynoria.guru.POSITION", position);  								     			 
		     		     	intent.putExtra("near_places", placesList);
		     		     	startActivity(intent);
		     		     	
    		        	   
    		           }

  		            
    		        }
      
    		    });
       		
      		offerButton.setOnClickListener(new View.OnClickListener() {
     			   
    		        @Override
    		        public void onClick(View view) {

        		        // Without a list, offers are opened with the current search fields, a
        		        // radius of 0, NEXT_ACTION "adlist" and OfferLocation as the menu
        		        // location.
        		        if(position == -1)   //No previous item list exists for this button
        		        {
        		        	Intent intent = new Intent(getApplicationContext(), AdListActivity.class);
        		
         		        	intent.putExtra("com.cynoria.guru.RADIUS", 0L);
        		        	intent.putExtra("com.cynoria.guru.KEYWORD", keyword);
         		        	intent.putExtra("com.cynoria.guru.TYPE", types);   
        		        	intent.putExtra("com.cynoria.guru.PLACE_NAME", placeName); 
        		        	intent.putExtra("com.cynoria.guru.LIST_LABEL", label); 
  		        	        intent.putExtra("com.cynoria.guru.SEARCH_TYPE", SearchType);
   		        	        intent.putExtra("com.cynoria.guru.TYPE_FILTER", TypeFilter);
   		    		        intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);

    		     		    intent.putExtra("com.cynoria.guru.NEXT_ACTION", "adlist");	        
    		     		    intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", OfferLocation);	  	        	      

         		        	startActivity(intent);
        		        }
                        else if(placesList.results.get(position).offer_location != null)
                        {
        		        	Intent intent = new Intent(getApplicationContext(), AdListActivity.class);
        		
         		        	intent.putExtra("com.cynoria.guru.RADIUS", 0L);
        		        	intent.putExtra("com.cynoria.guru.KEYWORD", "none");
        		        	intent.putExtra("com.cynoria.guru.TYPE", "none");   
        		        	intent.putExtra("com.cynoria.guru.PLACE_NAME", "none"); 
        		        	intent.putExtra("com.cynoria.guru.LIST_LABEL", placesList.results.get(position).name); 
  		        	        intent.putExtra("com.cynoria.guru.SEARCH_TYPE", "nearby");
   		        	        intent.putExtra("com.cynoria.guru.TYPE_FILTER", "none");
   		    		        intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);

   		        	        intent.putExtra("com.cynoria.guru.NEXT_ACTION", "adlist");
    		     		    intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).offer_location);
    		        	      
           		        	startActivity(intent);
        	
                       }
      		       }
   		    });
       		
      		
         firstButton.setOnClickListener(new View.OnClickListener() {
     			   
    		        @Override
    		        public void onClick(View view) {

        		        // Clicking while already on the first entry does nothing, which avoids
        		        // reopening the same screen.
        		        if(position != 0)
                        {
        		        	position = 0;
        		        	openCurrentItem();
   
                        }
      		       }
   		    });
       		
         
         nextButton.setOnClickListener(new View.OnClickListener() {
  			   
 		        @Override
 		        public void onClick(View view) {

     		        // Bounds check: with 5 results and position 4, the condition 4 < 4 fails and
     		        // nothing opens. With position 2, the advert moves to index 3.
     		        if(position < (placesList.results.size() - 1))
                    {

     		        	position++;
     		        	openCurrentItem();

                    }
   		       }
		    });
         
              previousButton.setOnClickListener(new View.OnClickListener() {
  			   
 		        @Override
 		        public void onClick(View view) {

     		        // Position 0 cannot step back, so the click is ignored there.
     		        if(position > 0)
                    {
       		        	position--;
     		        	openCurrentItem();
   
                    }
   		       }
		    });
      

              lastButton.setOnClickListener(new View.OnClickListener() {
  			   
 		        @Override
 		        public void onClick(View view) {

     		        // For 5 results the last index is 4, and the jump happens only when position
     		        // is not already 4.
     		        if(position != (placesList.results.size() - 1))
                    {
      		        	position = placesList.results.size() -1;
    		        	openCurrentItem();
   
                    }
   		       }
		    });
		}   
	}
	
	/**
	 * Opens the entry at position based on its action string. "magdetail" opens a new
	 * AdvertActivity, the guru page actions and "detail", "gurudetail" or "none" open
	 * GuruDetailsActivity, and anything else opens DetailsActivity. Each target gets the list and
	 * index so it can keep navigating. Action must be non-null because equals is called on it.
	 */
	void openCurrentItem()
	{
                        
		   if(placesList.results.get(position).action.equals("magdetail"))
		   {
		   	Intent intent = new Intent(getApplicationContext(), AdvertActivity.class);

		     		        // Only the action, index and list are passed, because the new
		     		        // AdvertActivity reads the other link fields from the list entry in
		     		        // onCreate.
		     		        intent.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
		     			    intent.putExtra("com.cynoria.guru.POSITION", position);  								     			 
		     		     	intent.putExtra("near_places", placesList);
		     		     	//clear the back stack so we don't have to hit back repeatedly
			     		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		     		        startActivity(intent);
		     		     	
		        	   
		           }
		           //If it is a guru page or guru page detail detail then display the guru page
		           else if(placesList.results.get(position).action.equals("gurupage")||placesList.results.get(position).action.equals("gurupagedetail")
		        		   || placesList.results.get(position).action.equals("detail")|| placesList.results.get(position).action.equals("gurudetail")
		        		   || placesList.results.get(position).action.equals("none")) 	
		           {
	     		     		Intent intent = new Intent(getApplicationContext(), GuruDetailsActivity.class);				     		    		
		     		     		        intent.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
		      		     		        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).next_menu_location);
		    		     			    intent.putExtra("com.cynoria.guru.POSITION", position);  								     			 
		    		     		     	intent.putExtra("near_places", placesList);
		    		     		     	//clear the back stack so we don't have to hit back repeatedly
		    			     		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		     		        // CLEAR_TOP also applies here, so stepping between guru
		    		     		        // pages does not build up a back stack.
		    		     		        startActivity(intent);

		     
		           }
		           else
		        	// Otherwise open the place details
		            {
	     		     		Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);				     		    		
		     		     		        intent.putExtra("com.cynoria.guru.NEXT_ACTION", placesList.results.get(position).action);
		      		     		        intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", placesList.results.get(position).next_menu_location);
		    		     			    intent.putExtra("com.cynoria.guru.POSITION", position);  								     			 
		    		     		     	intent.putExtra("near_places", placesList);
		    		     		     	//clear the back stack so we don't have to hit back repeatedly
		    			     		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		     		        // This branch covers every action not matched above, so
		    		     		        // unknown action strings land on the place details screen.
		    		     		        startActivity(intent);
	     		             		        
		           }
	}

	
	@Override
	public void onBackPressed() {

	    // Back first walks the WebView's own history, for example after a link followed from the
	    // advert page, and only then leaves the activity.
	    if( webView != null && webView.canGoBack() == true) { 

	    	webView.goBack();
	    }
	    else {
	        super.onBackPressed();
	    }
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // The home id is the Up button enabled in onCreate.
       switch (item.getItemId())
       {
       case android.R.id.home:
            // The Up button returns to the home menu grid
             Intent intent = new Intent(getApplicationContext(), GridActivity.class);
             // The menu stored in application state tells GridActivity which grid to show.
             intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);

             startActivity(intent);
          return true;
       default:
          return super.onOptionsItemSelected(item);
       }
    }

	/**
	 * Reports WebView problems to the user as short toasts at the top of the screen. SSL errors
	 * are passed to the default handling.
	 */
	class AdvertWebClient extends WebViewClient {
		  private AdvertWebClient() {}

		  @Override
		  public void onReceivedSslError(WebView view,
    		       SslErrorHandler handler, SslError error) {
    		    // The default handling cancels the load
    		    super.onReceivedSslError(view, handler, error);
    		  }

		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        // The WebView's error description is shown as is, so the user sees the platform's
		        // wording.
		        Toast toast = Toast.makeText(getBaseContext(), description, Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); //The toast appears at the top of the screen.
		        toast.show();
		 }

         @Override
		 public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
		 {
		        // Shows only the requesting host, without entering credentials.
		        Toast toast = Toast.makeText(getBaseContext(), host, Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); //The toast appears at the top of the screen.
		        toast.show();
		 }

	}
		 
	 
}
