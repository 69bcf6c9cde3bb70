/*
 * Tests device services that the page starts through the bridge, or that Android starts through
 * broadcasts and key events. Every test starts a fresh activity and registers st as the status
 * callback and dlg as the dialog callback. Results are seen as javascript: URLs that the WebView
 * loaded, collected by loaded(). Dialogs, broadcasts and posted work only run once the main looper
 * is drained by idle, so each check follows an idle.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import device.DefaultStreamVolume;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Device services the page or Android starts: dialogs, update, log, autorun, info, keys, HDMI, page check, exit. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private MainActivity activity;
    private WebPlayerBridge bridge;

    @Before
    public void setUp() {
        activity = Launch.start();
        bridge = activity.getJsBridge();
        bridge.getAppVersion();
        bridge.setStatusCallback("st");
        bridge.setDialogCallback("dlg");
    }

    /**
     * Runs every task posted to the main looper, which Robolectric otherwise holds back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> loaded() {
        return Launch.loadedUrls(activity.getWebView());
    }

    /**
     * Returns null if no dialog was ever shown.
     */
    private static AlertDialog shownDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the button's posted callback runs before the test checks its
     * result.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void inputDialogAnswersWithTheTextOrCancel() {
        bridge.showDialog("Name", "Your name?", "Ann");
        AlertDialog dialog = shownDialog();
        EditText input = (EditText) dialog.getCurrentFocus();
        assertEquals("Ann", input.getText().toString());
        input.setText("Ann's");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The quote in the typed text reaches the callback escaped as \' inside the JavaScript
        // string literal, with 1 for OK.
        assertTrue(loaded().contains("javascript:dlg(1,'Ann\\'s');"));

        bridge.showDialog("Name", "Your name?", "");
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel answers with 0 and an empty string.
        assertTrue(loaded().contains("javascript:dlg(0,'');"));
    }

    @Test
    public void runUpdateDownloadsWithProgressAndOpensTheInstaller() throws IOException {
        // The seed 15 makes the 60000 bytes the same on every run.
        byte[] apk = new byte[60_000];
        new Random(15).nextBytes(apk);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            bridge.runUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            ShadowActivity shadow = shadowOf(activity);
            // The download runs in the background, so this waits up to 10 seconds for the
            // installer intent.
            assertTrue(Launch.idleUntil(() -> shadow.peekNextStartedActivity() != null, 10_000));
            Intent install = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            // Reading one byte more than the APK's length proves the file holds exactly those
            // bytes and nothing after them.
            assertArrayEquals(apk, activity.getContentResolver().openInputStream(install.getData()).readNBytes(apk.length + 1));
        } finally {
            server.stop(0);
        }
        List<Integer> progress = new ArrayList<>();
        // Progress arrives as st calls that start with 5; removing every non-digit turns each call
        // into one number.
        for (String url : loaded())
            if (url.startsWith("javascript:st(5"))
                progress.add(Integer.parseInt(url.replaceAll("\\D", "")));
        // The first number must be 5000 and the last 5100, and the sorted copy must equal the
        // list, so the numbers never go down.
        assertEquals(5000, (int) progress.get(0));
        assertEquals(5100, (int) progress.get(progress.size() - 1));
        List<Integer> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        assertEquals(sorted, progress);
    }

    @Test
    public void saveLogAsksForStorageThenWritesTheAppLogToDownloads() throws IOException {
        bridge.saveLog();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants exactly the permissions the activity asked for, then delivers the result it would
        // get from the system.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The log goes to ott-play.log in the public Downloads directory and must hold the SaveLog
        // line the bridge wrote.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ott-play.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("D/OTT-PLAY-JS: SaveLog"));
    }

    @Test
    public void autorunOnAsksForOverlayAndBootStartsTheApp() {
        // Turning autorun on stores "1" under sautorun and opens a dialog.
        bridge.setAutostart("1");
        assertEquals("1", bridge.getPrefKey("sautorun"));
        AlertDialog dialog = shownDialog();
        // Agreeing closes the dialog and opens the system overlay permission screen for this
        // package.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());

        // With autorun on, the boot broadcast starts MainActivity.
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        bridge.setAutostart("0");
        assertEquals("0", bridge.getPrefKey("sautorun"));
    }

    @Test
    public void autorunOffAsksNothingAndBootStartsNothing() {
        bridge.savePrefKey("sautorun", "0");
        assertEquals("0", bridge.getPrefKey("sautorun"));
        // Saving "0" directly shows no dialog, and booting then starts nothing.
        assertNull(shownDialog());
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deviceInfo() throws IOException {
        // These exact strings are what the app reports under this test setup.
        assertEquals("1.0 [ExoPlayerLib/2.11.8, 2.14.2]", bridge.getAppInfo());
        assertEquals("1", bridge.getAppVersion());
        assertEquals("35", bridge.getSDKVersion());
        List<String> macs = new ArrayList<>();
        // Collects the host's MAC addresses as upper-case, colon-separated hex. getMac must return
        // one of them, or an empty string when there is none.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0)
                macs.add(String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
        }
        String mac = bridge.getMac();
        assertTrue(mac, macs.isEmpty() ? mac.isEmpty() : macs.contains(mac));
        assertEquals(0, bridge.isAmlogic());
        // isAmlogic turns from 0 to 1 once the hardware name is set to amlogic.
        ShadowBuild.setHardware("amlogic");
        assertEquals(1, bridge.isAmlogic());
    }

    @Test
    public void hdmiAudioPlugReachesTheStatusCallback() {
        // An HDMI audio plug broadcast with state 1 reaches the page as st(41).
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        idle();
        assertTrue(loaded().contains("javascript:st(41);"));
    }

    private KeyEvent key(int action, int code, long down, long at, boolean longPress) {
        // Arguments are down time, event time, action, key code, repeat, meta state, device id -1,
        // scan code 0 and flags; a long press sets repeat to 1 and FLAG_LONG_PRESS.
        return new KeyEvent(down, at, action, code, longPress ? 1 : 0, 0, -1, 0, longPress ? KeyEvent.FLAG_LONG_PRESS : 0);
    }

    @Test
    @Config(shadows = DefaultStreamVolume.class)
    public void remoteKeysAreMappedAndLeftRightSetTheVolume() {
        List<Integer> keys = new ArrayList<>();
        // Robolectric's WebView takes no focus and passes no key on: the layout around it stands in for it.
        View page = activity.findViewById(R.id.mainLayout);
        page.setFocusable(true);
        assertTrue(page.requestFocus());
        // Records key-down codes as they are and key-up codes negated, so the list shows what
        // reached the page and in which direction.
        page.setOnKeyListener((v, code, event) -> keys.add(event.getAction() == KeyEvent.ACTION_DOWN ? code : -code));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0, 0, false));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0, 800, true));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1000, 1000, false));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 1000, 1100, false));
        // The red key arrives as F1 and a long MENU press as F4. The LEFT release never shows up,
        // since the list holds no negated code.
        assertEquals(List.of(KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_DPAD_LEFT), keys);

        AudioManager audio = activity.getApplicationContext().getSystemService(AudioManager.class);
        // Starts the music volume at 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        bridge.setRLKeyForVolume(1);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 2000, 2600, true));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 2000, 2700, true));
        // With setRLKeyForVolume(1), two long RIGHT presses raise the volume from 5 to 7, and the
        // page receives neither of them.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, keys.size());

        bridge.setRLKeyForVolume(0);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 5000, 5000, false));
        // With the mode off, LEFT reaches the page again as its fourth key.
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, (int) keys.get(3));
    }

    @Test
    public void pageCheckSendsOtherHostsBackToThePortal() {
        String start = activity.getString(R.string.start_url);
        WebView webView = activity.getWebView();
        webView.loadUrl("http://127.0.0.1:8080/menu.html");
        for (int i = 0; i < 26; i++)
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, i, i, false));
        assertEquals("http://127.0.0.1:8080/menu.html", webView.getUrl());

        // A resource from another host, loaded by the local page, does not count as leaving it.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://cdn.invalid/logo.png");
        assertEquals("http://127.0.0.1:8080/menu.html", webView.getUrl());

        webView.loadUrl("http://other.invalid/");
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://other.invalid/");
        // When the page itself is on another host, loading its resource sends the WebView back to
        // the start URL.
        assertEquals(start, webView.getUrl());

        webView.loadUrl("http://other.invalid/page");
        // A single key press on a page from another host also sends it back.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 30, 30, false));
        assertEquals(start, webView.getUrl());
    }

    @Test
    public void closeAppEndsTheApp() {
        // This security manager allows everything but System.exit, which it turns into an
        // exception carrying the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            bridge.closeApp();
            fail("no exit");
        } catch (SecurityException e) {
            // closeApp must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so the manager does not outlive this test.
            System.setSecurityManager(null);
        }
        // The activity is also finishing, in addition to the exit call.
        assertTrue(activity.isFinishing());
    }
}
