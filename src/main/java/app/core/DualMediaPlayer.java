/*
 * Plays a main stream and an optional muted picture-in-picture stream through two Android
 * MediaPlayer instances, which draw on MainActivity's video and overlay surfaces. play() stops the
 * current stream, rebuilds the main player through initStdPlayer, sets the source and calls
 * prepareAsync. The prepared callback then applies the volume stored in the activity preferences
 * and starts playback. Info and error callbacks from both players reach JS through sendStatusToJs;
 * PiP info codes are shifted up by 10000 and PiP error codes down by 10000. Track queries read
 * getTrackInfo on the main player and name tracks by their index in its full track list, while
 * audioTrack and subtitleTrack cache the last selections.
 */
package app.core;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.OTTApplication;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives two MediaPlayers: the main one draws on the video surface, and the PiP one draws on the
 * overlay surface and is muted. Most overrides dereference stdPlayer unchecked, so they throw
 * between release() and the next play().
 */
public class DualMediaPlayer extends BasePlayerController {

    /**
     * Created by the constructor and again by each play(), and null after release().
     */
    private MediaPlayer stdPlayer = null;
    /**
     * Created by the first playPip() and reused, after reset(), by later ones; hidePip() and
     * release() set it back to null.
     */
    private MediaPlayer pipPlayer = null;

    /**
     * Main player volume as level/100, e.g. level 75 gives 0.75f; reset to 1 on each prepare
     * before any saved level is applied.
     */
    private float volume;

    public DualMediaPlayer() {
        initStdPlayer();
    }

    /**
     * Counts audio entries in the full track list; getTrackInfo is called again on every pass, so
     * the count reflects the player's current tracks.
     */
    private int countAudioTracks() {
        int count = 0;
        for (int i = 0; i < stdPlayer.getTrackInfo().length; i++) {
            if (stdPlayer.getTrackInfo()[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                count++;
            }
        }
        return count;
    }

    /**
     * Index of the first audio track in the full track list, or -1 when there is none; toggleTrack
     * uses it as the base for positions.
     */
    private int firstAudioTrackIndex() {
        int index = -1;
        for (int i = 0; i < stdPlayer.getTrackInfo().length; i++) {
            if (stdPlayer.getTrackInfo()[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                index = i;
                break;
            }
        }
        return index;
    }
    private void initStdPlayer() {
        Log.i("OTT-PLAY", "initStdMain: " + stdPlayer);
        // When a main player exists, replacing it goes through release(), which also stops and
        // frees the PiP player.
        if (stdPlayer != null) {
            release();
        }

        stdPlayer = new MediaPlayer();

        // Bound to the video surface holder, while the PiP player uses the overlay surface
        // instead.
        stdPlayer.setDisplay(MainActivity.getInstance().getVideoSurface().getHolder());

        stdPlayer.setOnInfoListener((mp, what, extra) -> onStdInfo(mp, what, extra));


        // Preparation is asynchronous: play() only calls prepareAsync, and playback begins in
        // onStdPrepared.
        stdPlayer.setOnPreparedListener(mp -> onStdPrepared(mp));

        stdPlayer.setOnErrorListener((mp, what, extra) -> onStdError(mp, what, extra));
    }


    private void initPipPlayer() {
        if (pipPlayer != null) {
            // A second PiP stream reuses the player, which takes a new source only when idle.
            pipPlayer.reset();
            return;
        }

        Log.i("OTT-PLAY", "initStdPip run...");
        pipPlayer = new MediaPlayer();

        pipPlayer.setDisplay(MainActivity.getInstance().getOverlaySurface().getHolder());

        pipPlayer.setOnInfoListener((mp, what, extra) -> onPipInfo(mp, what, extra));

        pipPlayer.setOnPreparedListener(mp -> onPipPrepared(mp));

        pipPlayer.setOnErrorListener((mp, what, extra) -> onPipError(mp, what, extra));
    }

    private boolean onStdInfo(MediaPlayer mp, int what, int extra) {
        Log.d("OTT-PLAY", "STD onInfo what: " + what + " extra: " + extra);
        // Besides code 3, which also resets retryCount, every what code is forwarded to JS
        // unchanged.
        if (what == 3) {
            retryCount = 0;
            // Video playing, set refresh rate
            MainActivity.getInstance().setAutoRefreshRate();
        }
        MainActivity.getInstance().sendStatusToJs(what);
        return false;
    }

    private void onStdPrepared(MediaPlayer mp) {
        // Starts from full volume each time; a stored level other than 100 overrides it, e.g. "50"
        // gives setVolume(50) and volume 0.5f.
        volume = 1.f;
        if (MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).contains("volume_level")) {
            int volumeLevel;
            try {
                volumeLevel = Integer.valueOf(MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).getString("volume_level", "100"));
            } catch (Exception exception) {
                // An unreadable stored level, such as a non-numeric string, is deleted so the next
                // prepare skips it, and 100 is used instead.
                if (MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).contains("volume_level")) {
                    MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).edit().remove("volume_level").commit();
                }
                volumeLevel = 100;
            }

