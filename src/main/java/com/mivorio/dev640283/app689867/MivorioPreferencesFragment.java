/*
 * Preference fragment with a final, empty onCreatePreferences: no preferences are added, and
 * subclasses cannot override it.
 */
package com.mivorio.dev640283.app689867;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
