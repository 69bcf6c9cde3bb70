/*
 * Sets the window's preferred display mode id on the given layout parameters.
 */
package app.core;

import android.view.WindowManager;

public class DisplayModeSetter {
    public static void setDisplayMode(WindowManager.LayoutParams layoutParams, int modeId) {
        layoutParams.preferredDisplayModeId = modeId;
    }
}
