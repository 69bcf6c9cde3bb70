/*
 * Drives the main stream and an optional muted picture-in-picture stream for the web page through
 * the PlayerControl calls. A new main player, track selector and settings text come from buildMain
 * on each play, so preferences and page values apply per stream. One listener factory serves both
 * players and turns their events and errors into numeric codes that go to the page. Track calls
 * flatten the selector's current mapping into one index space, rebuilt on every call, so indexes
 * hold only while the mapping stays the same.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import audio.AudioFlags;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.OTTApplication;
import com.fenvivan.ott_play.PlayerManager;
import com.fenvivan.ott_play.WebPlayerBridge;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import settings.Prefs;

/**
 * The ExoPlayer back end. Each PlayerControl method means what it means in DualMediaPlayer: the main
 * player draws on the video surface (cues on the SubtitleView), the muted PiP player on the overlay
 * surface, and events reach the status callback with MediaPlayer's codes. A track's index is its
 * position among all tracks of all renderers, as MediaPlayer's is among getTrackInfo().
 * Settings are read when a player is built; applySettings() plays the stream again to apply changed ones.
 * AudioFlags bit 2 (EXO_MOD) prepares HLS from the master playlist alone (chunkless), so that every
 * audio rendition is listed without loading a chunk of each; bit 4 (Amlogic fix) lets a decoder that
 * fails to start fall back to the next one.
 */
public class FenviVanExo extends BasePlayerController {
    /**
     * Set by the constructor and every play, and cleared by release.
     */
    private SimpleExoPlayer exoPlayer;
    private SimpleExoPlayer pipPlayer;
    /**
     * Replaced by each buildMain, so track calls always see the mapping of the current main
     * player.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Taken from PlayerManager when this object is made; setRendererMode changes it for later
     * builds of this instance only.
     */
    private int rendererMode = PlayerManager.rendererMode;
    /**
     * Describes the values the current main player was built with, for getInfo; it changes only
     * when a player is built.
     */
    private String settings = "";

    /**
     * Builds a player with no source yet; nothing plays until play() is called.
     */
    public FenviVanExo() {
        MainActivity.getInstance().getSubtitleView().setVisibility(View.VISIBLE);
        exoPlayer = buildMain();
    }

