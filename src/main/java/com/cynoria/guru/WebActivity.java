/*
 * Shows web content for a menu entry in a single WebView, chosen by the NEXT_ACTION extra. For rss
 * it renders the item's text locally with a link to the source, or loads the link when there is no
 * description. For streetview it wraps the link in a full-size iframe. Otherwise it loads a URL,
 * filling a format placeholder from the stored geolocation when the action is locationurl.
 * PageWebViewClient keeps navigation inside the WebView and shows one progress dialog per load,
 * and Back steps through the WebView's history before leaving.
 */
package com.cynoria.guru;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends Activity {
	ActionBar actionBar;
	WebView webView;
	private ProgressDialog loadingDialog;
    
    // Internet connection detector
    ConnectionDetector connectionDetector;
    
    /**
     * When false only an alert is shown and webView stays null, which onBackPressed allows for.
     */
    Boolean connected = false;
    // Alert dialog manager
    AlertDialogManager alertManager = new AlertDialogManager();
    
    // Get application reference
    protected MyGuruApplication appState;
	
 	/**
 	 * Filled from intent extras in onCreate; an absent extra makes the field null, not the empty
 	 * default.
 	 */
 	String loadedUrl = "";
 	String placeName = "";
 	String nextAction = "";
 	String listLabel = "";
 	String description = "";
    String rssContent = "";
 	String nextMenuLocation = "";
 	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		//Get reference to application preferences
    	appState = ((MyGuruApplication)getApplication());
        // Called on every onCreate, so recreating the activity, for example on rotation, counts
        // again.
        appState.incrementAdCount();

		// null means no dialog is up; onPageStarted creates one only while it is null, and
		// onPageFinished clears it after dismissing.
		loadingDialog = null;
				
		/* Setup the title button on the action bar*/
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		// The back button always relates to menu when main page is triggered from here
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		nextMenuLocation = intent.getStringExtra("com.cynoria.guru.NEXTMENULOCATION");
		placeName = intent.getStringExtra("com.cynoria.guru.PLACE_NAME");
		nextAction = intent.getStringExtra("com.cynoria.guru.NEXT_ACTION");
		listLabel = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
		description = intent.getStringExtra("com.cynoria.guru.DESCRIPTION");
		rssContent = intent.getStringExtra("com.cynoria.guru.RSS_CONTENT");
		actionBar.setTitle("  " + listLabel); 
		
		// Get tracker.
		Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(
		    MyGuruApplication.TrackerName.APP_TRACKER);
		// Screen Name
		t.setScreenName("a.Web." + listLabel);
		t.send(new HitBuilders.ScreenViewBuilder().build());
				
		// Connection detector
        connectionDetector = new ConnectionDetector(getApplicationContext());
        connected = connectionDetector.isConnectingToInternet();
        
        // Check for internet connection
        if (!connected) {
        	alertManager.showAlertDialog(this, "Internet Connection Error", 
        			"Please connect to working Internet connection", false);
        }
        else {
        	// Work out what data or link to load depending on options
        	if (nextAction.equals("rss")) {
        		
        		webView = (WebView) findViewById(R.id.webview);
                webView.getSettings().setJavaScriptEnabled(true);
		        webView.setWebViewClient(new PageWebViewClient());
		        
		        // Display the data of the article if decription is present 
		        // and leave it up to the viewer if they want to leave the site
		        if (description != null) {
		        	if (!description.isEmpty()) {
		        		String txtDescription = "<b>" + placeName + "</b><br/>";
		        		
		        		// A non-empty rssContent is shown instead of the description; a null or
		        		// empty one falls back to the description.
		        		if (rssContent != null) {
		        			if (!rssContent.isEmpty()) {
			        			txtDescription = txtDescription + rssContent + "<br/>";  // Show the long rss content	        			
		        			}
		        			else {
		        				txtDescription = txtDescription + description + "<br/>";  // Show the brief description	
		        			}
		        		}
		        		else {
		        			txtDescription = txtDescription + description + "<br/>";  // Show the brief description	
		        		}    

		        		// Show and provide a link to the site
		        		txtDescription = txtDescription + "<br/><a href=" + nextMenuLocation + ">Goto site</a>";
		        		// With a null base URL the markup loads as about:blank, and the link is
		        		// followed inside this WebView because shouldOverrideUrlLoading returns
		        		// false.
		        		webView.loadDataWithBaseURL(null, txtDescription, "text/html", "utf-8", null);
		        	}
		        	else {
		        		// There is no description so go direct to link to source site
		        		webView.loadUrl(nextMenuLocation);
		        	}
		        }
		        else {
		        	// There is no description so go direct to link to source site
		        	webView.loadUrl(nextMenuLocation);
		        }
	
        	}else if (nextAction.equals("streetview")) {
        		webView = (WebView) findViewById(R.id.webview);
                webView.getSettings().setJavaScriptEnabled(true);
		        webView.setWebViewClient(new PageWebViewClient());	     
	            
		        // %% becomes a literal % after String.format, giving width and height of 100%; %s
		        // takes nextMenuLocation unquoted as the iframe src.
		        String data = "<html> <body> <iframe width=\"100%%\" height=\"100%%\" frameborder=\"0\" style=\"border:0\" src=%s" +
	                    		    		"> </iframe> </body></html>";
	                    		    	
	            // Pass the target formatted url
	            data = String.format(data, nextMenuLocation);
	            // And display it
	            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        	}
	        else {
	        	
		        if (nextAction.equals("locationurl")) {
		        	// For locationurl, placeName picks which stored geolocation value fills the
		        	// placeholder in nextMenuLocation; these branches need appState.geoDetails and
		        	// the chosen field to be set.
		        	if (placeName.equals("postcode")) {
		        		// Pass the target formatted url to current location postcode
		        		loadedUrl = String.format(nextMenuLocation, appState.geoDetails.postal_code);
		        	} 
		        	else if (placeName.equals("prepostfix")) {
		        		String modPrefix = appState.geoDetails.postal_code_prefix;
			        	// Lowercased before substitution, as is locality below.
			        	modPrefix = modPrefix.toLowerCase();
			        	loadedUrl = String.format(nextMenuLocation, modPrefix);
			        }
		        	else if (placeName.equals("locality")) {
		        		String modLocality = appState.geoDetails.locality;
		        		modLocality = modLocality.toLowerCase();
		        		loadedUrl = String.format(nextMenuLocation, modLocality);
		        	}
		        	else if (placeName.equals("wiki")) {
		        		String modLocality = appState.geoDetails.locality;
		        		// Wikipedia places for spaces put in _ as a near 'search'
		        		modLocality = modLocality.replaceAll(" ", "_");
		        		loadedUrl = String.format(nextMenuLocation, modLocality);
		        	}
		        	else if (placeName.equals("latlng")) {
		        		// Pass the latitude and longitude of current location
		        		loadedUrl = String.format(nextMenuLocation, appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
		        	} 
		        	else {
		        		// Any other placeName is itself the value substituted.
		        		loadedUrl = String.format(nextMenuLocation, placeName);
		        	}
		        }
		        else {
		        	// Other actions load the extra unchanged as the URL.
		        	loadedUrl = nextMenuLocation;
		        }
		        
		        Map<String, String> customHeaders = new HashMap<String, String>();
		        // Custom headers go only with this first request; pages loaded later by links
		        // inside the WebView do not carry them.
		        customHeaders.put("Referer", "http://www.cityapp.example");
	
		        // Looked up again here because the rss and streetview branches, which also find
		        // it, are skipped on this path.
		        webView = (WebView) findViewById(R.id.webview);
		        webView.getSettings().setLoadWithOverviewMode(true);
		        webView.getSettings().setBuiltInZoomControls(true);
		        webView.getSettings().setDomStorageEnabled(true);
		        webView.getSettings().setUseWideViewPort(true);
		        webView.getSettings().setJavaScriptEnabled(true);
		        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		        webView.getSettings().setGeolocationEnabled(true);
		        		        
		        webView.setWebViewClient(new PageWebViewClient());
		        webView.loadUrl(loadedUrl, customHeaders);

	        }
		
        }
		
	}
	
	@Override
	public void onBackPressed() {
	    // Back walks the WebView's history first and leaves the activity only when there is none,
	    // or when no page was set up.
	    if(webView != null && webView.canGoBack()) {
	        webView.goBack();
	    } else {
	        super.onBackPressed();
	    }
	}
	
	class PageWebViewClient extends WebViewClient {

	    private PageWebViewClient() {}
		
	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        // Default handling cancels the load on certificate errors
	        super.onReceivedSslError(view, handler, error);
	    }
	
	    @Override
	    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
	    	// Only the host name is shown, in a short toast at the top centre.
	    	Toast toast = Toast.makeText(getBaseContext(), host, Toast.LENGTH_SHORT);
	    	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
	    }

    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // onPageStarted can fire several times per load, for example on redirects; the null
            // check keeps a single dialog.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(WebActivity.this);
                loadingDialog.setTitle("LOADING");
                loadingDialog.setMessage("Loading..." + listLabel);
                loadingDialog.show();
            }
        }
	        

	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Returning false lets the WebView load every link itself instead of handing it to
	    	// another app.
	    	return false;
	    }
	    
        @Override
	    public void onPageFinished(WebView view, String url) {
            if(loadingDialog != null) {
            	try {	
		             // A dismiss failure is printed and leaves the field set.
		             if(loadingDialog.isShowing()) {
		            	loadingDialog.dismiss();
		            	loadingDialog = null;
		             }
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }    
	    }
    } 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    //back button 
		switch (item.getItemId()){
	    case android.R.id.home:
	    	// Go back up the menu chain
        	Intent upIntent = new Intent(this, GridActivity.class);
        	upIntent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
		    // CLEAR_TOP returns to an existing GridActivity in the task and closes this one,
		    // instead of stacking a new copy.
		    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(upIntent);
	        return true;
		}
	    return super.onOptionsItemSelected(item);
	}
	
}
