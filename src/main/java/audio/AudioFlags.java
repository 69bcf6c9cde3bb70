package audio;

/**
 * Playback modification bits: 2 is the HLS multi-audio-track modification of the EXO_MOD player
 * type, 4 the Amlogic fix (setAmlogicFix).
 */
public class AudioFlags {
    private static int flags;

    public static synchronized void enable(int bit) {
        flags |= bit;
    }

    public static synchronized void disable(int bit) {
        flags &= ~bit;
    }

    public static synchronized boolean isEnabled(int bit) {
        return (flags & bit) != 0;
    }
}
