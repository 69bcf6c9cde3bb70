package app.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * The portal's start URL, read from the start_url setting, and the page check that keeps the
 * WebView on the portal's host.
 */
public class SourceUrl {
    private final String startUrl;

    public SourceUrl(Context context) {
        startUrl = context.getString(R.string.start_url);
    }

    public byte[] getUrlBytes() {
        return startUrl.getBytes(StandardCharsets.UTF_8);
    }

    /** Whether the url is on the portal's host, the only one whose pages the WebView opens. */
    public boolean isPortalHost(String url) {
        return Uri.parse(startUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * A page on another host than the portal's is sent back to the start URL.
     */
    public void checkPage(String url) throws NoSuchAlgorithmException, MalformedURLException {
        if (!new URL(url).getHost().equalsIgnoreCase(new URL(startUrl).getHost())) {
            MainActivity.getInstance().getWebView().loadUrl(startUrl);
        }
    }

    /**
     * Applies the page check to a loaded resource only when it is the page itself; images and
     * scripts from other hosts are left alone.
     */
    public void checkResource(String url) {
        WebView webView = MainActivity.getInstance().getWebView();
        if (url == null || !url.equals(webView.getUrl())) {
            return;
        }
        try {
            checkPage(url);
        } catch (NoSuchAlgorithmException | MalformedURLException ex) {
            android.util.Log.w("OTT-PLAY", "checkResource: " + url, ex);
        }
    }
}
