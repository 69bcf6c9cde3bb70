/*
 * Checks FenviVanExo.errorCode's mapping from ExoPlaybackException type to page error codes.
 * Source, renderer, unexpected and remote errors step down by 100 each, and an out-of-memory cause
 * inside a source error gets -10500 instead of the source code.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exo errors reach the page as the codes JSAppInterface lists (EXO_ERROR_*). */
@RunWith(RobolectricTestRunner.class)
public class ExoErrorCodeTest {
    @Test
    public void errorTypesGiveTheirCodes() {
        // The 404 message is plain text here; the source type alone gives -10100.
        assertEquals(-10100, FenviVanExo.errorCode(ExoPlaybackException.createForSource(new IOException("404"))));
        assertEquals(-10200, FenviVanExo.errorCode(ExoPlaybackException.createForRenderer(new IllegalStateException())));
        assertEquals(-10300, FenviVanExo.errorCode(ExoPlaybackException.createForUnexpected(new RuntimeException())));
        assertEquals(-10400, FenviVanExo.errorCode(ExoPlaybackException.createForRemote("cast")));
        // A loader's OutOfMemoryError comes wrapped in a source error.
        assertEquals(-10500, FenviVanExo.errorCode(ExoPlaybackException.createForSource(new IOException(new OutOfMemoryError()))));
    }
}
