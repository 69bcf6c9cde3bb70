/*
 * Static helpers shared by the app's code, most of them stateless. gzipCompress and gunzip are
 * inverse on text because both use UTF-8, and gunzip drains its stream through readAll, which also
 * closes it. sha1Hex gives a fixed-length name for any text, as LocalMirror uses it for its file
 * names. isAmlogic looks only at the build values of the device it runs on.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppUtils {

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showDialog(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Reads in 8 KiB pieces until read() returns no more bytes, then closes the stream, so the
     * caller hands over ownership of it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * SHA-1 of the UTF-8 bytes as 40 lower-case hex digits.
     */
    public static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Formatting a Byte with %02x gives its unsigned value in two digits, e.g. (byte)
                // -1 becomes "ff", so 20 bytes always make 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-1, so this only wraps the checked exception.
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] gzipCompress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer into out before the bytes are taken; reading
        // out any earlier would give a truncated stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    public static String gunzip(byte[] data) throws IOException {
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(data))), StandardCharsets.UTF_8);
    }

    /**
     * Amlogic SoCs name themselves (or their Meson family) in the hardware, board or maker build values.
     */
    public static boolean isAmlogic() {
        // Locale.US keeps lower-casing independent of the device locale, where other rules could
        // change letters such as I; a match anywhere counts, e.g. a board value containing
        // "meson".
        String ids = (Build.HARDWARE + " " + Build.BOARD + " " + Build.MANUFACTURER).toLowerCase(Locale.US);
        return ids.contains("amlogic") || ids.contains("meson");
    }
}
