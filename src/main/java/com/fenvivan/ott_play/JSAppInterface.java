package com.fenvivan.ott_play;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * Provides a java interface to javascript, need to communicate with UI
 */
public class JSAppInterface {
    private Context ctx;
    private String videoSrc;
    private String jsStatusCallback;
    private String jsErrorCallback;
    private String jsDialogCallback;
    private AlertDialog dialog;

    public static final int EXO_ERROR_SOURCE = -10100;
    public static final int EXO_ERROR_RENDERER = -10200;
    public static final int EXO_ERROR_UNEXPECTED = -10300;
    public static final int EXO_ERROR_REMOTE = -10400;
    public static final int EXO_ERROR_OUT_OF_MEMORY = -10500;


    public JSAppInterface(Context c) {
        ctx = c;
        videoSrc = "";
        jsStatusCallback = "";
        jsErrorCallback = "";
    }

    /**
     * Set the video url
     *
     * @param uri- url of video source
     */
    @JavascriptInterface
    public void videoSetSrc(String uri) {
        videoSrc = uri;
        Log.d("JS videoSetSrc", videoSrc);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).setUrl(videoSrc);
            }
        });
    }

    /**
     * UI Play action
     */
    @JavascriptInterface
    public void videoPlay() {
        Log.d("JS", "Play");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).videoPlay();
            }
        });
    }

    /**
     * UI Pause action
     */
    @JavascriptInterface
    public void videoPause() {
        Log.d("JS", "Pause");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).videoPause();
            }
        });
    }


    /**
     * UI Stop action
     */
    @JavascriptInterface
    public void videoStop() {
        Log.d("JS", "Pause");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).videoStop();
            }
        });
    }

    /**
     * UI Continue or Pause action
     */
    @JavascriptInterface
    public void videoContinue() {
        Log.d("JS", "Play/Pause");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                if(((MainActivity) ctx).isPlaying()) {
                    ((MainActivity) ctx).videoPause();
                }
                else{
                    ((MainActivity) ctx).videoPlay();
                }
            }
        });
    }

    /**
     * Get the status whether the video is playing
     *
     * @return - true if the video is playing, false otherwise
     */
    @JavascriptInterface
    public boolean videoIsPlaying() {
        boolean res = ((MainActivity) ctx).isPlaying();
        Log.d("JS", "videoIsPlaying: " + res);
        return res;
    }

    /**
     * @return the duration of video
     */
    @JavascriptInterface
    public int videoGetDuration() {
        int res = ((MainActivity) ctx).videoDuration();
        Log.d("JS", "videoGetDuration: " + res);
        return res;
    }

    /**
     * @return the current play position of video
     */
    @JavascriptInterface
    public int videoGetPos() {
        int res = ((MainActivity) ctx).videoGetCurrentPos();
        Log.d("JS", "videoGetPos: " + res);
        return res;
    }

    /**
     * Set the play position of video
     *
     * @param pos- play position of video
     */
    @JavascriptInterface
    public void videoSetPos(final int pos) {
        Log.d("JS", "videoSetPos: " + pos);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).videoSetCurrentPos(pos);
            }
        });
    }

    /**
     * Set the pip window area
     *
     * @param left- x position
     * @param top-  y position
     * @param w-    width
     * @param h-    height
     */
    @JavascriptInterface
    public void setPipSize(final int left, final int top, final int w, final int h) {
        Log.d("JS", "Pip set size");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).setPipWin(left, top, w, h);
            }
        });
    }

    /**
     * Play the url in the pip window
     *
     * @param url - url of the video
     */
    @JavascriptInterface
    public void playPip(final String url) {
        Log.d("Java script", "run pip: " + url);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).playPip(url);
            }
        });
    }

    /**
     * Hide the pip window
     */
    @JavascriptInterface
    public void hidePip() {
        Log.d("Java script", "hide pip");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).hidePip();
            }
        });
    }

    /**
     * Video window area at the screen
     *
     * @param left- x position
     * @param top-  y position
     * @param w-    width
     * @param h-    height
     */
    @JavascriptInterface
    public void setVideoSize(final int left, final int top, final int w, final int h) {
        Log.d("JS", "Set size");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).setVideoWin(left, top, w, h);
            }
        });
    }

    /**
     * Full video window size screen
     */
    @JavascriptInterface
    public void fullScreen() {
        Log.d("JS", "Full screen");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).fullScreen();
            }
        });
    }

    /**
     * Set the name from js web context as the callback
     *
     * @param callback- name of the callback from the js web context
     */
    @JavascriptInterface
    public void setStatusCallback(String callback) {
        Log.d("JS", "setStatusCallback -> " + callback);
        jsStatusCallback = callback;
    }

    /**
     * Set the name from js web context as the callback
     *
     * @param callback- name of the callback from the js web context
     */
    @JavascriptInterface
    public void setDialogCallback(String callback) {
        Log.d("JS", "setDialogCallback -> " + callback);
        jsDialogCallback = callback;
    }

    /**
     * Set the name from js web context as the callback
     *
     * @param callback- name of the callback from the js web context
     */
    @JavascriptInterface
    public void setErrorCallback(String callback) {
        Log.d("JS", "setStatusCallback -> " + callback);
        jsErrorCallback = callback;
    }

    /**
     * Get the track info string
     *
     * @return track info string
     */
    @JavascriptInterface
    public String getTrackInfo() {
        String tistr = ((MainActivity) ctx).getTrackInfo();
        Log.d("JS", "getTrackInfo -> " + tistr);
        return tistr;
    }

    /**
     * Get the audio tracks string
     *
     * @return audio tracks string
     */
    @JavascriptInterface
    public String getAudioTracks() {
        String tistr = ((MainActivity) ctx).getAudioTracks();
        Log.d("JS", "getTrackInfo -> " + tistr);
        return tistr;
    }

    /**
     * Select the track
     *
     * @param id index of the track
     */
    @JavascriptInterface
    public void selectTrack(final int id) {
        Log.d("JS", "selTrack -> " + id);
        (((MainActivity) ctx)).selectTrack(id);
    }

    /**
     * Deselect the track
     *
     * @param id index of the track
     */
    @JavascriptInterface
    public void deselectTrack(final int id) {
        Log.d("JS", "deselTrack -> " + id);
        (((MainActivity) ctx)).deselectTrack(id);
    }

    /**
     * Get the id of selected audio track
     *
     * @return id of selected audio track
     */
    @JavascriptInterface
    public int getSelectedAudio() {
        int res = (((MainActivity) ctx)).getSelectedAudio();
        Log.d("JS", "getSelectedAudio -> " + res);
        return res;
    }

    /**
     * Toggle the track
     *
     * @return result string from the player
     */
    @JavascriptInterface
    public String toggleTrack() {
        String res = (((MainActivity) ctx)).toggleTrack();
        Log.d("JS", "toogleTrack -> " + res);
        return res;
    }


    /**
     * Get the video width
     *
     * @return video width
     */
    @JavascriptInterface
    public int videoWidth() {
        int res = (((MainActivity) ctx)).getVideoW();
        Log.d("JS", "videoWidth : " + res);
        return res;
    }

    /**
     * Get the video height
     *
     * @return video height
     */
    @JavascriptInterface
    public int videoHeight() {
        int res = (((MainActivity) ctx)).getVideoH();
        Log.d("JS", "videoHeight : " + res);
        return res;
    }

    // will callback with res=1 (ok button) or 0 (cancel button) and text param in inputbox

    /**
     * Show the dialog window with a text input field
     *
     * @param title      title of dialog windows
     * @param msg        message in dialog window
     * @param defvalText default text in the dialog input
     */
    @JavascriptInterface
    public void showDialog(final String title, final String msg, final String defvalText) {
        Log.d("JS", "showDialog : " + msg + "start: " + defvalText);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Set up the input
        final EditText input = new EditText(ctx);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(defvalText);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    public void run() {
                        // escape the text for the single-quoted JS string literal
                        String text = input.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
                        ((MainActivity) ctx).send2JS(jsDialogCallback, "1,'" + text + "'");
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    public void run() {
                        ((MainActivity) ctx).send2JS(jsDialogCallback, "0,''");
                    }
                });
            }
        });

        dialog = builder.create();
        dialog.show();
        input.requestFocus();
        input.setSelection(input.getText().length());
    }

    /**
     * @return the hardware address of the first network interface that has one
     */
    @JavascriptInterface
    public String getMac() {
        String res = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (!all.isEmpty()) {
                for (int i = 0; i < all.size(); i++) {
                    byte[] macBytes = all.get(i).getHardwareAddress();
                    if (macBytes != null) {
                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            res1.append(String.format("%02X:", b));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        res = res1.toString();
                        break;
                    }
                }
            }
        } catch (SocketException ex) {

        }
        Log.d("JS", "getMac : " + res);
        return res;
    }

    /**
     * @return Android sdk version number
     */
    @JavascriptInterface
    public String getSDKVersion() {
        String res = String.valueOf(Build.VERSION.SDK_INT);
        Log.d("JS", "getSDKVersion : " + res);
        return res;
    }

    /**
     * @return the app version number
     */
    @JavascriptInterface
    public String getAppVersion() {
        String res = "";
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            res = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {

        }
        Log.d("JS", "getAppVersion : " + res);
        return res;
    }

    /**
     * close application
     */
    @JavascriptInterface
    public void closeApp() {
        Log.d("JS", "closeApp!!");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx)._close();
            }
        });
    }


    /**
     * Save a key/value pair in the activity preferences
     *
     * @param key - String preference key
     * @param val - String preference value
     */
    @JavascriptInterface
    public void savePrefKey(String key, String val) {
        Log.d("JS", "savePrefKey: " + key + ":" + val);
        ((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE).edit().putString(key, val).commit();
    }

    /**
     * Get the value of a key from the activity preferences
     *
     * @param key - String preference key
     * @return String preference value, empty if not set
     */
    @JavascriptInterface
    public String getPrefKey(String key) {
        String val = ((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE).getString(key, "");
        Log.d("JS", "getPrefKey: " + key + ":" + val);
        return val;
    }

    /**
     * Clear all activity preferences
     */
    @JavascriptInterface
    public void clearPrefKey() {
        ((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * The device is support a video hardware acceleration
     *
     * @return true if device is support a video hardware acceleration
     */
    @JavascriptInterface
    public boolean isHardware() {
        return ((MainActivity) ctx).isHWEnable();
    }


    /**
     * Internal information of app
     */
    @JavascriptInterface
    public void _test() {
        ((MainActivity) ctx).d_info();
    }

    /**
     * Check for an update using the url
     *
     * @param url - String update url
     */
    @JavascriptInterface
    public void runUpdate(String url) {
        Log.d("checkUpdate", "Check Update with URL " + url);
        ((MainActivity) ctx).checkUpdate(url);
    }

    public String getJsStatusCallback() {
        return jsStatusCallback;
    }

    public String getJsErrorCallback() {
        return jsErrorCallback;
    }

    /**
     * Change the type of ExoPlayer or Standart Android Player
     *
     * @param t - int type of player, exo - greater than 1, standart - other number
     */
    @JavascriptInterface
    public void changePlayerType(int t) {
        Log.d("JS", "changePlayerType: " + t);
        MainActivity.PlayerType pT = MainActivity.PlayerType.STANDART;
        if (t > 1) {
            pT = MainActivity.PlayerType.EXO;
        }
        MainActivity.PlayerType pt = pT;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) ctx).switchPlayerType(pt);
            }
        });
    }
}
