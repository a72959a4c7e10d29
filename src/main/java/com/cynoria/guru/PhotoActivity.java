/*
 * Shows up to three pictures of one place in a grid. onCreate reads the PlaceDetails passed in the
 * intent and builds image URLs from its photo references. When it has none, it uses a Street View
 * URL for the place, either cached under the place id or newly built. It then sets the action-bar
 * title, sends an analytics screen view and binds ImageAdapter, which loads each URL into a grid
 * cell through the ImageLoader singleton. imageUrls is filled before the adapter is attached, so
 * getCount sees the final size. The up button opens GridActivity with the application's home menu.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PhotoActivity extends Activity
{	
	PlaceDetails placeDetails;
	String imageUrl;
	String photoReference;	
	/**
	 * Image URLs for the grid, in display order; ImageAdapter reads it by position.
	 */
	protected ArrayList<String> imageUrls;
	ImageLoader imageLoader = ImageLoader.getInstance();
	ActionBar actionBar;
	protected AbsListView gridView;
	protected MyGuruApplication appState;
	boolean ready = false;
    Boolean connected = false;
	AlertDialogManager alertDialogManager = new AlertDialogManager();
	ConnectionDetector connectionDetector;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        
		// The Application object must be a MyGuruApplication or this cast throws
		// ClassCastException.
		appState = ((MyGuruApplication)this.getApplication()); 
        appState.incrementAdCount(); 
		
		// Map from place id to image URL; the fallback branch below reads it and may add to it.
		HashMap<String, String> listImages = appState.getListImages();
		
	    // getActionBar() is used without a null check here and when the title is set, so the
	    // activity's theme must provide an action bar.
	    actionBar = getActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(true);

		imageUrls = new ArrayList<String>();	   
		// The caller must put a PlaceDetails under "place_details"; its result is dereferenced
		// below without a null check.
		placeDetails = (PlaceDetails) getIntent().getSerializableExtra("place_details");
		
		connectionDetector = new ConnectionDetector(getApplicationContext());
		connected = connectionDetector.isConnectingToInternet();
		connected = true;

    	if (connected == false)
    	    alertDialogManager.showAlertDialog(PhotoActivity.this,"Internet Connection Error",
    	            "Please connect to working Internet connection", false);
    	else
    	{
    		int ph = 3;
    		if (placeDetails.result.photos != null)
    		{
    			// At most three photos are shown
    			for(PlaceInDetails.Photo p : placeDetails.result.photos)
    			{
    				// ph is tested before it is decremented, so the first three photos see 3, 2
    				// and 1, and the fourth sees 0 and ends the loop.
    				if (ph-- == 0)
    					break;
    				photoReference = p.photo_reference;           
    				// Each URL asks the Places photo service for one photo reference at a width of
    				// at most 300 pixels.
    				imageUrl = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=300";
    				imageUrl += "&photoreference=" + photoReference;
    				imageUrl += "&sensor=true&key=YOUR_API_KEY";
    				imageUrls.add(imageUrl);}
    		}
    		else
    		{
    			if (listImages.containsKey(placeDetails.result.id))
    			{
    				imageUrl = listImages.get(placeDetails.result.id);
    				imageUrls.add(imageUrl);
    			}
    			else
    			{
    				// Locale.US keeps a dot as the decimal separator whatever the device locale,
    				// and %f prints six decimals: lat 51.5 and lng -0.12 give
    				// location=51.500000,-0.120000.
    				imageUrl = String.format(Locale.US, "http://maps.googleapis.com/maps/api/streetview?size=300x300&location=%f,%f&sensor=false&key=%s",
    						placeDetails.result.geometry.location.lat, placeDetails.result.geometry.location.lng,
    						"YOUR_API_KEY");
    				// Stores the URL under the place id in listImages, the map the containsKey
    				// check above consults.
    				listImages.put(placeDetails.result.id, imageUrl);
    				imageUrls.add(imageUrl);
    			}
    		}

    		actionBar.setTitle("  " + placeDetails.result.name);
    		
    		
    		// Google Analytics screen tracking
    		
            Tracker t = ((MyGuruApplication) this.getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
            // A missing name still yields the screen name "a.Photo.", so a hit is sent either way.
            if (placeDetails.result.name == null)
            	t.setScreenName("a.Photo.");
            else
                t.setScreenName("a.Photo." + placeDetails.result.name);
            t.send(new HitBuilders.ScreenViewBuilder().build());            
    		
    		gridView = (GridView) findViewById(R.id.photogridView); 

    		((GridView) gridView).setAdapter(new ImageAdapter());

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        	{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
				}});		
    		}
		}
    
    /**
     * Reads imageUrls of the enclosing activity, so each cell shows the URL at its own position.
     */
    public class ImageAdapter extends BaseAdapter
    {
        @Override
        public int getCount() 
        {
           
           return imageUrls.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ImageView imageView;
            // A recycled cell is reused as is; only a new one is inflated, with attachToRoot false
            // so the grid adds it itself.
            if (convertView == null) 
            { 
            	imageView = (ImageView) (getLayoutInflater()).inflate(R.layout.item_grid_photo, parent, false);
            }
            else
            	imageView = (ImageView) convertView;
            
        	// The ImageLoader singleton fetches the image for this position into the view.
        	imageLoader.displayImage(imageUrls.get(position), imageView);	

            return imageView;
        }
    }	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        	// Opens GridActivity with appState.homeMenu as the menu to show, and returns true to
        	// mark the item as handled.
        	case android.R.id.home:  
            	// User pushed the up button on the action bar
                Intent intent = new Intent(getApplicationContext(), GridActivity.class); 
                intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);      	
                startActivity(intent);   	
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
		}
    }	
}
