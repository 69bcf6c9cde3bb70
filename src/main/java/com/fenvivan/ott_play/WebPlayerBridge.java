/*
 * Bridges a WebView page to the native player and app services. JavaScript calls the methods
 * marked @JavascriptInterface, which WebView runs on a background thread rather than the UI
 * thread. Commands that touch the player, dialogs or views are posted through runOnUiThread to
 * small private helpers. Queries read the shared PlayerManager's player directly and return 0, ""
 * or false when no player exists. The page also registers callback names and an intercept request
 * string here, which other code reads through the getters, and dialog results return to the page
 * through MainActivity.sendToJs.
 */
package com.fenvivan.ott_play;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

import app.core.AppUtils;
import app.core.LocalMirror;

import app.epg.EpgParser;
import app.epg.EpgDatabase;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every method casts the stored context to Activity or MainActivity, so an instance only works
 * when built with the MainActivity that hosts the WebView.
 */
public class WebPlayerBridge {
    private Context context;
    /**
     * Written on the bridge thread by videoSetSrc and read later on the UI thread by
     * loadVideoSource. If two calls land before the first posted task runs, both tasks play
     * whichever source was stored last.
     */
    private String videoSrc;
    /**
     * Preference name that getPrefKey and savePrefKey route to the boot receiver's autorun flag.
     * Both methods match it regardless of case, so "sAutorun" is treated the same way.
     */
    public final String autorunKey = "sautorun";
    public final String audioRenderKey = "sAudioRender";
    /**
     * Name of a JavaScript function chosen by the page. It stays "" until setStatusCallback runs
     * and is only handed out through getStatusCallback.
     */
    private String statusCallback;
    /**
     * Unlike the other string fields, the constructor does not set this one, so it stays null
     * until the page calls setDialogCallback. The dialog helpers pass it unchanged to sendToJs.
     */
    private String dialogCallback;
    private String interceptRequest;
    /**
     * Holds the most recently shown input dialog. Each showDialog call replaces it.
     */
    private AlertDialog inputDialog;
    private String extraText;
    private PlayerManager playerManager;
    /**
     * Starts as "" and changes only through setPrefAudioLang, which compares it with the new value
     * ignoring case.
     */
    private String prefAudioLang;

    /**
     * Static, so code that has no bridge instance can read it. The value 0 means no tunneling
     * session; setAudioTunneling writes it before asking the PlayerManager to reapply its
     * settings.
     */
    public static int tunnelingAudioSessionId;

    public String getInterceptRequest() { return interceptRequest; }
    public String getDialogCallback() { return dialogCallback; }
    public String getStatusCallback() { return statusCallback; }
    public String getPrefAudioLang() { return prefAudioLang; }

    /**
     * Fetches the PlayerManager singleton once. Every player call below goes through this
     * reference, and each call asks it for its current player.
     */
    public WebPlayerBridge(Context c) {
        this.context = c;
        this.videoSrc = "";
        this.statusCallback = "";
        this.extraText = "";
        this.interceptRequest = "";
        this.prefAudioLang = "";
        this.playerManager = PlayerManager.getInstance();
    }

    private void setPlayerType(PlayerManager.PlayerType pt) {
        playerManager.setPlayerType(pt);
    }

    @JavascriptInterface
    public void changePlayerType(int pt) {
        Log.d("OTT-PLAY-JS", "changePlayerType: " + pt);
        // Any code other than 2 or 3 selects STANDART, so 0, 1 and 7 all give the standard player.
        PlayerManager.PlayerType nt = PlayerManager.PlayerType.STANDART;
        switch (pt) {
            case 1:
                nt = PlayerManager.PlayerType.STANDART;
                break;
            case 2:
                nt = PlayerManager.PlayerType.EXO;
                break;
            case 3:
                nt = PlayerManager.PlayerType.EXO_MOD;
                break;
        }
        // The lambda needs an effectively final variable, and nt is reassigned inside the switch,
        // so its value is copied first.
        PlayerManager.PlayerType finalPt = nt;
        ((Activity) context).runOnUiThread(() -> setPlayerType(finalPt));
    }

    @JavascriptInterface
    public void clearAllPref() {
        Log.d("OTT-PLAY-JS", "clearAllPref.");
        // commit() writes synchronously on the bridge thread. Any failure is only logged, leaving
        // the page with no signal that the clear did not happen.
        try {
            ((MainActivity)context).getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS","clearAllPref Exception", e);
        }
    }

