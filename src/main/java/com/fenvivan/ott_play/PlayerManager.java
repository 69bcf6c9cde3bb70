/*
 * Holds the app's single player and chooses which implementation backs it. play() creates a player
 * on demand, defaulting to the EXO type when none was chosen. setPlayerType() reads the current
 * source, rebuilds the player for the new type, resets the global AudioFlags bits and resumes that
 * source. Renderer mode, buffer timeouts and the flag-4 setting are kept here and pushed into the
 * live player whenever one exists.
 */
package com.fenvivan.ott_play;

import app.core.BasePlayerController;
import app.core.DualMediaPlayer;
import app.core.FenviVanExo;
import app.core.PlayerControl;

import audio.AudioFlags;
import com.google.android.exoplayer2.C;

import android.os.Build;
import android.util.Log;
import android.view.View;

import settings.Prefs;

public class PlayerManager {

    /**
     * Static so it survives player rebuilds; pushed into an Exo-type player by setRendererMode.
     */
    public static int rendererMode = 1;

    private static PlayerManager instance;
    private PlayerControl player;
    private boolean amlogicFixEnabled = false;
    /**
     * These four fields are derived together by setTimeouts; the defaults equal a 5000 ms timeout,
     * since 5000 * 2 / 3 is 3333 in integer division.
     */
    public int bufferMs = 5000;
    public int maxBufferMs = 25000;
    public int minBufferMs = 3333;
    public int timeoutMs = 5000;

    public enum PlayerType {
        STANDART,
        EXO,
        EXO_MOD,    // enables the MODFLAG_HLS_MAUDIOTRAC modification for EXO-2
        UNDEFINED
    }

    private PlayerType playerType = PlayerType.UNDEFINED;

    public PlayerManager() {
        // A tunneling audio session id is generated only on API 21+ with the "AudioTunneling"
        // preference above zero; otherwise it is 0.
        WebPlayerBridge.tunnelingAudioSessionId = (Build.VERSION.SDK_INT >= 21 && Prefs.of(MainActivity.getInstance()).getInt("AudioTunneling", 0) > 0)
            ? C.generateAudioSessionIdV21(OTTApplication.getAppContext())
            : 0;
    }

    private void createPlayer() {

        MainActivity.getInstance().getVideoSurface().setVisibility(View.VISIBLE);
        MainActivity.getInstance().getOverlaySurface().setVisibility(View.INVISIBLE);
        // The previous player is released before its replacement is made.
        if (player != null) {
            player.release();
        }
        switch (playerType) {
            case STANDART:
                // Subtitles are hidden only for the STANDART player.
                MainActivity.getInstance().getSubtitleView().setVisibility(View.INVISIBLE);
                player = new DualMediaPlayer();
                break;
            case EXO:
            case EXO_MOD:
                player = new FenviVanExo();
                break;
        }
    }

    public static PlayerManager getInstance() {
        if (instance == null)
            instance = new PlayerManager();
        return instance;
    }

    public PlayerControl getPlayer() {
        return player;
    }

    public void releasePlayer() {

        if (player != null) {
            player.release();
        }
        player = null;
    }

    public void applySettings() {
        // The cast is guarded by the type check, since only Exo-type players are FenviVanExo.
        if (playerType == PlayerType.EXO || playerType == PlayerType.EXO_MOD) {
            if (player != null) {
                ((FenviVanExo)player).applySettings();
            }
        }
    }

    public void setRendererMode(int mode) {
        PlayerManager.rendererMode = mode;
        if ((playerType == PlayerType.EXO || playerType == PlayerType.EXO_MOD) && player != null) {
            ((FenviVanExo)player).setRendererMode(rendererMode);
        }
    }

    public void setTimeouts(int timeout) {
        bufferMs = timeout;
        // E.g. 6000 gives maxBufferMs 30000 and minBufferMs 4000.
        maxBufferMs = timeout * 5;
        minBufferMs = timeout * 2 / 3;
        timeoutMs = timeout;

        if (player != null)
            player.applySettings();
    }

    public void setAmlogicFix(boolean enable) {
        this.amlogicFixEnabled = enable;
        if (enable)
            AudioFlags.enable(4);
        else
            AudioFlags.disable(4);

        // Only a playing player is reloaded to pick up the changed flag.
        if (player != null && player.isPlaying())
            player.reload();
    }

    public void play(String url) {

        if (url == null)
            return;

        // Calling play before any setPlayerType selects EXO.
        if (playerType == PlayerType.UNDEFINED)
            playerType = PlayerType.EXO;

        if (player == null) {
            createPlayer();
        }
        player.play(url);
    }

    public void setPlayerType(PlayerType playerType) {
        Log.i("OTT-PLAY", "switchPlayerType: " + playerType);

        if (this.playerType == playerType)
            return;

        String url = null;
        // The source is read before createPlayer releases the current player.
        if (player != null)
            url = ((BasePlayerController)player).getSource();

        this.playerType = playerType;

        if (amlogicFixEnabled)
            AudioFlags.enable(4);
        else
            AudioFlags.disable(4);

        // Flag 2 is enabled only for EXO_MOD and cleared for every other type. Flag 4 is reapplied
        // from amlogicFixEnabled on every switch.
        if (this.playerType == PlayerType.EXO_MOD) {
            Log.d("OTT-PLAY", "MODFLAG_HLS_MAUDIOTRAC modification for EXO-2");
            AudioFlags.enable(2);
        }
        else
            AudioFlags.disable(2);

        createPlayer();

        if (url != null) {
            // Margins are reapplied on the new surface before playback of the previous source
            // resumes.
            MainActivity.getInstance().reapplyVideoMargins();
            player.play(url);
            player.start();
        }
    }
}
