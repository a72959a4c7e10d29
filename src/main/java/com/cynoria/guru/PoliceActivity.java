/*
 * Shows the local police force and neighbourhood for the user's chosen location, with action
 * buttons and a map. If there is no Internet connection, onCreate shows a toast and starts
 * MainActivity; otherwise it wires up the buttons and starts PoliceLocateTask. That task runs the
 * lookups in the background and fills the shared policeApi object. When it finishes, refreshViews
 * turns that data into HTML text for the views and then calls refreshMap to draw the markers. The
 * click listeners read policeApi only when tapped, so what they do depends on what the task
 * managed to load.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class PoliceActivity extends Activity {

	/**
	 * Application-wide state: it supplies the search location (useLocation), the address details
	 * (geoDetails) and the home menu, and it receives the police ids found by the task.
	 */
	protected MyGuruApplication appState;
	ConnectionDetector connectionDetector;
	AlertDialogManager alertDialogManager = new AlertDialogManager();

	private GoogleMap map;
	ProgressDialog progressDialog;
	ActionBar actionBar;
	int count = 0;
	/**
	 * Filled on the background thread by PoliceLocateTask and read on the UI thread by
	 * refreshViews, refreshMap and the click listeners; force, teams and neighbourhood stay null
	 * until their lookups succeed.
	 */
	PoliceApi policeApi = new PoliceApi();
	Button callButton, routeButton, streetButton, websiteButton;
	Boolean connected = false;
	boolean loaded = false;
	/**
	 * Both come from the launching intent: Label becomes part of the analytics screen name, and
	 * ImageLocation is the image that refreshViews loads.
	 */
	protected String ImageLocation = "", Label = "";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Kept in a field because the layout listener in addMapMarkers builds the bounds after that
	 * method has returned.
	 */
	LatLngBounds.Builder boundsBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_police);

		appState = ((MyGuruApplication) this.getApplication());
	    appState.incrementAdCount();
		
		connectionDetector = new ConnectionDetector(getApplicationContext()); 

		// Check if Internet present
		connected = connectionDetector.isConnectingToInternet();
		// When offline, every step in the else branch is skipped, including starting the task, so
		// the action bar, buttons and listeners are never set up.
		if (!connected) {
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			Intent i2 = new Intent(PoliceActivity.this, MainActivity.class);
			// If MainActivity is already in the back stack, the activities above it are removed
			// rather than a new copy being stacked.
			i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i2);
		}
		else
		{
			actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);

			callButton = (Button) findViewById(R.id.btn_show_call);
			routeButton = (Button) findViewById(R.id.btn_show_route);
			websiteButton = (Button) findViewById(R.id.btn_show_website);
			streetButton = (Button) findViewById(R.id.btn_show_street);
			
			// Both buttons start disabled; refreshViews enables the call button once it finds a
			// force telephone number.
			streetButton.setClickable(false);
			streetButton.setEnabled(false);

			callButton.setClickable(false);
			callButton.setEnabled(false);

			// Read the list label and image location passed by the previous activity.
			Intent intent = getIntent();
			Label = intent.getStringExtra("com.cynoria.guru.LIST_LABEL");
			ImageLocation = intent.getStringExtra("com.cynoria.guru.IMAGE");

			// Obtain the shared Tracker instance
			Tracker tracker = ((MyGuruApplication) getApplication()).getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
			// Set screen name.
			tracker.setScreenName("a.Police." + Label);
			// Send a screen view.
			tracker.send(new HitBuilders.ScreenViewBuilder().build());

			// The listeners below are attached right after the task starts, and each one checks
			// policeApi only when clicked, so they work whether or not the task has finished.
			new PoliceLocateTask().execute();

			streetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens Street View at the first location in the neighbourhood's location
					// list; its latitude and longitude strings are inserted into the URL exactly
					// as received.
					if (!policeApi.neighbourhood.locations.get(0).latitude.equals("")
							&& !policeApi.neighbourhood.locations.get(0).longitude.equals("")) {
						Uri streetView = Uri.parse(String.format("http://maps.google.com/maps?q=&layer=c&cbll=%s,%s&cbp=11,0,0,0,0",
								policeApi.neighbourhood.locations.get(0).latitude, policeApi.neighbourhood.locations.get(0).longitude));
						Intent streetIntent = new Intent(Intent.ACTION_VIEW, streetView);
						// Starts the intent only if some installed app can handle it, which avoids
						// ActivityNotFoundException.
						boolean isIntentSafe = getPackageManager().queryIntentActivities(streetIntent, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(streetIntent);
						}
					}
				}

			});

			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing if the force lookup failed or hasn't finished yet.
					if (policeApi.force == null) return;
					// Uses the force number, the same one refreshViews shows in the phone text.
					final Uri call = Uri.parse("tel:" + policeApi.force.telephone);
					AlertDialog.Builder builder = new AlertDialog.Builder(PoliceActivity.this);
					builder.setTitle("Call local police?");
					builder.setMessage("Click yes to call!")
							.setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									// ACTION_DIAL opens the dialer with the number filled in and
									// leaves the user to place the call, so no call permission is
									// needed.
									Intent callIntent = new Intent(Intent.ACTION_DIAL, call);
									boolean isIntentSafe = getPackageManager().queryIntentActivities(callIntent, 0).size() > 0;
									if (isIntentSafe) {
										startActivity(callIntent);
									}
									dialog.cancel();
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			routeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (policeApi.neighbourhood != null && !policeApi.neighbourhood.locations.get(0).latitude.equals("")
							&& !policeApi.neighbourhood.locations.get(0).longitude.equals("")) {
						// Locale.US keeps a dot as the decimal separator for %f; for example,
						// latitude 51.5 is written as "51.500000", never "51,500000". The route
						// runs from the user's location (saddr) to the station (daddr).
						Uri route = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%s,%s", appState.useLocation.getLatitude(), appState.useLocation.getLongitude(),
								policeApi.neighbourhood.locations.get(0).latitude, policeApi.neighbourhood.locations.get(0).longitude));
						Intent navIntent = new Intent(Intent.ACTION_VIEW, route);
						boolean isIntentSafe = getPackageManager().queryIntentActivities(navIntent, 0).size() > 0;
						if (isIntentSafe) {
								startActivity(navIntent);
						}
					}
				}
			});

			websiteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns if there is no neighbourhood or it has no links; otherwise the first
					// link is opened.
					if (policeApi.neighbourhood == null || policeApi.neighbourhood.links == null || policeApi.neighbourhood.links.isEmpty()) return;
					final String url = policeApi.neighbourhood.links.get(0).url;
					// Opens the link inside WebActivity: the URL is passed both as the page to
					// load and as its label, and NEXT_ACTION is set to "url".
					Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
					intent3.putExtra("com.cynoria.guru.NEXTMENULOCATION", url);
					intent3.putExtra("com.cynoria.guru.PLACE_NAME", "none");
					intent3.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
					intent3.putExtra("com.cynoria.guru.LIST_LABEL", url);
					startActivity(intent3);
				}
			});
		}
	}

	/**
	 * Looks up the GoogleMap from the fragment only while map is still null, so if getMap returns
	 * null the lookup is tried again on the next call.
	 */
	private void refreshMap() {
		if (map == null)
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.police_detailmap)).getMap();
		// The markers need the neighbourhood's centre, so nothing is drawn without it.
		if (map != null && policeApi.neighbourhood != null) {
			// Clearing first means repeated refreshes don't pile up duplicate markers.
			map.clear();

			addMapMarkers();
		}
	}

	/**
	 * Adds a station marker when the first location has coordinates, plus a marker for the user.
	 * The camera bounds cover the station, the neighbourhood centre and the user. Because the
	 * centre and the user are always included, the builder never has zero points, and build()
	 * never throws for that reason.
	 */
	private void addMapMarkers() {
		boundsBuilder = LatLngBounds.builder();

		// The centre coordinates arrive as strings; parseDouble throws if either one is null or
		// not numeric.
		LatLng centre = new LatLng(Double.parseDouble(policeApi.neighbourhood.centre.latitude), Double
				.parseDouble(policeApi.neighbourhood.centre.longitude));
		LatLng user = new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());

		// With no usable station coordinates, this branch leaves out the station marker and keeps
		// the station out of the bounds.
		if (policeApi.neighbourhood.locations.isEmpty() || policeApi.neighbourhood.locations.get(0).latitude == null
				|| policeApi.neighbourhood.locations.get(0).latitude.equals("") || policeApi.neighbourhood.locations.get(0).longitude == null
				|| policeApi.neighbourhood.locations.get(0).longitude.equals("")) {

		} else {
			LatLng station = new LatLng(Double.parseDouble(policeApi.neighbourhood.locations.get(0).latitude),
					Double.parseDouble(policeApi.neighbourhood.locations.get(0).longitude));
			boundsBuilder = boundsBuilder.include(station);
			map.addMarker(new MarkerOptions().position(station).title(policeApi.neighbourhood.locations.get(0).type)
					.snippet(policeApi.neighbourhood.name).icon(BitmapDescriptorFactory.fromResource(Constants.MAP_LETTERS_ID[25])));
		}
		boundsBuilder = boundsBuilder.include(centre);
		boundsBuilder = boundsBuilder.include(user);

		// Add a marker for the user's location or search point
		map.addMarker(new MarkerOptions().position(new LatLng(appState.useLocation.getLatitude(), appState.useLocation.getLongitude())).title("Your location or search point")
				.snippet(appState.geoDetails.formatted_address));

		final View mapView = getFragmentManager().findFragmentById(R.id.police_detailmap).getView();

		// newLatLngBounds can only be used once the map view has a size, so the camera move waits
		// for the first layout pass. The 50 is the padding in pixels around the bounds.
		if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
			// Fit the camera to the markers once the map view has been laid out
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					LatLngBounds bounds = boundsBuilder.build();
					// The listener removes itself, so the camera is fitted once and later layout
					// passes don't snap it back.
					mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
			});
		}
	}

	/**
	 * Must run on the UI thread. Every text starts empty, so a view whose data is missing is
	 * cleared. The texts are rendered with Html.fromHtml, which is why newlines become <br> and
	 * labels are wrapped in <b>.
	 */
	void refreshViews() {
		String forceName = "", forceDesc = "", neighbourhood = "", phoneText = "", addressText = "", popu = "";
		String teamText, eventsText;

		if (policeApi.neighbourhood != null) {
			// Uses the same test for usable station coordinates as addMapMarkers, so the route
			// button is disabled exactly when no station marker is drawn.
			if (policeApi.neighbourhood.locations.isEmpty() || policeApi.neighbourhood.locations.get(0).latitude == null
					|| policeApi.neighbourhood.locations.get(0).latitude.equals("") || policeApi.neighbourhood.locations.get(0).longitude == null
					|| policeApi.neighbourhood.locations.get(0).longitude.equals("")) {
				// No usable station coordinates, so disable the route button.
				routeButton.setClickable(false);
				routeButton.setEnabled(false);
			}
		}

		ImageView placeImg = (ImageView) findViewById(R.id.police_image);

		TextView force = (TextView) findViewById(R.id.police_force);
		TextView name = (TextView) findViewById(R.id.police_neighbourhood);
		TextView addressView = (TextView) findViewById(R.id.police_address);
		TextView phoneView = (TextView) findViewById(R.id.police_phone);
		TextView populationView = (TextView) findViewById(R.id.police_population);
		TextView descriptionView = (TextView) findViewById(R.id.police_description);
		TextView team = (TextView) findViewById(R.id.police_team);
		TextView events = (TextView) findViewById(R.id.police_event);
		TextView forces = (TextView) findViewById(R.id.police_force_desc);

		forceName = policeApi.force != null ? policeApi.force.name : "";
		if (policeApi.neighbourhood != null) {
			neighbourhood = "<b>Area </b> " + policeApi.neighbourhood.name;
			// The description falls back from the neighbourhood's own text, to the force's text,
			// to "No description".
			if (policeApi.neighbourhood.description != null) {
				forceDesc = "<b>About the neighbourhood</b> " + policeApi.neighbourhood.description;
			} else if (policeApi.force != null && policeApi.force.description != null) {
				forceDesc = "<b>About the neighbourhood</b> " + policeApi.force.description;
			} else {
				forceDesc = "<b>About the neighbourhood</b> " + "No description";
			}
			// A population of "0" counts as missing, so it shows "Not provided".
			if (policeApi.neighbourhood.population != null && !policeApi.neighbourhood.population.equals("0")) {
				popu = "<b>Population</b> " + policeApi.neighbourhood.population;
			} else {
				popu = "<b>Population</b> " + "Not provided";
			}
			// This branch only enables the call button; the text it sets is always overwritten by
			// the force branch below.
			if (policeApi.neighbourhood.contact_details.telephone != null) {
				phoneText = "<b>Tel: </b> " + policeApi.neighbourhood.contact_details.telephone;
				// Enable the call button.
				callButton.setClickable(true);
				callButton.setEnabled(true);
			}
			// The shown number is always the force's one
			if (policeApi.force != null && policeApi.force.telephone != null) {
				phoneText = "<b>Tel: </b> " + policeApi.force.telephone;
				// Enable the call button.
				callButton.setClickable(true);
				callButton.setEnabled(true);
			} else {
				phoneText = "<b>Tel: </b> " + "Not provided";
			}
			// Takes the first location whose address is not null; for example, "1 High St\nTown"
			// becomes "1 High St<br>Town".
			if (policeApi.neighbourhood.locations != null && !policeApi.neighbourhood.locations.isEmpty()) {
				for (PoliceApi.Neighbourhood.Locations eachValue : policeApi.neighbourhood.locations) {
					if (eachValue.address != null) {
						// The first non-null address, with newlines turned into <br> for
						// Html.fromHtml.
						addressText = "" + eachValue.address.replaceAll("\n", "<br>");
						break;
					}
				}
			}
		}

		// Builds a header, the neighbourhood email if there is one, then each member as "<br>rank
		// name<br>bio<br>", skipping a null name or bio.
		if (policeApi.teams != null && !(policeApi.teams.length == 0)) {
			int teams = policeApi.teams.length;
			teamText = "";
			if (policeApi.neighbourhood != null && policeApi.neighbourhood.contact_details.email != null) {
				teamText += "<b>Meet the team</b><br>" + policeApi.neighbourhood.contact_details.email + "<br>";
			} else {
				teamText += "<b>Meet the team</b><br>" + "<br>";
			}
			for (int i = 0; i < teams; i++) {
				teamText += "<br>" + policeApi.teams[i].rank + " ";
				if (policeApi.teams[i].name != null) {
					teamText += policeApi.teams[i].name + "<br>";
				}
				if (policeApi.teams[i].bio != null) {
					teamText += policeApi.teams[i].bio + "<br>";
				}
				// The <p> tags are removed from the whole text built so far, on every pass; for
				// example, a bio of "<p>Hi</p>" ends up as "Hi<br>".
				teamText = teamText.replaceAll("<p>", "").replaceAll("</p>", "");
			}
		} else {
			teamText = "";
		}

		// Each event adds its title, then its description and address when they are non-empty,
		// then its start date.
		if (policeApi.events != null && !(policeApi.events.length == 0)) {
			int eventSize = policeApi.events.length;
			eventsText = "";
			eventsText += "<b>Local Meetings</b><br>";
			for (int i = 0; i < eventSize; i++) {
				eventsText += policeApi.events[i].title + "<br>";
				if (policeApi.events[i].description != null && !policeApi.events[i].description.equals("")) {
					eventsText += policeApi.events[i].description + "<br>";
				}
				if (policeApi.events[i].address != null && !policeApi.events[i].address.equals("")) {
					eventsText += policeApi.events[i].address + "<br>";
				}
				if (policeApi.events[i].start_date != null) {
					// The 'T' between date and time becomes a space. Because policeApi itself is
					// updated, later refreshes find no 'T' and change nothing.
					policeApi.events[i].start_date = policeApi.events[i].start_date.replaceAll("T", " ");
					eventsText += policeApi.events[i].start_date;
				}
			}
		} else {
			eventsText = "";
		}

		// The shared ImageLoader loads the image into the view asynchronously.
		imageLoader.displayImage(ImageLocation, placeImg);

		force.setText(Html.fromHtml(forceName));
		name.setText(Html.fromHtml(neighbourhood));
		addressView.setText(Html.fromHtml(addressText));
		phoneView.setText(Html.fromHtml(phoneText));
		populationView.setText(Html.fromHtml(popu));
		descriptionView.setText(Html.fromHtml(forceDesc));
		team.setText(Html.fromHtml(teamText));
		events.setText(Html.fromHtml(eventsText));
		forces.setText(Html.fromHtml(""));
		
		actionBar.setTitle("  Local Police");

		// The map is drawn last, once policeApi has finished loading.
		refreshMap();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up goes to GridActivity with the application's homeMenu, and returning true marks the
		// selection as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				Intent intent = new Intent(this.getApplicationContext(), GridActivity.class);
				intent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the lookups off the UI thread and shows a blocking progress dialog while they run. Its
	 * result is always null; locate is set in doInBackground and read in onDataReady.
	 */
	class PoliceLocateTask extends AsyncTask<String, String, String> {
		PoliceApi.Locate locate = null;

		@Override
		protected String doInBackground(String... args) {

			GooglePlaces googlePlaces = new GooglePlaces();

			try {
				// Each request has its own try block, so a failure leaves only its own field unset
				// and the rest still load.
				locate = googlePlaces.locatePolice(appState.useLocation.getLatitude(), appState.useLocation.getLongitude());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (locate != null) {
				// The found ids are saved in appState.geoDetails and reused for the four requests
				// below.
				appState.geoDetails.policeForce = locate.force;
				appState.geoDetails.neighbourhood = locate.neighbourhood;
				try {
					policeApi.teams = googlePlaces.getPoliceTeam(appState.geoDetails.policeForce, appState.geoDetails.neighbourhood);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					policeApi.events = googlePlaces.getPoliceEvents(appState.geoDetails.policeForce, appState.geoDetails.neighbourhood);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					policeApi.neighbourhood = googlePlaces.getPoliceNeighbourhood(appState.geoDetails.policeForce, appState.geoDetails.neighbourhood);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					policeApi.force = googlePlaces.getPoliceForce(appState.geoDetails.policeForce);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Returning null means onPostExecute and onDataReady always receive null.
			return null;
		}

		// before starting background thread Show Progress Bar Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can't be cancelled by the user; it stays up until onDataReady dismisses
			// it.
			progressDialog = new ProgressDialog(PoliceActivity.this);
			progressDialog.setMessage("Loading police force profile ...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// after completing background task
		@Override
		protected void onPostExecute(String file_url) {
			onDataReady(file_url);
		}

		/**
		 * Called from onPostExecute, which is already on the UI thread, so runOnUiThread runs the
		 * Runnable straight away.
		 */
		protected void onDataReady(String placesJSON) {
			progressDialog.dismiss();
			PoliceActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If the locate lookup failed, the dialog is closed but the views and map stay
					// as they were.
					if (locate != null) {
						
						if (policeApi.neighbourhood != null) {
						}
						refreshViews();
					}
				}
			});
		}
	}
}
