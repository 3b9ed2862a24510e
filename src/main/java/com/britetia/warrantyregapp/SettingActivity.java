package com.britetia.warrantyregapp;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.annotation.Nullable;

/**
 * To SettingActivity allows app to save changed our URL permanently instead of default
 */
public class SettingActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private EditTextPreference mBaseURLTxtPref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the PreferenceScreen from a preference XML resource.
        addPreferencesFromResource(R.xml.settings_activity);

        // Attach listeners to preferences I need to monitor.
        mBaseURLTxtPref = (EditTextPreference) findPreference("BaseUrl");
        // Guarded in case the settings XML has no "BaseUrl" key. The listener is then never
        // attached.
        if(mBaseURLTxtPref != null)
        {
            mBaseURLTxtPref.setOnPreferenceChangeListener(this);

            // Show the current base url.
            String baseUrl = WarrantyApp.getBaseUrl(this);
            // Shows the URL WarrantyApp currently uses, not the preference's own stored text.
            mBaseURLTxtPref.setText(baseUrl);
            mBaseURLTxtPref.setSummary(baseUrl);
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Triggered when a prefs changes, so grab the new value based upon the
        // pref that changed and use it to update the summary text.
        if(preference == mBaseURLTxtPref)
        {
            // The value is only trimmed, with no other checks. Returning true also lets the
            // preference keep the entered text.
            String updatedUrl = String.valueOf(newValue).trim();
            WarrantyApp.setBaseUrl(this, updatedUrl);
            mBaseURLTxtPref.setSummary(updatedUrl);
            return true;
        }
        // Changes to any other preference are rejected.
        return false;
    }
}
