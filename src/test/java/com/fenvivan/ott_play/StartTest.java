/*
 * Launches MainActivity through the Launch helper under Robolectric and checks what start-up sets
 * up: the portal URL with the AndroidInterface bridge, the video and overlay surfaces, the
 * subtitle view, file-URL access turned off, and link routing. A second test holds the network
 * down to show that the start reaches RESUMED without blocking and loads the portal once
 * connectivity returns. A third drives the page watchdog in looper time: one automatic reload,
 * then an exit/reload dialog, then a bridge call that stops the restarted watchdog.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsPortalWithBridge() {
        assertEquals(MainActivity.class.getName(), Launch.launcherIntent().getComponent().getClassName());
        MainActivity activity = Launch.start();

        ShadowWebView webView = shadowOf(activity.getWebView());
        assertEquals(activity.getString(R.string.start_url), webView.getLastLoadedUrl());
        // assertSame requires the object registered under AndroidInterface to be the activity's
        // own bridge instance.
        assertSame(activity.getJsBridge(), webView.getJavascriptInterface("AndroidInterface"));
        assertTrue(activity.getApplication() instanceof OTTApplication);
        assertNotNull((SurfaceView) activity.findViewById(R.id.video_surface));
        assertNotNull((SurfaceView) activity.findViewById(R.id.overlay_surface));
        assertNotNull((SubtitleView) activity.findViewById(R.id.exo_subtitles));
        // Both file-URL settings must be off, so a page loaded from a file URL gets no access to
        // other files or origins.
        assertFalse(activity.getWebView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.getWebView().getSettings().getAllowUniversalAccessFromFileURLs());

        // The portal's links load in the WebView, which carries the bridge; another host's do not.
        WebViewClient client = webView.getWebViewClient();
        // Returning true for both means the client handles each URL itself; the last-loaded check
        // proves it loaded only the portal one.
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), "http://127.0.0.1:8080/tv"));
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), "http://other.test/"));
        assertEquals("http://127.0.0.1:8080/tv", webView.getLastLoadedUrl());
    }

    /** With the network down the start goes on, and the portal loads once the network is up. */
    @Test
    public void startWaitsForTheNetworkOffTheMainThread() throws Exception {
        // Keeps the connected network info for later, then clears the active network so the
        // activity starts offline.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CountDownLatch started = new CountDownLatch(1);
        new Thread(() -> {
            try {
                started.await(30, TimeUnit.SECONDS);    // a start that waits on the main thread gets the network later
            } catch (InterruptedException ignored) {
            }
            shadowOf(connectivity).setActiveNetworkInfo(up);
        }).start();

        MainActivity activity = Launch.start();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // Still offline, so nothing may have been loaded yet.
        assertTrue(Launch.loadedUrls(activity.getWebView()).isEmpty());
        started.countDown();
        // Once the latch releases the thread and the network is back, the start URL must reach the
        // WebView within 5 000.
        assertTrue(Launch.idleUntil(() -> activity.getString(R.string.start_url).equals(shadowOf(activity.getWebView()).getLastLoadedUrl()), 5_000));
    }

    @Test
    public void watchdogReloadsOnceThenOffersExitAndReload() {
        MainActivity activity = Launch.start();
        ShadowWebView webView = shadowOf(activity.getWebView());

        // The asserts place the first reload after the first 13 000 and inside the next 5 000,
        // then the dialog within 17 000 more, with still only that one reload.
        assertFalse(Launch.idleUntil(() -> webView.getReloadInvocations() > 0, 13_000));
        assertTrue(Launch.idleUntil(() -> webView.getReloadInvocations() == 1, 5_000));
        assertTrue(Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 17_000));
        assertEquals(1, webView.getReloadInvocations());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.dlg_reload), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button is reload; clicking it and draining the main looper must give the
        // second reload.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, webView.getReloadInvocations());

        // The page answers: the restarted watchdog is stopped.
        activity.getJsBridge().getAppVersion();
        // A third reload or a second dialog within 16 000 would mean the bridge call left the
        // restarted watchdog running.
        assertFalse(Launch.idleUntil(() -> webView.getReloadInvocations() > 2 || ShadowDialog.getShownDialogs().size() > 1, 16_000));
    }
}
