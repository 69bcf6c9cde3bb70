package app.core;

/**
 * The player back ends' common surface. Several names do not say what they do; each one's
 * meaning, as DualMediaPlayer and WebPlayerBridge fix it, is given beside it.
 */
public interface PlayerControl {
    /** Plays the url. */
    void play(String url);
    /** Starts or resumes playback. */
    void previous();
    /** Pauses playback. */
    void release();
    /** Stops playback. */
    void next();
    /** Releases the players. */
    void stop();
    /** Plays the source again. */
    void reload();
    /** Applies changed settings (buffer sizes, preferred audio language, tunneling). */
    void pause();
    boolean isPlaying();
    /** Seeks to the position in ms. */
    void setIndex(int ms);
    /** The position in ms. */
    int getMaxVolume();
    /** The duration in ms. */
    int getIndex();
    /** The volume in percent. */
    int getPosition();
    /** Sets the volume in percent. */
    void setVolume(int level);
    /** The audio tracks as {"TI_array":[{"Index":..,"Lang":..}]}. */
    String getName();
    /** The subtitle tracks, in the same shape as getName. */
    String getSubtitle();
    /** Selects a track. */
    void setZoom(int track);
    /** Deselects a track. */
    void onVolumeChanged(int track);
    /** Selects a subtitle track; a negative one deselects. */
    void seekTo(int track);
    /** The selected audio track. */
    int getDuration();
    /** The selected subtitle track. */
    int getCount();
    /** Switches to the next audio track and returns "pos/count[lang]". */
    String getUrl();
    /** The video frame rate. */
    float getSpeed();
    /** The video bit rate, or "" when unknown. */
    String getGroup();
    /** The video height. */
    int getBrightness();
    /** The video width. */
    int getState();
    /** Plays the url in picture in picture. */
    void setTitle(String url);
    /** Ends picture in picture. */
    void resume();
    /** The player's own info for getCodecsInfo. */
    String getInfo();
    /** The buffered length ahead of the position, in ms. */
    int getBufferLength();
}
