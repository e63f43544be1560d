package com.evnevio.cakmadae;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose only change from its base is an empty, final onCreatePreferences();
 * the app has no preference XML.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
	}

}
