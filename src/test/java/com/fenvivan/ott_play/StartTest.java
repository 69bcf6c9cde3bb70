package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ui.SubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertSame(activity.getJsBridge(), webView.getJavascriptInterface("AndroidInterface"));
        assertTrue(activity.getApplication() instanceof OTTApplication);
        assertNotNull((SurfaceView) activity.findViewById(R.id.video_surface));
        assertNotNull((SurfaceView) activity.findViewById(R.id.overlay_surface));
        assertNotNull((SubtitleView) activity.findViewById(R.id.exo_subtitles));
    }

    @Test
    public void watchdogReloadsOnceThenOffersExitAndReload() {
        MainActivity activity = Launch.start();
        ShadowWebView webView = shadowOf(activity.getWebView());

        assertFalse(Launch.idleUntil(() -> webView.getReloadInvocations() > 0, 13_000));
        assertTrue(Launch.idleUntil(() -> webView.getReloadInvocations() == 1, 5_000));
        assertTrue(Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 17_000));
        assertEquals(1, webView.getReloadInvocations());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.dlg_reload), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, webView.getReloadInvocations());

        // The page answers: the restarted watchdog is stopped.
        activity.getJsBridge().getAppVersion();
        assertFalse(Launch.idleUntil(() -> webView.getReloadInvocations() > 2 || ShadowDialog.getShownDialogs().size() > 1, 16_000));
    }
}
