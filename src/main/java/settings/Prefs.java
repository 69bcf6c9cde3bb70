/*
 * Wraps an Activity's private preferences and reads integers stored as strings, parsing the
 * trimmed text and falling back to the given default.
 */
package settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the activity's preferences, which the page saves as strings.
 */
public class Prefs {
    private final SharedPreferences preferences;

    private Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static Prefs of(Context context) {
        // The context must be an Activity; any other Context fails this cast.
        return new Prefs(((Activity) context).getPreferences(Context.MODE_PRIVATE));
    }

    public int getInt(String key, int defaultValue) {
        try {
            // For example, " 40 " reads as 40, while "loud", or a value not stored as a string,
            // yields defaultValue.
            return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException | ClassCastException ex) {
            return defaultValue;
        }
    }
}
