package com.melvitec.birdsong.international;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Final with an empty body, so subclasses cannot give onCreatePreferences any behaviour.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// do nothing
	}
}