    @JavascriptInterface
    public void closeApp() {
        Log.d("OTT-PLAY-JS", "closeApp!!");
        ((Activity) context).runOnUiThread(() -> quitApp());
    }

    private void quitApp() {
        ((MainActivity) context).exitApp();
    }

    @JavascriptInterface
    public void delEPG(String epgId) {
        Log.d("OTT-PLAY-JS", "delEPG epg url: " + epgId);
        // Removes the EPG data stored under this id through EpgParser's static store. The call
        // runs on the bridge thread.
        EpgParser.clearEpg(epgId);
    }

    @JavascriptInterface
    public void delEPGDB() {
        Log.d("OTT-PLAY-JS", "delEPGDB.");
        // Drops and rebuilds the whole EPG database, which affects every EPG id at once and not
        // only one source.
        EpgDatabase.getInstance(OTTApplication.getAppContext()).recreateDatabase();
    }

    @JavascriptInterface
    public void epgLoadFile(String fn) throws Exception {
        // The one-argument form from JavaScript uses URL type 1.
        epgLoadFile(fn, 1);
    }

    @JavascriptInterface
    public void epgLoadFile(String fn, int urlType) throws Exception {
        Log.d("OTT-PLAY-JS", "epgLoadFile: " + fn);
        // The file is processed on the calling bridge thread rather than posted elsewhere. Any
        // exception propagates back to the JavaScript caller.
        new EpgParser(MainActivity.getInstance(), fn, urlType).processEPGFile();
    }

    @JavascriptInterface
    public void delPrefKey(String name) {
        Log.d("OTT-PLAY-JS", "delPrefKey: " + name);
        try {
            ((MainActivity)context).getPreferences(Context.MODE_PRIVATE).edit().remove(name).commit();
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS","delPrefKey Exception", e);
        }
    }

    @JavascriptInterface
    public void deselectTrack(int idx) {
        Log.d("OTT-PLAY-JS", "deselTrack -> " + idx);
        // Runs directly on the bridge thread. The player is fetched again after the null check, so
        // the check only guards against having no player at the moment of the call.
        if (playerManager.getPlayer() == null)
            return;
        playerManager.getPlayer().deselectTrack(idx);
    }

    @JavascriptInterface
    public String getAppInfo() {
        String retVer = "";
        try {
            // Joins the app versionName with the player library text, for example "3.1
            // [ExoPlayerLib/..., <library version>]". If the package lookup fails, the method
            // returns "".
            retVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            retVer += " [ExoPlayerLib/2.11.8, " + ExoPlayerLibraryInfo.VERSION + "]";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("OTT-PLAY-JS", "getAppInfo exception", e);
            retVer = "";
        }
        Log.d("OTT-PLAY-JS", "getAppInfo : " + retVer);
        return retVer;
    }

    @JavascriptInterface
    public String getAppVersion() {
        String retVer = "";
        ((MainActivity)context).stopCheckTimer();
        try {
            // versionCode is returned as a decimal string. If the package is not found, the result
            // stays "".
            retVer = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("OTT-PLAY-JS", "getAppVersion exception", e);
        }
        Log.d("OTT-PLAY-JS", "getAppVersion : " + retVer);
        return retVer;
    }

    @JavascriptInterface
    public String getAudioTracks() {
        String audTracks = "";
        if (playerManager.getPlayer() != null)
            audTracks = playerManager.getPlayer().getAudioTracks();
        Log.d("OTT-PLAY-JS", "getAudioTracks -> " + audTracks);
        return audTracks;
    }

    @JavascriptInterface
    public String getCodecsInfo() {
        // Returns whatever display and codec JSON the activity builds, without changing it.
        String json = ((MainActivity)context).getDisplayInfo();
        Log.d("OTT-PLAY-JS", "getCodecsInfo -> " + json);
        return json;
    }

    @JavascriptInterface
    public String getEPG(String epgId, String id, String name) {
        Log.d("OTT-PLAY-JS", "getEPG url: " + epgId + " id: " + id + ", name: " + name);
        // The literal string "undefined", in any case, counts as no channel id, so the lookup
        // relies on the name alone.
        if (id.equalsIgnoreCase("undefined")) id = "";
        String json = EpgParser.queryEpg(epgId, id, name);
        Log.d("OTT-PLAY-JS", "getEPG return len: " + json.length());
        return json;
    }

