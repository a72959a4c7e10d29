/*
 * Application subclass that holds state shared by all screens: menus, place details, place and
 * advert lists, image maps, device details, the current location and geocoding results. onCreate
 * loads image URLs and icon names from Constants, sets up the global ImageLoader, writes a
 * starting location file chosen by the device's country if none exists, and preloads an
 * interstitial ad when the flavour shows ads. Ad pacing runs through the adCount field:
 * shouldShowAd, incrementAdCount, resetAdCount and suppressAds all change it. Analytics trackers
 * are created on first request and cached per TrackerName.
 */
package com.cynoria.guru;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGuruApplication extends Application {

	/**
	 * Cache filled lazily by getTracker, so each TrackerName gets at most one Tracker.
	 */
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	public enum TrackerName {
		APP_TRACKER
	}

	public boolean firstCreate = true;
	public boolean bPrompt = false;
	public boolean bRate = false;
	public boolean bPromptPopUp = false;
	public boolean bAdFreePrompt = false;
	public boolean bPromptPrefLoaded = false;
	public boolean bShowPromptDialog = false;
	public int GridImageWidth = 0;

	public String homeMenu = "";

	public  ArrayList<String> 				imageUrls = new ArrayList<String>();
	public  HashMap<String, ButtonDetails> 	placesMenu 		= new HashMap<String, ButtonDetails>();
	public  HashMap<String, PlaceDetails> 	placesDetails 	= new HashMap<String, PlaceDetails>();
	public static int GENERAL_TRACKER = 0;

	public  HashMap<String, PlacesList> 	placesList = new HashMap<String, PlacesList>();
	public  HashMap<String, String> 		placesImage = new HashMap<String, String>();

	public  HashMap<String, ButtonDetails> 	advertsMenu = new HashMap<String, ButtonDetails>();
	public  HashMap<String, PlacesList> 	advertsList = new HashMap<String, PlacesList>();

	public  HashMap<String, String> 		iconImage = new HashMap<String, String>();
	private AdRequest adRequest = null;
	public InterstitialAd interstitial = null;

	/**
	 * Only the exact value "YES" stops ads from being counted in shouldShowAd; "NO", null or any
	 * other value lets the counter run.
	 */
	public String network = "NO";
	/**
	 * Starts at 5, so shouldShowAd first returns true on its 17th call (checked values 5 through
	 * 20 fail, 21 passes).
	 */
	public long adCount = 5;
	
	public Preferences preferences = new Preferences();

	public locationGuru useLocation = new locationGuru();
	public menuDetails menuDetails = new menuDetails();
	public DeviceDetails deviceDetails;
	public List<String> subscribedChannels;

	List<String> channelNames;
	public GeocodingDetails geoDetails = new GeocodingDetails();
	public GeocodingDetails geoNearbyDetails = new GeocodingDetails();
	public HyperLocal hyperLocal = new HyperLocal();

	void setNetwork(String network) {
		this.network = network;
		return;
	}

	void setChannelNames(List<String> names) {
		this.channelNames = names;
		return;
	}

	void loadInterstitialAd() {

		// Each call replaces any earlier interstitial with a new instance and starts a fresh load.
		interstitial = new InterstitialAd(MyGuruApplication.this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		adRequest = new AdRequest.Builder().build();
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("MyGuruApplication", "Ad Loaded (Interstitial)");
				// Do Nothing
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Do Nothing
			}
			@Override
			public void onAdClosed() {
				// Ad Closed
			}
			@Override
			public void onAdLeftApplication() {
				// Sending the user out of the app through an ad pushes the counter far below the
				// show threshold.
				suppressAds();
			}
			@Override
			public void onAdOpened() {
			}
		});

		interstitial.loadAd(adRequest);

		return;
	}

	/**
	 * Returns true once the pre-increment count exceeds 20, and stays true on later calls until
	 * resetAdCount or suppressAds lowers the counter. When network is "YES" the counter is left
	 * unchanged and the result is false.
	 */
	boolean shouldShowAd() {
		boolean show = false;
		if (this.network == null || this.network.equals("YES") == false) {
			// Compares the count before it is incremented
			if (this.adCount++ > 20) {
				show = true;
			}
		}
		
		return show;
	}

	/**
	 * After zeroing, 21 more shouldShowAd calls return false, and a new interstitial is loaded so
	 * one is ready by then.
	 */
	void resetAdCount() {
		this.adCount = 0;
		if (flavour.showsAds()) {
			loadInterstitialAd();
		}
		return;		
	}

	/**
	 * Advances the counter without the network check that shouldShowAd applies.
	 */
	void incrementAdCount() {
		this.adCount += 1;
		return;		
	}

	void suppressAds() {
		// From -100, shouldShowAd returns false for 121 calls (checked values -100 through 20)
		// before it returns true.
		this.adCount = -100;
		return;		
	}

	/**
	 * Inner, non-static class: its constructor calls getApplicationContext(), so it can only be
	 * built once the application has a context, which is why deviceDetails is not set where it is
	 * declared.
	 */
	public class DeviceDetails {

		int phoneType = 0;
		int networkType = 0;
		String line1Number = null;
		String deviceId = null;
		String networkCountryIso = null;
		String networkOperatorName = null;
		String networkOperator = null;
		String simCountryIso = null;
		String simOperatorName = null;
		String simOperator = null;
		String subscriberId = null;
		String androidId = null;
		String deviceIdentifier=null;
		TelephonyManager	telephonyManager;

		public DeviceDetails() {
			androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID); 
			telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {
				phoneType = telephonyManager.getPhoneType();
				deviceId = telephonyManager.getDeviceId();
				networkType = telephonyManager.getNetworkType();
				line1Number = telephonyManager.getLine1Number();

				// Only GSM phones fill the network and SIM fields; for CDMA or no phone radio they
				// stay null.
				switch (phoneType) {
				case (TelephonyManager.PHONE_TYPE_CDMA):
					break;
				case (TelephonyManager.PHONE_TYPE_GSM):
					networkCountryIso = telephonyManager.getNetworkCountryIso();
					networkOperatorName = telephonyManager.getNetworkOperatorName();
					networkOperator = telephonyManager.getNetworkOperator();
					simCountryIso = telephonyManager.getSimCountryIso();
					simOperatorName = telephonyManager.getSimOperatorName();
					simOperator = telephonyManager.getSimOperator();
					subscriberId = telephonyManager.getSubscriberId();
					break;
				case (TelephonyManager.PHONE_TYPE_NONE):
				}
			}

			// Prefers the telephony device ID and falls back to ANDROID_ID; if both are null,
			// getDeviceIdentifier returns null.
			if (deviceId == null) {
				if (androidId != null) {
					deviceIdentifier=androidId;
				}
			}
			else {
				deviceIdentifier=deviceId;
			}

			return;
		}

		public String getDeviceIdentifier() {
			return deviceIdentifier;
		}
	}	

	public class menuDetails {
		String label;
		String target;
		String defaultTypes;
	}

	/**
	 * These getters return the live maps, not copies, so a change made by a caller is seen by
	 * every other screen.
	 */
	public HashMap<String, ButtonDetails> getMenu() {
		return placesMenu;
	}

	public HashMap<String, PlaceDetails> getDetails() {
		return placesDetails;
	}

	public HashMap<String, PlacesList> getPlacesList() {
		return placesList;
	}

	public HashMap<String, String> getListImages() {
		return placesImage;
	}

	public HashMap<String, ButtonDetails> getAdvertsMenu() {
		return advertsMenu;
	}

	public HashMap<String, PlacesList> getAdvertsList() {
		return advertsList;
	}

	public static class Preferences {
		int primary;
		int secondary;
		int order;
		int distanceUnit;
	}

	public static class locationGuru {
		double longitude = 0.0;
		double latitude = 0.0;
		boolean geoOverride = false;
		boolean locationEnabled = true;
		boolean locationFixed = false;
		boolean needsRefresh = true;
		Location location = null;

		void setLocationFixed(boolean locationFixed) {
			this.locationFixed = locationFixed;
		}

		boolean isLocationFixed() {
			return this.locationFixed;
		}

		void setNeedsRefresh(boolean needsRefresh) {
			this.needsRefresh = needsRefresh;
		}

		boolean needsRefresh() {
			return this.needsRefresh;
		}

		void setLocation(Location location) {
			this.location = location;
		}

		Location getLocation() {
			return this.location;
		}

		boolean isLocationEnabled() {
			return this.locationEnabled;
		}

		void setLocationEnabled(boolean locationEnabled) {
			this.locationEnabled = locationEnabled;
		}

		void setGeoOverride(boolean geoOverride) {
			this.geoOverride = geoOverride;
		}

		boolean isGeoOverride() {
			return this.geoOverride;
		}

		double getLongitude() {
			return this.longitude;
		}

		double getLatitude() {
			return this.latitude;
		}

		void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		void setLatitude(double latitude) {
			this.latitude = latitude;
		}
	}

	/**
	 * Keeps useLocation's coordinates in step with the newest geocoding result.
	 */
	public void SetGeoDetails(GeocodingDetails geoinfo) {
		this.geoDetails = geoinfo;
		useLocation.latitude = geoinfo.latitude;
		useLocation.longitude = geoinfo.longitude;
	}

	public void SetGeoNearbyDetails() {
		// Stores a reference to the same GeocodingDetails object, not a copy, so geoNearbyDetails
		// is the last result saved here.
		geoNearbyDetails = geoDetails;
	}

	/**
	 * Restores the saved nearby result as current, copies its coordinates back into useLocation
	 * and clears the geo override.
	 */
	public void ReSetGeoNearbyDetails() {
		geoDetails = geoNearbyDetails;
		useLocation.latitude = geoNearbyDetails.latitude;
		useLocation.longitude = geoNearbyDetails.longitude;
		useLocation.geoOverride = false;
	}

	static Map<String, String> referrerHeaders = new HashMap<String, String>();
	
	/**
	 * Synchronized so two threads asking for the same tracker cannot both create one. If creating
	 * it throws, nothing is stored and HashMap.get returns null, so callers must allow a null
	 * Tracker.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {

		if (!trackers.containsKey(trackerId)) {

			try {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				String PROPERTY_ID = flavour.getTrackingId();

				Tracker t = analytics.newTracker(PROPERTY_ID);	// Sets the tracking id

				t.enableExceptionReporting(true);
				t.enableAdvertisingIdCollection(true);
				t.enableAutoActivityTracking(true);

				trackers.put(trackerId,t);

				Log.d("MyGuruApplication", "PROPERTY_ID " + PROPERTY_ID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return trackers.get(trackerId);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		Log.d("MyGuruApplication", "OnCreate");
		// Stops at the first null entry in Constants.IMAGES and copies only when the list is still
		// empty, so the URLs are not added twice.
		if (imageUrls.isEmpty() == true)
		{
			for (int i = 0; Constants.IMAGES[i] != null; i++) {
				imageUrls.add(Constants.IMAGES[i]);
			}
		}

		initImageLoader(getApplicationContext());

		Log.d("MyGuruApplication", "OnCreate after initImageLoader");

		// Copies icon name to image pairs until the terminating row of Constants.PLACES_ICONS.
		for (int i = 0; Constants.PLACES_ICONS[i][1] != ""; i++) {
			iconImage.put(Constants.PLACES_ICONS[i][0], Constants.PLACES_ICONS[i][1]);
		}

		// Seed the last location file with a default location on first run
		File file = new File(getFilesDir() + "/lastlocation.txt");
		// Once the file exists, later launches skip this block and the file's contents are kept.
		if (file.exists() == false) {
			BufferedReader reader = null;
			String country = this.getResources().getConfiguration().locale.getCountry();
			String assetFile = "World/locations/nantwich.json";

			// Pick a starting location by country, other countries use the default above
			if (country.equals("US")) {assetFile = "World/locations/nyc-times.json";}
			else if (country.equals("GB")) {assetFile = "World/locations/london.json";}
			else if (country.equals("CA")) {assetFile = "World/locations/toronto.json";}
			else if (country.equals("IE")) {assetFile = "World/locations/dublin.json";}

			String holdString = "";
			try {
				reader = new BufferedReader(new InputStreamReader(this.getAssets().open(assetFile)));
				String mLine = reader.readLine();
				while (mLine != null) {
					// readLine strips line terminators, so the JSON is joined into a single line.
					holdString += mLine; //process line
					mLine = reader.readLine();
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// Written even if reading the asset failed part way, holding whatever text was
				// read.
				OutputStream fOut = new FileOutputStream(file);
				if (fOut != null) {
					fOut.write(holdString.getBytes());
					fOut.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("MyGuruApplication", "OnCreate after filelast");

		if (flavour.showsAds()) {
			loadInterstitialAd();
		}

		return;
	}

	/**
	 * Static and must run before any image is displayed through ImageLoader.getInstance();
	 * onCreate calls it on each start of the process.
	 */
	public static void initImageLoader(Context context) {
		// Shared static map passed to the downloader through extraForDownloader, so every request
		// made with these default options carries the same Referer value.
		referrerHeaders.put("Referer", "http://www.citysights.example/");

		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves memory use but
		// drops transparency.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.extraForDownloader(referrerHeaders)
		.resetViewBeforeLoading()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)		
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		// Thread priority is NORM_PRIORITY - 2, which is 3. LIFO order loads the most recently
		// requested images first, and only one size of each image is kept in the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.threadPoolSize(16)
		.denyCacheImageMultipleSizesInMemory()
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.imageDownloader(new CustomImageDownloader(context))
		.defaultDisplayImageOptions(options)
		.build();

		ImageLoader.getInstance().init(config);
		// Initialize ImageLoader with configuration.
	}

}
