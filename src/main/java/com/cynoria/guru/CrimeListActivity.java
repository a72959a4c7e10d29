/*
 * Shows crimes recorded near a latitude and longitude passed in the starting intent, as an
 * expandable list with one group per crime category. onCreate reads the coordinates, returns to
 * the main screen when offline, and otherwise starts CrimeFetchTask. The task fetches the
 * available dates in the background and collects up to three dates' crimes into crimesByCategory.
 * Once the task finishes on the UI thread, populateList turns that map into group labels and child
 * strings for the adapter.
 */
package com.cynoria.guru;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *loads the crimes in the vicinity of the location passed in, grouped by category
 **/

public class CrimeListActivity extends Activity {

    ExpandableListView expandableListView;
    ExpandableListAdapter adapter;
    List<String> groupNames;
    HashMap<String, List<String>> childrenByGroup;
    ConnectionDetector connectionDetector;
    Boolean connected = false;
    ProgressDialog progressDialog;
    ActionBar actionBar;
    AlertDialogManager alertDialogManager = new AlertDialogManager();
    PoliceApi policeApi = new PoliceApi();
    protected MyGuruApplication appState;
    double longitude;
    double latitude;
    /**
     * Filled only by the background task and read by populateList after the task finishes; crimes
     * from all fetched dates accumulate under their category id.
     */
    HashMap<String, ArrayList<PoliceApi.StreetCrime>> crimesByCategory = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crime_list);

        actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent mapIntent = getIntent();
        // A missing extra gives 0, so the search would then run at latitude 0, longitude 0.
        longitude = mapIntent.getDoubleExtra("com.cynoria.guru.LONGITUDE", 0);
        latitude = mapIntent.getDoubleExtra("com.cynoria.guru.LATITUDE", 0);

        appState = (MyGuruApplication) getApplication();
        // Counts this screen toward the application's ad counter before the connection check, so
        // it is counted even when offline.
        appState.incrementAdCount();


        expandableListView  = (ExpandableListView) findViewById(R.id.lvExp);

        //checks for the internet access
        connectionDetector = new ConnectionDetector(getApplicationContext());
        connected = connectionDetector.isConnectingToInternet();
        // Check for internet connetcion
        if (!connected) {
            // Internet Connection is not present
            Toast.makeText(getApplicationContext(), "Please connect to working Internet connection", Toast.LENGTH_LONG).show();
            // stop executing code by return
            Intent intent = new Intent(CrimeListActivity.this, MainActivity.class);
            // set the new task and clear flags
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Setup stops here, so when offline no fetch is started and no list listeners are set.
            return;
        }

        Tracker tracker = ((MyGuruApplication) getApplication())
                .getTracker(MyGuruApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("a.CrimeList.");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        new CrimeFetchTask().execute();

        // Returning false from the click handlers leaves expanding, collapsing and child clicks to
        // the list's default handling.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition,
                                        long id) {
                return false;
            }
        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }

        });


        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }

        });


        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition,
                                        long id) {
                return false;
            }
        });

    }

    /**
     * Runs the network calls off the UI thread and shows a progress dialog while they run;
     * doInBackground always returns null.
     */
    class CrimeFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CrimeListActivity.this);
            progressDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Crimes..."));
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it before onCrimesFetched does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // getting JSON string from URL
            GooglePlaces googlePlaces = new GooglePlaces();
            try {
                // An exception while fetching the dates is caught by the outer catch before any
                // crimes are added, so the list later shows the no-results group.
                policeApi.availabilities = googlePlaces.getAvailabilityCrimes();
                int len = policeApi.availabilities.length;

                // do not access more than 3
                int date;
                if (policeApi.availabilities != null) {
                    // Dates are taken in array order, and the loop also stops at the first entry
                    // whose date is null; with five dates it reads indexes 0, 1 and 2.
                    for (date = 0; date < len && date < 3 && policeApi.availabilities[date].date != null; date++) {
                        // A failed fetch for one date is logged, adds nothing, and the loop moves
                        // on to the next date.
                        policeApi.streetCrimes = new PoliceApi.StreetCrime[0];
                        try {
                            policeApi.streetCrimes = googlePlaces.getLocalCrimes(policeApi.availabilities[date].date,latitude,longitude);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (policeApi.streetCrimes.length != 0) {
                            for(PoliceApi.StreetCrime sc: policeApi.streetCrimes) {
                                // Groups by the raw category id; the first crime of a category
                                // creates its list.
                                if(crimesByCategory.containsKey(sc.category)) {
                                    crimesByCategory.get(sc.category).add(sc);
                                } else {
                                    ArrayList<PoliceApi.StreetCrime> crimes = new ArrayList<>();
                                    crimes.add(sc);
                                    crimesByCategory.put(sc.category, crimes);
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onCrimesFetched(result);
        }

        protected void onCrimesFetched(String file_url) {
            progressDialog.dismiss();
            // onPostExecute already runs on the UI thread, where runOnUiThread runs the Runnable
            // at once, so the dialog is dismissed before the list is built.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateList();
                }
            });
        }
    }

    /**
     * Rebuilds groupNames and childrenByGroup from scratch and hands them to a new adapter. Groups
     * follow the HashMap's key order, which is not sorted.
     */
    private void populateList() {

        boolean someCrimesToDisplay = false;
        groupNames = new ArrayList<>();
        childrenByGroup = new HashMap<>();
        for(String crimeCategoryId: crimesByCategory.keySet()) {

            ArrayList<PoliceApi.StreetCrime> crimes = crimesByCategory.get(crimeCategoryId);


            List<String> children = new ArrayList<>();
            // Stays empty when no row matches; the children are then stored under the empty label
            // without a group name being added.
            String groupLabel = "";
            // Finds the display label for a category id by scanning Constants.CRIME_ID up to its
            // terminating row, where each row holds the label first and the id second.
            for(int i=0; Constants.CRIME_ID[i][1]!=""; i++)
            {
                if (Constants.CRIME_ID[i][1].equals(crimeCategoryId))
                {
                    groupLabel = Constants.CRIME_ID[i][0];
                    groupNames.add(groupLabel);
                    break;
                }
            }

            for (PoliceApi.StreetCrime streetCrime: crimes) {
                // Each child reads as month and street name; when an outcome category exists, a
                // second line gives the outcome date and category.
                String childLabel = streetCrime.month +" "+streetCrime.location.street.name;
                if (streetCrime.outcome_status != null && streetCrime.outcome_status.category != null) {
                    childLabel = childLabel + "\nOutcome at " +
                            streetCrime.outcome_status.date + " "+
                            streetCrime.outcome_status.category;
                }
                children.add(childLabel);
                // Set once per crime, so the placeholder is added only when no crime was fetched
                // at all.
                someCrimesToDisplay = true;
            }
            childrenByGroup.put(groupLabel, children);
        }
        if (!someCrimesToDisplay) {
            List<String> child = new ArrayList<>();
            String childText="No crimes recorded";
            child.add(childText);
            // A placeholder group with a single child, so the list is never blank.
            groupNames.add("NO RESULTS FOUND");
            childrenByGroup.put("NO RESULTS FOUND",child);
        }

        adapter = new ExpandableListAdapter(CrimeListActivity.this, groupNames, childrenByGroup);
        expandableListView.setAdapter(adapter);
    }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    Intent upIntent = new Intent (getApplicationContext(), GridActivity.class);
                    // Returns to the grid screen, passing the application's stored home menu as
                    // the menu to show.
                    upIntent.putExtra("com.cynoria.guru.NEXT_MENU", appState.homeMenu);
                    startActivity(upIntent);
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }
}