    @JavascriptInterface
    public String getEPGStatus(String epgId) {
        Log.d("OTT-PLAY-JS", "getEPGStatus url: " + epgId);
        // The status string comes from EpgParser and is passed through unchanged.
        String res = EpgParser.getEpgStatus(epgId);
        Log.d("OTT-PLAY-JS", "getEPGStatus return: " + res);
        return res;
    }

    @JavascriptInterface
    public String getMac() {
        // Reads the MAC address held by the Application object, reached through the activity.
        String res = ((OTTApplication)((MainActivity)context).getApplication()).getMacAddress();
        Log.d("OTT-PLAY-JS", "getMac : " + res);
        return res;
    }

    @JavascriptInterface
    public int getMediaBufferLen() {
        int len = 0;
        if (playerManager.getPlayer() != null)
            len = playerManager.getPlayer().getBufferLength();
        Log.d("OTT-PLAY-JS", "getMediaBufferLen: " + len);
        return len;
    }

    @JavascriptInterface
    public String getPrefKey(String name) {
        String value = "";
        try {
            // For the autorun key the answer comes from the boot receiver's live flag, "1" or "0",
            // and not from stored preferences. The name is lowercased first, so "SAUTORUN" matches
            // too.
            if (name.toLowerCase().equals(autorunKey)) {
                value = OTTApplication.BootUpReceiver.isAutorunEnabled()? "1": "0";
            } else
                value = ((MainActivity)context).getPreferences(Context.MODE_PRIVATE).getString(name, "");

            Log.d("OTT-PLAY-JS", "getPrefKey: " + name + ":" + value);
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS","getPrefKey Exception", e);
        }
        return value;
    }

    @JavascriptInterface
    public String getPrefKeyAll() {
        String value = "";
        try {
            Map<String, ?> map = ((MainActivity)context).getPreferences(Context.MODE_PRIVATE).getAll();
            // JSONObject wraps every stored entry whatever its type, so the result is a JSON
            // object of all preferences. If building it fails, the method returns "".
            JSONObject obj = new JSONObject(map);

            value = obj.toString();
            Log.d("OTT-PLAY-JS", "getPrefKeyAll: " + value);
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS","getPrefKeyAll Exception", e);
        }
        return value;
    }

    @JavascriptInterface
    public String getSDKVersion() {
        String res = String.valueOf(Build.VERSION.SDK_INT);
        Log.d("OTT-PLAY-JS", "getSDKVersion : " + res);
        return res;
    }

    @JavascriptInterface
    public int getSelectedAudio() {
        int selAudio = 0;
        if (playerManager.getPlayer() != null)
            selAudio = playerManager.getPlayer().getSelectedAudio();
        Log.d("OTT-PLAY-JS", "getSelectedAudio -> " + selAudio);
        return selAudio;
    }

    @JavascriptInterface
    public int getSelectedSubtitle() {
        int selSub = 0;
        if (playerManager.getPlayer() != null)
            selSub = playerManager.getPlayer().getSelectedSubtitle();
        Log.d("OTT-PLAY-JS", "getSelectedSubtitle -> " + selSub);
        return selSub;
    }

    @JavascriptInterface
    public String getSubtitles() {
        String subTracks = "";
        if (playerManager.getPlayer() != null)
            subTracks = playerManager.getPlayer().getSubtitleTracks();
        Log.d("OTT-PLAY-JS", "getSubtitles -> " + subTracks);
        return subTracks;
    }

    @JavascriptInterface
    public String getVideoBitrate() {
        String bitrate = "";
        if (playerManager.getPlayer() != null)
           bitrate = playerManager.getPlayer().getVideoBitrate();
        Log.d("OTT-PLAY-JS","getVideoBitrate: "+bitrate);
        return bitrate;
    }

    @JavascriptInterface
    public String getVideoFrameRate() {
        // A frame rate of 0 or less, including when there is no player, gives "". A rate of 25.0f
        // gives "25.0".
        float framerate = 0;
        String rateStr = "";
        if (playerManager.getPlayer() != null)
            framerate = playerManager.getPlayer().getVideoFrameRate();
        if (framerate > 0)
            rateStr = String.valueOf(framerate);
        Log.d("OTT-PLAY-JS","getVideoFrameRate: "+rateStr);
        return rateStr;
    }

