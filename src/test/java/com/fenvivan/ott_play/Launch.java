package com.fenvivan.ott_play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.epg.EpgDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts the app as the launcher does, drives the main looper, reads what the app sent to the page. */
public final class Launch {
    private Launch() {
    }

    /** The launcher's intent for this package, through which Android starts MainActivity. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static ActivityController<MainActivity> controller() {
        resetSingletons();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        // The page is loaded once a thread of the app's has seen the network up.
        idleUntil(() -> !loadedUrls(controller.get().getWebView()).isEmpty(), 3_000);
        return controller;
    }

    public static MainActivity start() {
        return controller().get();
    }

    /** The app keeps singletons in statics, which outlive Robolectric's per-test application. */
    private static void resetSingletons() {
        if (MainActivity.currentActivity != null)
            MainActivity.getInstance().stopCheckTimer();    // an earlier test's watchdog
        try {
            for (Class<?> c : new Class<?>[]{PlayerManager.class, EpgDatabase.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper on the fake clock (and lets real threads work) until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Every URL loaded into the WebView, the page's javascript: callbacks included. */
    public static List<String> loadedUrls(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    /** Records each loadUrl, as ShadowWebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
