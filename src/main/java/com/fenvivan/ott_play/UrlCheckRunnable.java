package com.fenvivan.ott_play;

import android.util.Log;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

class UrlCheckRunnable implements Runnable {
    final UrlCheckTask task;
    UrlCheckRunnable(UrlCheckTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        try {
            // Never thrown; declares the checked exceptions for the catch below
            if (false) {
                throw (NoSuchAlgorithmException) null;
            }
            if (false) {
                throw (MalformedURLException) null;
            }
            task.activity.webView.getOriginalUrl();
        } catch (NoSuchAlgorithmException | MalformedURLException e) {
            Log.e("OTT-PLAY", "TimerTask cosher exception: " + task.activity.webView.getOriginalUrl(), e);
        }
    }
}
