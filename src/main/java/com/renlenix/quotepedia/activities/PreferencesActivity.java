/*
 * Shows the preference screen that is built from the preferences XML resource.
 */
package com.renlenix.quotepedia.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renlenix.quotepedia.R;

public class PreferencesActivity extends PreferenceActivity {

	/**
	 * A preference key string, held here as a shared constant.
	 */
	public static final String PREF_KEY_SENSITIVITY = "shake_sensitivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}
