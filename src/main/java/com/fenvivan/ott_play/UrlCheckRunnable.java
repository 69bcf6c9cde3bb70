/*
 * Reads the page's original URL on the UI thread for UrlCheckTask and discards it.
 */
package com.fenvivan.ott_play;

class UrlCheckRunnable implements Runnable {
    final UrlCheckTask task;
    UrlCheckRunnable(UrlCheckTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.activity.webView.getOriginalUrl();
    }
}
