/*
 * Shows a grid of photos for one place passed in the launching intent under "place_details".
 * onCreate turns the place's photo references into image URLs and wraps each in a map, with the
 * URL under KEY_IMAGE and attribution text under KEY_TEXT. GridImageAdapter binds those maps to
 * grid cells and loads each image through the ImageLoader singleton. When the place has no photos,
 * a single street-view URL is built from its coordinates, or reused from the map that
 * appState.getListImages returns, keyed by place id. The action bar's up button opens GridActivity
 * with appState.homeMenu.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GuruPhotoActivity extends Activity {

    ListAdapter adapter;

	ConnectionDetector connectionDetector;

	// flag for Internet connection status
	Boolean isConnected = false;

    // Alert dialog manager
    AlertDialogManager alertDialogManager = new AlertDialogManager();

    String currentImageUrl;

    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

    protected ArrayList<String> imageUrls;

    protected AbsListView gridView;

    PlaceDetails placeDetails;

    ArrayList<HashMap<String, String>> imageData;

    ActionBar actionBar;

    protected MyGuruApplication appState;

    /**
     * These keys name the entries when imageData is built and also serve as the adapter's
     * from-columns, so the two uses must match.
     */
    public static String KEY_IMAGE = "image_guru_grid";
    public static String KEY_TEXT = "text_image_guru_grid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guru_photo);
        appState = ((MyGuruApplication) this.getApplication());
        HashMap<String, String> listImages = appState.getListImages();

        imageData = new ArrayList<HashMap<String, String>>();

        actionBar = getActionBar();

        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

		// Array of strings...
        imageUrls = new ArrayList<String>();

        // The cast assumes the caller supplied a PlaceDetails; placeDetails.result is used below
        // without a null check.
        placeDetails = (PlaceDetails) getIntent().getSerializableExtra("place_details");

		connectionDetector = new ConnectionDetector(getApplicationContext());

		// Check for Internet connection
		isConnected = connectionDetector.isConnectingToInternet();
        isConnected = true;
		// display error message if not connected to Internet
		if (!isConnected) {
			alertDialogManager.showAlertDialog(GuruPhotoActivity.this,
					"Internet Connection Error",
					"Please connect to working Internet connection", false);
			return;
		}

        // Photo references starting with "asset" or "http" are used unchanged; any other reference
        // is treated as a path relative to the server_path string resource, so "img/a.jpg" becomes
        // server_path followed by "img/a.jpg".
        if (placeDetails.result.photos != null) {
            final String pathBase = getString(R.string.server_path);
            for (PlaceInDetails.Photo photo : placeDetails.result.photos) {
                String text = "";
                HashMap<String, String> buffer = new HashMap<String, String>();
                if (photo.photo_reference.startsWith("asset")) {
                    currentImageUrl = photo.photo_reference;           // Receive path or URL
                } else
                if (photo.photo_reference.startsWith("http")) {
                    currentImageUrl = photo.photo_reference;           // Receive path or URL
                } else {
                    currentImageUrl = pathBase + photo.photo_reference;           // Relative path on the server
                }
                imageUrls.add(currentImageUrl);
                buffer.put(KEY_IMAGE, currentImageUrl);
                // Attributions are joined with a newline after each, so entries A and B give
                // "A\nB\n". A photo without attributions gets no KEY_TEXT entry, and SimpleAdapter
                // then shows empty text for that cell.
                if (photo.html_attributions != null) {
                    for (String attribution : photo.html_attributions) {
                        text += attribution + "\n";
                    }
                    buffer.put(KEY_TEXT, text);
                }
                imageData.add(buffer);
            }
        }
        else
        {
            HashMap<String, String> buffer = new HashMap<String, String>();
            // Without photos, a URL already stored for this place id is reused, so the street-view
            // URL is built only when the id has no entry.
            if (listImages.containsKey(placeDetails.result.id)) {
                currentImageUrl = listImages.get(placeDetails.result.id);
                imageUrls.add(currentImageUrl);
                buffer.put(KEY_IMAGE, currentImageUrl);
                imageData.add(buffer);
            } else {
                // Locale.US keeps '.' as the decimal point in the %f coordinates whatever the
                // device locale, and %f writes six decimals, so 51.5 becomes 51.500000.
                currentImageUrl =
                        String.format(Locale.US, "http://maps.googleapis.com/maps/" +
                                        "api/streetview?size=300x300&location=%f,%f&sensor=false&key=%s",
                                placeDetails.result.geometry.location.lat,
                                placeDetails.result.geometry.location.lng,
                                "YOUR_API_KEY");
                listImages.put(placeDetails.result.id, currentImageUrl);
                imageUrls.add(currentImageUrl);
                buffer.put(KEY_IMAGE, currentImageUrl);
                buffer.put(KEY_TEXT, "Text");
                imageData.add(buffer);
            }
        }
        actionBar.setTitle("  " + placeDetails.result.name);

		gridView = (GridView) findViewById(R.id.guruPhotogridView);

		adapter = new GridImageAdapter(this, imageData, R.layout.item_guru_grid_photo,new String[] { KEY_IMAGE, KEY_TEXT},
                new int[] {R.id.image_guru_grid, R.id.text_image_guru_grid});

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Nothing happens on click
            }
        });
	}

    /**
     * SimpleAdapter calls setViewImage for string values bound to ImageViews. Overriding it hands
     * the URL to ImageLoader instead of the default behaviour, which parses the value as a
     * resource id or else a URI.
     */
    class GridImageAdapter extends SimpleAdapter
    {
        public GridImageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }

        @Override
        public void setViewImage(ImageView v, String value)
        {
            imageLoader.displayImage(value,v);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow starts GridActivity with appState.homeMenu under the NEXT_MENU extra,
            // rather than only finishing this activity.
            case android.R.id.home:
                // Take me back to grid view
                Intent intentHome = new Intent(getApplicationContext(), GridActivity.class);
                intentHome.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
                startActivity(intentHome);

                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

}
