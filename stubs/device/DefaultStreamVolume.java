// Stand-in for the device's volume keys service: AudioManager.adjustVolume (the volume of whatever plays)
// reaches Android's media session service, which Robolectric does not have. Here it adjusts the music
// stream, as Android does while no session claims the keys. Enabled by @Config(shadows = ...).
package device;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class DefaultStreamVolume extends ShadowAudioManager {
    @Implementation
    protected void adjustVolume(int direction, int flags) {
        adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
    }
}