    @JavascriptInterface
    public int getVolume() {
        int _rval = 0;
        if (playerManager.getPlayer() != null)
            _rval = playerManager.getPlayer().getVolume();
        Log.d("OTT-PLAY-JS","getVolume: "+_rval);
        return _rval;
    }

    @JavascriptInterface
    public void hidePip() {
        Log.d("OTT-PLAY-JS","hide pip");
        ((Activity)context).runOnUiThread(()-> hidePipWindow());
    }

    private void hidePipWindow() {
        ((MainActivity)context).hideOverlay();
    }

    @JavascriptInterface
    public int isAmlogic() {
        // Reports the AppUtils hardware check as 1 or 0, because JavaScript gets a plain number
        // from this method.
        int amlRet = AppUtils.isAmlogic() ? 1: 0;
        Log.d("OTT-PLAY-JS", "isAmlogic: " + amlRet);
        return amlRet;
    }

    @JavascriptInterface
    public void loadConfigFromUSB() {
        Log.d("OTT-PLAY-JS","loadConfigFromUSB");
        ((Activity)context).runOnUiThread(()-> loadUsbConfig());
    }

    /**
     * Runs on the UI thread and opens the activity's device selector.
     */
    private void loadUsbConfig() {
        ((MainActivity)context).showDeviceSelector();
    }

    @JavascriptInterface
    public void playPip(String data) {
        Log.d("OTT-PLAY-JS","run pip: "+data);
        ((Activity)context).runOnUiThread(() -> startPip(data));
    }

    private void startPip(String data) {
        ((MainActivity)context).playPip(data);
    }

    /**
     * Reads the file line by line with the default charset. Every line ends in "\n" afterwards, so
     * "a\r\nb" comes back as "a\nb\n". Any IOException makes the method return "", even if some
     * lines were already read, since ret is only set after the loop finishes.
     */
    @JavascriptInterface
    public String readFile(String filePath) {
        Log.d("OTT-PLAY-JS", "readFile " + filePath);
        String ret = "";
        FileInputStream inputStream;
        File file = new File(filePath);
        try {
            inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            ret = builder.toString();
            inputStream.close();
        } catch (IOException e) {
            Log.e("OTT-PLAY-JS", "readFile exception", e);
        }

        Log.d("OTT-PLAY-JS", "readFile return len: " + ret.length());
        return ret;
    }

    @JavascriptInterface
    public void runUpdate(String updateUrl) {
        Log.d("checkUpdate", "Check Update with URL " + updateUrl);
        ((MainActivity)context).updateApp(updateUrl);
    }

    @JavascriptInterface
    public void saveConfigToUSB() {
        Log.d("OTT-PLAY-JS","saveConfigToUSB");
        ((Activity)context).runOnUiThread(()-> saveUsbConfig());
    }

    /**
     * The activity shows its save dialog; the bridge does not write any file itself.
     */
    private void saveUsbConfig() {
        ((MainActivity)context).showPrefSaveDialog();
    }

    @JavascriptInterface
    public void saveLog() {
        Log.d("OTT-PLAY-JS","SaveLog");
        ((Activity)context).runOnUiThread(()-> saveLogFile());
    }

    /**
     * Asks the activity for write access and to save the log; the bridge does not save it itself.
     */
    private void saveLogFile() {
        ((MainActivity)context).requestWriteAndSaveLog();
    }

    @JavascriptInterface
    public void savePrefKey(String name, String value) {
        try {
            Log.d("OTT-PLAY-JS","savePrefKey: " + name + ":" + value);
            ((MainActivity)context).setPref(name, value);
            if (name.equalsIgnoreCase(autorunKey)) {
                OTTApplication.BootUpReceiver.setAutorunEnabled(value.equals("1"));
            }
        } catch (Exception e) {
            Log.d("OTT-PLAY-JS","savePrefKey Exception", e);
        }
    }

    @JavascriptInterface
    public void selectSubtitle(int idx) {
        Log.d("OTT-PLAY-JS", "selectSubtitle -> " + idx);
        ((Activity)context).runOnUiThread(()-> selectSubtitleTrack(idx));
    }

    private void selectSubtitleTrack(int _val) {
        // Checked on the UI thread when the posted task runs, so a player released in between is
        // handled.
        if (playerManager.getPlayer() == null)
            return;
        playerManager.getPlayer().selectSubtitle(_val);
    }

