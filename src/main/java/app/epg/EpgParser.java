/*
 * Downloads an XMLTV guide from a URL into the app's epg directory, then parses it with SAX on its
 * own thread and stores channels with their programmes through EpgDatabase. processEPGFile claims
 * or creates the guide's database row and starts EpgDownloader. Its onPostExecute opens the file,
 * unwrapping zip or gzip, and starts parseThread, whose handler saves one channel at a time. A
 * one-permit semaphore is held from the start of a download until that parse ends or fails, so the
 * downloads and parses of all instances run one after another. Progress text for each URL is kept
 * in a static map that getEpgStatus reads back.
 */
package app.epg;

import app.core.AppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.OTTApplication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class EpgParser {
    /**
     * Counts parses that reached startDocument but not endDocument. When endDocument brings it
     * back to 0, the static Playlist registries are emptied, and a failed parse forces it to 0.
     */
    private static int activeParses;
    /**
     * One permit. It is taken in doInBackground and given back in endDocument, when the parse
     * fails, or in onPostExecute when no parse is started.
     */
    private static final Semaphore parseLock;
    /**
     * Progress text per guide, keyed by the SHA-1 hex of the lower-cased URL: "new" when queued, "
     * N kB" or " N %" while downloading, " N %" while parsing. It is static so getEpgStatus can
     * read it without an instance.
     */
    private static Map progressMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Set in onPostExecute to the file stream, possibly wrapped for zip or gzip, and consumed by
     * parseThread.
     */
    private InputStream input;
    /**
     * Byte-counting layer beneath input. Its percent is of the downloaded file's size, so for a
     * compressed file it measures compressed bytes read.
     */
    private ProgressInputStream progressStream;
    private long startTime;
    private boolean includeDesc;
    private File epgDir;
    /**
     * Temporary file named in doInBackground; it is deleted when a parse ends or fails, or when
     * the file cannot be opened.
     */
    private File downloadFile;
    private Context context;
    private String key;
    private String epgUrl;
    private long epgId;
    /**
     * Tens digit of the last logged parse percent, so the log gets one line per 10 % step.
     */
    private int lastProgress;
    /**
     * Started from onPostExecute after input is set. A Thread can be started only once, so each
     * EpgParser instance can run one parse.
     */
    private Thread parseThread = new Thread(new Runnable() {
        public void run() {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                DefaultHandler handler = new DefaultHandler() {
                    private int channelCount = 0;
                    private int programmeCount = 0;
                    private String lastChannelId = null;
                    // Character data collected since the last end tag; SAX may deliver one
                    // element's text over several characters calls.
                    String text = "";
                    Object currentItem;
                    private Playlist currentPlaylist = null;

                    // External entities and DTDs are never fetched
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        if (length > 0) {
                            try {
                                String str = new String(ch, start, length);
                                text += str;
                            } catch (Exception e) {
                                Log.e("OTT-PLAY", "characters Exception", e);
                                EpgDatabase.getInstance(context).setEpgStatus(epgId, -1, "characters Exception: " + e.getLocalizedMessage(), null);
                            }
                        }
                    }

                    @Override
                    public void endDocument() {
                        Log.i("OTT-PLAY", "EPG " + epgUrl + " epg id: " + epgId + " has been loaded. Chanels-" + channelCount + ", programs-" + programmeCount
                                + ". Loaded in " + (System.currentTimeMillis() - startTime) + " msec");
                        // The last channel's programmes are still in memory because saving happens
                        // only when the channel id changes, so they are flushed here.
                        if (currentPlaylist != null)
                            EpgDatabase.getInstance(context).saveChannel(currentPlaylist, epgId);
                        activeParses--;
                        EpgDatabase.getInstance(context).setEpgStatus(epgId, 1, "[" + (System.currentTimeMillis() - startTime) + "] Chanels-" + channelCount + ", programs-" + programmeCount, null);
                        // The registries are shared statics, so they are cleared only when no
                        // parse is still counted as running.
                        if (activeParses == 0) {
                            Playlist.playlists.clear();
                            Playlist.playlistIds.clear();
                        }
                        if (downloadFile.exists())
                            downloadFile.delete();
                        // Returns the permit taken in doInBackground, letting the next queued
                        // download start; deleteOldChannels below runs after that.
                        parseLock.release();
                        // startTime is in milliseconds, so it is divided by 1000 to pass seconds.
                        EpgDatabase.getInstance(context).deleteOldChannels(epgId, startTime / 1000);
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        try {
                            // Text elements go to the item opened by the latest channel or
                            // programme tag. A display-name under a programme, or a title under a
                            // channel, fails the cast; the catch below records that as status -1
                            // while parsing goes on.
                            if (localName.equalsIgnoreCase("display-name") && !text.trim().isEmpty())
                                ((Playlist) currentItem).addLabel(text.trim());
                            if (localName.equalsIgnoreCase("title") && !text.trim().isEmpty())
                                ((Programme) currentItem).setTitle(text.trim());
                            if (localName.equalsIgnoreCase("desc") && includeDesc && !text.trim().isEmpty())
                                ((Programme) currentItem).appendDescription(text.trim());
                            if (localName.equalsIgnoreCase("sub-title") && !text.trim().isEmpty())
                                ((Programme) currentItem).setSubTitle(text.trim());
                            // Resetting after every end tag keeps one element's text out of the
                            // next. Whitespace between tags merges into the following element's
                            // text, and the trim calls remove it.
                            text = "";

                            if (localName.equalsIgnoreCase("channel")) {
                                // Registered so that findById can resolve the channel attribute
                                // of later programme elements.
                                Playlist.register((Playlist) currentItem);
                                channelCount++;
                            }
                            if (localName.equalsIgnoreCase("programme")) {
                                // Programmes are grouped by runs of the same channel attribute.
                                // When it differs from the previous programme's, the finished
                                // channel is saved with its collected entries, its list is emptied
                                // and the new channel is looked up. For channels A, A, B, channel
                                // A is saved when the first B ends.
                                if (lastChannelId == null || !((Programme) currentItem).getChannelId().equals(lastChannelId)) {
                                    lastChannelId = ((Programme) currentItem).getChannelId();
                                    if (currentPlaylist != null) {
                                        EpgDatabase.getInstance(context).saveChannel(currentPlaylist, epgId);
                                        // Parse progress is the share of the downloaded file read
                                        // so far; for example, 5,000,000 of 20,000,000 bytes gives
                                        // " 25 %".
                                        progressMap.put(key, String.format(" %d ", progressStream.getPercent()) + "%");
                                        if (lastProgress != progressStream.getPercent() / 10) {
                                            lastProgress = progressStream.getPercent() / 10;
                                            Log.d("OTT-PLAY", epgUrl + " - pars progress " + progressStream.getPercent() + "%");
                                        }
                                        currentPlaylist.getEntries().clear();
                                    }
                                    // When findById yields null, the programmes that follow are
                                    // counted but neither added nor saved until the channel id
                                    // changes again.
                                    currentPlaylist = Playlist.findById(lastChannelId);
                                }
                                if (currentPlaylist != null)
                                    currentPlaylist.addEntry((Programme) currentItem);
                                programmeCount++;
                            }
                        } catch (Exception e) {
                            // An error in one element is recorded as status -1 but not rethrown,
                            // so the parser continues with the rest of the document.
                            Log.e("OTT-PLAY", "endElement Exception", e);
                            EpgDatabase.getInstance(context).setEpgStatus(epgId, -1, "endElement Exception: " + e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void startDocument() {
                        // This start time is used for elapsed time in logs and status, and as the
                        // cutoff passed to deleteOldChannels.
                        startTime = System.currentTimeMillis();
                        Log.i("OTT-PLAY", "EPG " + epgUrl + " ID: " + epgId + " start document at " + startTime);
                        EpgDatabase.getInstance(context).setEpgStatus(epgId, 3, "0%", null);
                        activeParses++;
                    }

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) {
                        try {
                            if (localName.equalsIgnoreCase("channel"))
                                currentItem = new Playlist(attributes.getValue("id"));

                            if (localName.equalsIgnoreCase("programme")) {
                                currentItem = new Programme(attributes.getValue("channel"));
                                ((Programme) currentItem).setStart(attributes.getValue("start"));
                                ((Programme) currentItem).setStop(attributes.getValue("stop"));
                            }

                            // An icon belongs to whichever item is open. With no item yet,
                            // currentItem is null, and setIcon on the null Programme throws into
                            // the catch.
                            if (localName.equalsIgnoreCase("icon")) {
                                if (currentItem instanceof Playlist)
                                    ((Playlist) currentItem).setIcon(attributes.getValue("src"));
                                else
                                    ((Programme) currentItem).setIcon(attributes.getValue("src"));
                            }
                        } catch (Exception e) {
                            Log.e("OTT-PLAY", "startElement Exception", e);
                            EpgDatabase.getInstance(context).setEpgStatus(epgId, -1, "startElement Exception: " + e.getLocalizedMessage(), null);
                        }
                    }
                };

                // Blocks this thread until the whole document is read; all the handler callbacks
                // above run on it.
                sp.parse(input, handler);

            } catch (Exception e) {
                Log.e("OTT-PLAY", "parseEPG Exception", e);
                EpgDatabase.getInstance(context).setEpgStatus(epgId, -1, e.getLocalizedMessage(), null);
                // On a failed parse, the running count is forced to 0, the registries are emptied,
                // the temporary file is removed and the permit is returned, so the next queued
                // guide can proceed.
                activeParses = 0;
                Playlist.playlists.clear();
                Playlist.playlistIds.clear();
                if (downloadFile.exists())
                    downloadFile.delete();
                parseLock.release();
            }
        }
    });

    /**
     * A keepDesc above 0 keeps programme descriptions. The epg directory under the app's files dir
     * is created if missing; mkdir makes only the last level.
     */
    public EpgParser(Context context, String url, int keepDesc) {
        epgId = -1;
        lastProgress = 0;
        startTime = 0;
        downloadFile = null;
        includeDesc = true;

        this.context = context;
        String filePath = context.getFilesDir().getAbsolutePath();
        epgDir = new File(filePath + "/epg");
        if (!epgDir.exists())
            epgDir.mkdir();

        epgUrl = url;
        // Lower-casing first makes URLs that differ only in case share one progress entry.
        key = AppUtils.sha1Hex(url.toLowerCase());

        includeDesc = keepDesc > 0;
    }

    /**
     * Several URLs separated by a comma or semicolon are queried together; a single URL queries
     * only its own guide.
     */
    private static String queryEpgInternal(String urls, String channelId, String channelName) {
        if (urls.contains(",") || urls.contains(";"))
            return EpgDatabase.getInstance(MainActivity.getInstance()).getMultiEpgProgram(urls, channelId, channelName);
        else
            return EpgDatabase.getInstance(MainActivity.getInstance()).getChannelProgram(urls, channelId, channelName);
    }

    public static void clearEpg(String url) {
        EpgDatabase.getInstance(MainActivity.getInstance()).deleteEpg(url);
    }

    public static String getEpgStatus(String url) {
        String result = EpgDatabase.getInstance(MainActivity.getInstance()).getEpgStatusText(url);
        // Stored text has three semicolon-separated parts: status, text and last update. For
        // status 2 or 3 the text comes from progressMap and prints "null" if the key has no entry.
        // Otherwise the text is JSON-escaped, backslashes first so those added before quotes are
        // not doubled. For example, 1;[532] Chanels-10, programs-900;T gives
        // {"status":"1","text":"[532] Chanels-10, programs-900","lastupdate":"T"}. Any other part
        // count, such as text holding a semicolon, is returned raw.
        String[] statusParts = result.split(";");
        if (statusParts.length == 3)
            if (statusParts[0].equals("2") || statusParts[0].equals("3"))
                result = String.format("{\"status\":\"%s\",\"text\":\"%s\",\"lastupdate\":\"%s\"}", statusParts[0], progressMap.get(AppUtils.sha1Hex(url.toLowerCase())), statusParts[2]);
            else
                result = String.format("{\"status\":\"%s\",\"text\":\"%s\",\"lastupdate\":\"%s\"}", statusParts[0], statusParts[1].replace("\\", "\\\\").replace("\"", "\\\""), statusParts[2]);
        return result;
    }

    public static String queryEpg(String urls, String channelId, String channelName) {
        return queryEpgInternal(urls, channelId, channelName);
    }

    static {
        parseLock = new Semaphore(1);
    }

    public void processEPGFile() throws Exception {
        // A known URL with status 0, 2 or 3 counts as in progress. If OTTApplication.launchTime is
        // greater than its stored update date, the update date is set to "1" and processing goes
        // ahead; otherwise this throws. An unknown URL gets a new row with update date 0.
        if ((epgId = EpgDatabase.getInstance(context).findEpgId(epgUrl)) > -1) {
            Log.d("OTT-PLAY", "EPGParser.processEPGFile curEPGID - " + epgId);
            int epgStatus = EpgDatabase.getInstance(context).getEpgStatus(EpgDatabase.getInstance(context).findEpgId(epgUrl));
            if (epgStatus == 0 || epgStatus == 2 || epgStatus == 3) {
                if (OTTApplication.launchTime > EpgDatabase.getInstance(context).getEpgUpdateDate(epgId))
                    EpgDatabase.getInstance(context).setEpgUpdateDate(epgId, "1");
                else {
                    Log.d("OTT-PLAY", "Url " + epgUrl + " already being processed");
                    throw new Exception("Already being processed");
                }
            }
        } else {
            epgId = EpgDatabase.getInstance(context).insertEpg(epgUrl, 0L);
            Log.d("OTT-PLAY", "EPGParser.processEPGFile new curEPGID - " + epgId);
        }

        progressMap.put(key, "new");

        Log.d("OTT-PLAY", "EPGParser.processEPGFile curEPG - " + epgId);
        // Status 0 with empty text marks the guide as queued until doInBackground gets the permit
        // and connects.
        EpgDatabase.getInstance(context).setEpgStatus(epgId, 0, "", null);
        EpgDownloader epgDownloader = new EpgDownloader();
        epgDownloader.execute(epgUrl);
    }

    /**
     * Downloads on a background thread. onPostExecute, on the main thread, then either starts
     * parseThread, which takes over the permit, or releases the permit.
     */
    private class EpgDownloader extends AsyncTask<String, Integer, Boolean> {
        private int lastReportedStep = 0;
        private int respResult = 0;
        private String errText = "";

        /**
         * Values above 100 are byte counts, sent when the length is unknown; other values are
         * percentages. For example, 250000 bytes shows " 244 kB" and logs step 2 of 100,000 bytes,
         * while 47 shows " 47 %" and logs once per tens step. A byte count of 100 or less is shown
         * as a percent.
         */
        private void updateProgressLog(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progress[0] > 100) {
                int chunks = progress[0] / 100000;
                progressMap.put(key, String.format(" %d kB", progress[0] / 1024));
                if (lastReportedStep != chunks) {
                    lastReportedStep = chunks;
                    Log.d("OTT-PLAY", epgUrl + " - download: " + chunks + " x100Kb");
                }
            } else {
                progressMap.put(key, String.format(" %d ", progress[0]) + "%");
                if (lastReportedStep != progress[0] / 10) {
                    lastReportedStep = progress[0] / 10;
                    Log.d("OTT-PLAY", epgUrl + " - download: " + progress[0] + "%");
                }
            }
        }

        protected Boolean doInBackground(String... sUrl) {
            try {
                // Waits until no other guide is downloading or parsing. The permit then passes to
                // the parse thread or is returned in onPostExecute.
                parseLock.acquire();
            } catch (InterruptedException ex) {}

            try {
                int fileLength;
                File tmpFile = null;
                epgUrl = sUrl[0];
                URL url = new URL(epgUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // A URL whose connection is not an HttpURLConnection fails this cast; the catch
                // turns that into a false result with errText set.
                respResult = ((HttpURLConnection) connection).getResponseCode();
                Log.d("OTT-PLAY", "EPGDownloader.doInBackground response result: " + respResult);
                if (respResult == HttpURLConnection.HTTP_OK) {
                    fileLength = connection.getContentLength();
                    // url.openStream opens its own connection for the body; the headers read below
                    // come from the first connection.
                    DataInputStream input = new DataInputStream(url.openStream());
                    String fileName = null;

                    String disposition = connection.getHeaderField("Content-Disposition");
                    String lastModified = connection.getHeaderField("Last-Modified");

                    if (lastModified != null) {
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                            Date date = dateFormat.parse(lastModified);
                            // Last-Modified is stored in whole seconds. If it equals the stored
                            // date, the file is unchanged: status 1 is set and false is returned,
                            // and onPostExecute, seeing code 200 and no error, only frees the
                            // permit. An unparseable date is logged and the download goes on.
                            long modified = date.getTime() / 1000;
                            long storedDate = EpgDatabase.getInstance(context).getEpgUpdateDate(epgId);
                            Log.d("OTT-PLAY", "Header Last-Modified: " + modified + " date from DB: " + storedDate);
                            if (modified == storedDate) {
                                Log.d("OTT-PLAY", epgUrl + " - not updated.");
                                EpgDatabase.getInstance(context).setEpgStatus(epgId, 1, "", null);
                                input.close();
                                return false;
                            } else
                                EpgDatabase.getInstance(context).setEpgUpdateDate(epgId, String.valueOf(modified));
                        } catch (Exception e) {
                            Log.e("OTT-PLAY", "EPGDownloader.doInBackground flm Exception", e);
                        }
                    } else
                        EpgDatabase.getInstance(context).setEpgUpdateDate(epgId, EpgDatabase.currentTimestamp());

                    // The name is taken from the first semicolon-separated part holding
                    // "filename": whatever follows its "=", with quotes dropped.
                    if (disposition != null && disposition.indexOf("=") != -1) {
                        String[] parts = disposition.split(";");

                        for (String part : parts) {
                            if (part.contains("filename")) {
                                fileName = part.split("=")[1].replace("\"", "");
                                break;
                            }
                        }
                    }

                    byte[] header = new byte[5];
                    int inx = -1;

                    // Without a file name, the first bytes tell plain XML ("<?xml") from gzip
                    if (fileName == null) {
                        // These bytes are taken from the stream, so they are written to the file
                        // first below.
                        inx = input.read(header, 0, 5);
                        fileName = Arrays.equals(header, new byte[]{0x3c, 0x3f, 0x78, 0x6d, 0x6c}) ? "/epg.xml" : "/epg.xml.gz";
                    }

                    // The name becomes "/" + current millis + the name minus its first character,
                    // with slashes and backslashes turned to underscores so the file stays in
                    // epgDir. For example, "/epg.xml.gz" becomes "/<millis>epg.xml.gz". Its suffix
                    // later decides whether zip or gzip is unwrapped.
                    fileName = "/" + System.currentTimeMillis() + fileName.substring(1).replace('/', '_').replace('\\', '_');
                    tmpFile = new File(epgDir.getAbsolutePath() + fileName);
                    downloadFile = tmpFile;

                    if (downloadFile.exists())
                        downloadFile.delete();

                    byte[] data = new byte[10240];
                    long inxs = 0;
                    int count;

                    DataOutputStream output = new DataOutputStream(new FileOutputStream(downloadFile));

                    if (inx > -1) {
                        output.write(header, 0, 5);
                    }

                    publishProgress(0);
                    EpgDatabase.getInstance(context).setEpgStatus(epgId, 2, "Begin download...", null);

                    do {
                        count = input.read(data, 0, 10240);
                        inxs += count;
                        // Without a Content-Length (below 1), the running byte count is published
                        // instead of a percent; otherwise 30,000 of 120,000 bytes publishes 25.
                        if (fileLength < 1)
                            publishProgress((int) inxs);
                        else
                            publishProgress((int) (inxs * 100L / fileLength));
                        if (count > 0)
                            output.write(data, 0, count);
                    } while (count > 0);

                    input.close();
                    output.flush();
                    output.close();

                    return true;
                } else
                    return false;
            } catch (Exception e) {
                Log.e("OTT-PLAY", epgUrl + " EPGDownloader.doInBackground Exception", e);
                errText = e.getLocalizedMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (res) {
                try {
                    // Each wrapper sits on the same progressStream, so parse progress follows raw
                    // file bytes. A name ending in zip is read from its first entry only, after
                    // getNextEntry; a name ending in gz is gunzipped; any other name is read as
                    // plain XML.
                    FileInputStream fileInput = new FileInputStream(downloadFile);
                    progressStream = new ProgressInputStream(fileInput, downloadFile.length());
                    input = new BufferedInputStream(progressStream);
                    if (downloadFile.getAbsolutePath().endsWith("zip"))
                        input = new ZipInputStream(new BufferedInputStream(progressStream));
                    if (input instanceof ZipInputStream)
                        ((ZipInputStream) input).getNextEntry();
                    if (downloadFile.getAbsolutePath().endsWith("gz"))
                        input = new GZIPInputStream(new BufferedInputStream(progressStream));
                } catch (IOException e) {
                    Log.e("OTT-PLAY", "EPGDownloader.onPostExecute Exception", e);
                    EpgDatabase.getInstance(context).setEpgStatus(epgId, -1, e.getLocalizedMessage(), null);
                    try {
                        progressStream.close();
                    } catch (Exception ex) {}
                    downloadFile.delete();
                    parseLock.release();
                    return;
                }
                // From here parseThread holds the permit and releases it when the document ends or
                // fails.
                if (downloadFile.exists())
                    parseThread.start();
            } else {
                Log.w("OTT-PLAY", "EPGDownloader.onPostExecute: res=" + res + ", respResult=" + respResult);
                // A 404 is stored as -404, other non-200 codes and download errors as -1. A 200
                // that returned false without an error keeps whatever status doInBackground set.
                if (respResult == HttpURLConnection.HTTP_NOT_FOUND) {
                    EpgDatabase.getInstance(context).setEpgStatus(epgId, -404, epgUrl + " - not found on server.", null);
                } else if (respResult != HttpURLConnection.HTTP_OK || !"".equals(errText))
                    EpgDatabase.getInstance(context).setEpgStatus(epgId, -1, "Download error: " + errText, null);

                parseLock.release();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgressLog(progress);
        }
    }

    private class ProgressInputStream extends FilterInputStream {
        private long bytesRead = 0;
        private long totalLength = 0;
        private int percent = 0;

        public ProgressInputStream(InputStream inputStream, long totalLength) {
            super(inputStream);
            this.totalLength = totalLength;
        }

        public int getPercent() {
            // Share of totalLength counted so far, truncated; 5,000,000 of 20,000,000 gives 25.
            // For an empty file 0.0/0.0 is NaN, which casts to 0.
            percent = (int) (((double) this.bytesRead / (double) this.totalLength) * 100);
            return percent;
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Only this bulk read is counted, adding the length asked for; single-byte reads pass
            // through uncounted.
            bytesRead += length;
            return super.read(buffer, offset, length);
        }
    }
}
