/*
 * Timer task that posts a UrlCheckRunnable to the UI thread and then schedules a new copy of
 * itself on the same timer, one to five whole minutes later.
 */
package com.fenvivan.ott_play;

import android.app.Activity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class UrlCheckTask extends TimerTask {
    final MainActivity activity;
    final Timer timer;
    UrlCheckTask(final MainActivity activity, final Timer timer) { this.activity = activity; this.timer=timer;}
    @Override
    public void run() {
        ((Activity) MainActivity.currentActivity).runOnUiThread(new UrlCheckRunnable(this));
        timer.schedule(new UrlCheckTask(activity, timer), (new Random()).nextInt(5) * 60000 + 60000);
    }
}
