/*
 * Lists train stations near the app's current location and hands them on to a map screen and a
 * details screen. LoadStationsTask fetches the station list off the main thread into the shared
 * stationList field. Then, on the main thread, it stores each station's straight-line distance
 * from the user and calls loadStations. loadStations reverse-geocodes every station, writes
 * display text back into the TrainStation objects, builds one list row and one numbered map point
 * per station, and binds the rows to the ListView. The map button and row taps send stationList
 * (and mapList) onward as intent extras.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrainListActivity extends Activity {

	ActionBar actionBar;
	ConnectionDetector connectionDetector;
	Boolean connected = false;
	AlertDialogManager alertManager = new AlertDialogManager();

	Location userLocation;
	/**
	 * Filled by the background task and null if the request failed. Its stations carry the
	 * distance, vicinity, Distance and count values written here, which the details screen reads.
	 */
	TrainStationList stationList;
	ProgressDialog progressDialog;
	protected MyGuruApplication appState;
	ListView stationsListView;
	/**
	 * One row per station, in the same order as stationList.stations, keyed by the KEY_STATION_*
	 * names below.
	 */
	ArrayList<HashMap<String, String>> stationMaps;
	ListAdapter adapter;
	/**
	 * Numbered map points built alongside the rows, sent to the map screen as the "map_places"
	 * extra.
	 */
	ListMap mapList;

	/**
	 * The KEY_STATION_* values are both the row-map keys and, in the same order, the columns the
	 * adapter in loadStations binds to the row's view ids.
	 */
	public static String KEY_STATION_NAME = "station_name";

	public static String KEY_STATION_VICINITY = "station_vicinity";
	public static String KEY_STATION_COUNT = "station_count";
	public static String KEY_STATION_DISTANCE = "station_distance";
	public static String KEY_STATION_CODE = "station_code";
	public static String KEY_STATION_TYPE = "station_type";
	public static String KEY_STATION_IMAGE = "station_image";
	Button showMapButton;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Read from the launching intent: Label becomes the action-bar title and part of the analytics
	 * screen name, and ImageLocation is passed on to the map screen.
	 */
	protected String Label = "";
	protected String PlaceName = "";
	protected String ImageLocation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_list);

		// Configure action bar
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		showMapButton = (Button) findViewById(R.id.btn_train_show_map);
		stationMaps = new ArrayList<HashMap<String, String>>();

		appState = ((MyGuruApplication) this.getApplication());
		appState.incrementAdCount();

		connectionDetector = new ConnectionDetector(getApplicationContext());
		connected = connectionDetector.isConnectingToInternet();

		Intent intent1 = getIntent();
		Label = intent1.getStringExtra("com.cynoria.guru.LIST_LABEL");
		PlaceName = intent1.getStringExtra("com.cynoria.guru.PLACE_NAME");
		ImageLocation = intent1.getStringExtra("com.cynoria.guru.IMAGE");

		actionBar.setTitle("  " + Label);

		// Get a tracker.
		Tracker tracker = ((MyGuruApplication) getApplication())
				.getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
		// For a Label of "Stations" the screen name sent is "a.TrainList.Stations".
		tracker.setScreenName("a.TrainList." + Label);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Without a connection the main screen is started with CLEAR_TOP, and no task or listeners
		// are set up here.
		if (!connected) {
			// Internet Connection is not present
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			Intent mainAct = new Intent(TrainListActivity.this,
					MainActivity.class);

			mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainAct);
		} else {
			userLocation = appState.useLocation.getLocation();

			stationsListView = (ListView) findViewById(R.id.listStationsView);

			// The task runs asynchronously, so the listeners below are registered at once, while
			// stationList and mapList are filled only when the task finishes.
			new LoadStationsTask().execute();

			showMapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							OnMapActivity.class);
					// Sending user current geo location
					intent.putExtra(
							"user_latitude",
							Double.toString(appState.useLocation.getLatitude()));
					intent.putExtra(
							"user_longitude",
							Double.toString(appState.useLocation
									.getLongitude()));
					intent.putExtra("com.cynoria.guru.LIST_LABEL", Label);
					intent.putExtra("com.cynoria.guru.NEXT_ACTION", "TRAINMAP");
					intent.putExtra("com.cynoria.guru.FROM", "stationlist");
					intent.putExtra("com.cynoria.guru.IMAGE", ImageLocation);

					// The map screen gets both the prepared numbered points and the full station
					// list.
					intent.putExtra("map_places", mapList);
					intent.putExtra("station_places", stationList);
					startActivity(intent);
				}
			});

			// On listview row click listener
			stationsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// getting values from selected ListItem
							Intent intent = new Intent(
									getApplicationContext(),
									TrainsDetailsActivity.class);
							// position indexes stationList.stations directly, because loadStations
							// adds exactly one row per station in list order; the details screen
							// looks the station up by this index in the list sent with it.
							intent.putExtra("com.cynoria.guru.TRAIN_STATION", position);
							intent.putExtra("station_places",
									stationList);
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Showing train stations in the list
	 * */
	void loadStations() {

		// Builds rows and map points from stationList on the main thread; it is called only from
		// the task's onPostExecute, after every station's distance field has been set.
		String state = "";
		String stateName = "";
		// The numbering shown in each row and stored in s.count starts at 1, matching the marker
		// icon slot stationIndex + 1.
		int mapCount = 1;

		HashMap<String, String> map;
		mapList = new ListMap();

		// Incremented at the top of each pass, so the first station gets 0. The marker is taken
		// from index + 1, so MAP_NUMBERS_ID needs one more entry than there are stations.
		int stationIndex = -1;

		for (TrainStation s : stationList.stations) {

			double distance = 0;

			double slat = s.latitude;
			double slng = s.longitude;

			// s.distance holds metres from Location.distanceBetween; for example, 3220 m becomes
			// 3.22 km here.
			distance = s.distance / 1000.0f;

			stationIndex++;

			// Convert lat/lng to an address; a failed lookup leaves this station's address empty.
			stateName = "";
			state = "";
			Geocoder geocoder;
			List<Address> addresses = null;

			if (Geocoder.isPresent()) {
				geocoder = new Geocoder(this, Locale.getDefault());
				try {

					addresses = geocoder.getFromLocation(slat, slng, 1);

					if (addresses != null) {
						if (addresses.size() > 0) {
							Address address = addresses.get(0);
							if (address != null) {
								stateName = address.getAddressLine(0);
								state = address.getAddressLine(1);
							}
						}
					}
				} catch (IOException e) {
					// A failed lookup is only logged; the station keeps empty address parts and
					// gets the fallback text below.
					e.printStackTrace();
				}
			}

			// creating a new hashmap
			map = new HashMap<String, String>();

			if (s.name != null) {
				map.put(KEY_STATION_NAME, s.name);
			}

			if (s.station_code != null) {
				map.put(KEY_STATION_CODE, " Station code: " + s.station_code);
			}

			if (s.mode != null) {
				map.put(KEY_STATION_TYPE, " Station type: " + s.mode);
			}

			// adding stateName to marker info windows
			String temp = "";
			// An empty first line yields the fixed fallback message; a non-empty second line is
			// then appended after a comma, so lines "A" and "B" give "A,B".
			if (stateName != null && !stateName.equals("")) {
				temp += stateName;
			} else {
				temp = "You may need to restart your phone.";
			}
			// adding state to marker info windows
			if (state != null) {
				if (!(state.equals(""))) {
					temp = temp + "," + state;
				}
			}

			// Written back into the station so that the details and map screens, which receive
			// stationList, show the same text.
			s.vicinity = temp;
			map.put(KEY_STATION_VICINITY, s.vicinity);

			s.count = Integer.toString(mapCount);
			map.put(KEY_STATION_COUNT, Integer.toString(mapCount++));

			// A distanceUnit of 1 selects miles by dividing km by 1.61, so 3.22 km gives "2.00
			// miles"; any other value gives "3.22 km".
			if (appState.preferences.distanceUnit == 1) {
				s.Distance = String.format("%.2f", distance / 1.61f) + " miles";
			} else {
				s.Distance = String.format("%.2f", distance) + " km";
			}

			map.put(KEY_STATION_DISTANCE, s.Distance);

			map.put(KEY_STATION_IMAGE, "assets://images/train_station.png");

			PlotPoint mapPoint = new PlotPoint();

			if (mapPoint != null) {
				mapPoint.latitude = slat;
				mapPoint.longitude = slng;
				mapPoint.title = s.name;
				mapPoint.snippet = temp;
				// mapOrder is 0-based while the icon comes from the next slot, so the first
				// station (count 1) shows MAP_NUMBERS_ID[1].
				mapPoint.mapOrder = stationIndex;
				mapPoint.imageUrl = "assets://images/train_station.png";
				mapPoint.iconResource = Constants.MAP_NUMBERS_ID[stationIndex + 1];

				// mapList is new for this call, and its items list is created on first use.
				if (mapList != null) {
					if (mapList.items != null) {
						mapList.items.add(mapPoint);
					} else {
						mapList.items = new ArrayList<PlotPoint>();
						mapList.items.add(mapPoint);
					}

				}
			}

			// adding HashList to ArrayList
			stationMaps.add(map);
		}

		// The from and to arrays pair up by position, so their orders must stay aligned.
		adapter = new StationAdapter(this, stationMaps,
				R.layout.item_train_list, new String[] { KEY_STATION_NAME,
						KEY_STATION_VICINITY, KEY_STATION_COUNT,
						KEY_STATION_DISTANCE, KEY_STATION_CODE,
						KEY_STATION_TYPE, KEY_STATION_IMAGE },

				new int[] { R.id.station_name, R.id.station_vicinity,
						R.id.station_count, R.id.station_distance,
						R.id.station_code, R.id.station_type,
						R.id.station_image });

		stationsListView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button opens the grid screen for the application's stored home menu instead of
		// finishing this screen.
		case android.R.id.home:
			Intent gridAct = new Intent(getApplicationContext(),
					GridActivity.class);
			gridAct.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
			startActivity(gridAct);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Background list of nearby train stations
	 * */
	class LoadStationsTask extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(TrainListActivity.this);
			progressDialog.setMessage(Html
					.fromHtml("<b>Search</b><br/>Loading Train Stations..."));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * getting train stations
		 * */
		protected String doInBackground(String... args) {
			// creating Places class object
			GooglePlaces googlePlaces = new GooglePlaces();

			try {

				// Any exception is only logged, leaving stationList null so that onPostExecute
				// shows the no-results alert.
				stationList = googlePlaces.trainStationsList(
						appState.useLocation.getLatitude(),
						appState.useLocation.getLongitude());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog and show
		 * the data in UI
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all train stations
			progressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {

					// A response whose stations list is null shows neither rows nor the alert.
					if (stationList != null) {
						if (stationList.stations != null) {

							double dist = 0;
							// distanceBetween writes the distance in metres into element 0; later
							// elements receive bearings.
							float dist_result[] = new float[10];

							int return_order = 0;

							for (TrainStation s : stationList.stations) {

								double slat = s.latitude;
								double slng = s.longitude;

								Location.distanceBetween(
										appState.useLocation
												.getLatitude(),
										appState.useLocation
												.getLongitude(), slat, slng,
										dist_result);
								dist = (double) (dist_result[0]);

								s.distance = (float) dist;
								// return_order records each station's position in the response,
								// starting at 0.
								s.return_order = return_order++;
							}

							// Show the stations on the listview
							loadStations();
						}
					} else {

						alertManager
						.showAlertDialog(TrainListActivity.this,
								"Station query",
								"No results found", false);

					}
				}
			});
		}
	}

	class StationAdapter extends SimpleAdapter {
		public StationAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {

			super(context, data, resource, from, to);

		}

		@Override
		public void setViewImage(ImageView image, String value) {
			imageLoader.displayImage(value, image);
		}
	}

}