    private SimpleExoPlayer buildMain() {
        Context context = MainActivity.getInstance();
        PlayerManager pm = PlayerManager.getInstance();
        // An empty preference becomes null, meaning no preferred audio language.
        String lang = MainActivity.getInstance().getJsBridge().getPrefAudioLang();
        // Tunneling is asked for only when a positive tunneling audio session id has been set.
        boolean tunneling = WebPlayerBridge.tunnelingAudioSessionId > 0;
        trackSelector = new DefaultTrackSelector(context);
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setPreferredAudioLanguage(lang.isEmpty() ? null : lang)
                .setTunnelingEnabled(tunneling));
        // The page's buffer time is kept ahead; two thirds of it start (and restart) playback.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(pm.bufferMs, pm.maxBufferMs, pm.minBufferMs, pm.minBufferMs).build();
        // The renderer mode decides whether extension decoders are used and preferred; bit 4
        // enables decoder fallback.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(rendererMode)
                .setEnableDecoderFallback(AudioFlags.isEnabled(4));
        // Captured at build time, so getInfo shows what the running player uses, not preferences
        // changed since.
        settings = String.format("    Buffer: %d-%d ms, start %d ms, timeout %d ms\n    Renderer mode: %d, tunneling: %b, decoder fallback: %b, chunkless HLS: %b, audio language: %s\n",
                pm.bufferMs, pm.maxBufferMs, pm.minBufferMs, pm.timeoutMs, rendererMode, tunneling,
                AudioFlags.isEnabled(4), AudioFlags.isEnabled(2), lang);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, renderers)
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        // The page calls the bridge on its own thread, as it does with MediaPlayer.
        player.setThrowsWhenUsingWrongThread(false);
        // Only the main player gets the video surface and the listener with pip false, which feeds
        // the subtitle view.
        player.setVideoSurfaceView(MainActivity.getInstance().getVideoSurface());
        player.addListener(events(false));
        return player;
    }

    private MediaSource mediaSource(String url) {
        // One timeout serves both connecting and reading; cross-protocol redirects let an http URL
        // that redirects to https still load.
        int timeout = PlayerManager.getInstance().timeoutMs;
        DataSource.Factory data = new DefaultDataSourceFactory(MainActivity.getInstance(), new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(timeout).setReadTimeoutMs(timeout).setAllowCrossProtocolRedirects(true));
        MediaItem item = MediaItem.fromUri(url);
        // The type is inferred from the URL's path, e.g. ".../live.m3u8" goes to HLS while
        // ".../film.mp4", and every other non-HLS URL, is played as progressive media.
        if (Util.inferContentType(Uri.parse(url)) == C.TYPE_HLS)
            return new HlsMediaSource.Factory(data).setAllowChunklessPreparation(AudioFlags.isEnabled(2)).createMediaSource(item);
        return new ProgressiveMediaSource.Factory(data).createMediaSource(item);
    }

    /** The status code of a player error, as JSAppInterface lists them (EXO_ERROR_*). */
    static int errorCode(ExoPlaybackException error) {
        // The whole cause chain is searched, so an OutOfMemoryError wrapped at any depth yields
        // -10500.
        for (Throwable t = error; t != null; t = t.getCause())
            if (t instanceof OutOfMemoryError)
                return -10500;
        // For example, TYPE_SOURCE (0) gives -10100, TYPE_RENDERER (1) -10200 and TYPE_UNEXPECTED
        // (2) -10300.
        return -10100 - 100 * error.type;
    }

    /** MediaPlayer's codes: 3 first frame, 701/702 buffering; PiP info +10000, PiP errors -10000. */
    private Player.Listener events(boolean pip) {
        return new Player.Listener() {
            // Kept per listener, so 701 is sent once when buffering begins and 702 only after a
            // 701, not on every ready state.
            private boolean buffering;

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING && !buffering) {
                    buffering = true;
                    send(701);
                } else if (state == Player.STATE_READY && buffering) {
                    buffering = false;
                    send(702);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // Only the main player's first frame resets the retries and adjusts the display
                // refresh rate; both players report code 3.
                if (!pip) {
                    retryCount = 0;
                    MainActivity.getInstance().setAutoRefreshRate();
                }
                send(3);
            }

            @Override
            public void onCues(List<Cue> cues) {
                // Cues of the PiP player are dropped, since the single subtitle view belongs to
                // the main stream.
                if (!pip)
                    MainActivity.getInstance().getSubtitleView().setCues(cues);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("OTT-PLAY", "Exo error, pip: " + pip, error);
                int code = errorCode(error);
                // A PiP error gets a further 10000 off, e.g. -10100 becomes -20100. The code is
                // sent before any retry; retries go through reload, and play keeps retryCount for
                // the same URL, so counts 0, 1 and 2 pass and a source that keeps failing is
                // replayed three times.
                MainActivity.getInstance().sendStatusToJs(pip ? code - 10000 : code);
                // A failed source is tried again a few times; the first rendered frame clears the count.
                if (!pip && error.type == ExoPlaybackException.TYPE_SOURCE && retryCount++ < 3)
                    reload();
            }

            private void send(int what) {
                // PiP events are raised by 10000, e.g. 701 becomes 10701.
                MainActivity.getInstance().sendStatusToJs(pip ? what + 10000 : what);
            }
        };
    }

    public void setRendererMode(int mode) {
        // The new mode takes effect at once by rebuilding the player, and on the next play when
        // there is no source yet.
        rendererMode = mode;
        applySettings();
    }

    /** As DualMediaPlayer does, each stream gets a new main player, built with the current settings. */
    @Override
    public void play(String url) {
        // The same URL keeps retryCount so that reload's retries add up; a new URL starts from
        // zero.
        if (!url.equals(source))
            retryCount = 0;
        source = url;
        lastGroup = -1;
        // The old player is released before the new one is built, and buildMain also replaces the
        // track selector, so no stale mapping stays behind.
        if (exoPlayer != null)
            exoPlayer.release();
        exoPlayer = buildMain();
        // The stored percentage becomes ExoPlayer's 0 to 1 scale, e.g. 80 gives 0.8, and 100 when
        // nothing is stored.
        exoPlayer.setVolume(Prefs.of(MainActivity.getInstance()).getInt("volume_level", 100) / 100f);
        exoPlayer.setMediaSource(mediaSource(url));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /** Plays the stream again on a player built with the changed settings, from where it was. */
    @Override
    public void applySettings() {
        if (exoPlayer == null || source == null)
            return;
        // Captured before play() releases the player these values come from.
        boolean live = exoPlayer.isCurrentWindowLive();
        boolean playing = exoPlayer.getPlayWhenReady();
        long position = exoPlayer.getCurrentPosition();
        play(source);
        // A live stream starts wherever the new player puts it, since an old position would not
        // fit it.
        if (!live)
            exoPlayer.seekTo(position);
        // play() always starts playback, so a stream that was paused is paused again here.
        exoPlayer.setPlayWhenReady(playing);
    }

    /** Plays the stream again from where it was: a flag change (the Amlogic fix) as other settings, and an error retry. */
    @Override
    public void reload() {
        // Going through applySettings rather than the base's play(source) keeps the position on an
        // error retry too.
        applySettings();
    }

    @Override
    public void start() {
        if (!OTTApplication.isPlaybackAllowed()) return;
        // After stop() the player is idle and must be prepared again before it can play.
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE)
            exoPlayer.prepare();
        exoPlayer.play();
        // Focus returns to the WebView so that key presses reach the page again.
        MainActivity.getInstance().getWebView().requestFocus();
    }

    @Override
    public void pause() {
        exoPlayer.pause();
    }

    @Override
    public void stop() {
        exoPlayer.stop();
    }

    @Override
    public void release() {
        // PiP ends with the main player so that it does not go on playing on its own.
        hidePip();
        if (exoPlayer != null)
            exoPlayer.release();
        exoPlayer = null;
    }

    @Override
    public boolean isPlaying() {
        // A player that is paused, ended or idle counts as not playing, even with play-when-ready
        // set in the last two cases.
        return exoPlayer != null && exoPlayer.getPlayWhenReady()
                && (exoPlayer.getPlaybackState() == Player.STATE_READY || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    @Override
    public void seekTo(int ms) {
        exoPlayer.seekTo(ms);
    }

    @Override
    public int getPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        long duration = exoPlayer.getDuration();
        // An unknown duration, e.g. live or before preparing, gives -1; the cast to int overflows
        // past about 24.8 days.
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public int getVolume() {
        // With no player this reports full volume, matching the default play() uses.
        return exoPlayer != null ? Math.round(exoPlayer.getVolume() * 100) : 100;
    }

    @Override
    public void setVolume(int level) {
        // The base stores the level for the next stream; the current player, if any, takes it at
        // once.
        super.setVolume(level);
        if (exoPlayer != null)
            exoPlayer.setVolume((float) level / 100);
    }

    /** Every track of every renderer in turn as {renderer, group, track, type}; the position is the index. */
    private List<int[]> tracks() {
        // For example, a video renderer with one group of two tracks and an audio renderer with
        // two groups of one track give indexes 0 and 1 for video and 2 and 3 for audio. The list
        // is empty before the mapping is known or after release.
        List<int[]> list = new ArrayList<>();
        MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (exoPlayer != null && info != null)
            for (int r = 0; r < info.getRendererCount(); r++)
                for (int g = 0; g < info.getTrackGroups(r).length; g++)
                    for (int t = 0; t < info.getTrackGroups(r).get(g).length; t++)
                        list.add(new int[]{r, g, t, info.getRendererType(r)});
        return list;
    }

    private Format format(int[] track) {
        // Assumes the mapping is the one the index was taken from.
        return trackSelector.getCurrentMappedTrackInfo().getTrackGroups(track[0]).get(track[1]).getFormat(track[2]);
    }

    private String language(int[] track) {
        String lang = format(track).language;
        // A track without a language is listed as "und".
        return lang == null ? "und" : lang;
    }

    /**
     * Keeps the global indexes, e.g. [2, 3] for audio in the example at tracks().
     */
    private List<Integer> indexes(int type) {
        List<Integer> list = new ArrayList<>();
        List<int[]> tracks = tracks();
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i)[3] == type)
                list.add(i);
        return list;
    }

    private String trackJson(int type) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            List<int[]> tracks = tracks();
            // Index is the global one, which the page passes back to selectTrack and
            // selectSubtitle.
            for (int i : indexes(type))
                array.put(new JSONObject().put("Index", i).put("Lang", language(tracks.get(i))));
            json.put("TI_array", array);
        } catch (JSONException e) {
            Log.e("OTT-PLAY", "JSONException in track list", e);
        }
        return json.toString();
    }

    /** The index of the playing track of the type, or -1. */
    private int selected(int type) {
        // A track counts as playing when its renderer's current selection is on the same group and
        // picks the same position in it; the first such track of the type is returned.
        List<int[]> tracks = tracks();
        for (int i : indexes(type)) {
            int[] track = tracks.get(i);
            TrackSelection selection = exoPlayer.getCurrentTrackSelections().get(track[0]);
            if (selection instanceof ExoTrackSelection && selection.getTrackGroup().equals(
                    trackSelector.getCurrentMappedTrackInfo().getTrackGroups(track[0]).get(track[1]))
                    && ((ExoTrackSelection) selection).getSelectedIndexInTrackGroup() == track[2])
                return i;
        }
        return -1;
    }

    /** Selects track i (its renderer on, overridden to it) or turns its renderer off. */
    private void select(int i, boolean on) {
        int[] track = tracks().get(i);
        TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(track[0]);
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters()
                .setRendererDisabled(track[0], !on).clearSelectionOverrides(track[0]);
        if (on)
            builder.setSelectionOverride(track[0], groups, new DefaultTrackSelector.SelectionOverride(track[1], track[2]));
        trackSelector.setParameters(builder);
    }

    @Override
    public String getAudioTracks() {
        return trackJson(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public String getSubtitleTracks() {
        return trackJson(C.TRACK_TYPE_TEXT);
    }

    @Override
    public void selectTrack(int track) {
        select(track, true);
    }

    @Override
    public void deselectTrack(int track) {
        // Nothing happens unless the track is the one now playing of its type.
        if (selected(tracks().get(track)[3]) == track)
            select(track, false);
    }

    @Override
    public void selectSubtitle(int track) {
        if (track < 0) {
            // getSelectedSubtitle refreshes subtitleTrack before select reads it, so the renderer
            // of the subtitle actually shown is turned off.
            if (getSelectedSubtitle() >= 0)
                select(subtitleTrack, false);
        } else {
            select(track, true);
        }
        subtitleTrack = track;
    }

    @Override
    public int getSelectedAudio() {
        // Cached in the shared field as well as returned.
        audioTrack = selected(C.TRACK_TYPE_AUDIO);
        return audioTrack;
    }

    @Override
    public int getSelectedSubtitle() {
        subtitleTrack = selected(C.TRACK_TYPE_TEXT);
        return subtitleTrack;
    }

    /** Selects the next audio track, the first after the last, and returns "pos/count[lang]". */
    @Override
    public String toggleTrack() {
        List<Integer> audio = indexes(C.TRACK_TYPE_AUDIO);
        if (audio.isEmpty())
            return "";
        // With audio [2, 3] and 3 selected, indexOf gives 1, so pos becomes 2 and wraps to 0,
        // selecting 2 and returning "1/2[...]"; with none selected, indexOf gives -1 and the first
        // track is chosen.
        int pos = audio.indexOf(getSelectedAudio()) + 1;
        if (pos >= audio.size())
            pos = 0;
        selectTrack(audio.get(pos));
        return String.format("%d/%d[%s]", pos + 1, audio.size(), language(tracks().get(audio.get(pos))));
    }

    @Override
    public float getVideoFrameRate() {
        Format format = exoPlayer == null ? null : exoPlayer.getVideoFormat();
        // An unknown or non-positive frame rate is reported as 0.
        return format != null && format.frameRate > 0 ? format.frameRate : 0;
    }

    @Override
    public String getVideoBitrate() {
        Format format = exoPlayer == null ? null : exoPlayer.getVideoFormat();
        // An unknown bit rate, which ExoPlayer gives as a negative value, is reported as "".
        return format == null || format.bitrate < 1 ? "" : String.valueOf(format.bitrate);
    }

    @Override
    public int getVideoHeight() {
        // -1 means there is no player, 0 that no video format is known yet.
        if (exoPlayer == null) return -1;
        Format format = exoPlayer.getVideoFormat();
        return format == null ? 0 : format.height;
    }

    @Override
    public int getVideoWidth() {
        if (exoPlayer == null) return -1;
        Format format = exoPlayer.getVideoFormat();
        return format == null ? 0 : format.width;
    }

    @Override
    public void playPip(String url) {
        if (pipPlayer == null) {
            // The PiP player is built once with defaults, so buffer, renderer, tunneling and
            // language settings of the main player do not apply to it.
            pipPlayer = new SimpleExoPlayer.Builder(MainActivity.getInstance()).build();
            pipPlayer.setThrowsWhenUsingWrongThread(false);
            pipPlayer.setVideoSurfaceView(MainActivity.getInstance().getOverlaySurface());
            pipPlayer.addListener(events(true));
        }
        // PiP is always muted so only the main player is heard.
        pipPlayer.setVolume(0f);
        // Later calls replace the media of the same player.
        pipPlayer.setMediaSource(mediaSource(url));
        pipPlayer.prepare();
        pipPlayer.play();
    }

    @Override
    public void hidePip() {
        if (pipPlayer != null) {
            // Released rather than stopped, so the next playPip builds a new player.
            pipPlayer.release();
            pipPlayer = null;
        }
    }

    @Override
    public String getInfo() {
        // Format lines appear only while a main player exists; the settings text follows in either
        // case.
        return super.getInfo() + (exoPlayer == null ? "" : "    Video format: " + Format.toLogString(exoPlayer.getVideoFormat())
                + "\n    Audio format: " + Format.toLogString(exoPlayer.getAudioFormat()) + "\n") + settings;
    }

    @Override
    public int getBufferLength() {
        return exoPlayer == null ? 0 : (int) exoPlayer.getTotalBufferedDuration();
    }
}