    @JavascriptInterface
    public void selectTrack(int _val) {
        Log.d("OTT-PLAY-JS", "selTrack -> " + _val);
        if (playerManager.getPlayer() == null)
            return;
        // Runs on the bridge thread, unlike selectSubtitle, which posts its call to the UI thread.
        playerManager.getPlayer().selectTrack(_val);
    }

    @JavascriptInterface
    public void setAmlogicFix(int _val) {
        Log.d("OTT-PLAY-JS","setAmlogicFix: "+_val);
        // The fix is only recorded while a player exists; otherwise the call is ignored. Only 1
        // enables it, and every other value disables it.
        if (playerManager.getPlayer() == null)
            return;
        playerManager.setAmlogicFix(_val == 1);
    }

    @JavascriptInterface
    public void setAudioRender(int _val) {
        Log.d("OTT-PLAY-JS","setAudioRender: "+_val);
        ((Activity)context).runOnUiThread(()-> setAudioRenderMode(_val));
    }

    /**
     * Page values 0 and 1 become renderer modes 1 and 2. Any other value leaves the current mode
     * unchanged.
     */
    private void setAudioRenderMode(int _val) {
        switch (_val) {
            case 0:
                playerManager.setRendererMode(1);
                break;
            case 1:
                playerManager.setRendererMode(2);
                break;
        }
    }

    @JavascriptInterface
    public void setAudioTunneling(int state) {
        // Cleared first so that a state of 0 or below turns tunneling off. On API levels below 21
        // it stays 0 even when tunneling is requested.
        tunnelingAudioSessionId = 0;
        if (state > 0 && Build.VERSION.SDK_INT >= 21) {
            tunnelingAudioSessionId = C.generateAudioSessionIdV21(context);
        }

        // The manager reapplies its settings on the UI thread, where it can pick up the new
        // session id.
        if (PlayerManager.getInstance() != null)
            ((Activity)context).runOnUiThread(()-> resetPlayerManager());

        Log.d("OTT-PLAY-JS","setAudioTunneling: "+state);
    }

    private static void resetPlayerManager() {
        PlayerManager.getInstance().applySettings();
    }

    @JavascriptInterface
    public void setAutoRefreshRate(int enable, int default_value) {
        Log.d("OTT-PLAY-JS","setAutoRefreshRate enable: "+enable + " default: " + default_value);
        ((MainActivity)context).setAutoRefresh(enable != 0);
        ((MainActivity)context).setRefreshRateTarget(default_value);
    }

    @JavascriptInterface
    public void setAutostart(String _val) {
        Log.d("OTT-PLAY-JS","setAutostart: "+_val);
        // Goes through savePrefKey so the value is both stored and applied to the boot receiver.
        savePrefKey(autorunKey, _val);
    }

    @JavascriptInterface
    public void setDialogCallback(String name) {
        Log.d("OTT-PLAY-JS", "setDialogCallback -> " + name);
        dialogCallback = name;
    }

    @JavascriptInterface
    public void setInterceptRequest(String request) {
        Log.d("OTT-PLAY-JS", "setInterceptRequest: " + request);
        interceptRequest = request;
    }

    @JavascriptInterface
    public void setLocalMirrorEnable(int enable) {
        // Sets a static flag shared by all LocalMirror users. Only positive values enable it.
        LocalMirror.enabled = enable > 0;
        Log.d("OTT-PLAY-JS","setLocalMirorEnable: "+enable);
    }

    @JavascriptInterface
    public void setMediaBuffer(int time) {
        Log.d("OTT-PLAY-JS","setMediaBuffer: "+time);
        ((Activity)context).runOnUiThread(()-> setMediaBufferSize(time));
    }

    private void setMediaBufferSize(int time) {
        // Timeouts are only applied while a player exists when the posted task runs; otherwise the
        // call is dropped.
        if (playerManager.getPlayer() == null)
            return;
        playerManager.setTimeouts(time);
    }

    @JavascriptInterface
    public void setPipSize(int left, int top, int width, int height) {
        Log.d("OTT-PLAY-JS","Pip set size l:"+left+",t:"+top+",w:"+width+",h:"+height);
        ((Activity)context).runOnUiThread(()-> setPipBounds(left,top,width, height));
    }

    private void setPipBounds(int left, int top, int width, int height) {
        ((MainActivity)context).setOverlayMargins(left,top,width, height);
    }

