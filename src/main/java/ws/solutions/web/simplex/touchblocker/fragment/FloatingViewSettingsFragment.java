/*
 * Preference screen for the floating view, built from an XML resource; the null root key makes
 * setPreferencesFromResource load the whole hierarchy.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import ws.solutions.web.simplex.touchblocker.R;

public class FloatingViewSettingsFragment extends PreferenceFragmentCompat {
    public static FloatingViewSettingsFragment newInstance() {
        return new FloatingViewSettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.settings_floatingview, null);
    }
}
