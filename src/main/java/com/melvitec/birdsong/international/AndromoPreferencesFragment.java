package com.melvitec.birdsong.international;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Final with an empty body, so subclasses cannot give a() any behaviour.
	 */
	@Override
	public final void a() {
		// do nothing
	}
}
