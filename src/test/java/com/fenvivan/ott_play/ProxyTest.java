/*
 * Tests the WebView client's request interception against a small loopback HTTP server. Each
 * request goes through ask, which hands a fake WebResourceRequest to shouldInterceptRequest just
 * as the WebView would. A null answer means the WebView loads the URL itself. The proxy is reached
 * through URLs built by wrapped and only works once setInterceptRequest has set a pattern. The
 * local mirror is switched by setLocalMirrorEnable or the LocalMirror preference, and scriptHits
 * counts how often the server really delivered app.js.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.core.AppUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Request proxy and local mirror, asked through the WebView's client as the WebView asks it. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private HttpServer server;
    private String base;
    /**
     * Body that /app.js serves; volatile because the server's threads read it while the test
     * changes it.
     */
    private volatile String script = "v1";
    /**
     * Counts every request that reached /app.js, so a test can prove the server was never asked.
     */
    private final AtomicInteger scriptHits = new AtomicInteger();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the real one once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The echo answers with the method and the Cookie, Authorization and X-Page headers it
        // got, so one body shows what the proxy forwarded.
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Cookie")
                + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("X-Page")));
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", base + "/echo");
            reply(ex, 302, "");
        });
        server.createContext("/missing", ex -> reply(ex, 404, "none"));
        server.createContext("/app.js", ex -> {
            scriptHits.incrementAndGet();
            reply(ex, 200, script);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Launch.start();
        activity.getJsBridge().getAppVersion();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no body at all; 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * Every request carries X-Page: portal, so the echo can show that the page's own headers are
     * passed on.
     */
    private WebResourceResponse ask(String method, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("X-Page", "portal"); }
        };
        return shadowOf(activity.getWebView()).getWebViewClient().shouldInterceptRequest(activity.getWebView(), request);
    }

    private static String body(WebResourceResponse response) {
        try {
            return new String(AppUtils.readAll(response.getData()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Worked example: cookie=sid%3D7 decodes to sid=7 and authorization=Bearer%20t to "Bearer t",
     * which together with X-Page give the echo body "GET sid=7 Bearer t portal".
     */
    private String wrapped(String path) {
        return "http://127.0.0.1:8080/proxy?url=" + URLEncoder.encode(base + path, StandardCharsets.UTF_8)
                + "&cookie=sid%3D7&authorization=Bearer%20t";
    }

    @Test
    public void proxyAnswersOptionsAndFetchesWithHeadersCookieAndAuthorization() {
        // Before setInterceptRequest nothing is intercepted, even on a proxy URL.
        assertNull(ask("GET", wrapped("/echo")));      // no pattern set yet: the WebView loads it itself
        activity.getJsBridge().setInterceptRequest("/proxy");

        // A CORS preflight gets an answer from the app itself, with open origin and a method list
        // that includes OPTIONS.
        WebResourceResponse options = ask("OPTIONS", wrapped("/echo"));
        assertEquals(200, options.getStatusCode());
        assertEquals("*", options.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertTrue(options.getResponseHeaders().get("Access-Control-Allow-Methods").contains("OPTIONS"));

        WebResourceResponse get = ask("GET", wrapped("/echo"));
        assertEquals("GET sid=7 Bearer t portal", body(get));
        assertEquals("*", get.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(200, ask("POST", wrapped("/echo")).getStatusCode());
    }

    @Test
    public void proxyFollowsRedirectsAndLeavesOtherAnswersToTheWebView() {
        activity.getJsBridge().setInterceptRequest("/proxy");
        // The 302 from /moved is followed to /echo, and the cookie and authorization still arrive
        // there.
        assertEquals("GET sid=7 Bearer t portal", body(ask("GET", wrapped("/moved"))));
        // A 404 from the target gives null, so the WebView fetches it on its own.
        assertNull(ask("GET", wrapped("/missing")));
    }

    @Test
    public void mirrorSavesFirstThenServesItsCopyWhileRefreshingIt() {
        activity.getJsBridge().setLocalMirrorEnable(1);
        // The first request fetches from the server and keeps a copy on disk.
        assertEquals("v1", body(ask("GET", base + "/app.js")));
        script = "v2";
        // Once the server serves v2, the next answer still comes from the saved copy.
        assertEquals("v1", body(ask("GET", base + "/app.js")));      // the disk copy
        // Waits up to 5000 ms for the refresh running in the background to replace the copy with
        // v2.
        assertTrue(Launch.idleUntil(() -> "v2".equals(body(ask("GET", base + "/app.js"))), 5_000));
    }

    @Test
    public void mirrorWorksOnlyWhileEnabledAndStartsFromThePreference() {
        // With the mirror off, which is the default, nothing is intercepted.
        assertNull(ask("GET", base + "/app.js"));
        activity.getJsBridge().savePrefKey("LocalMirror", "1");
        // A fresh start has to read the LocalMirror preference to switch the mirror on.
        activity = Launch.start();
        activity.getJsBridge().getAppVersion();
        // A URL with a query string is not mirrored and is left to the WebView.
        assertNull(ask("GET", base + "/app.js?channel=1"));          // a query asks the server, not a file
        // Zero hits shows that the query URL never reached the server.
        assertEquals(0, scriptHits.get());
        assertEquals("v1", body(ask("GET", base + "/app.js")));
        activity.getJsBridge().setLocalMirrorEnable(0);
        // Switching it off at run time stops mirroring at once.
        assertNull(ask("GET", base + "/app.js"));
    }
}