    @JavascriptInterface
    public void setPrefAudioLang(String track) {
        Log.d("OTT-PLAY-JS","setPrefAudioLang: "+track);
        // Settings are reapplied only when the language really changes. Because the comparison
        // ignores case, "ENG" after "eng" leaves both the field and the player untouched.
        if (!prefAudioLang.equalsIgnoreCase(track)) {
            prefAudioLang = track;
            if (playerManager.getPlayer() != null)
                ((Activity)context).runOnUiThread(()-> applyPlayerSettings());
        }
    }

    private void applyPlayerSettings() {
        // No null check happens here; the player's existence was checked on the bridge thread
        // before this task was posted.
        playerManager.getPlayer().applySettings();
    }

    @JavascriptInterface
    public void setRLKeyForVolume(int enabled) {
        Log.d("OTT-PLAY-JS","setRLKeyForVolume: "+enabled);
        ((MainActivity)context).setRemoteKeysEnabled(enabled != 0);
    }

    @JavascriptInterface
    public void setStatusCallback(String name) {
        Log.d("OTT-PLAY-JS", "setStatusCallback -> " + name);
        statusCallback = name;
    }

    @JavascriptInterface
    public void setVideoSize(int left, int top, int width, int height) {
        Log.d("OTT-PLAY-JS","Set size: l:"+left+",t:"+top+",w:"+width+",h:"+height);
        ((Activity)context).runOnUiThread(()-> setVideoBounds(left,top,width, height));
    }

    private void setVideoBounds(int left, int top, int width, int height) {
        ((MainActivity)context).setVideoMargins(left,top,width, height);
    }

    @JavascriptInterface
    public void setVolume(int _val) {
        Log.d("OTT-PLAY-JS","setVolume: "+_val);
        ((Activity)context).runOnUiThread(() -> setVolumeLevel(_val));
    }

    private void setVolumeLevel(int _val) {
        if (playerManager.getPlayer() == null)
            return;
        playerManager.getPlayer().setVolume(_val);
    }

    @JavascriptInterface
    public void showDialog(String title, String text, String editText) {
        Log.d("OTT-PLAY-JS", "showDialog : " + text + "start: " + editText);
        // The builder and EditText are created on the bridge thread, but only the UI thread
        // creates and shows the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(text);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(editText);
        dialog.setView(input);

        // OK sends the typed text and Cancel sends a cancel result, each through a UI-thread post
        // that reports to dialogCallback.
        dialog.setPositiveButton(android.R.string.ok, (dialog1, which) ->
                ((Activity)context).runOnUiThread(() -> sendDialogText(input)));
        dialog.setNegativeButton(android.R.string.cancel, (dialog1, which) ->
                ((Activity)context).runOnUiThread(this::sendDialogCancel));

        ((Activity)context).runOnUiThread(() -> showInputDialog(dialog, input));
    }

    private void showInputDialog(AlertDialog.Builder dialog, EditText input) {
        // After showing the dialog, focus moves to the field and the cursor goes after the
        // pre-filled text, so typing adds to it.
        inputDialog = dialog.create();
        inputDialog.show();
        input.requestFocus();
        input.setSelection(input.getText().length());
    }

