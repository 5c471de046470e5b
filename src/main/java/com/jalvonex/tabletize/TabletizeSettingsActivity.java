package com.jalvonex.tabletize;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.jalvonex.tabletize.commons.TabletizeApplication;

/**
 * Settings screen: the language, kept in the default shared preferences under key_shared_language,
 * where TabletizeApplication.getLanguageApplication reads it when the reader gets this activity's
 * result.
 */
public class TabletizeSettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		ListPreference language = new ListPreference(this);
		language.setKey(getString(R.string.key_shared_language));
		language.setTitle(R.string.settings_language);
		language.setEntries(R.array.settings_language_names);
		language.setEntryValues(R.array.settings_language_values);
		language.setDefaultValue(TabletizeApplication.getLanguageApplication());
		language.setSummary("%s");
		screen.addPreference(language);
		setPreferenceScreen(screen);
	}
}