            if (volumeLevel != 100) {
                setVolume(volumeLevel);
                volume = ((float) volumeLevel / 100);
            }
        }

        // Playback begins here once preparation ends; this path does not go through start().
        mp.start();
    }

    /**
     * The extra code, not the what code, goes to JS; returning true marks the error handled, so
     * no completion callback follows.
     */
    private static boolean onStdError(MediaPlayer mp, int what, int extra) {
        Log.d("OTT-PLAY", "STD onError what: " + what + " extra: " + extra);

        int errorType = extra;
        MainActivity.getInstance().sendStatusToJs(errorType);

        return true;
    }


    private static boolean onPipInfo(MediaPlayer mp, int what, int extra) {
        // PiP info codes are shifted up by 10000, e.g. what 3 is sent as 10003.
        int errorType = what + 10000;
        MainActivity.getInstance().sendStatusToJs(errorType);
        return false;
    }

    private static void onPipPrepared(MediaPlayer mp) {
        // Muted on every prepare, so the overlay stream stays silent whatever the main volume is.
        mp.setVolume(0.0f, 0.0f);
        mp.start();
    }

    private static boolean onPipError(MediaPlayer mp, int what, int extra) {
        // PiP errors send extra shifted down by 10000, e.g. extra -5 is sent as -10005; returning
        // true marks the error handled.
        int errorType = extra - 10000;
        MainActivity.getInstance().sendStatusToJs(errorType);
        return true;
    }

    @Override
    public int getVolume() {
        // Current volume as a percentage
        return stdPlayer != null ? Math.round(volume * 100) : 100;
    }

    /**
     * A negative i deselects the previously stored subtitleTrack, if any, and stores the negative value.
     * Otherwise track i is selected, and a failure is logged, not thrown.
     */
    @Override
    public void selectSubtitle(int i) {
        if (i < 0) {
            if (subtitleTrack >= 0) stdPlayer.deselectTrack(subtitleTrack);
            subtitleTrack = i;
        } else {
            try {
                stdPlayer.selectTrack(i);
                subtitleTrack = i;
            } catch (Throwable throwable) {
                Log.e("OTT-PLAY", "selectSubtitleTrack STANDART exception", throwable);
            }
        }
    }

    @Override
    public void deselectTrack(int track) {
        stdPlayer.deselectTrack(track);
    }

    /**
     * hidePip() releases and clears the PiP player first, so the PiP block below finds it null.
     * Afterwards both fields are null until play() runs.
     */
    @Override
    public void release() {
        Log.i("OTT-PLAY", "releaseSTD: " + stdPlayer);
        hidePip();
        if (stdPlayer != null ) {
            stdPlayer.stop();
            stdPlayer.release();
        }

        if (pipPlayer != null ) {
            pipPlayer.stop();
            pipPlayer.release();
        }

        stdPlayer = null;
        pipPlayer = null;
    }

    @Override
    public String getAudioTracks() {
        // The result has the form {"TI_array":[{"Index":t,"Lang":...}]}, with an empty array when
        // there is no player or no audio track; Index is the position in the full track list, the
        // form selectTrack takes.
        JSONObject json_tracks_data = new JSONObject();
        JSONArray json_ti_array = new JSONArray();
        try {
            JSONObject ti_item;
            if (stdPlayer != null && stdPlayer.getTrackInfo() != null &&
                    stdPlayer.getTrackInfo().length > 0) {
                for (int t = 0; t < stdPlayer.getTrackInfo().length; t++) {
                    if (stdPlayer.getTrackInfo()[t].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        ti_item = new JSONObject();
                        ti_item.put("Index", t);
                        ti_item.put("Lang", stdPlayer.getTrackInfo()[t].getLanguage());
                        json_ti_array.put(ti_item);
                    }
                }
            }
            json_tracks_data.put("TI_array", json_ti_array);
        } catch (JSONException e) {
            // On a JSON failure the error is logged and the returned object may lack TI_array,
            // giving "{}".
            Log.e("OTT-PLAY", "JSONException in getAudioTracks ", e);
        }

        return json_tracks_data.toString();
    }


    @Override
    public int getDuration() {
        // Unchecked on stdPlayer; the log line also reads the current position through
        // getPosition().
        int duration = stdPlayer.getDuration();
        Log.d("OTT-PLAY", "getVideoDuration - " + duration + " getVideoCurrentPos = " + getPosition());
        return duration;
    }

    @Override
    public float getVideoFrameRate() {
        // Stays 0 when nothing is playing or no video track has a format; with several such video
        // tracks the last one's rate wins. Any exception while reading the format is logged and
        // the value found so far is returned, an int widened to float.
        int frameRate = 0;
        try {
            if (isPlaying() && stdPlayer != null && stdPlayer.getTrackInfo() != null && (stdPlayer.getTrackInfo().length > 0)){
                for(int i = 0; i < stdPlayer.getTrackInfo().length; i++){
                    if (stdPlayer.getTrackInfo()[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        if(stdPlayer.getTrackInfo()[i].getFormat() != null) {
                            frameRate = stdPlayer.getTrackInfo()[i].getFormat().getInteger(MediaFormat.KEY_FRAME_RATE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("OTT-PLAY", "getVideoBitrate exception.", e);
        }
        return frameRate;
    }

    @Override
    public void applySettings() {
    }

    @Override
    public int getSelectedAudio() {
        // getSelectedTrack exists only from API 21; below that the cached audioTrack is
        // returned unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            if (stdPlayer != null) audioTrack = stdPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        return audioTrack;
    }

    @Override
    public void seekTo(int i) {
        stdPlayer.seekTo(i);
    }

    @Override
    public int getSelectedSubtitle() {
        // Subtitle counterpart, cached in subtitleTrack; -1 means no subtitle is selected.
        if (Build.VERSION.SDK_INT >= 21) {
            if (stdPlayer != null) subtitleTrack = stdPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
        }
        return subtitleTrack;
    }

    @Override
    public void stop() {
        // Only a playing main player is stopped; a paused one is left as is, and a null one is
        // skipped through isPlaying().
        if (isPlaying()) {
            stdPlayer.stop();
        }
    }


    @Override
    public void playPip(String url) {
        Uri uri = Uri.parse(url);

        // Either creates the PiP player or resets the existing one, leaving it idle so
        // setDataSource is accepted.
        initPipPlayer();

        try {
            pipPlayer.setDataSource(MainActivity.getInstance().getApplicationContext(), uri);
            // Playback begins in onPipPrepared, which mutes the stream; an IOException from
            // setDataSource is logged and the player stays unprepared.
            pipPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("OTT-PLAY", "playPip exception", e);
        }
    }

    @Override
    public void play(String url) {
        // Stops the current stream before initStdPlayer releases and replaces the player.
        stop();
        source = url;
        // Records the new source and resets the inherited lastGroup to -1 for the new stream.
        lastGroup = -1;
        Uri uri = Uri.parse(url);
        initStdPlayer();
        try {
            stdPlayer.setDataSource(MainActivity.getInstance().getApplicationContext(), uri);
            // prepareAsync returns at once; onStdPrepared later restores the saved volume and
            // starts playback.
            stdPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("OTT-PLAY", "setVideoSource exception", e);
        }
    }

    @Override
    public String getVideoBitrate() {
        // -1 means none found, and any value below 1, including 0, is reported as ""; as with the
        // frame rate, the last video track with a format supplies the value.
        int bitRate = -1;
        try {
            if (isPlaying() && stdPlayer != null && stdPlayer.getTrackInfo() != null && (stdPlayer.getTrackInfo().length > 0)){
                for(int i = 0; i < stdPlayer.getTrackInfo().length; i++){
                    if (stdPlayer.getTrackInfo()[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        if(stdPlayer.getTrackInfo()[i].getFormat() != null) {
                            bitRate = stdPlayer.getTrackInfo()[i].getFormat().getInteger(MediaFormat.KEY_BIT_RATE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("OTT-PLAY", "getVideoBitrate exception.", e);
        }
        return bitRate < 1 ? "" : String.valueOf(bitRate);
    }

    /**
     * Cycles to the next audio track, wrapping to the first, and returns "position/count[lang]", or "" with
     * no audio track.
     * With audio at indices 1–3 and 3 selected, 3-1+1 >= 3 selects 1 and returns "1/3[...]". The
     * position math assumes the audio tracks are contiguous.
     */
    @Override
    public String toggleTrack() {

        // Below API 21 the start point is always the first audio track, so the toggle moves to the
        // index after it, or stays on it when there is a single audio track.
        int track = Build.VERSION.SDK_INT >= 21 ? getSelectedAudio() : firstAudioTrackIndex();
        if (countAudioTracks() == 0) return "";
        if (track - firstAudioTrackIndex() + 1 >= countAudioTracks()) {
            track = firstAudioTrackIndex();
        } else track += 1;

        // Selects by index in the full track list; the first index and the count are read again
        // for the returned string.
        stdPlayer.selectTrack(track);

        return String.format("%d/%d[%s]", (track - firstAudioTrackIndex() + 1), countAudioTracks(), stdPlayer.getTrackInfo()[track].getLanguage());
    }

    @Override
    public void start() {
        // Does nothing when OTTApplication disallows playback; otherwise focus returns to the web
        // view after starting.
        if (!OTTApplication.isPlaybackAllowed()) return;
        stdPlayer.start();
        MainActivity.getInstance().getWebView().requestFocus();
    }

    @Override
    public int getPosition() {
        return stdPlayer.getCurrentPosition();
    }

    @Override
    public void hidePip() {
        // With no PiP player this does nothing; afterwards playPip() builds a fresh player.
        if (pipPlayer != null) {
            pipPlayer.stop();
            pipPlayer.release();
            pipPlayer = null;
        }
    }

    @Override
    public void pause() {
        stdPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        // The null check lets stop(), getVideoFrameRate and getVideoBitrate call this after
        // release() without touching a null player.
        return stdPlayer != null && stdPlayer.isPlaying();
    }

    @Override
    public void setVolume(int level) {
        // The base class always receives the level, but the local factor and the player change
        // only when a main player exists, e.g. level 75 sets both channels to 0.75f.
        super.setVolume(level);
        if (stdPlayer != null) {
            volume = ((float) level / 100);
            stdPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void selectTrack(int track) {
        stdPlayer.selectTrack(track);
    }

    @Override
    public int getVideoHeight() {
        // Returns -1 when no main player exists; getVideoWidth follows the same rule.
        return stdPlayer != null ? stdPlayer.getVideoHeight() : -1;
    }

    /**
     * Same JSON shape as getAudioTracks, for subtitle tracks.
     */
    @Override
    public String getSubtitleTracks() {
        JSONObject json_subtitle_tracks = new JSONObject();
        JSONArray json_ti_array = new JSONArray();
        try {
            JSONObject ti_item;
            if (stdPlayer != null && stdPlayer.getTrackInfo() != null &&
                    stdPlayer.getTrackInfo().length > 0) {
                for (int t = 0; t < stdPlayer.getTrackInfo().length; t++) {
                    if (stdPlayer.getTrackInfo()[t].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                        ti_item = new JSONObject();
                        ti_item.put("Index", t);
                        ti_item.put("Lang", stdPlayer.getTrackInfo()[t].getLanguage());
                        json_ti_array.put(ti_item);
                    }
                }
            }
            json_subtitle_tracks.put("TI_array", json_ti_array);
        } catch (JSONException e) {
            Log.e("OTT-PLAY", "JSONException in getSubtitleTracks ", e);
        }

        return json_subtitle_tracks.toString();
    }

    @Override
    public int getVideoWidth() {
        return stdPlayer != null ? stdPlayer.getVideoWidth() : -1;
    }

}