    private void sendDialogCancel() {
        ((MainActivity)context).sendToJs(dialogCallback, "0,''");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, it's becomes "1,'it\'s'".
     */
    private void sendDialogText(EditText dialogInput) {
        // escape the entered text so it stays inside the quoted JS argument
        String entered = dialogInput.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
        ((MainActivity)context).sendToJs(dialogCallback, "1,'" + entered + "'");
    }

    @JavascriptInterface
    public void showFileDialog(String selFile, String filter) {
        Log.d("OTT-PLAY-JS","showFileDialog filter: "+filter + " selFile: " + selFile);
        ((Activity)context).runOnUiThread(()-> openFileDialog(selFile, filter));
    }

    private void openFileDialog(String selFile, String filter) {
        ((MainActivity)context).showFileDialog(selFile, filter);
    }

    @JavascriptInterface
    public String toggleTrack() {
        String res = "";
        // Returns the player's answer as a string, or "" when there is no player.
        if (playerManager.getPlayer() != null)
            res = playerManager.getPlayer().toggleTrack();
        Log.d("OTT-PLAY-JS", "toogleTrack -> " + res);
        return res;
    }

    @JavascriptInterface
    public void videoContinue() {
        Log.d("OTT-PLAY-JS","Play/Pause");
        ((Activity)context).runOnUiThread(() -> togglePlayback());
    }

    private void togglePlayback() {
        // Checks the player's current state when the task runs: a playing player pauses, and any
        // other state calls start.
        if (playerManager.getPlayer() == null)
            return;
        if (playerManager.getPlayer().isPlaying())
            playerManager.getPlayer().pause();
        else
            playerManager.getPlayer().start();
    }

    @JavascriptInterface
    public int videoGetDuration() {
        int _rval = 0;
        // The duration is passed through in the player's own units, or 0 without a player.
        if (playerManager.getPlayer() != null)
            _rval = playerManager.getPlayer().getDuration();
        Log.d("OTT-PLAY-JS","videoGetDuration: "+_rval);
        return _rval;
    }

    @JavascriptInterface
    public int videoGetPos() {
        int _rval = 0;
        // The position is 0 when there is no player, so the page cannot tell that apart from the
        // start of a stream.
        if (playerManager.getPlayer() != null)
            _rval = playerManager.getPlayer().getPosition();
        Log.d("OTT-PLAY-JS","videoGetPos: "+_rval);
        return _rval;
    }

    @JavascriptInterface
    public int videoHeight() {
        int _rval = 0;
        if (playerManager.getPlayer() != null)
            _rval = playerManager.getPlayer().getVideoHeight();
        Log.d("OTT-PLAY-JS","videoHeight : "+_rval);
        return _rval;
    }

    @JavascriptInterface
    public boolean videoIsPlaying() {
        boolean _rval = false;
        // This is read directly on the bridge thread, so it reflects the state before any pause or
        // play task still waiting on the UI thread.
        if (playerManager.getPlayer() != null)
            _rval = playerManager.getPlayer().isPlaying();
        Log.d("OTT-PLAY-JS","videoIsPlaying: "+_rval);
        return _rval;
    }

    @JavascriptInterface
    public void videoPause() {
        Log.d("OTT-PLAY-JS","Pause");
        ((Activity)context).runOnUiThread(() -> pausePlayer());
    }

    private void pausePlayer() {
        if (playerManager.getPlayer() == null)
            return;
        playerManager.getPlayer().pause();
    }

    @JavascriptInterface
    public void videoPlay() {
        Log.d("OTT-PLAY-JS","Play");
        ((Activity)context).runOnUiThread(() -> startPlayer());
    }

    /**
     * Resumes the existing player only; a new source needs videoSetSrc.
     */
    private void startPlayer() {
        if (playerManager.getPlayer() == null)
            return;
        playerManager.getPlayer().start();
    }

    @JavascriptInterface
    public void videoSetPos(int _val) {
        Log.d("OTT-PLAY-JS","videoSetPos: "+_val);
        ((Activity)context).runOnUiThread(() -> seekPlayer(_val));
    }

    private void seekPlayer(int _val) {
        // Checked on the UI thread when the posted task runs, so a player released in between is
        // handled.
        if (playerManager.getPlayer() == null)
            return;
        playerManager.getPlayer().seekTo(_val);
    }

    @JavascriptInterface
    public void videoSetSrc(String src) {
        videoSrc = src;
        Log.d("OTT-PLAY-JS","videoSetSrc: "+videoSrc);
        ((Activity)context).runOnUiThread(() -> loadVideoSource());
    }

    /**
     * Unlike the other helpers, this one has no player null check. The source goes to
     * PlayerManager.play whether or not a player exists yet.
     */
    private void loadVideoSource() {
        playerManager.play(videoSrc);
    }

    @JavascriptInterface
    public void videoStop() {
        Log.d("OTT-PLAY-JS","Stop");
        ((Activity)context).runOnUiThread(() -> stopPlayer());
    }

    private void stopPlayer() {
        if (playerManager.getPlayer() == null)
            return;
        // Stops without clearing videoSrc, so the stored source remains until the next
        // videoSetSrc.
        playerManager.getPlayer().stop();
    }

    @JavascriptInterface
    public int videoWidth() {
        int _rval = 0;
        // The width is 0 without a player, the same default that videoHeight uses.
        if (playerManager.getPlayer() != null)
            _rval = playerManager.getPlayer().getVideoWidth();
        Log.d("OTT-PLAY-JS","videoWidth : "+_rval);
        return _rval;
    }
}
