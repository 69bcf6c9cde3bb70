package app.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Local mirror of the portal's files: while enabled, each http(s) request without a query string
 * is kept in a file of the app (named by the SHA-1 of its URL); later requests are answered from
 * that copy while the caller refreshes it from the network.
 */
public class LocalMirror {
    public static boolean enabled;

    private final File file;
    private final String mimeType;

    public LocalMirror(Context context, Uri uri) {
        File dir = new File(context.getFilesDir(), "mirror");
        dir.mkdirs();
        file = new File(dir, AppUtils.sha1Hex(uri.toString()));
        mimeType = URLConnection.guessContentTypeFromName(uri.getPath());
    }

    public static boolean isMirrorable(Uri uri) {
        String scheme = uri.getScheme();
        return enabled && uri.getQuery() == null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    public boolean isSaved() {
        return file.isFile();
    }

    /**
     * The saved copy, or null when it cannot be read.
     */
    public WebResourceResponse getResponse() {
        try {
            return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(file));
        } catch (FileNotFoundException ex) {
            Log.w("OTT-PLAY", "LocalMirror: no copy " + file, ex);
            return null;
        }
    }

    public void save(InputStream in) throws IOException {
        saveBytes(AppUtils.readAll(in));
    }

    /**
     * Replaces the copy at once (written aside, then renamed), so a reader never sees half a file.
     */
    public void saveBytes(byte[] data) throws IOException {
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("LocalMirror: cannot store " + file);
        }
    }
}
