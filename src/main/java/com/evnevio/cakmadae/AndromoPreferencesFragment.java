package com.evnevio.cakmadae;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose only change from its base is an empty, final a().
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
	}

}
