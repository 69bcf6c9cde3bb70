package app.core;

/**
 * The player back ends' common surface, as WebPlayerBridge drives it.
 */
public interface PlayerControl {
    /** Plays the url. */
    void play(String url);
    /** Starts or resumes playback. */
    void start();
    /** Pauses playback. */
    void pause();
    /** Stops playback. */
    void stop();
    /** Releases the players. */
    void release();
    /** Plays the source again. */
    void reload();
    /** Applies changed settings (buffer sizes, preferred audio language, tunneling). */
    void applySettings();
    boolean isPlaying();
    /** Seeks to the position in ms. */
    void seekTo(int ms);
    /** The position in ms. */
    int getPosition();
    /** The duration in ms. */
    int getDuration();
    /** The volume in percent. */
    int getVolume();
    /** Sets the volume in percent. */
    void setVolume(int level);
    /** The audio tracks as {"TI_array":[{"Index":..,"Lang":..}]}. */
    String getAudioTracks();
    /** The subtitle tracks, in the same shape as getAudioTracks. */
    String getSubtitleTracks();
    /** Selects a track. */
    void selectTrack(int track);
    /** Deselects a track. */
    void deselectTrack(int track);
    /** Selects a subtitle track; a negative one deselects. */
    void selectSubtitle(int track);
    /** The selected audio track. */
    int getSelectedAudio();
    /** The selected subtitle track. */
    int getSelectedSubtitle();
    /** Switches to the next audio track and returns "pos/count[lang]". */
    String toggleTrack();
    /** The video frame rate. */
    float getVideoFrameRate();
    /** The video bit rate, or "" when unknown. */
    String getVideoBitrate();
    /** The video height. */
    int getVideoHeight();
    /** The video width. */
    int getVideoWidth();
    /** Plays the url in picture in picture. */
    void playPip(String url);
    /** Ends picture in picture. */
    void hidePip();
    /** The player's own info for getCodecsInfo. */
    String getInfo();
    /** The buffered length ahead of the position, in ms. */
    int getBufferLength();
}
