package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support preference fragment (preference-v7 needs android.arch, which is not
 * served): the framework's PreferenceFragment, which calls onCreatePreferences when created.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the support library, which reads rootKey from the fragment arguments, this stub
        // always passes null.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
