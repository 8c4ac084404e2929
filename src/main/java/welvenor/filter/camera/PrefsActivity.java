/*
 * Shows the preferences screen through an embedded fragment, writes defaults for three keys on
 * creation, and refreshes the summaries of "quality" and "framerate" as they change. The privacy
 * entry opens GotoWeb with a url and a title extra. The fragment is held in a field, so the change
 * listener looks up preferences in the same instance that is displayed.
 */
package welvenor.filter.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class PrefsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
   
			// This assumes the preferences XML defines a "privacy" key; otherwise privacy is null
			// here.
			Preference privacy = findPreference("privacy");
            privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browser = new Intent(getActivity(), GotoWeb.class);
                    browser.putExtra("url", policyUrl);
                    browser.putExtra("title", "Privacy Policy");
                    startActivity(browser);
                    return true;
                }
            });
        }
    }
    
    /*
    shows the settings and stores the default preference values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Each write stores the existing value, or the default when the key is absent: play_sounds
        // true, quality "1", framerate "20". Values already set stay unchanged, and each commit is
        // written synchronously.
        pref.edit()
                .putBoolean("play_sounds",
                pref.getBoolean("play_sounds", true)
        ).commit();

        pref.edit()
                .putString("quality",
                pref.getString("quality", "1")
        ).commit();

        pref.edit()
                .putString("framerate",
                pref.getString("framerate", "20")
        ).commit();
        // The activity itself receives every later preference change, for all keys.
        pref.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private final SettingsFragment settingsFragment = new SettingsFragment();

    private static String policyUrl = "http://www.studio-site.example/app_policy.html";

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // val is the stored value turned into text; a removed key gives the text "null".
        String val = String.valueOf(prefs.getAll().get(key));
        if(key.equals("quality")) {
            // Failures, such as the fragment's preferences not being ready yet, are caught and
            // printed, so a change never crashes the screen.
            try {
                ListPreference lp = (ListPreference) settingsFragment.findPreference(key);
                lp.setSummary(lp.getEntry());
                lp.setSummary(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(key.equals("framerate")) {
            try {
                Preference lp = settingsFragment.findPreference(key);
                lp.setSummary(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
