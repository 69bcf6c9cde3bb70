/*
 * Stores electronic programme guide data in an on-device SQLite database, as a single shared
 * helper. It keeps three linked tables: guide sources, found by a SHA-1 hash of the lower-cased
 * URL; channels of each source, holding their programme list as gzipped JSON; and the display
 * names of each channel. A download registers a source with insertEpg, saves each parsed channel
 * with saveChannel, then calls deleteOldChannels to remove channels not touched since a given
 * time. Readers turn one or more source URLs into source ids, find a channel by its string id or
 * by name, and unzip its stored JSON. The three insert statements are compiled once and shared by
 * every insert.
 */
package app.epg;

import app.core.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class EpgDatabase extends SQLiteOpenHelper {
    private static final String TAG = "OTT-PLAY";

    /**
     * Any change to this number makes onUpgrade drop and rebuild every table, losing all stored
     * guide data.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "EPGDB";

    private static final String EPG_TABLE = "epglist";
    private static final String EPG_ID = "id";
    private static final String EPG_URL = "url";
    private static final String EPG_HASH = "url_hash";
    /**
     * Held as text holding epoch seconds: insertEpg, setEpgStatus and setEpgUpdateDate all write
     * string values here.
     */
    private static final String EPG_UPDATE_DATE = "update_date";
    private static final String EPG_STATUS = "status";
    private static final String EPG_STATUS_TXT = "status_text";

    private static final String CHANNEL_TABLE = "channels";
    private static final String CHANNEL_ID = "id";
    private static final String CHANNEL_EPG_ID = "epgid";
    private static final String CHANNEL_CHNLID = "chnl_id";
    private static final String CHANNEL_ICON = "icon_src";
    private static final String CHANNEL_PROGRAM = "prg";
    private static final String CHANNEL_UPDATE_DATE = "upd_date";

    private static final String CHANNEL_NAMES_TABLE = "channelsname";
    private static final String CHANNEL_NAME_ID = "id";
    private static final String CHANNEL_NAME_VALUE = "disp_name";

    /**
     * Created on first call to getInstance and kept for the life of the process.
     */
    private static EpgDatabase instance;

    /**
     * Compiled by initStatements and reused by every insert; any of them can be null if compiling
     * failed.
     */
    private SQLiteStatement epgInsertStatement;
    private SQLiteStatement channelInsertStatement;
    private SQLiteStatement channelNameInsertStatement;

    private EpgDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        initStatements();
        }

    /**
     * Builds the programme list as one JSON object of the form {"epg_data":[...]} with one object
     * per programme, start and stop as epoch seconds. A comma follows each entry except the one at
     * the last position of the list, decided by counting entries. When the channel has no entries
     * the result is the empty list. Text values are placed into the JSON exactly as given.
     */
    private String channelToJson(Playlist channel) {
        StringBuilder result = new StringBuilder();

        result.append("{\"epg_data\":[\n");

        if (channel.getEntries().size() > 0) {
            int count = 0;
            // The pattern is digits for date and time, one space, then a numeric zone offset;
            // dividing getTime() by 1000 turns milliseconds into epoch seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z"); //Test Example: 20151116024500 +0300
            for (Programme program : (List<Programme>) channel.getEntries()) {
                count++;
                try {
                    String strDescr = program.getDescription();
                    // A non-empty subtitle goes in front of the description with " ||" between
                    // them, so "News" and "Evening" give "News ||Evening".
                    if (program.getSubTitle() != null && !program.getSubTitle().isEmpty())
                        strDescr = program.getSubTitle() + " ||" + strDescr;
                    // The icon key is written only when the programme has a non-empty icon;
                    // otherwise the shorter object form below is used.
                    if (program.getIcon() != null && !program.getIcon().isEmpty())
                        result.append(String.format("{\"name\":\"%s\",\"time\":%s,\"time_to\":%s,\"descr\":\"%s\",\"icon\":\"%s\"}%s\n",
                                program.getTitle(),
                                sdf.parse(program.getStart()).getTime() / 1000,
                                sdf.parse(program.getStop()).getTime() / 1000,
                                strDescr,
                                program.getIcon(),
                                (count == channel.getEntries().size() ?  "" : ",")));
                    else
                        result.append(String.format("{\"name\":\"%s\",\"time\":%s,\"time_to\":%s,\"descr\":\"%s\"}%s\n",
                                program.getTitle(),
                                sdf.parse(program.getStart()).getTime() / 1000,
                                sdf.parse(program.getStop()).getTime() / 1000,
                                strDescr,
                                (count == channel.getEntries().size() ?  "" : ",")));
                } catch (Exception e) {
                    // A programme whose start or stop fails to parse is logged and left out, and
                    // the rest of the list is still written.
                    Log.e(TAG, "SAXParser endDocument Exception 1", e);
                }
            }
            // A last entry left out leaves the comma of the entry before it, which is dropped here.
            if (result.charAt(result.length() - 2) == ',')
                result.deleteCharAt(result.length() - 2);
        }

        result.append("]}\n");
        return result.toString();
    }

    /**
     * Compiles the three insert statements against the open database. Opening the database here
     * can run onCreate or onUpgrade first, so the tables exist before compiling.
     */
    private void initStatements() {
        Log.d(TAG, "EPGDBHelper initStatement.");
        try {
            epgInsertStatement = this.getReadableDatabase().compileStatement(
                    "INSERT INTO " + EPG_TABLE + "("
                            + EPG_URL + ", "
                            + EPG_HASH + ", "
                            + EPG_UPDATE_DATE + ", "
                            + EPG_STATUS + ", "
                            + EPG_STATUS_TXT + ") VALUES (?, ?, ?, ?, ?)"
            );

            channelInsertStatement = this.getReadableDatabase().compileStatement(
                        "INSERT INTO " + CHANNEL_TABLE + "("
                            + CHANNEL_EPG_ID +", "
                            + CHANNEL_CHNLID + ", "
                            + CHANNEL_ICON + ", "
                            + CHANNEL_PROGRAM + ", "
                            + CHANNEL_UPDATE_DATE +") VALUES (?, ?, ?, ?, ?)"
            );

            channelNameInsertStatement = this.getReadableDatabase().compileStatement(
                        "INSERT INTO " + CHANNEL_NAMES_TABLE + "("
                            + CHANNEL_NAME_ID + ", "
                            + CHANNEL_NAME_VALUE + ") VALUES (?, ?)"
            );
        } catch (Exception ex) {
            // On failure the error is only logged, and each statement not yet compiled stays null.
            Log.e(TAG, "EPGDBHelper.initStatement exception:", ex);
        }
    }

    /**
     * Matches by id within the given source when the channel has one. Otherwise it matches the
     * first label against that source's display names, so the label list must not be empty in that
     * case. Returns -1 when nothing matches.
     */
    private int findChannelId(Playlist channel, long epgId) {
        Cursor cursor;
        int result = -1;
        if (channel.getId() != null && !channel.getId().isEmpty()) {
            cursor = this.getReadableDatabase()
                    .query(CHANNEL_TABLE, new String[]{CHANNEL_ID}, CHANNEL_CHNLID+"=? AND "+CHANNEL_EPG_ID+"=?",
                            new String[]{channel.getId(), String.valueOf(epgId)},
                            null, null, null);
            if(cursor.moveToFirst())
                result = cursor.getInt(0);
        }
        else {
            // The sub-query limits the name match to channels of this source; the returned value
            // is the channel row id stored beside the name.
            cursor = this.getReadableDatabase().query(CHANNEL_NAMES_TABLE, new String[]{CHANNEL_NAME_ID},
                    CHANNEL_NAME_VALUE + "=? AND " + CHANNEL_ID + " IN (SELECT " + CHANNEL_ID + " FROM " + CHANNEL_TABLE + " WHERE "+CHANNEL_EPG_ID+"=?)",
                    new String[]{(String) channel.getLabels().get(0), String.valueOf(epgId)},
                    null, null, null);
            if(cursor.moveToFirst())
                result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the row id of a channel whose string id equals strID. maxID is a comma-separated
     * list of source ids; when it is empty, channels of every source are searched. Returns -1 when
     * nothing matches or the query fails.
     */
    private int findChannelIdByStrId(String strID, String maxID ) {
        int result = -1;
        Cursor cursor = null;
        try {
            // For maxID "3,7" and strID "a,b", the placeholders become "?,?" and the split limit
            // of 3 gives "3", "7" and "a,b", so a comma inside strID stays in one argument.
            cursor = maxID.isEmpty() ? this.getReadableDatabase()
                    .query(CHANNEL_TABLE, new String[]{CHANNEL_ID},
                            CHANNEL_CHNLID + "=?", new String[]{strID}, null, null, null)
                    :
                    this.getReadableDatabase()
                            .query(CHANNEL_TABLE, new String[]{CHANNEL_ID},
                                    CHANNEL_EPG_ID + " IN (" + maxID.replaceAll("[^,]+", "?") + ") AND " + CHANNEL_CHNLID + "=?", (maxID + "," + strID).split(",", maxID.split(",").length + 1), null, null, null);
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
        } catch (Exception ex) {
            Log.e(TAG, "getChnlIDbyStrID ex:", ex);
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Turns a comma-separated list of source ids into a comma-separated list of the row ids of all
     * their channels, e.g. sources "3,7" to "12,13,40". An empty input gives an empty string.
     */
    private String joinChannelIds(String maxID) {
        String result = "";
        if (!maxID.isEmpty()) {
            Cursor cursor = this.getReadableDatabase()
                    .query(CHANNEL_TABLE, new String[]{CHANNEL_ID}, CHANNEL_EPG_ID + " IN (" + maxID.replaceAll("[^,]+", "?") + ")", maxID.split(","), null, null, null);

            while (cursor.moveToNext())
                if(result.isEmpty())
                    result = String.valueOf(cursor.getInt(0));
                else
                    result += ","+cursor.getInt(0);
        }

        return result;
    }

    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Splits the URL list on commas or semicolons, hashes each lower-cased part and returns,
     * comma-separated, the highest source row id stored for each matching hash. URLs not found add
     * nothing, so the result is empty when none match.
     */
    private String findMaxEpgIds(String chnlGetEPGURL) {
        String result = "";
        if (chnlGetEPGURL != null && !chnlGetEPGURL.trim().isEmpty()) {
            // Parts are not trimmed, so a space after a separator becomes part of that URL and of
            // its hash.
            String[] urls = chnlGetEPGURL.split(",|;");
            String hashes = "";
            for (int i = 0; i < urls.length; i++) {
                hashes += AppUtils.sha1Hex(urls[i].toLowerCase());
                if (i != urls.length - 1)
                    hashes += ",";
            }
            // Grouping by hash with MAX(id) picks the newest row when one URL was registered more
            // than once.
            Cursor cursor = this.getReadableDatabase().
                    query(EPG_TABLE, new String[]{"MAX(" + EPG_ID + ")"}, EPG_HASH + " IN (" + hashes.replaceAll("[^,]+", "?") + ")", hashes.split(","), EPG_HASH, null, null);
            if(cursor.moveToFirst()) {
                result += ""+cursor.getLong(0);
                while (cursor.moveToNext())
                    result += ","+cursor.getLong(0);
            }
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the application context
     * is held so no shorter-lived context is kept.
     */
    public synchronized static EpgDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new EpgDatabase(context.getApplicationContext());
            }
        return instance;
        }

    /**
     * Adds a source row with status 0 and empty status text and returns its new row id. No check
     * for an existing row with the same URL is made, so repeated calls add further rows for one
     * hash.
     */
    public long insertEpg(String url, long updDate) {
        epgInsertStatement.clearBindings();
        epgInsertStatement.bindString(1, url);
        epgInsertStatement.bindString(2, AppUtils.sha1Hex(url.toLowerCase()));
        Log.d(TAG, "url: "+url +" hash: "+AppUtils.sha1Hex(url.toLowerCase()));
        // An update date of 0 means the current time in epoch seconds.
        epgInsertStatement.bindString(3, (updDate == 0 ? currentTimestamp() : String.valueOf(updDate)));
        epgInsertStatement.bindLong(4, 0); //status
        epgInsertStatement.bindString(5, ""); //text
        return epgInsertStatement.executeInsert();
    }

    public void recreateDatabase() {
        Log.d(TAG, "EPGDBHelper recreate external.");
        recreate(this.getWritableDatabase());
    }

    public void recreate(final SQLiteDatabase db) {
        Log.d(TAG, "EPGDBHelper recreate.");

        dropTables(db);
        onCreate(db);
        }

    /**
     * Saves one channel of a source and returns its row id. An unknown channel is inserted; a
     * known one gets its programme blob, icon and update date replaced. In both cases the name
     * rows are then written from the channel's labels. When gzipping fails the programme is stored
     * as null, which readers answer with an empty list.
     */
    public long saveChannel(Playlist channel, long epgID) {
        long channelId = findChannelId(channel, epgID);
        if (channelId < 0) {
            channelInsertStatement.clearBindings();
            channelInsertStatement.bindLong(1, epgID);
            if (channel.getId() == null) channelInsertStatement.bindNull(2); else channelInsertStatement.bindString(2, channel.getId());
            if (channel.getIcon() == null) channelInsertStatement.bindNull(3); else channelInsertStatement.bindString(3, channel.getIcon());
            try {
                channelInsertStatement.bindBlob(4, AppUtils.gzipCompress(channelToJson(channel)));
            } catch (IOException ex) {
                Log.e(TAG, "EPGDBHelper insertChannel exception: ", ex);
                channelInsertStatement.bindNull(4);
            }
            // The update date is what deleteOldChannels compares against, so every saved channel
            // counts as fresh from this moment.
            channelInsertStatement.bindLong(5, System.currentTimeMillis()/1000);
            channelId = channelInsertStatement.executeInsert();
            } else {
            final ContentValues values = new ContentValues();
            try {
                values.put(CHANNEL_PROGRAM, AppUtils.gzipCompress(channelToJson(channel)));
            } catch (IOException ex) {
                Log.e(TAG, "EPGDBHelper updateChannel exception: ", ex);
                values.putNull(CHANNEL_PROGRAM);
            }
            values.put(CHANNEL_ICON, channel.getIcon());
            values.put(CHANNEL_UPDATE_DATE, currentTimestamp());
            this.getWritableDatabase().update(CHANNEL_TABLE, values, CHANNEL_ID+"=?", new String[]{String.valueOf(channelId)});
            // The old names are removed before the labels are inserted again, so repeated saves do
            // not pile up duplicate name rows.
            this.getWritableDatabase().delete(CHANNEL_NAMES_TABLE, CHANNEL_NAME_ID+"=?", new String[]{String.valueOf(channelId)});
            }

        // Every label becomes one name row pointing at the channel; an empty label list leaves the
        // channel without names.
        for (String name : (List<String>) channel.getLabels()) {
            channelNameInsertStatement.clearBindings();
            channelNameInsertStatement.bindLong(1, channelId);
            channelNameInsertStatement.bindString(2, name);
            channelNameInsertStatement.execute();
           }
        return channelId;
    }

    public void setEpgUpdateDate(long epgID, String value) {
        final ContentValues values = new ContentValues();
        values.put(EPG_UPDATE_DATE, value);
        this.getWritableDatabase().update(EPG_TABLE, values, EPG_ID+"=?", new String[]{String.valueOf(epgID)});
        }

    /**
     * Sets status code and text; updateDate null keeps the stored date, empty stores the current
     * time, and any other value is stored as given.
     */
    public void setEpgStatus(long epgID, int status, String statusText, String updateDate) {
        final ContentValues values = new ContentValues();
        values.put(EPG_STATUS, status);
        values.put(EPG_STATUS_TXT, statusText);
        if (updateDate != null) {
            if (updateDate.isEmpty())
                values.put(EPG_UPDATE_DATE, currentTimestamp());
            else
                values.put(EPG_UPDATE_DATE, updateDate);
            }

        this.getWritableDatabase().update(EPG_TABLE, values, EPG_ID+"=?", new String[]{String.valueOf(epgID)});
        }

    /**
     * Indexes go first, then tables from child to parent: names, then channels, then sources.
     */
    public void dropTables(final SQLiteDatabase db) {
        Log.d(TAG, "EPGDBHelper delete.");
        db.execSQL("DROP INDEX IF EXISTS  idx_chnl_id");
        db.execSQL("DROP INDEX IF EXISTS  idx_disp_name");
        db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_NAMES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EPG_TABLE);
        }

    /**
     * Removes every source row stored for this URL, matched by the hash of its lower-cased form.
     */
    public void deleteEpg(String epgURL) {
        // Foreign keys are enforced only when turned on for the connection; with this on, the ON
        // DELETE CASCADE clauses also remove the source's channels and their names.
        this.getWritableDatabase().execSQL("PRAGMA foreign_keys = ON");
        long count = this.getWritableDatabase().delete(EPG_TABLE, EPG_HASH+"=?", new String[]{AppUtils.sha1Hex(epgURL.toLowerCase())});
        // VACUUM rebuilds the file so space freed by large deleted programme blobs is returned.
        this.getWritableDatabase().execSQL("VACUUM");
        Log.d(TAG, "deleteEPG count - "+count);
    }

    /**
     * Deletes channels of a source whose update date is earlier than updDate, in epoch seconds.
     * Passing the time a download started removes channels that the download did not save again.
     */
    public void deleteOldChannels(long epgId, long updDate) {
        this.getWritableDatabase().execSQL("PRAGMA foreign_keys = ON");
        long count = this.getWritableDatabase().delete(CHANNEL_TABLE, CHANNEL_EPG_ID+"=? AND "+CHANNEL_UPDATE_DATE+"<?",
                new String[] {String.valueOf(epgId), String.valueOf(updDate) });
        Log.d(TAG, "delete old chanel count - "+count);
        // Name rows whose channel no longer exists are also removed here by an explicit query, in
        // addition to what the cascade removes.
        count = this.getWritableDatabase().delete(CHANNEL_NAMES_TABLE, CHANNEL_NAME_ID+" NOT IN (SELECT "+CHANNEL_ID+" FROM "+CHANNEL_TABLE+")", new String[0]);
        Log.d(TAG, "delete old chanel name count - "+count);
    }

    /**
     * Finds a channel row id by display name, trying looser forms until one matches: the exact
     * name, then the lower-cased name, then the lower-cased name cut before "hd", before "fhd" and
     * before "orig". Returns -1 when no form matches.
     */
    public int findChannelIdByName(String name, String epgIDs) {
        int result = -1;
        Cursor cursor = null;
        // "-1", the value used elsewhere for a missing source, is treated like an empty list and
        // widens the search to all sources.
        if (epgIDs == null || epgIDs.equals("-1")) epgIDs = "";
        try {
            // Channel ids of the given sources are written straight into the IN list; the exact
            // match is case-sensitive.
            cursor = this.getReadableDatabase().query(CHANNEL_NAMES_TABLE, new String[]{CHANNEL_NAME_ID},
                    (epgIDs.isEmpty() ? CHANNEL_NAME_VALUE + "=?" : CHANNEL_NAME_ID + " IN (" + joinChannelIds(epgIDs) + ") AND " + CHANNEL_NAME_VALUE + "=?"),
                    new String[]{name}, null, null, null);
            if (cursor.moveToFirst())
                result = cursor.getInt(0);

            // Fallback lookups compare lower-cased names, trimming quality suffixes
            String where = (epgIDs.isEmpty() ? "LOWER(" + CHANNEL_NAME_VALUE + ")=?" : CHANNEL_NAME_ID + " IN (" + joinChannelIds(epgIDs) + ") AND LOWER(" + CHANNEL_NAME_VALUE + ")=?");

            if (result < 0) {
                cursor.close();
                cursor = this.getReadableDatabase().query(CHANNEL_NAMES_TABLE, new String[]{CHANNEL_NAME_ID},
                        where, new String[]{name.toLowerCase()}, null, null, null);
                if (cursor.moveToFirst())
                    result = cursor.getInt(0);
            }

            if (result < 0) {
                cursor.close();
                // "Sport HD" becomes "sport". "Kino FHD" becomes "kino f" here, because "hd" is
                // found inside "fhd", which is why the next step cuts at "fhd".
                cursor = this.getReadableDatabase().query(CHANNEL_NAMES_TABLE, new String[]{CHANNEL_NAME_ID},
                        where, new String[]{name.toLowerCase().contains("hd") ? name.toLowerCase().substring(0, name.toLowerCase().indexOf("hd")).trim() : name.toLowerCase()}, null, null, null);
                if (cursor.moveToFirst())
                    result = cursor.getInt(0);
            }

            if (result < 0) {
                cursor.close();
                // "Kino FHD" becomes "kino", the form the "hd" step could not produce.
                cursor = this.getReadableDatabase().query(CHANNEL_NAMES_TABLE, new String[]{CHANNEL_NAME_ID},
                        where, new String[]{name.toLowerCase().contains("fhd") ? name.toLowerCase().substring(0, name.toLowerCase().indexOf("fhd")).trim() : name.toLowerCase()}, null, null, null);
                if (cursor.moveToFirst())
                    result = cursor.getInt(0);
            }

            if (result < 0) {
                cursor.close();
                // Cuts at the first "orig", so "Film Original" is looked up as "film".
                cursor = this.getReadableDatabase().query(CHANNEL_NAMES_TABLE, new String[]{CHANNEL_NAME_ID},
                        where, new String[]{name.toLowerCase().contains("orig") ? name.toLowerCase().substring(0, name.toLowerCase().indexOf("orig")).trim() : name.toLowerCase()}, null, null, null);
                if (cursor.moveToFirst())
                    result = cursor.getInt(0);
            }
        } finally {
			if(cursor != null)
                cursor.close();	
			}

        return result;
    }

    /**
     * Builds the schema: sources, channels pointing at a source, and names pointing at a channel,
     * each link deleting its children on cascade. Indexes cover channel string ids and display
     * names, the two columns that lookups search on.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.d(TAG, "EPGDBHelper onCreate.");

        String EPG_TABLE_CREATE = "CREATE TABLE " + EPG_TABLE +"("
                + EPG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EPG_URL + " VARCHAR NOT NULL, "
                + EPG_HASH + " VARCHAR NOT NULL, "
                + EPG_UPDATE_DATE + " VARCHAR NOT NULL, "
                + EPG_STATUS + " INTEGER, "
                + EPG_STATUS_TXT + " VARCHAR)";
        db.execSQL(EPG_TABLE_CREATE);

        // AUTOINCREMENT keeps row ids from being reused after deletes, so an id returned by
        // saveChannel or insertEpg is never given to another row later.
        String CHANNEL_TABLE_CREATE = "CREATE TABLE " + CHANNEL_TABLE + "("
                + CHANNEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CHANNEL_EPG_ID + " INTEGER NOT NULL, "
                + CHANNEL_CHNLID + " VARCHAR, "
                + CHANNEL_ICON + " VARCHAR, "
                + CHANNEL_PROGRAM + " BLOB, "
                + CHANNEL_UPDATE_DATE + " INTEGER, "
                + "CONSTRAINT fk_epg "
                    + " FOREIGN KEY ("+CHANNEL_EPG_ID+") "
                    + "REFERENCES "+EPG_TABLE+"("+EPG_ID+") "
                    + "ON DELETE CASCADE )";
        db.execSQL(CHANNEL_TABLE_CREATE);
        db.execSQL("CREATE INDEX idx_chnl_id ON " + CHANNEL_TABLE + " ("+CHANNEL_CHNLID+")");

        // The name table has no key of its own; one channel can have many name rows and a name can
        // appear under several channels.
        String CHANNEL_NAME_TABLE_CREATE = "CREATE TABLE " + CHANNEL_NAMES_TABLE + "("
                + CHANNEL_NAME_ID + " INTEGER, "
                + CHANNEL_NAME_VALUE + " VARCHAR, "
                + "CONSTRAINT fk_chanels "
                    + "FOREIGN KEY ("+CHANNEL_NAME_ID+") "
                    + "REFERENCES "+CHANNEL_TABLE+"("+CHANNEL_ID+") "
                    + "ON DELETE CASCADE )";
        db.execSQL(CHANNEL_NAME_TABLE_CREATE);
        db.execSQL("CREATE INDEX idx_disp_name ON " + CHANNEL_NAMES_TABLE + " (" + CHANNEL_NAME_VALUE + ")");
    }

    /**
     * Any version difference drops everything and rebuilds, then recompiles the insert statements
     * against the new tables.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, "EPGDBHelper recreate. Old-" + oldVersion + " New-" + newVersion);
        if (oldVersion != newVersion) {
            recreate(db);
            initStatements();
            }
        }


    /**
     * Returns the stored JSON programme list for one channel of one source URL. The channel is
     * found by strID when it is given, otherwise by name. Any miss, null blob or unzip failure
     * gives the empty list JSON.
     */
    public String getChannelProgram(String getEPGURLs, String strID, String chnlName) {
        long epgId = findEpgId(getEPGURLs);
        // An unknown URL gives an empty source list, so the channel is then searched across every
        // source.
        String maxID = epgId > 0 ? String.valueOf(epgId) : "";
        int chnlId = strID == null || strID.isEmpty() ? this.findChannelIdByName(chnlName, maxID) : this.findChannelIdByStrId(strID, maxID);
        if (chnlId > -1) {
            Cursor cursor = this.getReadableDatabase()
                    .query(CHANNEL_TABLE, new String[]{CHANNEL_PROGRAM}, CHANNEL_ID+"=?",
                            new String[]{String.valueOf(chnlId)}, null, null, null);
            if(cursor.moveToFirst()) {
                byte[] blob = cursor.getBlob(0);
                cursor.close();
                if(blob != null) try {
                    return AppUtils.gunzip(blob);
                } catch (IOException ex) {
                    Log.e(TAG, "EPGDBHelper getChnlPrg exception: ", ex);
                    }
                } else
                    cursor.close();
            }
        return "{\"epg_data\":[]}";
        }

    /**
     * Returns the status code of a source, or -1 for a negative id or a missing row.
     */
    public int getEpgStatus(long epgID) {
        if (epgID > -1) {
            Cursor cursor = this.getReadableDatabase().query(EPG_TABLE,
                    new String[]{EPG_STATUS}, EPG_ID + "=?", new String[]{String.valueOf(epgID)}, null, null, null);
            int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
            cursor.close();
            return status;
            }
        return -1;
        }

    /**
     * Returns "status;text;date" for the newest row of the URL, or "-2;<url> not found;0" when the
     * URL has no row. A found id whose row cannot be read gives an empty string.
     */
    public String getEpgStatusText(String getEPGURL) {
        long epgId = findEpgId(getEPGURL);
        if (epgId > 0) {
            String result;
            Cursor cursor = this.getReadableDatabase().query(EPG_TABLE,
                    new String[]{EPG_STATUS, EPG_STATUS_TXT, EPG_UPDATE_DATE}, EPG_ID + "=?", new String[]{String.valueOf(epgId)}, null, null, null);
            if(cursor.moveToFirst())
                result = cursor.getInt(0)+";"+cursor.getString(1)+";"+cursor.getString(2);
            else result = "";
            cursor.close();
            return result;
        }
        else
            return String.format("%d;%s;%s", -2, getEPGURL+ " not found", 0);
    }

    /**
     * Returns the id of a source row for the URL's hash, or -1 for a null, blank or unknown URL.
     */
    public long findEpgId(String getEPGURL) {
        if (getEPGURL != null && !getEPGURL.trim().isEmpty()) {
            Cursor cursor = this.getReadableDatabase().query(EPG_TABLE,
                    new String[]{EPG_ID}, EPG_HASH + "=?", new String[]{AppUtils.sha1Hex(getEPGURL.toLowerCase())}, null, null, null);
            // With several rows for one hash, the last row the query returns is used.
            long id = cursor.moveToLast() ? cursor.getLong(0) : -1;
            cursor.close();
            return id;
        }

        return -1;
        }

    /**
     * Reads the stored text date as a number; -1 when the row does not exist.
     */
    public long getEpgUpdateDate(long epgId) {
        Cursor cursor = this.getReadableDatabase().query(EPG_TABLE,
                new String[]{EPG_UPDATE_DATE}, EPG_ID + "=?", new String[]{String.valueOf(epgId)}, null, null, null);
        long date = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return date;
    }

    /**
     * Like getChannelProgram, but the URL string may list several sources split by commas or
     * semicolons, and the channel is searched among the newest row of each of them.
     */
    public String getMultiEpgProgram(String maxURL, String strID, String chnlName) {
        String maxID = findMaxEpgIds(maxURL);
        int chnlId = strID == null || strID.isEmpty() ? this.findChannelIdByName(chnlName, maxID) : this.findChannelIdByStrId(strID, maxID);
        if (chnlId > -1) {
            Cursor cursor = this.getReadableDatabase()
                    .query(CHANNEL_TABLE, new String[]{CHANNEL_PROGRAM}, CHANNEL_ID+"=?",
                            new String[]{String.valueOf(chnlId)}, null, null, null);
            if(cursor.moveToFirst()) {
                byte[] blob = cursor.getBlob(0);
                cursor.close();
                if(blob != null) try {
                    return AppUtils.gunzip(blob);
                } catch (IOException ex) {
                    Log.e(TAG, "EPGDBHelper getMultiEPGChnlPrg exception: ", ex);
                }
            } else
                cursor.close();
        }
        return "{\"epg_data\":[]}";
    }
}
