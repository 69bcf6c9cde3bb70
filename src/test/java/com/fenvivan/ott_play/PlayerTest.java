/*
 * Plays an HLS stream from a local server through the WebView bridge on each player type. It
 * checks playback, events, tracks, volume, picture in picture, settings, refresh rate and errors.
 * setUp starts the server, registers H.264 and AAC decoders in Robolectric's codec list, records
 * every MediaPlayer created and launches the activity. It names the status callback "cb", so
 * events show up as javascript:cb(code); loads in the WebView. Each test calls play or
 * videoSetSrc, then idles the main looper until a condition holds. For type 1, scripted MediaInfo
 * per URL supplies the duration and events.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.core.DualMediaPlayer;
import app.core.FenviVanExo;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the bridge, on MediaPlayer (1), ExoPlayer (2) and ExoPlayer with the HLS flag (3).
 * The stream: HLS from 127.0.0.1, 64x48 H.264 at 25 fps, audio renditions en and de, a WebVTT subtitle,
 * 1 s segments repeated 20 times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.RealSurfaceView.class)
public class PlayerTest {
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private WebPlayerBridge js;
    /**
     * Every MediaPlayer created, in order; the volume checks read the last one.
     */
    private final List<MediaPlayer> mediaPlayers = new ArrayList<>();

    /** A SurfaceView whose holder has a Surface, so that video renders frames. */
    @Implements(SurfaceView.class)
    public static class RealSurfaceView extends ShadowSurfaceView {
        private SurfaceHolder holder;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Built once and cached, so every caller sees the same Surface.
            if (holder == null) {
                SurfaceHolder fake = super.getHolder();
                // A Surface on a texture gives the video renderer somewhere to draw; the 64x48
                // frame matches the stream.
                Surface surface = new Surface(new SurfaceTexture(1));
                // The proxy answers getSurface and getSurfaceFrame itself and forwards every other
                // call to the shadow's holder.
                holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                        (p, m, a) -> m.getName().equals("getSurface") ? surface
                                : m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 64, 48) : m.invoke(fake, a));
            }
            return holder;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths are file names under the server root, and the playlists name one another
            // relative to it.
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] body = null;
            // The master lists audio en (the default) and de, subtitles in de, and one 64x48, 25
            // fps variant with bandwidth 90000, which the bridge reports back.
            if (name.equals("master.m3u8")) {
                body = ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"a_eng.m3u8\"\n"
                        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"de\",NAME=\"de\",AUTOSELECT=YES,URI=\"a_deu.m3u8\"\n"
                        + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"de\",NAME=\"sub\",URI=\"s.m3u8\"\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=90000,CODECS=\"avc1.42c00d,mp4a.40.2\",RESOLUTION=64x48,FRAME-RATE=25.000,AUDIO=\"a\",SUBTITLES=\"s\",CLOSED-CAPTIONS=NONE\n"
                        + "v.m3u8\n").getBytes(StandardCharsets.UTF_8);
            } else if (name.endsWith(".m3u8")) {
                // Media playlists are VOD lists of 20 one-second segments, so the duration is
                // 20000 ms.
                StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int i = 0; i < 20; i++)
                    list.append(i > 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:1.0,\n")
                            .append(name.equals("s.m3u8") ? "s.vtt" : name.replace(".m3u8", ".ts")).append('\n');
                body = list.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
            } else if (name.equals("s.vtt")) {
                // One cue, "Hallo", in the first second; the subtitle check looks for it.
                body = "WEBVTT\n\n00:00.000 --> 00:01.000\nHallo\n".getBytes(StandardCharsets.UTF_8);
            } else {
                // Segments come from test resources under /media. Any unknown name gets a 404,
                // which missing.ts and gone.ts rely on.
                InputStream in = PlayerTest.class.getResourceAsStream("/media/" + name);
                if (in != null)
                    body = in.readAllBytes();
            }
            // -1 sends a 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // A Baseline level 3.1 AVC decoder and a mono 8 kHz AAC decoder, so that ExoPlayer can
        // pick this stream's tracks.
        addDecoder("video/avc", MediaFormat.createVideoFormat("video/avc", 64, 48),
                new CodecProfileLevel[]{profileLevel(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel31)});
        addDecoder("audio/mp4a-latm", MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new CodecProfileLevel[0]);
        // MediaCodecUtil caches decoder queries; clearing the cache makes it see the codecs just
        // added.
        MediaCodecUtil.clearDecoderInfoCache();
        // The listener is set before the activity starts, so every MediaPlayer is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(player));

        activity = Launch.start();
        js = activity.getJsBridge();
        js.getAppVersion();
        // Events arrive as javascript:cb(code);, which count and sent look for.
        js.setStatusCallback("cb");
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (activity != null)
            PlayerManager.getInstance().releasePlayer();
    }

    private static CodecProfileLevel profileLevel(int profile, int level) {
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    private static void addDecoder(String mime, MediaFormat format, CodecProfileLevel[] levels) {
        String name = "test.decoder." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(levels)
                        .setColorFormats(mime.startsWith("video") ? new int[]{21} : null).build()).build());
        // Input and output buffers are 65536 bytes; the codec copies input to output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    private static void idle(BooleanSupplier condition) {
        // Each wait has a 15 s real-time limit.
        assertTrue(Launch.idleUntil(condition, 15_000));
    }

    private boolean sent(int code) {
        return count(code) > 0;
    }

    /** Plays the stream on the player type; MediaPlayer is told the stream's length and first frame. */
    private void play(int type, String url) {
        if (type == 1) {
            // The type 1 script: 20000 ms long, info 3 (rendering start) at 10 ms, and a 100 ms
            // buffer underrun at 100 ms for the buffering events.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20_000, 0);
            info.scheduleInfoAtOffset(10, 3, 0);
            info.scheduleBufferUnderrunAtOffset(100, 100);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), info);
        }
        js.changePlayerType(type);
        js.videoSetSrc(url);
        // Playing alone is not enough; the wait also needs event 3, the first frame.
        idle(() -> js.videoIsPlaying() && sent(3));
    }

    private String info() {
        return js.getCodecsInfo();
    }

    private Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The page calls the bridge on a thread of its own. */
    private static <T> T onPageThread(Callable<T> call) throws Exception {
        // Runs the call on a new thread and blocks until it returns; a failure is rethrown wrapped
        // in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    private int count(int code) {
        // Counts exact matches only, so cb(3) and cb(10003) are counted apart.
        return (int) Launch.loadedUrls(activity.getWebView()).stream().filter(("javascript:cb(" + code + ");")::equals).count();
    }

    private static int index(JSONArray tracks, String lang) throws Exception {
        for (int i = 0; i < tracks.length(); i++)
            if (tracks.getJSONObject(i).getString("Lang").equals(lang))
                return tracks.getJSONObject(i).getInt("Index");
        // Fails the test, showing the track list, when the language is absent.
        throw new AssertionError(lang + " not in " + tracks);
    }

    /** The main video and its events, as the page drives it. */
    private void mainVideo(int type) throws Exception {
        play(type, base + "master.m3u8");
        // Types 2 and 3 give FenviVanExo, and AudioFlags bit 2, the HLS modification, is set only
        // for type 3.
        assertTrue(PlayerManager.getInstance().getPlayer() instanceof FenviVanExo == type > 1);
        assertEquals(type == 3, audio.AudioFlags.isEnabled(2));
        idle(() -> sent(701) && sent(702));
        // 20 segments of 1 s give 20000 ms.
        assertEquals(20_000, js.videoGetDuration());
        js.videoSetPos(5_000);
        idle(() -> js.videoGetPos() >= 5_000);
        js.videoPause();
        idle(() -> !js.videoIsPlaying());
        js.videoContinue();
        idle(js::videoIsPlaying);
        // The same reads made from a non-main thread must give the same answers.
        assertTrue(onPageThread(js::videoIsPlaying) && onPageThread(js::videoGetPos) >= 5_000);
        js.setVideoSize(640, 0, 0, 0);
        // Page x 640 places the video at half the display width.
        idle(() -> ((ViewGroup.MarginLayoutParams) activity.getVideoSurface().getLayoutParams()).leftMargin
                == activity.getResources().getDisplayMetrics().widthPixels / 2);
        if (type > 1) {
            assertEquals(64, js.videoWidth());
            assertEquals(48, js.videoHeight());
            // Bitrate and frame rate come from the master's BANDWIDTH and FRAME-RATE and are
            // returned as strings.
            assertEquals("90000", js.getVideoBitrate());
            assertEquals("25.0", js.getVideoFrameRate());
        }
        js.videoStop();
        idle(() -> !js.videoIsPlaying());
        // The player is released behind the bridge's back, and the next videoSetSrc must still
        // play.
        PlayerManager.getInstance().getPlayer().release();
        js.videoSetSrc(base + "master.m3u8");
        idle(js::videoIsPlaying);
    }

    @Test
    public void mainVideoOnMediaPlayer() throws Exception {
        mainVideo(1);
    }

    @Test
    public void mainVideoOnExo() throws Exception {
        mainVideo(2);
    }

    @Test
    public void mainVideoOnExoWithHlsFlag() throws Exception {
        mainVideo(3);
    }

    /** Audio and subtitle tracks; toggling wraps round to the first audio track. */
    private void tracks(int type) throws Exception {
        play(type, base + "master.m3u8");
        // Chunkless HLS preparation is reported only with the HLS flag.
        assertEquals(type == 3, info().contains("chunkless HLS: true"));
        JSONArray audio = new JSONObject(onPageThread(js::getAudioTracks)).getJSONArray("TI_array");
        assertEquals(2, audio.length());
        int en = index(audio, "en"), de = index(audio, "de");
        // en is the default rendition, so it is selected first.
        idle(() -> js.getSelectedAudio() == en);
        // Toggling answers position/count[lang]: it moves from 1 of 2 to 2 of 2, then wraps back
        // to 1/2.
        assertEquals("2/2[de]", onPageThread(js::toggleTrack));
        idle(() -> js.getSelectedAudio() == de);
        assertEquals("1/2[en]", js.toggleTrack());
        idle(() -> js.getSelectedAudio() == en);
        js.selectTrack(de);
        idle(() -> js.getSelectedAudio() == de);
        js.deselectTrack(de);
        // After deselecting, no audio track is selected, which reads as -1.
        idle(() -> js.getSelectedAudio() == -1);

        JSONArray subs = new JSONObject(js.getSubtitles()).getJSONArray("TI_array");
        assertEquals(1, subs.length());
        int sub = index(subs, "de");
        assertEquals(-1, js.getSelectedSubtitle());
        js.selectSubtitle(sub);
        // The cue text is read from the subtitle view's private cues field.
        idle(() -> js.getSelectedSubtitle() == sub && cues().contains("Hallo"));
        assertEquals(View.VISIBLE, activity.getSubtitleView().getVisibility());
        js.selectSubtitle(-1);
        idle(() -> js.getSelectedSubtitle() == -1);

        // A preferred language switches the playing stream to the matching rendition.
        js.setPrefAudioLang("de");
        idle(() -> js.getSelectedAudio() == de);
    }

    private String cues() {
        try {
            return String.valueOf(((List<?>) field(activity.getSubtitleView(), "cues")).stream()
                    .map(c -> ((com.google.android.exoplayer2.text.Cue) c).text).toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tracksOnExo() throws Exception {
        tracks(2);
    }

    @Test
    public void tracksOnExoWithHlsFlag() throws Exception {
        tracks(3);
    }

    /** The volume level is kept for the next stream and for the other back end; no number gives full volume. */
    @Test
    public void volumeIsKeptForTheNextStream() {
        String url = base + "master.m3u8";
        play(1, url);
        js.setVolume(40);
        idle(() -> js.getVolume() == 40);
        assertEquals("40", js.getPrefKey("volume_level"));
        // 40 is stored as the string pref and applied to the newest MediaPlayer as a 0.4 gain.
        assertEquals(0.4f, shadowOf(mediaPlayers.get(mediaPlayers.size() - 1)).getLeftVolume(), 0.001f);
        // Switching to Exo plays again at the same level.
        js.changePlayerType(2);
        idle(() -> PlayerManager.getInstance().getPlayer() instanceof FenviVanExo && js.videoIsPlaying());
        assertEquals(40, js.getVolume());
        js.setVolume(70);
        js.changePlayerType(1);
        idle(() -> PlayerManager.getInstance().getPlayer() instanceof DualMediaPlayer && js.videoIsPlaying());
        assertEquals(70, js.getVolume());
        // 70, set while on Exo, reaches the new MediaPlayer as 0.7.
        assertEquals(0.7f, shadowOf(mediaPlayers.get(mediaPlayers.size() - 1)).getLeftVolume(), 0.001f);
        // A stored level that is not a number gives full volume, 100, on the next stream.
        js.savePrefKey("volume_level", "loud");
        js.changePlayerType(2);
        js.videoSetSrc(base + "v.ts");   // a plain MPEG-TS stream
        idle(() -> js.getVolume() == 100 && js.videoWidth() == 64);
    }

    /** Picture in picture: a second, muted player on the overlay surface, its events shifted by 10000. */
    private void pip(int type) throws Exception {
        play(type, base + "master.m3u8");
        String url = base + "master.m3u8?pip";
        if (type == 1) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20_000, 0);
            // The PiP MediaPlayer gets its own script, and its info 3 reaches the page as 10003.
            info.scheduleInfoAtOffset(10, 3, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), info);
        }
        // PiP at x 640 of a 1280-wide area, i.e. half the display width.
        js.setPipSize(640, 360, 1280, 720);
        js.playPip(url);
        idle(() -> sent(10003));
        SurfaceView overlay = activity.getOverlaySurface();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(overlay.getResources().getDisplayMetrics().widthPixels / 2, ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).leftMargin);
        Object player = PlayerManager.getInstance().getPlayer();
        // The PiP player is muted on both back ends, while the main player stays at 100.
        if (type == 1)
            assertEquals(0f, shadowOf((MediaPlayer) field(player, "pipPlayer")).getLeftVolume(), 0f);
        else
            assertEquals(0f, ((SimpleExoPlayer) field(player, "pipPlayer")).getVolume(), 0f);
        assertTrue(js.videoIsPlaying());
        assertEquals(100, js.getVolume());
        if (type == 1) {   // the next PiP stream, on the same PiP player
            ShadowMediaPlayer.MediaInfo next = new ShadowMediaPlayer.MediaInfo(20_000, 0);
            next.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url + "2")), next);
            // As on a device, a call in the wrong state throws.
            shadowOf((MediaPlayer) field(player, "pipPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            // NOT_SEEKABLE arrives shifted by 10000, showing that the second URL played on the
            // same PiP player without any wrong-state call.
            js.playPip(url + "2");
            idle(() -> sent(10000 + MediaPlayer.MEDIA_INFO_NOT_SEEKABLE));
        }
        js.hidePip();
        idle(() -> overlay.getVisibility() == View.INVISIBLE);
        // Hiding releases the PiP player and leaves the main stream playing.
        assertNull(field(player, "pipPlayer"));
        assertTrue(js.videoIsPlaying());
    }

    @Test
    public void pipOnMediaPlayer() throws Exception {
        pip(1);
    }

    @Test
    public void pipOnExo() throws Exception {
        pip(2);
    }

    /** Player settings reach the playing stream, which goes on where it was. */
    @Test
    public void playerSettingsApplyToThePlayingStream() {
        js.videoSetSrc(base + "master.m3u8");   // with no player type chosen, ExoPlayer plays
        idle(() -> js.videoIsPlaying() && sent(3));
        assertTrue(PlayerManager.getInstance().getPlayer() instanceof FenviVanExo);
        js.videoSetPos(3_000);
        idle(() -> js.videoGetPos() >= 3_000);
        // After the buffer change the info reports 3000-15000 ms, start 2000 and timeout 3000, and
        // the stream resumes from its position.
        js.setMediaBuffer(3_000);
        idle(() -> info().contains("Buffer: 3000-15000 ms, start 2000 ms, timeout 3000 ms") && js.videoIsPlaying());
        assertTrue(js.videoGetPos() >= 3_000);
        // The page's audio render value 1 appears as renderer mode 2; value 0 later gives mode 1.
        js.setAudioRender(1);
        idle(() -> info().contains("Renderer mode: 2"));
        js.setAudioTunneling(1);
        idle(() -> info().contains("tunneling: true"));
        // setAmlogicFix(1) shows up as decoder fallback, and playback keeps its position.
        js.setAmlogicFix(1);
        idle(() -> info().contains("decoder fallback: true") && js.videoIsPlaying());
        assertTrue(js.videoGetPos() >= 3_000);
        idle(() -> js.getMediaBufferLen() > 1_000);
        String info = info();
        // The codec report starts with the display modes and lists the player, the video mime type
        // and the audio language.
        assertTrue(info, info.startsWith("Display mode:") && info.contains("Supported Modes") && info.contains("Player: FenviVanExo")
                && info.contains("mimeType=video/avc") && info.contains("language=en"));
        // A settings restore drops the player; the page's next settings wait for the next stream.
        PlayerManager.getInstance().releasePlayer();
        // Set while there is no player, it is applied when the next stream creates one.
        js.setAudioRender(0);
        js.videoSetSrc(base + "master.m3u8");
        idle(() -> js.videoIsPlaying() && info().contains("Renderer mode: 1"));
    }

    /** Refresh rate: the first frame picks the display mode matching the frame rate (MediaPlayer: the default rate). */
    private void refreshRate(int type, int defaultRate) {
        Display.Mode now = activity.getWindowManager().getDefaultDisplay().getMode();
        // Three modes: the current one, 50 Hz at the same size, and 50 Hz at double size. Only the
        // same-size 50 Hz mode is expected.
        Display.Mode mode50 = new Display.Mode(now.getModeId() + 1, now.getPhysicalWidth(), now.getPhysicalHeight(), 50f);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, now, mode50,
                new Display.Mode(now.getModeId() + 2, now.getPhysicalWidth() * 2, now.getPhysicalHeight() * 2, 50f));
        // MediaPlayer takes its rate from the default, 50. Exo, given 60, can reach 50 only from
        // the stream's 25 fps, as twice the frame rate.
        js.setAutoRefreshRate(1, defaultRate);
        play(type, base + "master.m3u8");
        idle(() -> activity.getWindow().getAttributes().preferredDisplayModeId == mode50.getModeId());
    }

    @Test
    public void refreshRateOnMediaPlayer() {
        refreshRate(1, 50);
    }

    @Test
    public void refreshRateOnExo() {
        refreshRate(2, 60);
    }

    /**
     * Errors reach the page: MediaPlayer's extra code; Exo's by type (source -10100), PiP ones shifted by -10000,
     * a failed source being tried 3 more times.
     */
    @Test
    public void errorsReachThePage() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20_000, 0);
        // A MediaPlayer error at 10 ms with MEDIA_ERROR_IO as extra; the page receives the extra.
        info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(base + "broken.ts")), info);
        js.changePlayerType(1);
        js.videoSetSrc(base + "broken.ts");
        idle(() -> sent(MediaPlayer.MEDIA_ERROR_IO));

        js.changePlayerType(2);
        js.videoSetSrc(base + "missing.ts");
        // The 404 becomes a source error, -10100, sent once and again on each of 3 retries: 4 in
        // all.
        idle(() -> count(-10100) == 4);
        js.videoSetSrc(base + "gone.ts");   // another stream is tried as often
        idle(() -> count(-10100) == 8);
        // No more than 8 arrive within half a second, so retrying stops.
        assertFalse(Launch.idleUntil(() -> count(-10100) > 8, 500));
        js.setPipSize(0, 0, 640, 360);
        js.playPip(base + "missing.ts");
        // A PiP source error is -10100 shifted by -10000.
        idle(() -> sent(-20100));
    }
}
