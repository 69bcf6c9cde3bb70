/*
 * Checks through the page bridge that preferences can be saved, read one by one or as a JSON
 * object, deleted and cleared. It also checks that the ottplaylang key switches which translation
 * the activity's own string resources return, both at once and after a fresh start.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void prefsAreSavedReadListedAndDeleted() throws Exception {
        WebPlayerBridge bridge = Launch.start().getJsBridge();
        bridge.getAppVersion();
        bridge.savePrefKey("k1", "v1");
        bridge.savePrefKey("k2", "v2");
        assertEquals("v1", bridge.getPrefKey("k1"));
        JSONObject all = new JSONObject(bridge.getPrefKeyAll());
        // Both saved keys, and only they, show up in the JSON of getPrefKeyAll.
        assertEquals(2, all.length());
        assertEquals("v2", all.getString("k2"));

        bridge.delPrefKey("k1");
        // A deleted key reads back as an empty string, not null.
        assertEquals("", bridge.getPrefKey("k1"));
        assertEquals("v2", bridge.getPrefKey("k2"));
        bridge.clearAllPref();
        // After clearing, the whole set serialises as an empty JSON object.
        assertEquals("{}", bridge.getPrefKeyAll());
    }

    @Test
    public void languageKeySwitchesTheAppsOwnStrings() {
        MainActivity activity = Launch.start();
        activity.getJsBridge().getAppVersion();
        String[][] langs = {{"_ger", "Warnung"}, {"_ukr", "Увага"}, {"_rus", "Внимание"},
                {"_spa", "Advertencia"}, {"_pol", "Ostrzeżenie"}, {"_en", "Warning"}};
        for (String[] lang : langs) {
            activity.getJsBridge().savePrefKey("ottplaylang", lang[0]);
            // Each save changes what getString returns right away, with no restart in between.
            assertEquals(lang[1], activity.getString(R.string.dlg_warning));
        }
        // read again at the next start
        activity.getPreferences(0).edit().putString("ottplaylang", "_ger").commit();
        MainActivity next = Launch.start();
        assertEquals("Neu laden", next.getString(R.string.dlg_reload));
    }
}
