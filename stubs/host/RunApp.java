// Stand-in for the Android host: starts the app in Robolectric as the launcher does and prints
// what came up. Run it with the README's start command; it is not part of the test run.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowWebView webView = shadowOf(activity.getWebView());
        for (int i = 0; i < 300 && webView.getLastLoadedUrl() == null; i++) {   // the page loads once the network is seen up
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SurfaceView video = activity.findViewById(R.id.video_surface);
        SurfaceView overlay = activity.findViewById(R.id.overlay_surface);
        System.out.println("Application:      " + activity.getApplication().getClass().getName());
        System.out.println("Activity:         " + launch.getComponent().getClassName() + " (" + activity.getLifecycle().getCurrentState() + ")");
        System.out.println("WebView loaded:   " + webView.getLastLoadedUrl());
        System.out.println("AndroidInterface: " + webView.getJavascriptInterface("AndroidInterface").getClass().getName());
        System.out.println("Video surface:    " + video.getWidth() + "x" + video.getHeight() + " visible=" + (video.getVisibility() == 0));
        System.out.println("Overlay surface:  " + overlay.getWidth() + "x" + overlay.getHeight() + " visible=" + (overlay.getVisibility() == 0));
        activity.stopCheckTimer();
    }
}
