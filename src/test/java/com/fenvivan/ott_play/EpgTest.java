/*
 * Runs the EPG loader through the JavaScript bridge against a local HTTP server and checks its
 * status reports and programme lookups. Each test fills the per-path maps of body, filename and
 * Last-Modified, and the handler serves them. "/slow" and "/cut" send half a body, then either
 * wait on the gate or fail. Helpers build XMLTV text, start a load, and poll until both the status
 * and the loader's private lock show it has finished. The tests cover progress, compressed bodies,
 * status codes, skipped reloads, deletion, and channel lookup by id, by name and over several
 * URLs.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import app.epg.EpgDatabase;
import app.epg.EpgParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * Body per request path; a path without an entry gets a 404 with no body.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> disposition = new ConcurrentHashMap<>();
    /**
     * Last-Modified per path. Paths without an entry share one default value, so reloading the
     * same path reports it unchanged.
     */
    private final Map<String, String> modified = new ConcurrentHashMap<>();
    /**
     * Released once, by a test or by tearDown. It holds the "/slow" handler after the first half
     * of the body.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private WebPlayerBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a "/slow" handler block on the gate while other requests are still
        // served.
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            if (disposition.containsKey(path))
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + disposition.get(path));
            ex.getResponseHeaders().add("Last-Modified", modified.getOrDefault(path, "Mon, 01 Jan 2024 08:00:00 GMT"));
            // A length of 0 makes HttpServer send the body chunked, so a "/cut" client cannot tell
            // from a length that the body ended early. Other paths declare the full length.
            ex.sendResponseHeaders(200, path.equals("/cut") ? 0 : body.length);
            OutputStream out = ex.getResponseBody();
            // For example, a 1000-byte body on "/slow" sends 500 bytes, blocks, then sends the
            // remaining 500.
            int half = path.equals("/slow") || path.equals("/cut") ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (path.equals("/cut"))
                throw new IOException("connection lost");                // "/cut" drops the connection mid-body
            try {
                if (half < body.length)
                    gate.await(10, TimeUnit.SECONDS);       // "/slow" waits here for the test
            } catch (InterruptedException ignored) {
            }
            out.write(body, half, body.length - half);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Launch.start clears the app's singletons and starts MainActivity, so each test gets a
        // fresh EpgDatabase instance.
        bridge = Launch.start().getJsBridge();
        bridge.getAppVersion();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on the gate before the server stops, so neither has to
        // wait out the 10-second timeout.
        gate.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /** XMLTV with one channel per "id|name" and two programmes each (the second without a UTC offset). */
    private static String xmltv(String... channels) {
        // Channels go into c and programmes into p; they are joined at the end so that every
        // channel element precedes every programme.
        StringBuilder c = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"), p = new StringBuilder();
        for (String ch : channels) {
            String[] f = ch.split("\\|");
            c.append("<channel id=\"").append(f[0]).append("\"><display-name>").append(f[1]).append("</display-name></channel>\n");
            // The &amp; entity must reach the lookups decoded, as "& co".
            p.append("<programme start=\"20240101100000 +0000\" stop=\"20240101110000 +0000\" channel=\"").append(f[0])
                    .append("\">\n<title>").append(f[0]).append(" &amp; co</title>\n<desc>About ").append(f[0]).append("</desc>\n</programme>\n")
                    .append("<programme start=\"20240101110000\" stop=\"20240101120000\" channel=\"").append(f[0])
                    .append("\"><title>Next</title></programme>\n");
        }
        return c.append(p).append("</tv>\n").toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject status(String url) throws Exception {
        return new JSONObject(bridge.getEPGStatus(url));
    }

    /** Loads as the page does. */
    private JSONObject load(String url, int keepDesc) throws Exception {
        bridge.epgLoadFile(url, keepDesc);
        return done(url);
    }

    /** Waits until the status leaves 0 (queued), 2 (download) and 3 (parse) and the loader is free again. */
    private JSONObject done(String url) throws Exception {
        // parseLock is private and static. Reflection reads its permits to know the loader has let
        // go, which the status text alone does not show.
        Field f = EpgParser.class.getDeclaredField("parseLock");
        f.setAccessible(true);
        Semaphore lock = (Semaphore) f.get(null);
        // A status other than 0, 2 or 3 ends the wait only once the single permit is back. The
        // 10-second limit fails the test instead of hanging it.
        assertTrue(Launch.idleUntil(() -> !bridge.getEPGStatus(url).matches(".*\"status\":\"[023]\".*")
                && lock.availablePermits() == 1, 10_000));
        return status(url);
    }

    private JSONArray epg(String urls, String id, String name) throws Exception {
        return new JSONObject(bridge.getEPG(urls, id, name)).getJSONArray("epg_data");
    }

    @Test
    public void loadsGuideAndAnswersEachChannelInUnixSeconds() throws Exception {
        bodies.put("/slow", bytes(xmltv("a|One", "b|Two")));
        String url = base + "/slow";
        bridge.epgLoadFile(url);
        // A progress text " N %" with status 2 can only be seen while "/slow" is held at half its
        // body. Releasing the gate then lets the download and the parse finish.
        assertTrue(Launch.idleUntil(() -> bridge.getEPGStatus(url).matches(".*\"status\":\"2\",\"text\":\" \\d+ %\".*"), 10_000));
        gate.countDown();
        // Two channels with two programmes each give 2 channels and 4 programs.
        assertTrue(done(url).getString("text").endsWith("Chanels-2, programs-4"));

        for (String[] ch : new String[][]{{"a", ""}, {"undefined", "Two"}}) {       // by id, and by name
            JSONArray list = epg(url, ch[0], ch[1]);
            assertEquals(2, list.length());
            // The id "undefined" together with a name makes the lookup go by name, so "Two" finds
            // channel b.
            String id = ch[1].isEmpty() ? "a" : "b";
            assertEquals(id + " & co", list.getJSONObject(0).getString("name"));
            assertEquals("About " + id, list.getJSONObject(0).getString("descr"));
            // The first programme's start, 10:00 at +0000, gives 1704103200, and its stop adds
            // 3600 to give 1704106800. The second programme's stop has no offset and comes out as
            // 1704110400, 7200 s after the first start, so it is read with no shift here.
            assertEquals(1704103200L, list.getJSONObject(0).getLong("time"));
            assertEquals(1704106800L, list.getJSONObject(0).getLong("time_to"));
            assertEquals(1704110400L, list.getJSONObject(1).getLong("time_to"));
        }
    }

    @Test
    public void gzipAndZipBodiesLoadWithOrWithoutDescriptions() throws Exception {
        // The same kind of XMLTV body is packed twice: gzip-compressed, and as a single-entry zip
        // archive.
        ByteArrayOutputStream gz = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(bytes(xmltv("g|Gee")));
        }
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("guide.xml"));
            out.write(bytes(xmltv("z|Zed")));
        }
        bodies.put("/g", gz.toByteArray());
        bodies.put("/z", zip.toByteArray());
        // Only the zip response names its file; the quotes are part of the header value.
        disposition.put("/z", "\"guide.zip\"");

        // keepDesc 0 stores programmes without descriptions, so descr comes back empty.
        assertEquals(1, load(base + "/g", 0).getInt("status"));
        assertEquals("", epg(base + "/g", "g", "").getJSONObject(0).getString("descr"));
        // keepDesc 1 keeps the descriptions, and the zip's channel is found by its name alone.
        assertEquals(1, load(base + "/z", 1).getInt("status"));
        assertEquals("About z", epg(base + "/z", "", "Zed").getJSONObject(0).getString("descr"));
    }

    @Test
    public void statusCodesUnchangedFileAndDeletion() throws Exception {
        bodies.put("/x", bytes(xmltv("a|One")));
        String url = base + "/x", missing = base + "/none";
        // -2 is the status of a URL that was never loaded.
        assertEquals(-2, status(url).getInt("status"));
        // An HTTP 404 is reported as its code negated.
        assertEquals(-404, load(missing, 1).getInt("status"));
        byte[] xml = bytes(xmltv("a|Old"));
        bodies.put("/bad", Arrays.copyOf(xml, xml.length - 20));        // cut short: a parse error
        assertEquals(-1, load(base + "/bad", 1).getInt("status"));      // later loads still run, unmixed
        bodies.put("/t", bytes("no guide"));                            // plain text, named .gz: cannot be opened
        assertEquals(-1, load(base + "/t", 1).getInt("status"));
        assertEquals(0, new File(OTTApplication.getAppContext().getFilesDir(), "epg").list().length);    // no file left
        bodies.put("/cut", xml);
        // The server throws after sending half the body, so the download fails with -1.
        assertEquals(-1, load(base + "/cut", 1).getInt("status"));
        // The same path now serves a valid guide with a later Last-Modified, and it loads.
        bodies.put("/t", bytes(xmltv("t|Tee")));
        modified.put("/t", "Tue, 02 Jan 2024 08:00:00 GMT");
        assertTrue(load(base + "/t", 1).getString("text").contains("Chanels-1"));

        // The first load of url parses its one channel; the repeat on the next line gets the same
        // default Last-Modified.
        assertTrue(load(url, 1).getString("text").contains("Chanels-1"));
        assertEquals("", load(url, 1).getString("text"));          // same Last-Modified: skipped
        // The skipped reload keeps the stored programmes: two for channel a.
        assertEquals(2, epg(url, "a", "").length());
        EpgDatabase db = EpgDatabase.getInstance(OTTApplication.getAppContext());
        db.setEpgStatus(db.findEpgId(url), 2, "", "");                  // busy in this run (since launch)
        // Loading while the row is marked busy in this run throws back to the caller.
        assertThrows(Exception.class, () -> bridge.epgLoadFile(url));
        db.setEpgStatus(db.findEpgId(url), 2, "", "1");                 // left busy by an earlier run
        // A busy mark left by an earlier run does not block: the load runs and parses again.
        assertTrue(load(url, 1).getString("text").contains("Chanels-1"));

        // delEPG forgets only url: its status returns to -2 and its programmes are gone. The
        // failed URL keeps -404 until delEPGDB clears everything.
        bridge.delEPG(url);
        assertEquals(-2, status(url).getInt("status"));
        assertEquals(0, epg(url, "a", "").length());
        assertEquals(-404, status(missing).getInt("status"));
        bridge.delEPGDB();
        assertEquals(-2, status(missing).getInt("status"));
        // With the whole database dropped, url loads again from scratch.
        assertEquals(1, load(url, 1).getInt("status"));
    }

    @Test
    public void namesFallBackAndSeveralUrlsAreSearched() throws Exception {
        // Guide /1 has Sport and Kino; guide /2 has only News.
        bodies.put("/1", bytes(xmltv("s|Sport", "k|Kino")));
        bodies.put("/2", bytes(xmltv("n|News")));
        String u1 = base + "/1", u2 = base + "/2";
        load(u1, 1);
        load(u2, 1);

        // The name lookup ignores case and a trailing " HD", " FHD" or " orig" word, as the next
        // four checks show.
        assertEquals("s & co", epg(u1, "", "SPORT").getJSONObject(0).getString("name"));
        assertEquals("s & co", epg(u1, "", "Sport HD").getJSONObject(0).getString("name"));
        assertEquals("s & co", epg(u1, "", "Sport FHD").getJSONObject(0).getString("name"));
        assertEquals("k & co", epg(u1, "", "Kino orig").getJSONObject(0).getString("name"));
        // A single URL is searched alone, and News lives only in /2.
        assertEquals(0, epg(u1, "n", "").length());
        assertEquals(0, epg(u1, "", "News").length());

        // Several URLs may be joined by "," or ";", in either order, and each one is searched.
        assertEquals("n & co", epg(u1 + "," + u2, "n", "").getJSONObject(0).getString("name"));
        assertEquals("k & co", epg(u1 + ";" + u2, "k", "").getJSONObject(0).getString("name"));
        assertEquals("n & co", epg(u2 + ";" + u1, "", "News HD").getJSONObject(0).getString("name"));
        // k exists only in /1, and the unloaded /none adds nothing to the search.
        assertEquals(0, epg(u2 + "," + base + "/none", "k", "").length());

        // A hand-written guide: a channel with no id, a programme with no channel attribute, and a
        // programme whose times are not timestamps.
        bodies.put("/3", bytes("<?xml version=\"1.0\"?><tv><channel><display-name>Nameless</display-name></channel><channel id=\"c\"><display-name>C</display-name></channel>"
                + "<programme start=\"20240101100000\" stop=\"20240101110000\"><title>X</title></programme>"
                + "<programme start=\"20240101100000\" stop=\"20240101110000\" channel=\"c\"><title>Y</title></programme>"
                + "<programme start=\"soon\" stop=\"soon\" channel=\"c\"><title>Z</title></programme></tv>"));
        load(base + "/3", 1);
        assertEquals("X", epg(base + "/3", "", "Nameless").getJSONObject(0).getString("name"));     // a channel without id
        assertEquals(1, epg(base + "/3", "c", "").length());            // the last programme's time cannot be read
    }
}
