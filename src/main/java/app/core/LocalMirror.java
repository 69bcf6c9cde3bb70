package app.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;

// PLACEHOLDER: replaced by the local mirror (issue 5).
public class LocalMirror {
    public static boolean enabled;
    public LocalMirror(Context context, Uri uri) { }
    public static boolean isMirrorable(Uri uri) { return false; }
    public boolean isSaved() { throw new UnsupportedOperationException(); }
    public WebResourceResponse getResponse() { throw new UnsupportedOperationException(); }
    public void save(InputStream in) throws IOException { throw new UnsupportedOperationException(); }
    public void saveBytes(byte[] data) throws IOException { throw new UnsupportedOperationException(); }
}
