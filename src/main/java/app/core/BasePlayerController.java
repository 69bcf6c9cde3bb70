package app.core;

import android.content.Context;

import com.fenvivan.ott_play.MainActivity;

/**
 * State shared by the player back ends: the current source, the track indexes and the volume
 * level kept for the next stream.
 */
public abstract class BasePlayerController implements PlayerControl {
    protected String source;
    protected int lastGroup = -1;
    protected int retryCount;
    protected int subtitleTrack = -1;
    protected int audioTrack = -1;

    public String getSource() {
        return source;
    }

    /**
     * Keeps the level as the "volume_level" preference that the next stream starts with.
     */
    @Override
    public void setVolume(int level) {
        MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).edit()
                .putString("volume_level", String.valueOf(level)).apply();
    }

    @Override
    public void reload() {
        if (source != null) {
            play(source);
        }
    }

    @Override
    public String getInfo() {
        return "Player: " + getClass().getSimpleName() + "\n    Source: " + source
                + "\n    Video: " + getVideoWidth() + "x" + getVideoHeight() + "\n";
    }

    @Override
    public int getBufferLength() {
        return 0;
    }
}
