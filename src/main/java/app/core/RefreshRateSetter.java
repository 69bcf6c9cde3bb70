/*
 * Writes the preferred refresh rate into the window layout parameters it is given.
 */
package app.core;

import android.view.WindowManager;

public class RefreshRateSetter {
    public static void setRefreshRate(WindowManager.LayoutParams layoutParams, float refreshRate) {
        layoutParams.preferredRefreshRate = refreshRate;
    }
}
