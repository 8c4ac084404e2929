/*
 * Tests the settings screen: defaults are written as soon as it opens, list summaries follow the
 * chosen value, and the privacy entry opens GotoWeb, which loads the passed url under the passed
 * title and keeps followed links in its own WebView.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    @Test
    public void storesDefaultsShowsChangesAndOpensThePolicy() {
        PrefsActivity prefs = Robolectric.setupActivity(PrefsActivity.class);
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);
        // The defaults are already in the default shared preferences after the first open.
        assertTrue(stored.getBoolean("play_sounds", false));
        assertEquals("1", stored.getString("quality", null));
        assertEquals("20", stored.getString("framerate", null));

        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference quality = (ListPreference) fragment.findPreference("quality");
        quality.setValue("3");
        // The summary shows the value just chosen.
        assertEquals("3", quality.getSummary());
        ((ListPreference) fragment.findPreference("framerate")).setValue("30");
        assertEquals("30", fragment.findPreference("framerate").getSummary());

        Preference privacy = fragment.findPreference("privacy");
        // Calls the click listener directly instead of clicking a view.
        privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
        Intent web = shadowOf(prefs).getNextStartedActivity();
        assertEquals(GotoWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("Privacy Policy", web.getStringExtra("title"));

        GotoWeb page = Robolectric.buildActivity(GotoWeb.class, web).setup().get();
        WebView view = page.findViewById(R.id.webview);
        assertEquals(web.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        assertEquals("Privacy Policy", page.getTitle());
        // True means the page handles the link itself: it loads it in place and stays open.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/next"));
        assertEquals("http://localhost/next", shadowOf(view).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }
}
