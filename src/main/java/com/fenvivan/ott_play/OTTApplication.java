/*
 * Holds process-wide application state in statics. onCreate stores the application context and the
 * launch time in Unix seconds. The static helpers (overlay permission, autorun preference) read
 * that stored context, so they need onCreate to have run first. The public lifecycle field is
 * written from outside this class, and isPlaybackAllowed gates playback on it. Instance helpers
 * copy logcat's dump into a file in Downloads and report the first hardware address found among
 * the network interfaces. A nested boot receiver starts MainActivity in a new task after
 * BOOT_COMPLETED when the stored autorun flag is set.
 */
package com.fenvivan.ott_play;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class OTTApplication extends Application {

    public enum AppLifecycle {
        CREATE,
        START,
        START_AFTER_STOP,
        RESUME,
        PAUSE,
        STOP,
        DESTROY
    }

    /**
     * Starts as CREATE. isPlaybackAllowed treats CREATE, START, START_AFTER_STOP and RESUME as
     * foreground states.
     */
    public static AppLifecycle state = AppLifecycle.CREATE;

    /**
     * Unix time in seconds at which the application started.
     */
    public static long launchTime;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Millisecond clock divided down to whole seconds, e.g. 12345678 ms becomes 12345.
        launchTime = System.currentTimeMillis() / 1000;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isOverlayGranted() {
        // Before API 23 overlays need no runtime grant, so the check short-circuits to true and
        // canDrawOverlays, which exists only from API 23, is not reached.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(appContext);
    }

    /**
     * Playback may start or resume only while the activity is in the foreground: not after it
     * was paused, stopped or destroyed.
     */
    public static boolean isPlaybackAllowed() {
        return state != AppLifecycle.PAUSE && state != AppLifecycle.STOP && state != AppLifecycle.DESTROY;
    }

    public boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Saves the app's log (logcat's output) to Downloads/ott-play.log.
     */
    public void saveLog() {
        File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ott-play.log");
        try {
            logFile.getParentFile().mkdirs();
            // With -d, logcat dumps the current buffer and exits instead of following it, so the
            // copy loop below ends. With -v time, each line is prefixed with its timestamp.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(logFile)) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of stream. The whole output is drained before waitFor, so
                // logcat is not left blocked on a full pipe.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            // logcat's exit code is not checked. Any exception, from the exec or the file write,
            // is only logged, and whatever was already written stays in the file.
            process.waitFor();
            Log.i("OTT-PLAY", "Log saved to " + logFile);
        } catch (Exception ex) {
            Log.e("OTT-PLAY", "saveLog: log not saved", ex);
        }
    }

    /**
     * The hardware address of the first network interface that has one, as "AA:BB:..".
     */
    public String getMacAddress() {
        // Stays empty when no interface has a hardware address or the enumeration throws.
        String res = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : all) {
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes != null && macBytes.length > 0) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        mac.append(String.format("%02X:", b));
                    }
                    // Drops the trailing colon left by the format, e.g. bytes 0x02 0x1A give
                    // "02:1A:" and then "02:1A".
                    mac.deleteCharAt(mac.length() - 1);
                    res = mac.toString();
                    break;
                }
            }
        } catch (SocketException ex) {
            Log.e("OTT-PLAY", "getMacAddress exception", ex);
        }
        return res;
    }

    /**
     * Starts MainActivity after boot when autorun is on.
     */
    public static class BootUpReceiver extends BroadcastReceiver {
        private static final String PREFS = "autorun";
        private static final String KEY = "enabled";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other broadcast delivered here is ignored.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isAutorunEnabled()) {
                Intent start = new Intent(context, MainActivity.class);
                // A receiver's context has no activity task, so NEW_TASK is needed to start an
                // activity from it.
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
        }

        public static boolean isAutorunEnabled() {
            // Uses the application context stored by onCreate. An absent key reads as false, so
            // autorun is off until setAutorunEnabled(true) stores it.
            return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
        }

        public static void setAutorunEnabled(boolean enabled) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
        }
    }
}
