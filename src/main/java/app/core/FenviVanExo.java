package app.core;

// PLACEHOLDER: replaced by the ExoPlayer back end (issue 3).
public class FenviVanExo extends BasePlayerController {
    public void setRendererMode(int mode) { throw new UnsupportedOperationException(); }
    public void play(String url) { throw new UnsupportedOperationException(); }
    public void previous() { throw new UnsupportedOperationException(); }
    public void release() { throw new UnsupportedOperationException(); }
    public void next() { throw new UnsupportedOperationException(); }
    public void stop() { throw new UnsupportedOperationException(); }
    public void pause() { throw new UnsupportedOperationException(); }
    public boolean isPlaying() { throw new UnsupportedOperationException(); }
    public void setIndex(int ms) { throw new UnsupportedOperationException(); }
    public int getMaxVolume() { throw new UnsupportedOperationException(); }
    public int getIndex() { throw new UnsupportedOperationException(); }
    public int getPosition() { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
    public String getSubtitle() { throw new UnsupportedOperationException(); }
    public void setZoom(int track) { throw new UnsupportedOperationException(); }
    public void onVolumeChanged(int track) { throw new UnsupportedOperationException(); }
    public void seekTo(int track) { throw new UnsupportedOperationException(); }
    public int getDuration() { throw new UnsupportedOperationException(); }
    public int getCount() { throw new UnsupportedOperationException(); }
    public String getUrl() { throw new UnsupportedOperationException(); }
    public float getSpeed() { throw new UnsupportedOperationException(); }
    public String getGroup() { throw new UnsupportedOperationException(); }
    public int getBrightness() { throw new UnsupportedOperationException(); }
    public int getState() { throw new UnsupportedOperationException(); }
    public void setTitle(String url) { throw new UnsupportedOperationException(); }
    public void resume() { throw new UnsupportedOperationException(); }
}
