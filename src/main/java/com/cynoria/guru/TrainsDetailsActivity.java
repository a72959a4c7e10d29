/*
 * Shows one station picked on the station list, together with its live departures. onCreate takes
 * the row index and the serialized station list from the intent and fills the header from display
 * fields that the list screen wrote into that station. It then starts LoadTrainsTask, which
 * fetches departures by station code off the main thread and turns each one into a row of up to
 * four lines. Three buttons open a street view page, a route from the user in an external maps
 * app, and the station's web page. onDestroy cancels the task and dismisses its progress dialog.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TrainsDetailsActivity extends Activity {

	ActionBar actionBar;
	ConnectionDetector connectionDetector;
	Boolean connected = false;
	TextView nameView;
	TextView addressView;
	TextView countView;
	TextView distanceView;
	AlertDialogManager alertManager = new AlertDialogManager();

	TrainStationList stationList;
	TrainStation station;
	/**
	 * Written by the background task; it stays null when the request throws.
	 */
	TrainDetail trainDetails;
	ProgressDialog progressDialog;
	/**
	 * Kept so that onDestroy can cancel a load still in progress.
	 */
	LoadTrainsTask trainsTask;
	protected MyGuruApplication appState;
	ListView trainsListView;
	Button streetViewButton;
	Button routeButton;
	Button websiteButton;

	/**
	 * One map per departure, keyed by the KEY_TRAIN_LINE* names.
	 */
	ArrayList<HashMap<String, String>> trainRows;
	ListAdapter adapter;
	protected DisplayImageOptions options;
	public static String KEY_STATION_DETAIL_NAME = "station_detail_name";
	public static String KEY_STATION_DETAIL_ADDRESS = "station_detail_address";
	public static String KEY_STATION_DETAIL_COUNT = "station_detail_count";
	public static String KEY_STATION_DETAIL_DISTANCE = "station_detail_distance";
	public static String KEY_STATION_DETAIL_IMAGE = "station_detail_image";

	/**
	 * Four text lines per departure row; the fourth stays empty when no platform is known.
	 */
	public static String KEY_TRAIN_LINE1 = "train_line1";
	public static String KEY_TRAIN_LINE2 = "train_line2";
	public static String KEY_TRAIN_LINE3 = "train_line3";
	public static String KEY_TRAIN_LINE4 = "train_line4";

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trains_details);

		appState = ((MyGuruApplication) this.getApplication());

		appState.incrementAdCount();

		trainsListView = (ListView) findViewById(R.id.listTrainsView);
		trainRows = new ArrayList<HashMap<String, String>>();

		connectionDetector = new ConnectionDetector(getApplicationContext());
		connected = connectionDetector.isConnectingToInternet();

		// When offline, the main screen is started instead and none of the views below are filled.
		if (!connected) {
			Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
			Intent mainAct = new Intent(TrainsDetailsActivity.this,
					MainActivity.class);

			mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainAct);
		} else {

			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// Configure action bar
			actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);

			streetViewButton = (Button) findViewById(R.id.btn_show_station_street);
			routeButton = (Button) findViewById(R.id.btn_show_station_route);
			websiteButton = (Button) findViewById(R.id.btn_show_station_website);

			Intent i = getIntent();
			// Get station from listactivity
			int stationIndex = i.getIntExtra("com.cynoria.guru.TRAIN_STATION", -1);
			stationList = (TrainStationList) i
					.getSerializableExtra("station_places");
			if (stationIndex != -1) {
				station = stationList.stations.get(stationIndex);
			}
			nameView = (TextView) findViewById(R.id.station_detail_name);
			addressView = (TextView) findViewById(R.id.station_detail_address);
			countView = (TextView) findViewById(R.id.station_detail_count);
			distanceView = (TextView) findViewById(R.id.station_detail_distance);

			// vicinity, count and Distance are not part of the parsed response; they hold the text
			// the list screen wrote into the station before sending the list.
			nameView.setText(Html.fromHtml(station.name));
			addressView.setText(Html.fromHtml(station.vicinity));
			countView.setText(Html.fromHtml(station.count));
			distanceView.setText(Html.fromHtml(station.Distance));

			// A station named "Central" gives the title "  Central live trains".
			actionBar.setTitle("  " + station.name + " live trains");

			trainsTask = new LoadTrainsTask();
			// Started only after the header is filled; the task reads station.station_code in the
			// background.
			trainsTask.execute();

			streetViewButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Locale.US keeps the decimal point in %f, so coordinates read 51.500000
					// rather than 51,500000 on devices whose locale uses commas.
					String StreetViewURL = String
							.format(Locale.US, "https://www.google.com/maps/embed/v1/streetview?location=%f,%f&key=%s",
									station.latitude,
									station.longitude,
									"YOUR_API_KEY");

					Intent gridAct = new Intent(
							TrainsDetailsActivity.this.getApplicationContext(),
							WebActivity.class);
					gridAct.putExtra("com.cynoria.guru.LIST_LABEL", "Street view");
					gridAct.putExtra("com.cynoria.guru.NEXT_ACTION", "streetview");
					gridAct.putExtra("com.cynoria.guru.NEXTMENULOCATION", StreetViewURL);

					startActivity(gridAct);
				}
			});

			routeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// saddr is the user's current location and daddr is the station, both
					// formatted with Locale.US for the same reason as the street view URL.
					String uri = String
							.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
									appState.useLocation
											.getLatitude(),
									appState.useLocation
											.getLongitude(),
									station.latitude,
									station.longitude);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(uri));
					PackageManager pm = getPackageManager();
					// startActivity throws ActivityNotFoundException when no app handles the
					// intent, so the route opens only if at least one activity matches; otherwise
					// the tap does nothing.
					boolean isIntentSafe = (pm.queryIntentActivities(intent, 0)
							.size()) > 0 ? true : false;

					if (isIntentSafe) {
						startActivity(intent);
					}
				}
			});

			websiteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The page address is the station code appended to a fixed path.
					String Url = "http://m.nationalrail.co.uk/pj/stations/"
							+ station.station_code;

					Intent intent = new Intent(getApplicationContext(),
							WebActivity.class);

					intent.putExtra("com.cynoria.guru.NEXTMENULOCATION", Url);
					intent.putExtra("com.cynoria.guru.PLACE_NAME",
							"none");
					intent.putExtra("com.cynoria.guru.NEXT_ACTION", "url");
					intent.putExtra("com.cynoria.guru.LIST_LABEL","National Rail");
					startActivity(intent);
				}
			});

		}
	}

	@Override
	protected void onDestroy() {
		// A load still running ends with this screen, and its dialog goes with the window.
		if (trainsTask != null) trainsTask.cancel(true);
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// As on the list screen, Up opens the grid screen for the stored home menu.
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
	 * Retrieving train details in background thread
	 * */
	class LoadTrainsTask extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Assigned to the activity field so that onDestroy can dismiss it as well.
			progressDialog = new ProgressDialog(TrainsDetailsActivity.this);
			progressDialog.setMessage(Html
					.fromHtml("<b>Search</b><br/>Loading Train Arrivals..."));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * getting train details
		 * */
		protected String doInBackground(String... args) {
			// creating Places class object
			GooglePlaces googlePlaces = new GooglePlaces();

			try {
				// Any exception is only logged; trainDetails then stays null and the no-results
				// alert is shown.
				trainDetails = googlePlaces.trainsList(station.station_code);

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
			// dismiss the dialog after getting all train station details
			progressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {

					if (trainDetails != null) {
						// A null departures object or an empty departure list leaves the list
						// empty, with no alert.
						if (trainDetails.departures != null) {
							if (!trainDetails.departures.all.isEmpty()) {

								for (TrainInDetails.Details trd : trainDetails.departures.all) {

									String TrainOperator = null;

									// creating a new hashmap
									HashMap<String, String> trainrow = new HashMap<String, String>();

									// map the operator code to its display name
									for (int i = 0; Constants.TRAIN_OPERATOR_ID[i][1] != ""; i++) {
										// Column 1 holds an operator code and column 0 its display
										// name; when several rows match, the last one wins.
										if (Constants.TRAIN_OPERATOR_ID[i][1]
												.equals(trd.operator)) {
											TrainOperator = Constants.TRAIN_OPERATOR_ID[i][0];
										}
									}

									// An unmatched operator code is shown as it came.
									if (TrainOperator == null) {
										TrainOperator = trd.operator;
									}

									String line1 = "";
									String line2 = "";
									String line3 = "";
									String line4 = "";

									// A 10:15 departure from A to B gives "10:15 A to B".
									line1 = trd.aimed_departure_time + " "
											+ trd.origin_name + " to "
											+ trd.destination_name;

									if (trd.platform != null && !trd.platform.equals("")) {
										line2 = "Arriving at platform "
												+ trd.platform;
										line3 = "Operated by "
												+ TrainOperator;
										line4 = "Departure "
												+ trd.expected_departure_time
												+ "   Status: " + trd.status;
									} else {
										line2 = "Operated by " + TrainOperator;
										line3 = "Departure "
												+ trd.expected_departure_time
												+ "   Status: " + trd.status;
									}

									trainrow.put(KEY_TRAIN_LINE1, line1);
									trainrow.put(KEY_TRAIN_LINE2, line2);
									trainrow.put(KEY_TRAIN_LINE3, line3);
									trainrow.put(KEY_TRAIN_LINE4, line4);

									// adding HashList to ArrayList
									trainRows.add(trainrow);
								}

								// Bound once, after all departures have been converted; the key
								// and view-id arrays pair up by position.
								adapter = new SimpleAdapter(
										TrainsDetailsActivity.this,
										trainRows,
										R.layout.item_live_trains_list,
										new String[] { KEY_TRAIN_LINE1,
												KEY_TRAIN_LINE2,
												KEY_TRAIN_LINE3,
												KEY_TRAIN_LINE4, },

										new int[] { R.id.train_line1,

												R.id.train_line2,

												R.id.train_line3,

												R.id.train_line4, });

								trainsListView.setAdapter(adapter);

							}
						}
					} else {
						alertManager.showAlertDialog(
								TrainsDetailsActivity.this, "Train query",
								"No results found", false);
					}
				}
			});

		}

	}
}
