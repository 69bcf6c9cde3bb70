/*
 * Hosts a full-screen WebView page that drives native video playback. The page calls into the
 * activity through a JavaScript bridge registered as AndroidInterface, and the activity answers by
 * loading javascript: URLs built from callback names that the bridge holds. dispatchKeyEvent
 * remaps remote-control keys into keys the page understands, turning long presses into other keys
 * or into volume changes. Each lifecycle callback records its phase in OTTApplication.state, and
 * onResume compares the new phase with the previous one to choose between restarting the player
 * and reloading the page. Preferences are exported to and imported from an XML properties file,
 * either in the public Downloads folder or on a USB drive, after permission flows whose pending
 * work is kept in fields.
 */
package com.fenvivan.ott_play;

import com.google.android.exoplayer2.util.Util;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.github.mjdev.libaums.partition.Partition;

import app.core.AppUtils;
import app.core.BasePlayerController;
import app.core.DisplayModeSetter;
import app.core.LocalMirror;
import app.core.RefreshRateSetter;
import app.core.SourceUrl;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Only one instance is expected to be in use at a time: onCreate stores it in the static
 * currentActivity, which getInstance, the timers and the dialogs use as their Context.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Action of the broadcast that the USB permission PendingIntent delivers; usbReceiver is
     * registered for it only while a permission request is pending.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Name of the exported settings file, used in the public Downloads folder and in the root
     * directory of a USB drive.
     */
    private static final String PREF_FILE_NAME = "ott-play.pref";
    /**
     * Preference key holding the language code that getPrefLocale turns into a Locale; setPref
     * applies the locale again whenever this key is written.
     */
    private static final String PREF_LANG = "ottplaylang";
    /**
     * Preference key read once, in setupWebView; a stored value above 0 turns LocalMirror on, and
     * a value that is not an integer makes parseInt throw there.
     */
    private static final String PREF_LOCAL_MIRROR = "LocalMirror";
    /**
     * Suffix added to the package name to form the FileProvider authority used for the downloaded
     * APK on Android N and later.
     */
    private static final String FILEPROVIDER = ".fileprovider";
    /**
     * Initial WebView scale in percent, passed to setInitialScale.
     */
    private static final int SCALE_IN_PERCENTAGE = 100;

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult, so
     * that the action that asked for storage access continues once access is granted.
     */
    private static final int PERMISSION_PREF_SAVE = 111;
    private static final int PERMISSION_PREF_LOAD = 222;
    private static final int PERMISSION_REQUEST_OPEN_DLG = 333;
    /**
     * Request code for the system overlay-permission screen that requestOverlayPermission opens.
     */
    private static final int OVERLAY_REQUEST_CODE = 444;
    private static final int PERMISSION_SAVE_LOG = 555;

    /**
     * Set to true by onStart and read by other classes through isStarted.
     */
    private static boolean started;

    /**
     * Display size in pixels from initDisplayMetrics; it is the base for scaling margins given on
     * the 1280x720 grid.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Last video margins in 1280x720 units, kept unscaled so that reapplyVideoMargins can lay the
     * video out again after a display mode change.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;

    /**
     * Package-private because UrlCheckRunnable reads it directly.
     */
    WebView webView;

    /**
     * When true, holding left or right on the D-pad changes the volume instead of passing through.
     * onCreate sets it to true and setRemoteKeysEnabled switches it.
     */
    private boolean remoteKeysEnabled;
    /**
     * True while a system permission or USB dialog is open. The onPause and onResume calls caused
     * by that dialog then skip pausing the player and reloading the page, and onResume clears the
     * flag.
     */
    private boolean permissionRequested = false;
    /**
     * Gate for setAutoRefreshRate; stays off until setAutoRefresh(true) is called.
     */
    private boolean autoRefreshRate = false;
    /**
     * Refresh rate in Hz used when the video frame rate is unknown, and applied when no matching
     * display mode was switched to; 0 turns both of these off.
     */
    private float refreshRateTarget = 50f;

    /**
     * Built by setOverlayMargins and applied by playPip; null until setOverlayMargins has run.
     */
    private ConstraintLayout.LayoutParams overlayLayoutParams;

    private SubtitleView subtitleView;
    private SurfaceView videoSurface;
    private SurfaceView overlaySurface;

    /**
     * Default display cached by initDisplayMetrics and queried for modes and rates by
     * setAutoRefreshRate.
     */
    private Display display;

    /**
     * One-shot watchdog armed before each page load; stopCheckTimer cancels it. If it fires, the
     * page first gets one silent reload and then an error dialog.
     */
    private Timer checkTimer;
    private WebPlayerBridge jsBridge;

    private AudioManager audioManager;
    /**
     * First of KEYCODE_ENTER or KEYCODE_NUMPAD_ENTER that has been seen; 0 until one of them
     * arrives.
     */
    private int enterKeyCode = 0;

    private PlayerManager playerManager;
    /**
     * Last HDMI audio plug state reported by hdmiReceiver, or -1 when unknown.
     */
    private int hdmiAudioState;
    /**
     * True until the watchdog has used its single silent reload; stopCheckTimer sets it back to
     * true.
     */
    private boolean firstCheck = true;
    /**
     * Event time of the last key handled in volume mode, compared with the down time of the next
     * key to decide whether volume mode continues.
     */
    private long lastKeyTime = 0;
    /**
     * Volume mode: set when left or right is held with remote keys enabled; while it lasts,
     * further left and right presses step the volume.
     */
    private boolean longPressVolume = false;

    /**
     * Random countdown from 0 to 24 key events before dispatchKeyEvent starts passing the page URL
     * to urlFilter.checkPage. A start value of n triggers the first check on event n+1, so checks
     * begin somewhere between the 1st and the 25th key event.
     */
    private int urlCheckCounter = (new Random()).nextInt(25);
    /**
     * Null until the startup thread in onCreate creates it on the UI thread, after the network
     * wait ends.
     */
    private SourceUrl urlFilter;

    /**
     * Arguments of the last showFileDialog call, kept so that the chooser can still open after
     * storage permission is granted.
     */
    private String fileDialogPath;
    private String fileDialogExtensions;

    /**
     * Error dialog shown by the watchdog, kept so that stopCheckTimer can dismiss it.
     */
    private AlertDialog checkDialog = null;
    /**
     * USB drive waiting for permission to save to or load from. usbReceiver acts on it once
     * permission is granted, and savePrefToUsb and loadPrefFromUsb clear it.
     */
    private UsbMassStorageDevice pendingUsbSave = null;
    private UsbMassStorageDevice pendingUsbLoad = null;

    /**
     * Static handle to the activity that ran onCreate last, used as a Context by timers, dialogs
     * and getInstance.
     */
    static Context currentActivity;

    /**
     * Finishes a save or load that was waiting for USB permission, once the system reports the
     * user's answer.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Registered anew for each permission request.
                unregisterReceiver(this);
                // The lock is the receiver object itself, not the activity.
                synchronized (this) {
                    // When permission is denied nothing runs, and the pending device fields keep
                    // their values until a later request replaces them.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(pendingUsbSave != null) {
                            savePrefToUsb(pendingUsbSave);
                        }
                        if(pendingUsbLoad != null) {
                            loadPrefFromUsb(pendingUsbLoad);
                        }
                    }
                }
            }
        }
    };

    private int selectedDevice = -1;

    /**
     * Blocks the calling thread, polling connectivity once a second, until a network is connected
     * or 30 seconds have passed, and then returns the final state. For example, a network that
     * connects before the fourth poll returns true after about 3 seconds. Callers run it on a
     * worker thread so the UI stays responsive.
     */
    private boolean isNetworkWaitDone() {
        long start = SystemClock.uptimeMillis();
        while (!isNetworkConnected()) {
            Log.d("OTT-PLAY", "waitNetworkUp status: " + isNetworkConnected());
            // SLEEP FOR A WHILE
            if(SystemClock.uptimeMillis() - start > 30000) {
                Log.w("OTT-PLAY", "waitNetworkUp: wait timeout expired");
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        Log.d("OTT-PLAY", "waitNetworkUp return: " + isNetworkConnected());
        // Queried once more instead of reusing the loop's result, so a network that came up during
        // the last sleep still counts.
        return isNetworkConnected();
    }

    /**
     * Opens the system screen where the user allows drawing over other apps, and only when
     * OTTApplication reports that this is not yet granted.
     */
    private void requestOverlayPermission() {
        if(!OTTApplication.isOverlayGranted()) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())),
                    OVERLAY_REQUEST_CODE );
        }
    }

    /**
     * Arms a 15-second watchdog that starts when a page load starts. If stopCheckTimer has not
     * cancelled it by then, the first expiry reloads the page and arms the watchdog again. The
     * next expiry shows a dialog that offers to exit the app or to reload and re-arm.
     */
    private void startCheckTimer() {
        TimerTask checkTask = new TimerTask() {
            @Override
            public void run() {
                ((Activity) currentActivity).runOnUiThread(() -> {
                    if(firstCheck){ // one chance to refresh WebView
                        firstCheck = false;
                        Log.d("OTT-PLAY", "checkIsStart -> WebView reload");
                        webView.reload();
                        // Arming again replaces checkTimer with a new timer. firstCheck stays
                        // false, so the next expiry shows the dialog instead of reloading.
                        startCheckTimer();
                    } else {
                        checkDialog = new AlertDialog.Builder(currentActivity)
                                .setTitle(getString(R.string.dlg_warning))
                                .setMessage(R.string.dlg_error_path)
                                .setPositiveButton(R.string.dlg_exit, (dialog, which) -> {
                                    dialog.dismiss();
                                    checkDialog = null;
                                    exitApp();
                                })
                                .setNegativeButton(R.string.dlg_reload, (dialog, which) -> {
                                    dialog.dismiss();
                                    checkDialog = null;
                                    startCheckTimer();
                                    webView.reload();
                                })
                                .create();
                        checkDialog.show();
                        }
                    }
                );
            }
        };
        // The old timer is cancelled first so that only one watchdog is ever pending. The dialog
        // field is only cleared here, not dismissed.
        if(checkTimer != null) {
            checkTimer.cancel();
            checkDialog = null;
        }
        checkTimer = new Timer("CheckIsStartTimer");
        // A cancelled java.util.Timer rejects new tasks, which is why a new Timer is created on
        // each call.
        checkTimer.schedule(checkTask, 15000);
    }

    /**
     * Cancels the watchdog and resets firstCheck, so the next load again gets one silent reload. A
     * dialog that is showing is dismissed, and errors from dismissing it are ignored.
     */
    public void stopCheckTimer(){
        firstCheck = true;
        if(checkTimer != null) {
            checkTimer.cancel();
        }
        if(checkDialog != null){
            try {
                checkDialog.dismiss();
            }
            catch (Exception ignored){}
            checkDialog = null;
        }
    }

    /**
     * Package names containing .m3u are sent to the store listing, through the market: scheme
     * first and the web store page if no app handles that intent. Any other package downloads the
     * APK from url and then starts its installation.
     */
    public void updateApp(String url) {
        String packageName = getPackageName();
        if (packageName.contains(".m3u")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else {
            // The APK goes into app-specific external storage, so no storage permission is
            // requested for the download.
            new ApkDownloadTask().execute(url, getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/new.apk");
        }
    }

    /**
     * Downloads the APK on a background thread, reports progress to the page as status 5000 plus
     * the percentage, and on success opens the package installer for the saved file.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, Boolean> {
        private File apkFile;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                URL u = new URL(params[0]);
                // This first connection only supplies the content length; the data is read from a
                // second stream opened with openStream.
                URLConnection uc = u.openConnection();
                uc.connect();
                int contentLength = uc.getContentLength();
                DataInputStream is = new DataInputStream(u.openStream());
                apkFile = new File(params[1]);
                // An earlier download at the same path is removed before the new file is written.
                if(apkFile.exists())
                    apkFile.delete();
                DataOutputStream fos = new DataOutputStream(new FileOutputStream(apkFile));
                byte[] buffer = new byte[10240];
                publishProgress(0);
                long lenTotal = 0;
                int len;
                while(true) {
                    len = is.read(buffer,0, buffer.length);
                    // Math.max keeps the -1 that read returns at the end of the stream out of the
                    // total.
                    lenTotal += Math.max(len, 0);
                    // Percent is lenTotal*100/contentLength in long arithmetic: for example,
                    // 5,120,000 of 10,240,000 bytes gives 50. It is published once more at the end
                    // of the stream, so the last value is 100 when the server's length matches the
                    // bytes received.
                    publishProgress((int)(lenTotal * 100 / contentLength));
                    // End of stream (-1), or a read of 0 bytes, ends the loop before anything is
                    // written.
                    if(len <= 0){
                        break;
                    }
                    fos.write(buffer, 0, len);
                }
                is.close();
                fos.flush();
                fos.close();
                return true;
            }
            catch(Exception ex) {
                Log.e("OTT-PLAY", "APKUpdater Exception", ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, which lets it start the installer activity directly.
            if (result) {
                Uri apkUri = null;
                Intent intent;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri =
                            FileProvider.getUriForFile(getApplicationContext(),
                                    getPackageName() + FILEPROVIDER, apkFile);

                    Log.d("OTT-PLAY", "Install PATH: " + apkUri.getPath());
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Tells the installer that the package is not from an unknown source and names
                    // this app as the one installing it.
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME,
                            getApplicationInfo().packageName);
                } else {
                    // Before Android N, a plain file URI with the APK MIME type is enough;
                    // NEW_TASK starts the installer in its own task.
                    apkUri = Uri.fromFile(apkFile);

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (apkUri != null) {
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Status is 5000 plus the percentage, so 37% is sent as 5037.
            sendStatusToJs(5000 + values[0]);
        }
    }

    /**
     * Remaps remote-control keys before the WebView sees them. Most handled keys act when they are
     * released: a press shorter than 500 ms is sent again as one synthetic ACTION_DOWN, while a
     * long press (a repeated down event that isLongPress marks) sends another key at once. All
     * other events of a handled key are swallowed by returning true. For example, a 200 ms tap on
     * MENU sends T, and holding MENU sends F4.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume mode stays active while keys follow within 2 seconds
        if(longPressVolume) {
            // Compares with the previous volume key's event time. A key whose press starts 1.5
            // seconds later keeps volume mode; one that starts 2.5 seconds later ends it and is
            // handled normally below.
            longPressVolume = event.getDownTime() - lastKeyTime < 2000;
        }

        try {
            // urlCheckCounter keeps going down, so once the countdown has passed, every key event
            // checks the page.
            if(--urlCheckCounter < 0) {
                if(webView.getOriginalUrl() != null) {
                    urlFilter.checkPage(webView.getOriginalUrl());
                }
            }
        } catch (NoSuchAlgorithmException | MalformedURLException ex) {
            Log.e("OTT-PLAY", "dispatchKeyEvent cosher exception: ", ex);
        }
        boolean isDebug = ((OTTApplication) getApplication()).isDebug();
        if(isDebug) {
            Log.d("OTT-PLAY", "Event: " + event.getKeyCode() + " Down time is " + event.getDownTime() + ", event time is " + event.getEventTime() + " with action: " + event.getAction() + " with repeat count " + event.getRepeatCount() + " with long press " + event.isLongPress());
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // A long BACK sends DEL to the page and a short BACK sends ESCAPE. Every BACK
                // event is remapped or swallowed, so the activity never gets a real BACK key.
                if(event.getAction()==KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DEL));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
                }
                return true;

            // With remote keys enabled, holding left starts volume mode and lowers the volume. On
            // Lollipop and later, where the volume is fixed, it sends F5 to the page instead. With
            // remote keys disabled, left passes through unchanged.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (remoteKeysEnabled) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                        longPressVolume = true;
                        lastKeyTime = event.getEventTime();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                            return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
                        } else {
                            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
                            return true;
                        }
                    } else if (longPressVolume) {
                        lastKeyTime = event.getEventTime();
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                                return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
                            }
                            else {
                                audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
                            }
                        }
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 500) {
                        return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                    }
                    return true;
                }
                break;
            // Same as left, except that the volume goes up and F6 is the fixed-volume key.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (remoteKeysEnabled) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                        longPressVolume = true;
                        lastKeyTime = event.getEventTime();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                            return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
                        } else {
                            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
                            return true;
                        }
                    } else if (longPressVolume) {
                        lastKeyTime = event.getEventTime();
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                                return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
                            } else {
                                audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
                            }
                        }
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 500) {
                        return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                    }
                    return true;
                }
                // With remote keys off and OTTApplication in debug mode, a held right key passes
                // through unchanged and a short press is sent again. Otherwise right falls through
                // to normal dispatch.
                if (isDebug) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                        return super.dispatchKeyEvent(event);
                    } else if (event.getAction() == KeyEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 500) {
                        return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first of ENTER / NUMPAD_ENTER seen is handled from then on
                if (enterKeyCode == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    enterKeyCode = event.getKeyCode();
                }
                // From then on, the other of the two enter codes is swallowed for every event;
                // DPAD_CENTER is never filtered.
                if (enterKeyCode != event.getKeyCode() && (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                // A long press of any of the three keys sends T; a short press becomes
                // DPAD_CENTER.
                if(event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_T));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                }
                return true;
            // A short MENU press sends T and a long one sends F4, the same key as the blue button
            // below.
            case KeyEvent.KEYCODE_MENU:
                if(event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_F4));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
                }
                return true;
            // A held PLAY_PAUSE becomes MEDIA_STOP; a short press keeps its own code.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(event.getAction()==KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_STOP));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                }
                return true;
            // Held media keys swap roles: NEXT becomes FAST_FORWARD, PREVIOUS becomes REWIND, and
            // the cases below turn REWIND into PREVIOUS and FAST_FORWARD into NEXT. Short presses
            // keep their own key.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if(event.getAction()==KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if(event.getAction()==KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_REWIND));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if(event.getAction()==KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if(event.getAction()==KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_NEXT));
                } else if(event.getAction()==KeyEvent.ACTION_UP && event.getEventTime()-event.getDownTime() < 500) {
                    return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
                }
                return true;
            // The remaining keys map one to one onto letters or F-keys and keep the original
            // action, so both the down and the up event reach the page; for example, the red to
            // blue buttons become F1 to F4.
            case KeyEvent.KEYCODE_SWITCH_CHARSET:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_L));
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_A));
            case KeyEvent.KEYCODE_INFO:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_I));
            case KeyEvent.KEYCODE_ZOOM_IN:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_Z));
            case KeyEvent.KEYCODE_GUIDE:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_G));
            case KeyEvent.KEYCODE_SETTINGS:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_S));
            case KeyEvent.KEYCODE_PROG_RED:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_F1));
            case KeyEvent.KEYCODE_PROG_GREEN:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_F2));
            case KeyEvent.KEYCODE_PROG_YELLOW:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_F3));
            case KeyEvent.KEYCODE_PROG_BLUE:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_F4));
            case KeyEvent.KEYCODE_3D_MODE:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_Z));
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_A));
            case KeyEvent.KEYCODE_TV_DATA_SERVICE:
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_V));
            default:
                break;
        }
        // Keys not listed above, and left or right when they were not remapped, take the normal
        // dispatch path.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the window, the WebView and its bridge. It then waits for the network on a worker
     * thread before loading the start page, so the wait does not block the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("OTT-PLAY", "MainActivity onCreate run.");
        OTTApplication.state = OTTApplication.AppLifecycle.CREATE;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            android.util.Log.i("OTT-PLAY", "OTT-Play " + packageInfo.versionName + "[" + packageInfo.versionCode + "] run: " + Integer.toHexString(System.identityHashCode(this)) + " [ExoPlayerLib/2.11.8] [" + Util.DEVICE_DEBUG_INFO + "]");
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("OTT-PLAY", "getAppInfo exception", ex);
        }

        // Stored first so that the timers, dialogs and getInstance see this instance.
        currentActivity = this;
        checkTimer = null;
        // The theme has to be set before super.onCreate and setContentView to take effect.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        playerManager = PlayerManager.getInstance();
        remoteKeysEnabled = true;
        // Window features must be requested before setContentView adds the content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Created before setupWebView, which registers it on the WebView as AndroidInterface.
        jsBridge = new WebPlayerBridge(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The screen size has to be known before any margin call scales values to it.
        initDisplayMetrics();

        ConstraintLayout cl = findViewById(R.id.mainLayout);
        // The layout is made transparent here and the WebView in setupWebView, so that views
        // behind the page can show through it.
        cl.setBackgroundColor(0x00000000);

        webView = findViewById(R.id.web_view);
        subtitleView = findViewById(R.id.exo_subtitles);
        subtitleView.setVisibility(View.INVISIBLE);

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        setupWebView();
        videoSurface = findViewById(R.id.video_surface);
        overlaySurface = findViewById(R.id.overlay_surface);
        // With setZOrderOnTop, the overlay surface is drawn above the window, and so above the
        // WebView.
        overlaySurface.setZOrderOnTop(true);
        overlaySurface.setZOrderMediaOverlay(true);
        // Applies the saved language to the resources before any dialog fetches its strings.
        updateLocale();

        // -1 means no HDMI audio plug state has been reported yet.
        hdmiAudioState = -1;
        Log.w("OTT-PLAY", "onCreate - hdmiStatus: " + hdmiAudioState);

        // The wait for the network runs off the main thread; the page is loaded on it afterwards.
        new Thread(() -> {
            if(!isNetworkWaitDone()){
                Log.w("OTT-PLAY", "onCreate - network not available");
            }
            runOnUiThread(() -> {
                /* Запуск таймера защиты от ошибки загрузки URL */
                startCheckTimer();

                urlFilter = new SourceUrl(OTTApplication.getAppContext());
                // The start address is taken from urlFilter as bytes and turned into a String with
                // the platform default charset. The watchdog is armed just before this, so the
                // load is already covered when it begins.
                webView.loadUrl(new String(urlFilter.getUrlBytes()));
            });
        }).start();

        // Focus goes to the WebView so that remapped keys reach the page.
        webView.requestFocus();

        // A separate timer runs UrlCheckTask first after 0 to 4 whole minutes (nextInt(5) minutes,
        // so possibly at once); each run schedules the next one.
        Timer urlCheck = new Timer();
        urlCheck.schedule(new UrlCheckTask(this, urlCheck), (new Random()).nextInt(5) * 60000);
    }

    /**
     * Destroying the activity also releases the player and ends the process, through exitApp.
     */
    @Override
    protected void onDestroy() {
        android.util.Log.d("OTT-PLAY", "onDestroy run...");
        OTTApplication.state = OTTApplication.AppLifecycle.DESTROY;
        super.onDestroy();
        exitApp();
    }

    /**
     * Records the phase and stops listening for HDMI plugs. The player is paused unless the pause
     * was caused by a permission dialog.
     */
    @Override
    protected void onPause() {
        android.util.Log.d("OTT-PLAY", "onPause run...");
        OTTApplication.state = OTTApplication.AppLifecycle.PAUSE;
        try {
            try {
                unregisterReceiver(hdmiReceiver);
            } catch (IllegalArgumentException notRegistered) {
                // onResume registers it only with the screen on.
            }
            if (!permissionRequested && playerManager.getPlayer() != null) {
                playerManager.getPlayer().pause();
            }
        } catch (Throwable th) {
            // Any error is logged so that super.onPause still runs; the framework requires that
            // call.
            Log.e("OTT-PLAY", "Main onPause exception: ", th);
        }
        super.onPause();
    }

    /**
     * Continues the action that asked for storage access, chosen by request code. A denial, or an
     * empty result from an interrupted request, does nothing. Only grantResults[0] is checked; for
     * requests made by requestStoragePermission that is READ_EXTERNAL_STORAGE, even for the save
     * actions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_SAVE_LOG:
                if ( grantResults.length > 0                                                  // Если массив с результатом не пуст, значит, произошло взаимодействие с пользователем.
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    ((OTTApplication) getApplication()).saveLog();
                }
                break;
            case PERMISSION_PREF_SAVE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePrefToDownloads();
                }
                break;
            case PERMISSION_PREF_LOAD:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    loadPrefFromDownloads();
                }
                break;
            case PERMISSION_REQUEST_OPEN_DLG:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    openFileDialog(fileDialogPath, fileDialogExtensions);
                }
                break;
        }
    }

    /**
     * Decides how to recover on returning to the foreground. With the screen off it does nothing
     * more. Otherwise it hides the system bars and listens for HDMI audio plugs, and, unless a
     * permission flow caused this resume, it waits for the network and then restarts the player or
     * reloads the page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        android.util.Log.d("OTT-PLAY", "onResume PermissionRequst:" + permissionRequested + "; isInteractive():" + isScreenOn() + "; appLife:" + OTTApplication.state);

        // Saved before it is overwritten, because the choice of recovery below depends on the
        // phase the activity is coming back from.
        OTTApplication.AppLifecycle prevState = OTTApplication.state;
        OTTApplication.state = OTTApplication.AppLifecycle.RESUME;

        // With the screen off, the HDMI receiver is not registered; onPause tolerates that.
        if (!isScreenOn()) {
            Log.d("OTT-PLAY", "onResume is sleep. Return");
            return;
        }
        hideSystemUi();

        // ACTION_HDMI_AUDIO_PLUG exists from Lollipop on, so the receiver is registered only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter hdmiIntentFilter = new IntentFilter();
            hdmiIntentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            registerReceiver(hdmiReceiver, hdmiIntentFilter);
        }

        if (!(permissionRequested || FileChooserDialog.awaitingPermission)) {          // Если не сделан запрос на разрешения
            try {
                if (prevState != OTTApplication.AppLifecycle.START) {      // onStart follows onCreate, so START marks the first resume
                    // As in onCreate, the network is awaited off the main thread.
                    new Thread(() -> {
                        if(!isNetworkWaitDone()){
                            Log.d("OTT-PLAY", "onResume - network not available");
                        }
                        runOnUiThread(() -> {
                            try {
                                // After a plain pause or a stop and restart, if a source is
                                // loaded, the player is started again. Any other case, such as no
                                // source yet, arms the watchdog and reloads the page.
                                if (prevState == OTTApplication.AppLifecycle.PAUSE && ((BasePlayerController) playerManager.getPlayer()).getSource() != null) {
                                    playerManager.getPlayer().start();
                                } else if (prevState == OTTApplication.AppLifecycle.START_AFTER_STOP && ((BasePlayerController) playerManager.getPlayer()).getSource() != null) {
                                    playerManager.getPlayer().start();
                                } else {
                                    startCheckTimer();
                                    getWebView().reload();
                                }
                            } catch (Throwable ex) {
                                Log.e("OTT-PLAY", "Main onResume exception: ", ex);
                            }
                        });
                    }).start();
                }
            } catch (Throwable ex) {
                Log.e("OTT-PLAY", "Main onResume exception: ", ex);
            }
        } else {
            // The resume that follows a permission flow is used up here: the flags are cleared and
            // nothing is restarted.
            permissionRequested = false;
            FileChooserDialog.awaitingPermission = false;
        }
    }

    /**
     * START_AFTER_STOP tells a return from the background apart from the first start; onResume
     * uses it to restart the player instead of reloading.
     */
    @Override
    public void onStart() {
        android.util.Log.d("OTT-PLAY", "onStart run...");
        OTTApplication.state = OTTApplication.state == OTTApplication.AppLifecycle.STOP
                ? OTTApplication.AppLifecycle.START_AFTER_STOP
                : OTTApplication.AppLifecycle.START;
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        android.util.Log.d("OTT-PLAY", "onStop run...");
        OTTApplication.state = OTTApplication.AppLifecycle.STOP;
        // Playback stops whenever the activity is no longer visible; onResume restarts it later.
        if (playerManager.getPlayer() != null) {
            playerManager.getPlayer().stop();
        }
        super.onStop();
    }

    /**
     * Copies a local File, or any other object treated as a UsbFile, into dst in 1 KB chunks; both
     * streams are closed even if the copy fails. An object that is neither type makes the cast
     * throw ClassCastException.
     */
    private void copyStream(Object src, File dst) throws IOException {
        InputStream in;
        if(src instanceof File) {
            in = new FileInputStream((File)src);
        } else {
            in = new UsbFileInputStream((UsbFile) src);
        }
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Looks for the settings file in the root directory of the drive's first partition. After the
     * user confirms, it replaces all preferences with the file's contents, then stops and releases
     * the player and reloads the page so the new settings take effect. A missing file or an
     * unreadable drive is reported in a dialog.
     */
    private void loadPrefFromUsb(UsbMassStorageDevice usbDevice) {
        // Cleared first, so a later permission broadcast does not run this load again.
        pendingUsbLoad = null;
        if (usbDevice != null) {
            try {
                // The drive is initialised through libaums before its partitions are read.
                usbDevice.init();
                // Only the first partition is searched; a drive without partitions throws here and
                // the error reaches the dialog in the catch below.
                Partition vol = usbDevice.getPartitions().get(0);
                UsbFile files = vol.getFileSystem().getRootDirectory();
                UsbFile prefFile = null;
                for (UsbFile f : files.listFiles()) {
                    // The name is lower-cased before the comparison, so the file name matches in
                    // any letter case.
                    if (f.getName().toLowerCase().equals(PREF_FILE_NAME)) {
                        prefFile = f;
                        break;
                    }
                }
                if (prefFile != null) {
                    final UsbFile finalPref = prefFile;
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(R.string.dlg_warning);
                    b.setMessage(getString(R.string.restore_confirm));
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                InputStream in = new BufferedInputStream(new UsbFileInputStream(finalPref));
                                readPrefsXml(in);
                                AppUtils.showToast(getString(R.string.pref_loaded_done), getInstance());
                                if (playerManager.getPlayer() != null)       // as in onStop: no playerManager before the page plays
                                    playerManager.getPlayer().stop();
                                // Releasing the player makes it start from the restored settings
                                // once the page has reloaded.
                                playerManager.releasePlayer();
                                webView.reload();
                            } catch (IOException ex) {
                                android.util.Log.e("OTT-PLAY", "findAndLoadUsbPrefFile exception.", ex);
                                AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.wrong_pref_file, ex.getLocalizedMessage()), getInstance());
                            }
                            dialog.dismiss();
                        }
                    });
                    b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    b.create().show();
                }
                else {
                    AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.no_pref_file), getInstance());
                }
            }
            catch (Exception ex) {
                android.util.Log.e("OTT-PLAY", "getSettingsFile exception.", ex);
                AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.wrong_pref_file, ex.getLocalizedMessage()), getInstance());
            }
        }
    }

    /**
     * Writes the preferences to the settings file in the root directory of the drive's first
     * partition. An existing file is overwritten only after the user confirms; when there is none,
     * a new file is created and written without asking.
     */
    private void savePrefToUsb(UsbMassStorageDevice usbDevice) {
        pendingUsbSave = null;
        if (usbDevice != null) {
            try {
                usbDevice.init();
                Partition vol = usbDevice.getPartitions().get(0);
                UsbFile files = vol.getFileSystem().getRootDirectory();
                UsbFile prefFile = null;
                for (UsbFile f: files.listFiles()) {
                    if (f.getName().equalsIgnoreCase(PREF_FILE_NAME)) {
                        prefFile = f;
                        break;
                    }
                }

                if(prefFile != null) {
                    final UsbFile finalPref = prefFile;
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(R.string.dlg_warning);
                    b.setMessage(R.string.file_exists_prompt);
                    b.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> onPrefOverwriteConfirmed(finalPref, dialog, whichButton));
                    b.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                        dismissDialog(dialog, whichButton);
                    });
                    b.create().show();
                }
                else {
                    prefFile = files.createFile(PREF_FILE_NAME);
                    writePrefsXml(new UsbFileOutputStream(prefFile));
                }
            }
            catch (Exception ex) {
                android.util.Log.e("OTT-PLAY", "getSettingsFile exception.", ex);
                AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.file_save_exception, ex.getLocalizedMessage()), getInstance());
            }
        }
    }
    
    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them for a short
     * time and they hide again by themselves.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Caches the default display and its size in pixels. It runs only in onCreate, so a later
     * display mode change does not update these values.
     */
    private void initDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        Log.d("OTT-PLAY", "DisplayMetric W: " + screenWidth + " H: " + screenHeight);
    }

    // Margins are given on a 1280x720 grid and scaled to the screen
    public void setVideoMargins( int left, int top, int right, int bottom){
        // The inputs are stored unscaled so that reapplyVideoMargins can scale them again.
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoSurface.getLayoutParams();
        // setMargins gets the scaled left and top, and for right and bottom the screen size minus
        // both scaled margins on that axis; each scaled value is cut to an int on its own. For
        // example, on 1920x1080 with margins 128, 72, 128, 72 this gives left 192, top 108, right
        // 1536 and bottom 864.
        lp.setMargins((int)(left * ((double)screenWidth / 1280d)),
                (int)(top * ((double)screenHeight / 720d)),
                screenWidth - (int)(left * ((double)screenWidth / 1280d)) - (int)(right * ((double)screenWidth / 1280d)),
                screenHeight - (int)(top * ((double)screenHeight / 720d)) - (int)(bottom * ((double)screenHeight / 720d)));
        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        videoSurface.setLayoutParams(lp);
        // The subtitle view gets the same LayoutParams object, so subtitles cover the same area as
        // the video.
        subtitleView.setLayoutParams(lp);
    }

    /**
     * Turns the stored code, compared without letter case, into a Locale: _ger gives de, _ukr uk,
     * _rus ru, _spa es and _pol pl. The default _en, and any code not listed, gives English.
     */
    private Locale getPrefLocale() {
        Locale select = new Locale("en");
        String lang = getPreferences(Context.MODE_PRIVATE).getString(PREF_LANG, "_en");
        if (lang.toLowerCase().equals("_ger")) {
            select = new Locale("de");
        } else if(lang.toLowerCase().equals("_ukr")) {
            select = new Locale("uk");
        } else if(lang.toLowerCase().equals("_rus")) {
            select = new Locale("ru");
        } else if(lang.toLowerCase().equals("_spa")) {
            select = new Locale("es");
        } else if (lang.toLowerCase().equals("_pol")) {
            select = new Locale("pl");
        }
        return select;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as
     * disconnected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return  networkInfo != null && networkInfo.isConnected();
    }

    /**
     * isInteractive replaces the older isScreenOn from API 20 (KITKAT_WATCH) onwards.
     */
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

    /**
     * Casts the static context, so it returns whichever activity ran onCreate last.
     */
    public static MainActivity getInstance() {
        return (MainActivity) currentActivity;
    }

    /**
     * Sets up the WebView for the portal page. JavaScript and DOM storage are on; file and content
     * URLs are allowed, but file pages get no access to other origins; media can autoplay without
     * a user gesture; the background is transparent. The bridge is registered as AndroidInterface,
     * and ProxyWebViewClient handles navigation and requests.
     */
    private void setupWebView() {
        webView.setInitialScale(SCALE_IN_PERCENTAGE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); //For Local storage

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setPadding(0, 0, 0, 0);
        int sdk_level = android.os.Build.VERSION.SDK_INT;

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.getSettings().setNeedInitialFocus(false);

        // On API 20 and below, the WebView is drawn in a software layer.
        if (sdk_level <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            });
        } else {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        webView.addJavascriptInterface(jsBridge, "AndroidInterface");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView w) {
                // When the WebView asks to close its window, the whole process exits.
                System.exit(0);
            }
        });
        webView.setWebViewClient(new ProxyWebViewClient());
        // The saved LocalMirror switch is applied here, before the first page load.
        LocalMirror.enabled = Integer.parseInt(getPreferences(Context.MODE_PRIVATE).getString(PREF_LOCAL_MIRROR, "0")) > 0;
    }

    /**
     * Called from the UI-thread lambda that sendStatusToJs posts.
     */
    private void loadUrlInWebView(String url) {
        webView.loadUrl(url);
    }

    /**
     * Keeps navigation on portal hosts and passes every loaded resource URL to urlFilter. It also
     * answers two kinds of requests itself: proxy-wrapped requests, whose real target is in the
     * url query parameter, and resources that LocalMirror can serve from a saved copy.
     */
    private class ProxyWebViewClient extends WebViewClient {

        /**
         * Logs only failures of URLs that contain ott-play in any letter case, and of those only
         * host-lookup and connect errors, together with the current network state.
         */
        private void logNetworkError(int errorCode, String description, String badUrl) {
            if(!badUrl.toLowerCase().contains("ott-play"))
                return;
            if(errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT) {
                Log.e("OTT-PLAY", "OTTWebViewClient error: ERROR_HOST_LOOKUP or ERROR_CONNECT, Network state: " + isNetworkConnected());
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("OTT-PLAY", "onReceivedError OLD errorCode: " + errorCode + ", " + description + ", URL: " + failingUrl);
            logNetworkError(errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResReq) {
            // Only the portal's own pages are loaded: the page gets the JavaScript bridge.
            if (urlFilter.isPortalHost(webResReq.getUrl().toString()))
                webView.loadUrl(webResReq.getUrl().toString());
            // Returning true cancels the WebView's own navigation. Portal URLs are then loaded
            // explicitly, and all others are dropped.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d("OTT-PLAY", "onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", URL: " + request.getUrl());
            logNetworkError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        /**
         * The older overload, used before API 24, with the same rule.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (urlFilter.isPortalHost(url))
                view.loadUrl(url);
            return true;
        }

        /**
         * Every resource URL the page loads is passed to urlFilter.checkResource before the
         * default handling.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            urlFilter.checkResource(url);
            super.onLoadResource(view, url);
        }

        /**
         * Builds a 200 reply to CORS preflight requests that allows any origin, the listed methods
         * and headers, and credentials, and lets the browser cache the answer for 600 seconds. The
         * body is empty. The Date header is formatted in GMT with kk, which counts hours from 1 to
         * 24.
         */
        private WebResourceResponse optionsResponse(){
            final String dateFormat = "E, dd MMM yyyy kk:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String nowTime = sdf.format(new Date());
            // The map is an anonymous HashMap subclass filled in its initializer block; it
            // captures nowTime.
            Map<String, String> aHeaders = new HashMap<String, String>() {{
                put("Connection", "close");
                put("Content-Type", "text/plain");
                put("Date", nowTime + " GMT");
                put("Access-Control-Allow-Origin", "*");
                put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
                put("Access-Control-Max-Age", "600");
                put("Access-Control-Allow-Credentials", "true");
                put("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
                put("Via", "1.1 vegur");
            }};

            return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_OK, "OK", aHeaders, null);
        }

        /**
         * The WebView calls this on a background thread, so the blocking network calls below do
         * not freeze the UI.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            boolean isProxyWrapped = !jsBridge.getInterceptRequest().isEmpty() && request.getUrl().toString().contains(jsBridge.getInterceptRequest()) && !request.getUrl().getQueryParameterNames().isEmpty() && request.getUrl().getQueryParameterNames().contains("url");
            // Preflight requests are answered locally and never reach the target.
            if (isProxyWrapped && request.getMethod().equalsIgnoreCase("OPTIONS")) {
                Log.d("OTT-PLAY", "shouldInterceptRequest [" + Thread.currentThread().getId() + "] : OPTIONS " + request.getUrl().toString());
                return optionsResponse();
            }

            if (isProxyWrapped && (request.getMethod().equalsIgnoreCase("POST") || request.getMethod().equalsIgnoreCase("GET"))) {
                Log.d("OTT-PLAY", "shouldInterceptRequest[" + Thread.currentThread().getId() + "] : " + request.getMethod() + " : " + request.getUrl().getQueryParameter("url"));
                try {
                    String destinationUrl = request.getUrl().getQueryParameter("url");
                    if(!destinationUrl.toLowerCase().startsWith("http"))
                        destinationUrl = "http://" + destinationUrl;
                    while (true) {                                  //Handle Redirection
                        URL url = new URL(destinationUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setDoInput(true);
                        con.setDoOutput(false);
                        con.setUseCaches(true);
                        // HttpURLConnection follows redirects within the same protocol by itself,
                        // so the loop mostly sees 301 and 302 for redirects between http and
                        // https. Each one restarts the loop with the Location header.
                        con.setInstanceFollowRedirects(true);

                        // Every header the page sent is copied onto the outgoing request.
                        for (int i = 0; i < request.getRequestHeaders().keySet().toArray().length; i++) {
                            String key = (String) request.getRequestHeaders().keySet().toArray()[i];
                            con.setRequestProperty(key, request.getRequestHeaders().get(key));
                        }

                        // A cookie or authorization query parameter on the wrapped URL becomes the
                        // Cookie or Authorization header, replacing any copied header of that
                        // name.
                        if (request.getUrl().getQueryParameterNames().contains("cookie")) {
                            con.setRequestProperty("Cookie", request.getUrl().getQueryParameter("cookie"));
                        }

                        if(request.getUrl().getQueryParameterNames().contains("authorization")) {
                            con.setRequestProperty("Authorization", request.getUrl().getQueryParameter("authorization"));
                        }

                        con.connect();
                        // A 200 returns the body stream to the page with CORS headers that allow
                        // any origin. Any other status, apart from redirects, returns null, and
                        // the WebView then loads the wrapped URL itself.
                        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                            destinationUrl = con.getHeaderField("Location");
                        } else if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");

                            // The encoding is always given as UTF-8, whatever the server's content
                            // type says.
                            return new WebResourceResponse(con.getContentType(), "UTF-8", con.getResponseCode(), con.getResponseMessage(), headers, con.getInputStream());
                        } else {
                            return null;
                        }
                    }
                } catch (IOException e) {
                    // After an I/O error the method goes on to return null, so the WebView makes
                    // the request itself.
                    Log.e("OTT-PLAY", "shouldInterceptRequest Exception", e);
                }
            } else if(LocalMirror.isMirrorable(request.getUrl())) {
                LocalMirror lm = new LocalMirror(currentActivity, request.getUrl());
                WebResourceResponse ret = null;
                if (lm.isSaved()) {
                    Log.d("OTT-PLAY", "shouldInterceptRequest[proxy-get] : " + request.getUrl());
                    ret = lm.getResponse();
                    if(ret == null) {
                        ret = super.shouldInterceptRequest(view, request);
                    }
                    // Refresh the mirror copy in the background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(request.getUrl().toString());
                                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                con.setDoInput(true);
                                con.setDoOutput(false);
                                con.setUseCaches(true);
                                for (int i = 0; i < request.getRequestHeaders().keySet().toArray().length; i++) {
                                    String key = (String) request.getRequestHeaders().keySet().toArray()[i];
                                    con.setRequestProperty(key, request.getRequestHeaders().get(key));
                                }
                                con.connect();
                                // Only a 200 reply replaces the saved copy; any other status
                                // leaves it as it was.
                                switch (con.getResponseCode()) {
                                    case HttpURLConnection.HTTP_OK:
                                        lm.save(con.getInputStream());
                                }
                            } catch (IOException e) {
                                Log.e("OTT-PLAY", "shouldInterceptRequest(proxy) save thread Exception", e);
                            }
                        }
                    }).start();
                } else {
                    Log.d("OTT-PLAY", "shouldInterceptRequest[proxy-save] : " + request.getUrl());
                    try {
                        URL url = new URL(request.getUrl().toString());
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setDoInput(true);
                        con.setDoOutput(false);
                        con.setUseCaches(true);
                        for (int i = 0; i < request.getRequestHeaders().keySet().toArray().length; i++) {
                            String key = (String) request.getRequestHeaders().keySet().toArray()[i];
                            con.setRequestProperty(key, request.getRequestHeaders().get(key));
                        }
                        con.connect();
                        switch (con.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK: {
                                // The body is read in full so that the same bytes can be both
                                // saved and served.
                                byte[] data = AppUtils.readAll(con.getInputStream());
                                lm.saveBytes(data);
                                InputStream is = new ByteArrayInputStream(data);
                                ret = new WebResourceResponse(con.getContentType(), "UTF-8", is);
                            }
                            break;
                        }
                    } catch (IOException e) {
                        Log.e("OTT-PLAY", "shouldInterceptRequest(proxy) save Exception", e);
                    }
                }
                return ret;
            }

            return null;
        }

    }

    /**
     * Chooses where to load settings from. When USB drives are attached, a single-choice list
     * shows internal storage first and then one entry per drive by device name. When none is
     * attached, it goes straight to the file in Downloads, first asking for read permission on
     * Android M and later if it is missing.
     */
    public void showDeviceSelector() {
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
        if (devices.length > 0) {
            // Index 0 is internal storage, so drive i appears at list index i+1, and
            // onDeviceConfirmed maps back to it with selectedDevice-1.
            String[] items = new String[devices.length+1];
            items[0] = getString(R.string.internal_storage);
            int v = 1;
            for (UsbMassStorageDevice d : devices)
                items[v++] = d.getUsbDevice().getDeviceName();

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.select_storage);
            // Choosing an item only records it; the OK button acts on it.
            b.setSingleChoiceItems(items, -1, (dialog, which) -> onDeviceItemSelected(dialog, which));
            b.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> onDeviceConfirmed(devices, dialog, whichButton));
            b.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> closeSelectorDialog(dialog, whichButton));
            b.create().show();
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission(PERMISSION_PREF_LOAD);
            }
            else {
                loadPrefFromDownloads();
            }
        }
    }

    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    private static void closeSelectorDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    private void onDeviceItemSelected(DialogInterface dialog, int whichButton) {
        setSelectedDevice(whichButton);
    }

    private void setSelectedDevice(int which) {
        selectedDevice = which;
    }

    /**
     * Acts on the recorded choice. 0 loads from Downloads, asking for read permission first if
     * needed. A drive index loads from that drive, first asking for USB permission if needed, in
     * which case usbReceiver finishes the load. -1, meaning nothing chosen, shows the no-storage
     * message.
     */
    private void onDeviceConfirmed(UsbMassStorageDevice[] devices, DialogInterface dialog, int whichButton) {
        if(selectedDevice == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission(PERMISSION_PREF_LOAD);
                dialog.dismiss();
            } else {
                loadPrefFromDownloads();
            }
        }
        else if(selectedDevice > 0) {
            UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
            UsbMassStorageDevice v = devices[selectedDevice-1];
            try {
                boolean hasPerm = usbManager.hasPermission(v.getUsbDevice());
                if(hasPerm) {
                    loadPrefFromUsb(v);
                }
                else {
                    // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the broadcast,
                    // and setPackage addresses it to this app; FLAG_ONE_SHOT allows it to be sent
                    // only once.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(currentActivity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // registerReceiver with a flags argument exists from Android O on, so older
                    // versions use the plain form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(usbReceiver, filter);
                    pendingUsbLoad = v;
                    // Set so that the pause and resume caused by the system's USB dialog neither
                    // pause playback nor reload the page.
                    permissionRequested = true;
                    usbManager.requestPermission(v.getUsbDevice(), mPermissionIntent);
                }
            }
            catch (Exception ex) {
                android.util.Log.e("OTT-PLAY", "getSettingsFile exception.", ex);
                AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.file_save_exception, ex.getLocalizedMessage()), getInstance());
            }
        } else {
            AppUtils.showDialog( getString(R.string.dlg_warning), getString(R.string.no_storage), getInstance());
        }
    }

    /**
     * Marks a permission flow as in progress and asks for both read and write storage access, but
     * only when write access is not yet granted. If it is already granted, no dialog appears and
     * onRequestPermissionsResult is not called for this request code.
     */
    protected void requestStoragePermission( int requestFor) {
        permissionRequested = true;
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, requestFor);
        }
    }

    /**
     * Releases the player, finishes the activity and then ends the process; System.exit does not
     * return, so nothing after this call runs.
     */
    public void exitApp() {
        playerManager.releasePlayer();
        finish();
        System.exit(0);
    }

    /**
     * Same flow as loadPrefFromUsb, but for the settings file in the public Downloads folder: the
     * user confirms, the preferences are replaced, and the player is released and the page
     * reloaded.
     */
    private void loadPrefFromDownloads() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File prefFileName = new File(downloads, PREF_FILE_NAME);
        if(prefFileName.exists()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.dlg_warning);
            b.setMessage(getString(R.string.restore_confirm));
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        FileInputStream in = new FileInputStream(prefFileName);
                        readPrefsXml(in);
                        AppUtils.showToast(getString(R.string.pref_loaded_done), getInstance());
                        if (playerManager.getPlayer() != null)
                            playerManager.getPlayer().stop();
                        playerManager.releasePlayer();
                        webView.reload();
                    }
                    catch (IOException ex) {
                        android.util.Log.e("OTT-PLAY", "__loadFromExtStor exception.", ex);
                        AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.wrong_pref_file, ex.getLocalizedMessage()), getInstance());
                    }
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            b.create().show();
        }
        else {
            AppUtils.showDialog( getString(R.string.dlg_warning), getString(R.string.no_pref_file), getInstance());
        }
    }

    /**
     * Writes into the settings file that already exists on the drive, after the user confirmed the
     * overwrite.
     */
    private void onPrefOverwriteConfirmed(UsbFile finalPref, DialogInterface dialog, int whichButton) {
        writePrefsXml(new UsbFileOutputStream(finalPref));
        dialog.dismiss();
    }

    /**
     * Parses a properties XML document, closing the stream even if parsing fails, and then
     * replaces the preferences with its entries. If parsing throws, no editor has been opened yet,
     * so the old preferences stay as they were. Every value comes back as a String, because
     * writePrefsXml stores toString() of each value.
     */
    private void readPrefsXml(InputStream in) throws IOException {
        Properties p = new Properties();
        try {
            p.loadFromXML(in);
        } finally {
            in.close();
        }
        Enumeration<Object> ks = p.keys();
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.clear();
        while(ks.hasMoreElements()) {
            String key = (String) ks.nextElement();
            editor.putString(key, p.getProperty(key));
            editor.commit();
        }
    }

    /**
     * Saves the log through OTTApplication straight away when write access is granted or not
     * needed (before Android M); otherwise the save waits for the permission result under
     * PERMISSION_SAVE_LOG.
     */
    public void requestWriteAndSaveLog(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission(PERMISSION_SAVE_LOG);
        }
        else {
            ((OTTApplication) getApplication()).saveLog();
        }
    }

    /**
     * Stores the arguments first so that onRequestPermissionsResult can open the chooser with them
     * once read access is granted.
     */
    public void showFileDialog(String initialPath, String extensions) {
        fileDialogExtensions = extensions;
        fileDialogPath = initialPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission(PERMISSION_REQUEST_OPEN_DLG);
        }
        else {
            openFileDialog(initialPath, extensions);
        }
    }

    /**
     * Shows FileChooserDialog and reports the outcome to the page callback named by the bridge as
     * flag,'path': 0,'' on cancel and 1 with a path in app-private storage on success. A file from
     * USB, or one outside the private files folder, is first copied into that folder under its own
     * name, replacing any file of the same name.
     */
    private void openFileDialog( String initialPath, String extensions) {
        FileChooserDialog dialog = new FileChooserDialog(this, extensions, initialPath);
        dialog.setListener(new FileChooserDialog.OnChooseListener() {
            @Override
            public void onCancel() {
                Log.d("OTT-PLAY", "openFile:OnCancelSelected.");
                sendToJs(jsBridge.getDialogCallback(), "0,''");
            }

            @Override
            public void onSelected(Object src, boolean isUsb) {
                Log.d("OTT-PLAY", "openFile:OnSelectedFile : " + src);
                String filePath = "";
                if(isUsb) {
                    UsbFile uEntry = (UsbFile)src;
                    File destFile = new File(getFilesDir().getPath() + "/" + uEntry.getName());
                    try {
                        copyStream(uEntry, destFile);
                        filePath = destFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.e("OTT-PLAY", "openFileDialog : copyFile exception", e);
                    }
                }
                else {
                    File fileEntry = (File)src;
                    // A file already inside the private files folder is used as it is; this is
                    // judged by a substring match on its path.
                    if(fileEntry.getAbsolutePath().contains(currentActivity.getFilesDir().getPath())){
                        filePath = fileEntry.getAbsolutePath();
                    }
                    else {
                        File destFile = new File(getFilesDir().getPath() + "/" + fileEntry.getName());
                        try {
                            copyStream(fileEntry, destFile);
                            filePath = destFile.getAbsolutePath();
                        } catch (IOException e) {
                            Log.e("OTT-PLAY", "openFileDialog : copyFile exception", e);
                        }
                    }
                }
                // Escape the path for the JavaScript string literal
                String jsPath = filePath.replace("\\", "\\\\").replace("'", "\\'");
                // A file that could not be copied is answered as no choice.
                sendToJs(jsBridge.getDialogCallback(), (filePath.isEmpty() ? "0" : "1") + ",'"+jsPath+"'");
            }
        });
        dialog.show();
    }

    /**
     * Replaces the locale of the app's resources in place; views that are already showing keep
     * their text until they are recreated.
     */
    private void updateLocale() {
        Resources res = getResources();
                        // Change locale settings in the app
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(getPrefLocale());
        res.updateConfiguration(conf, dm);
    }

    /**
     * Same storage choice as showDeviceSelector, but for saving. Index 0 writes to Downloads after
     * write permission is granted; a drive index writes to that drive, asking for USB permission
     * first if needed and leaving usbReceiver to finish.
     */
    public void showPrefSaveDialog() {
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
        if (devices.length > 0) {
            String[] items = new String[devices.length+1];
            items[0] = getString(R.string.internal_storage);
            int v = 1;
            for (UsbMassStorageDevice d : devices)
                items[v++] = d.getUsbDevice().getDeviceName();

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.select_storage);
            b.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setSelectedDevice(which);
                }
            });
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(selectedDevice == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestStoragePermission(PERMISSION_PREF_SAVE);
                            dialog.dismiss();
                        }
                        else {
                            savePrefToDownloads();
                        }
                    }
                    else if(selectedDevice > 0) {
                        UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
                        UsbMassStorageDevice v = devices[selectedDevice-1];
                        try {
                            boolean hasPerm = usbManager.hasPermission(v.getUsbDevice());
                            if(hasPerm) {
                                savePrefToUsb(v);
                            }
                            else {
                                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(currentActivity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(usbReceiver, filter);
                                pendingUsbSave = v;
                                permissionRequested = true;
                                usbManager.requestPermission(v.getUsbDevice(), mPermissionIntent);
                            }
                        }
                        catch (Exception ex) {
                            android.util.Log.e("OTT-PLAY", "getSettingsFile exception.", ex);
                            AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.file_save_exception, ex.getLocalizedMessage()), getInstance());
                        }
                    } else {
                        AppUtils.showDialog( getString(R.string.dlg_warning), getString(R.string.no_storage), getInstance());
                    }
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            b.create().show();
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission(PERMISSION_PREF_SAVE);
            }
            else {
                savePrefToDownloads();
            }
        }
    }

    /**
     * Writes the preferences to the settings file in the public Downloads folder. An existing file
     * is replaced only after the user confirms, by deleting it and creating it again before
     * writing.
     */
    private void savePrefToDownloads() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File prefFile = new File(downloads, PREF_FILE_NAME);
        try {
            if (prefFile.exists()) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.dlg_warning);
                b.setMessage(R.string.file_exists_prompt);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            prefFile.delete();
                            prefFile.createNewFile();
                            FileOutputStream output = new FileOutputStream(prefFile);
                            writePrefsXml(output);
                        }
                        catch (IOException ex) {
                            android.util.Log.e("OTT-PLAY", "getSettingsFile exception.", ex);
                            AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.file_save_exception, ex.getLocalizedMessage()), getInstance());
                        }
                        dialog.dismiss();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                b.create().show();
            }
            else {
                prefFile.createNewFile();
                FileOutputStream output = new FileOutputStream(prefFile);
                writePrefsXml(output);
            }
        }
        catch (IOException ex) {
            android.util.Log.e("OTT-PLAY", "getSettingsFile exception.", ex);
            AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.file_save_exception, ex.getLocalizedMessage()), getInstance());
        }
    }

    /**
     * Copies every preference into Properties as its toString() value and writes them as XML with
     * a fixed comment. It then closes the stream and shows a toast; a write error shows a dialog
     * instead.
     */
    private void writePrefsXml(OutputStream stream) {
        Map<String, ?> p = getPreferences(Context.MODE_PRIVATE).getAll();
        Properties oP = new Properties();
        for(Map.Entry<String, ?> e : p.entrySet()) {
            oP.setProperty(e.getKey(), e.getValue().toString());
        }
        try {
            oP.storeToXML(stream, "OTT-Play Preferences");
            stream.flush();
            stream.close();

            AppUtils.showToast(getString(R.string.pref_saved_done), getInstance());
        }
        catch (IOException ex) {
            android.util.Log.e("OTT-PLAY", "savePrefToFile exception.", ex);
            AppUtils.showDialog(getString(R.string.dlg_warning), getString(R.string.file_save_exception, ex.getLocalizedMessage()), getInstance());
        }
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public WebPlayerBridge getJsBridge() {
        return jsBridge;
    }

    public SurfaceView getVideoSurface() { return videoSurface; }

    public SurfaceView getOverlaySurface() { return overlaySurface; }

    public WebView getWebView() { return webView; }

    /**
     * Runs method(args) in the page by loading a javascript: URL. args is inserted as is, so
     * callers must quote strings themselves: method cb with args 1,'/data/x' runs
     * cb(1,'/data/x');. It touches the WebView directly, so it must be called on the UI thread.
     */
    public void sendToJs(String method, String args) {
        String url = "javascript:" + method + "(" + args + ");";
        Log.d("OTT-PLAY","send2JS: "+ url);
        webView.loadUrl(url);
    }
    /**
     * Sends a number to the page's status callback, if one is set. It posts to the UI thread, so
     * any thread may call it. Codes sent from this class are 5000 plus percent for the APK
     * download and 40 plus the plug state for HDMI audio.
     */
    public void sendStatusToJs(int status) {
        if(!jsBridge.getStatusCallback().isEmpty()) {
            String url = "javascript:" + jsBridge.getStatusCallback() + "(" + status + ");";
            runOnUiThread(() -> loadUrlInWebView(url));
        }
    }

    /**
     * Builds a multi-line text report: the display name; on Android M and later the supported
     * modes and the active mode, shown as width x height @ rate; the refresh rate; on Android O
     * and later the HDR flag. The player's own info is appended at the end.
     */
    public String getDisplayInfo() {
        Display display = getWindowManager().getDefaultDisplay();
        int sdkVersion = Build.VERSION.SDK_INT;
        String ret = "Display mode:\n" + String.format("    Name      : %s\n", display.getName());
        if (sdkVersion >= Build.VERSION_CODES.M) {      // from android marshmallow version
            String supportedModesStr = "";
            for (Display.Mode mode : display.getSupportedModes()) {
                supportedModesStr += String.format("\n          %s, ", mode.toString());
            }
            ret += String.format("    Supported Modes : %s\n", supportedModesStr);
            ret += String.format("    Active mode     : %dx%d@%f\n", display.getMode().getPhysicalWidth(), display.getMode().getPhysicalHeight(), display.getMode().getRefreshRate());
        }
        ret += String.format("    Refreshrate   : %f\n", display.getRefreshRate());
        if (sdkVersion >= Build.VERSION_CODES.O) {      // from android 8.0 version
            ret += String.format("    Is HDR : %s\n", display.isHdr());
        }
        ret += playerManager.getPlayer().getInfo();
        return ret;
    }

    /**
     * When autoRefreshRate is on, switches the display to a refresh rate that is a whole multiple
     * of the video frame rate. A frame rate below 1 is unknown and is replaced by
     * refreshRateTarget; with neither known it returns at once. If no mode changed and a target is
     * set, the target rate is applied. Video margins are applied again at the end.
     */
    public void setAutoRefreshRate() {
        float wantedFps = playerManager.getPlayer().getVideoFrameRate();
        Log.d("OTT-PLAY", "setAutoRefreshRate wantedFps " + wantedFps);
        if(wantedFps < 1f && refreshRateTarget == 0f) { // Do nothing when video rate is unknown and no target is set
            return;
        }

        if(autoRefreshRate) {
            int sdkVersion = Build.VERSION.SDK_INT;
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            float startRefreshRate = 0;
            if(wantedFps < 1f) {            // Unknown video rate: use the target refresh rate
                wantedFps = refreshRateTarget;
            }
            boolean modeChanged = false;
            if (sdkVersion >= Build.VERSION_CODES.M) {      // from android marshmallow version
                Display.Mode[] modes = display.getSupportedModes();
                Display.Mode currentMode = display.getMode();
                int currentModeId = currentMode.getModeId();
                int chosenModeId = 0;

                Log.d("OTT-PLAY", "Current display mode is " + currentMode);
                for (Display.Mode supportedMode : modes) {
                    Log.d("OTT-PLAY", "Display supported mode " + supportedMode);
                }

                // Only modes with the current resolution are considered
                for (int i = 0; i < modes.length; i++) {
                    // Only modes with the current resolution count. A rate matches when its
                    // remainder after division by wantedFps is within 0.01 of 0 or of wantedFps
                    // itself. For example, for 25 fps a 50 Hz mode gives remainder 0 and matches,
                    // and for 23.976 fps 47.95 % 23.976 gives 23.974 and matches through the
                    // second test. The last matching mode in the list wins.
                    if (modes[i].getPhysicalWidth() == currentMode.getPhysicalWidth() && modes[i].getPhysicalHeight() == currentMode.getPhysicalHeight()
                            && ((Math.abs(modes[i].getRefreshRate() % wantedFps) < 0.01f) || (Math.abs((modes[i].getRefreshRate() % wantedFps) - wantedFps) < 0.01f))) {
                        // The refresh rate is a multiple of the wanted frame rate
                        if (modes[i].getRefreshRate() > 0) {
                            chosenModeId = modes[i].getModeId();
                        }
                        Log.d("OTT-PLAY", "setAutoRefreshRate: currently chosen modeId is " + chosenModeId + " for " + modes[i].getRefreshRate() + " refreshrate and wanted fps was " + wantedFps);
                    }
                }

                // A mode id of 0 is taken to mean that nothing matched; the mode is requested only
                // when it differs from the current one.
                if (chosenModeId != 0 && chosenModeId != currentModeId) {
                    DisplayModeSetter.setDisplayMode(layoutParams, chosenModeId);
                    getWindow().setAttributes(layoutParams);
                    modeChanged = true;
                }
            } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {      // for android lollipop version
                float[] possibleRefreshRateValues = display.getSupportedRefreshRates();
                float currentRefreshRate = display.getRefreshRate();

                // Sorting only orders the log output; the selection below keeps the highest
                // matching rate anyway.
                Arrays.sort(possibleRefreshRateValues);
                for (int i = 0; i < possibleRefreshRateValues.length; i++) {
                    Log.d("OTT-PLAY", "Display supported refresh rate " + possibleRefreshRateValues[i]);
                }

                for (int i = 0; i < possibleRefreshRateValues.length; i++) {
                    Log.d("OTT-PLAY", "supported rate is " + possibleRefreshRateValues[i]);
                    if ((Math.abs(possibleRefreshRateValues[i] % wantedFps) < 0.01f) || (Math.abs((possibleRefreshRateValues[i] % wantedFps) - wantedFps) < 0.01f)) {
                        // Choose the highest refresh rate that is still a multiple of the frame rate
                        if (possibleRefreshRateValues[i] > startRefreshRate) {
                            startRefreshRate = possibleRefreshRateValues[i];
                        }

                        Log.d("OTT-PLAY", "currently chosen refresh rate is " + startRefreshRate + " wanted fps was " + wantedFps);
                    }
                    // The rate is applied inside the loop each time the best rate so far differs
                    // from the current one, so setAttributes can run more than once before the
                    // highest match is reached.
                    if (Math.abs(startRefreshRate) > 0) {
                        if (Math.abs(startRefreshRate - currentRefreshRate) > 0.01f) {
                            RefreshRateSetter.setRefreshRate(layoutParams, startRefreshRate);
                            getWindow().setAttributes(layoutParams);
                            modeChanged = true;
                        }
                    }

                }
            }

            // Fallback when no mode was switched: the target rate is applied if the current rate
            // is further away from it than the tolerance below.
            if (!modeChanged && refreshRateTarget != 0f) {
                float refreshRateCurrent = 0;
                if (sdkVersion >= Build.VERSION_CODES.M) {      // from android marshmallow version
                    Display.Mode currentMode = display.getMode();
                    refreshRateCurrent = currentMode.getRefreshRate();
                } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {      // for android lollipop version
                    refreshRateCurrent = display.getRefreshRate();
                }
                // |current - target| * 10 > 2 means a gap of more than 0.2 Hz: 50 Hz against a
                // target of 60 is applied, while 59.94 against 60 gives 0.6 and is left alone.
                if ( (Math.abs( refreshRateCurrent - refreshRateTarget)*10f) > 2f) {
                    if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {      // for android lollipop version and up
                        RefreshRateSetter.setRefreshRate(layoutParams, refreshRateTarget);
                        getWindow().setAttributes(layoutParams);
                    }
                }
            }
            // Margins are calculated again from the cached screen size after a mode change has
            // been requested.
            reapplyVideoMargins();
        }
    }

    /**
     * Shows the overlay surface with the layout from setOverlayMargins and starts
     * picture-in-picture playback of url; without a player it does nothing.
     */
    public void playPip(String url){
        if (playerManager.getPlayer() != null) {
            overlaySurface.setLayoutParams(overlayLayoutParams);
            overlaySurface.setVisibility(View.VISIBLE);
            playerManager.getPlayer().playPip(url);
        }
    }

    /**
     * Same 1280x720 scaling as setVideoMargins, applied to the overlay surface, and kept in
     * overlayLayoutParams for playPip.
     */
    public void setOverlayMargins(int left, int top, int right, int bottom){
        overlayLayoutParams = (ConstraintLayout.LayoutParams) overlaySurface.getLayoutParams();
        overlayLayoutParams.setMargins((int)(left * ((double)screenWidth / 1280d)),
                (int)(top * ((double)screenHeight / 720d)),
                screenWidth - (int)(left * ((double)screenWidth / 1280d)) - (int)(right * ((double)screenWidth / 1280d)),
                screenHeight - (int)(top * ((double)screenHeight / 720d)) - (int)(bottom * ((double)screenHeight / 720d)));
        overlayLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        overlayLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        overlaySurface.setLayoutParams(overlayLayoutParams);
    }

    /**
     * Hides the surface first, then stops picture-in-picture playback if there is a player.
     */
    public void hideOverlay(){
        overlaySurface.setVisibility(View.INVISIBLE);
        if (playerManager.getPlayer() != null) {
            playerManager.getPlayer().hidePip();
        }
    }

    public void setAutoRefresh(boolean refresh) {
        autoRefreshRate = refresh;
    }

    /**
     * Whole hertz only; 0 turns off both the fallback rate and the final target step in
     * setAutoRefreshRate.
     */
    public void setRefreshRateTarget(int refresh) {
        refreshRateTarget = refresh;
    }

    public void reapplyVideoMargins() {
        setVideoMargins(marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Saves a string preference with apply, which writes to disk in the background. Keys are
     * compared without letter case. Writing the language key applies the locale again, and setting
     * sautorun to 1 on Android R or later shows the autorun dialog.
     */
    public void setPref(String param, String value){
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        p.edit().putString(param, value).apply();
        if (param.equalsIgnoreCase(PREF_LANG)){
            updateLocale();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && param.equalsIgnoreCase("sautorun") && value.equalsIgnoreCase("1")){

            // Posted to the UI thread, because the dialog cannot be built on another thread.
            runOnUiThread(this::askAutoRun);
        }
    }

    public void setRemoteKeysEnabled(boolean en) {
        remoteKeysEnabled = en;
    }

    /**
     * Passes HDMI audio plug changes to the page as status 40 plus the plug state: 41 when plugged
     * in, 40 when unplugged.
     */
    private BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case AudioManager.ACTION_HDMI_AUDIO_PLUG: {
                    // A missing extra reads as -1, and that value is not sent to the page.
                    hdmiAudioState = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                    Log.d("OTT-PLAY","ACTION_HDMI_AUDIO_PLUG " + hdmiAudioState);
                    if(hdmiAudioState != -1)
                        sendStatusToJs(hdmiAudioState + 40);
                }
                break;
            }
        }
    };

    public static boolean isStarted() {
        return started;
    }

    /**
     * The Yes and No buttons both go to onAutoRunAnswered, which tells them apart by the button
     * code.
     */
    private void askAutoRun(){
        DialogInterface.OnClickListener dialogClickListener = this::onAutoRunAnswered;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.autorun_restart))
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void onAutoRunAnswered(DialogInterface dialog, int which){
        switch (which){
            // Yes opens the overlay settings and, since this case has no break, also runs the
            // dismiss of the No case.
            case DialogInterface.BUTTON_POSITIVE: {
                requestOverlayPermission();
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                dialog.dismiss();
            }
            break;
        }
    }

}
