package com.cynoria.guru;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Preferences are added after the activity has finished its own setup.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setupGeneralPreferences();
	}

	private void setupGeneralPreferences() {
		if (isPhoneLayout(this)) {
			// pref_general must define "distance_list" and "order_list". A missing key makes
			// findPreference return null, and binding then throws.
			addPreferencesFromResource(R.xml.pref_general);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummaryToValue(findPreference("distance_list"));
			bindPreferenceSummaryToValue(findPreference("order_list"));
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// isPhoneLayout is the negation of isXLargeTablet, so every layout choice depends on
		// screen size alone.
		return isXLargeTablet(this) && !isPhoneLayout(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits of screenLayout. Using >= also accepts any size value above
		// XLARGE.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Helper method to determine whether the settings are shown as a single
	 * list rather than side by side.
	 */
	private static boolean isPhoneLayout(Context context) {
		return (!isXLargeTablet(context)); 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded only in multi-pane mode. On smaller screens there are no headers, and
		// setupGeneralPreferences shows the single list instead.
		if (!isPhoneLayout(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	

	/**
	 * Only the general preferences fragment may be opened from the headers.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener summaryUpdateListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value that is not among the entry values, and
				// the summary is then cleared. An unset preference is read as "", which matches no
				// entry unless one has that value.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else {
				// For other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}

			// Returning true lets the new value be stored.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #summaryUpdateListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryUpdateListener);

		// Trigger the listener immediately with the preference's
		// current value.
		summaryUpdateListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	/**
	 * This fragment shows general preferences only. It is used when the activity
	 * is showing a two-pane settings UI.
	 */
	@TargetApi(11)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		/**
		 * Used in multi-pane mode only. It needs the same two keys in pref_general.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummaryToValue(findPreference("distance_list"));
			bindPreferenceSummaryToValue(findPreference("order_list"));
		}
	}

}
