/*
 * The three Layout constants drive all table handling: onCreate builds one TEXT column per named
 * field, load() matches each record to a layout by length and type character, and parse() cuts the
 * record at the field widths. pending exists only between init() and end() or stop(). On the
 * transaction side, prepare() sets the acquirer and the AID list, the filter methods narrow that
 * list in place, and rows() limits every table read to the prepared acquirer. Every public method
 * except compareTableTimestamp() is synchronized on the instance, and that one goes through the
 * synchronized timestamp().
 */
package com.alnolix.lar.bc.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolix.lar.bc.PinpadCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the acquirer tables (AIDs, CA public keys, revoked certificates), their versions and the
 * transaction sequence counters in SQLite, and serves the table load (TLI, TLR, TLE) and GTS.
 * <p>
 * A load is kept in memory from TLI on and written in one transaction at TLE: acquirer 00
 * replaces every table, another acquirer only its own rows. Values are stored as the records hold
 * them, keyed by the field names of the layouts below, and read back as <code>ContentValues</code>.
 * prepare() and the filters keep the AID list of the current transaction.
 * </p>
 */
public class TableController {

    private static final String DATABASE = "tables.db";
    private static final String VERSIONS = "versions";
    private static final String COUNTERS = "counters";
    /**
     * Acquirer index meaning every acquirer, in TLI, GTS and prepare().
     */
    private static final String ALL = "00";
    /**
     * Application type meaning every type in filterApplicationIdentifiers().
     */
    private static final int ALL_TYPES = 99;

    /**
     * One field of a record layout: its key (null when it is not stored), kind (N digits, H hex,
     * A printable text) and width in characters.
     */
    private static final class Field {
        final String name;
        final char kind;
        final int width;

        Field(String name, char kind, int width) {
            this.name = name;
            this.kind = kind;
            this.width = width;
        }

        /**
         * Empty text fits any kind; 'A' accepts printable ASCII from space to tilde, and 'H'
         * accepts hex digits in either case.
         */
        boolean fits(String value) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                boolean ok;
                switch (kind) {
                    case 'N':
                        ok = c >= '0' && c <= '9';
                        break;
                    case 'H':
                        ok = Character.digit(c, 16) >= 0;
                        break;
                    default:
                        ok = c >= 0x20 && c < 0x7F;
                        break;
                }
                if (!ok) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A record layout: table type, total length and the fields after the length (N3) and type
     * (N1) that every record starts with.
     */
    private static final class Layout {
        final String table;
        final char type;
        final int length;
        final Field[] fields;

        /**
         * The field widths must add up to length minus 4, or parse() reads past the end of the
         * record: AID 310 + 4 = 314, CAPK 607 + 4 = 611, CERT 22 + 4 = 26.
         */
        Layout(String table, char type, int length, Field... fields) {
            this.table = table;
            this.type = type;
            this.length = length;
            this.fields = fields;
        }
    }

    private static Field f(String name, char kind, int width) {
        return new Field(name, kind, width);
    }

    /**
     * Digits-only check through a throwaway N field; an empty string passes, so callers must check
     * the length first.
     */
    private static boolean digits(String value) {
        return f(null, 'N', value.length()).fits(value);
    }

    /**
     * Each record is an N3 length, the type character, then these fields in order; null-named
     * fields are checked by parse() but get no column and are not stored.
     */
    private static final Layout AID = new Layout("aid", '1', 314,
            f("ACQ", 'N', 2), f("RECIDX", 'N', 2), f("AIDLEN", 'N', 2), f("AID", 'H', 32),
            f("APPTYPE", 'N', 2), f("DEFLABEL", 'A', 16), f(null, 'N', 2),
            f("APPVER1", 'H', 4), f("APPVER2", 'H', 4), f("APPVER3", 'H', 4),
            f("TRMCNTRY", 'N', 3), f("TRMCURR", 'N', 3), f("TRMCURREXP", 'N', 1),
            f("MERCHID", 'A', 15), f("MCC", 'N', 4), f("TRMID", 'A', 8),
            f("TRMCAPAB", 'H', 6), f("ADDTRMCP", 'H', 10), f("TRMTYPE", 'N', 2),
            f("TACDEF", 'H', 10), f("TACDEN", 'H', 10), f("TACONL", 'H', 10),
            f("FLRLIMIT", 'H', 8), f("TCC", 'A', 1),
            f("CTLSZEROAM", 'N', 1), f("CTLSMODE", 'N', 1), f("CTLSTRNLIM", 'H', 8),
            f("CTLSFLRLIM", 'H', 8), f("CTLSCVMLIM", 'H', 8), f("CTLSAPPVER", 'H', 4),
            f("CTLSSELMODE", 'N', 1), f("TDOLDEF", 'H', 40), f("DDOLDEF", 'H', 40),
            f("Y1", 'A', 2), f("Z1", 'A', 2), f("Y3", 'A', 2), f("Z3", 'A', 2),
            f("CTLSTACDEF", 'H', 10), f("CTLSTACDEN", 'H', 10), f("CTLSTACONL", 'H', 10));

    /**
     * MOD is 496 hex digits wide, room for a 248-byte modulus; a MODLEN above 248 makes cut()
     * reject the record.
     */
    private static final Layout CAPK = new Layout("capk", '2', 611,
            f("ACQ", 'N', 2), f("RECIDX", 'N', 2), f("RID", 'H', 10), f("CAPKIDX", 'H', 2),
            f(null, 'N', 2), f("EXPLEN", 'N', 1), f("EXP", 'H', 6), f("MODLEN", 'N', 3),
            f("MOD", 'H', 496), f("CHKSTAT", 'N', 1), f("CHCKSUM", 'H', 40), f(null, 'H', 42));

    private static final Layout CERT = new Layout("cert", '3', 26,
            f("ACQ", 'N', 2), f("RECIDX", 'N', 2), f("RID", 'H', 10), f("CAPKIDX", 'H', 2),
            f("CERTSN", 'H', 6));

    private static final Layout[] LAYOUTS = {AID, CAPK, CERT};

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Schema version 1; onCreate runs only when the database file does not exist yet.
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Layout layout : LAYOUTS) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + layout.table + " (");
                for (Field field : layout.fields) {
                    if (field.name != null) {
                        sql.append(field.name).append(" TEXT, ");
                    }
                }
                // UNIQUE (ACQ, RECIDX) means a repeated record index for one acquirer replaces the
                // earlier row when end() inserts with CONFLICT_REPLACE.
                db.execSQL(sql.append("UNIQUE (ACQ, RECIDX))").toString());
            }
            // VERSIONS and COUNTERS keep one row per acquirer through their primary keys.
            db.execSQL("CREATE TABLE " + VERSIONS + " (ACQ TEXT PRIMARY KEY, VERSION TEXT)");
            db.execSQL("CREATE TABLE " + COUNTERS + " (ACQ TEXT PRIMARY KEY, COUNTER TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;
    private final PinpadCallbacks callbacks;

    /**
     * The load between TLI and TLE: acquirer, version and the records by table. Null when no load
     * is in progress.
     */
    private String loadAcquirer;
    private String loadVersion;
    private Map<String, List<ContentValues>> pending;

    /**
     * The acquirer of the current transaction (null or 00: all) and its AID list.
     */
    private String acquirer;
    /**
     * Never null: it starts empty and is replaced, never emptied, by prepare() and the filters.
     */
    private List<ContentValues> current = new ArrayList<>();

    public TableController(Context ctx, PinpadCallbacks callbacks) {
        this.helper = new Helper(ctx);
        this.callbacks = callbacks;
    }

    /**
     * Closes the database and drops a load in progress.
     */
    public synchronized void stop() {
        // With pending discarded, later load() and end() calls return 10 until a new init().
        pending = null;
        helper.close();
    }

    //region table load

    /**
     * TLI: acquirer index N2 (00 = all) and table version N10.
     *
     * @return 0, or 11 for bad input.
     */
    public synchronized int init(String params) {
        // Must be exactly 12 digits; for example, "011234567890" gives acquirer "01" and version
        // "1234567890".
        if (params == null || params.length() != 12 || !digits(params)) {
            return 11;
        }
        callbacks.onShowMessage(PinpadCallbacks.UPDATING_TABLES, null);
        loadAcquirer = params.substring(0, 2);
        loadVersion = params.substring(2);
        // A new TLI drops the records of a load that is still open, without writing them.
        pending = new HashMap<>();
        for (Layout layout : LAYOUTS) {
            pending.put(layout.table, new ArrayList<ContentValues>());
        }
        return 0;
    }

    /**
     * TLR: record count N2, then the records. Either every record of the call is taken or none.
     *
     * @return 0; 10 without TLI; 11 when the records do not match the count; 21 for a record
     * that does not fit its layout.
     */
    public synchronized int load(String params) {
        if (pending == null) {
            return 10;
        }
        callbacks.onShowMessage(PinpadCallbacks.UPDATING_RECORD, null);
        // The count is two digits, so one call carries at most 99 records.
        if (params == null || params.length() < 2 || !digits(params.substring(0, 2))) {
            return 11;
        }

        int count = Integer.parseInt(params.substring(0, 2));
        int offset = 2;
        List<Layout> layouts = new ArrayList<>();
        List<ContentValues> records = new ArrayList<>();
        // Records go into local lists first and pending is touched only after the whole call has
        // checked out, so a bad record leaves the records of earlier calls intact.
        for (int i = 0; i < count; i++) {
            // Fewer than 3 characters left means the call holds fewer records than its count.
            if (params.length() - offset < 3) {
                return 11;
            }
            String size = params.substring(offset, offset + 3);
            // The N3 length counts the whole record, itself included; a length running past the
            // input counts as a bad record, not as a count mismatch.
            if (!digits(size) || offset + Integer.parseInt(size) > params.length()) {
                return 21;
            }
            String record = params.substring(offset, offset + Integer.parseInt(size));
            // A length of 000 gives an empty record, which matches no layout below and is refused
            // with 21.
            offset += record.length();

            Layout layout = null;
            for (Layout l : LAYOUTS) {
                // The length test comes first, so charAt(3) is read only on records long enough
                // for it; each layout has its own length, so at most one matches.
                if (record.length() == l.length && record.charAt(3) == l.type) {
                    layout = l;
                }
            }
            ContentValues values = layout == null ? null : parse(layout, record);
            if (values == null) {
                return 21;
            }
            layouts.add(layout);
            records.add(values);
        }
        // Characters left after the counted records mean the count was too small. Example: "01"
        // plus one 26-character CERT record ends at offset 28, the input length, and the call
        // returns 0.
        if (offset != params.length()) {
            return 11;
        }

        for (int i = 0; i < records.size(); i++) {
            pending.get(layouts.get(i).table).add(records.get(i));
        }
        return 0;
    }

    /**
     * TLE: replaces the tables of the TLI acquirer (all for 00) with the loaded records and stores
     * the table version.
     *
     * @return 0, or 10 without TLI.
     */
    public synchronized int end() {
        if (pending == null) {
            return 10;
        }

        // For acquirer 00 the null selection deletes every row, VERSIONS included, so afterwards
        // only the 00 version is stored and GTS for any other acquirer returns zeros.
        String where = ALL.equals(loadAcquirer) ? null : "ACQ = ?";
        String[] args = where == null ? null : new String[]{loadAcquirer};
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes and inserts share one transaction: if a step throws, endTransaction() runs
        // without setTransactionSuccessful(), so everything rolls back and pending stays for
        // another end().
        db.beginTransaction();
        try {
            for (Layout layout : LAYOUTS) {
                db.delete(layout.table, where, args);
                for (ContentValues values : pending.get(layout.table)) {
                    // Rows are inserted in load order, which is the rowid order in which rows()
                    // reads them back.
                    db.insertWithOnConflict(layout.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.delete(VERSIONS, where, args);
            ContentValues version = new ContentValues();
            version.put("ACQ", loadAcquirer);
            version.put("VERSION", loadVersion);
            db.insertWithOnConflict(VERSIONS, null, version, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Cleared only after the commit, so a second end() returns 10.
        pending = null;
        return 0;
    }

    /**
     * GTS: the table version of the given acquirer (N2), N10, zeros when none is stored.
     */
    public synchronized String timestamp(String params) {
        // params is used unchecked as the ACQ value, for example "01".
        Cursor c = helper.getReadableDatabase().query(VERSIONS, new String[]{"VERSION"},
                "ACQ = ?", new String[]{params}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "0000000000";
        } finally {
            c.close();
        }
    }

    /**
     * @return <code>false</code> when the tables of the acquirer are not of the given version
     * (expired).
     */
    public boolean compareTableTimestamp(String timestamp, String acquirerId) {
        // Also returns false for an acquirer with nothing stored, unless the given timestamp is
        // ten zeros.
        return timestamp(acquirerId).equals(timestamp);
    }

    /**
     * Checks the record against its layout and reads its fields. AID, EXP and MOD are cut to the
     * length their records give, the default label loses its pad spaces.
     *
     * @return the values, or null when the record does not fit.
     */
    private static ContentValues parse(Layout layout, String record) {
        ContentValues values = new ContentValues();
        // Offset 4 skips the N3 length and the type character that load() already matched.
        int offset = 4;
        for (Field field : layout.fields) {
            String value = record.substring(offset, offset + field.width);
            offset += field.width;
            // Unnamed fields are validated here as well, before being skipped.
            if (!field.fits(value)) {
                return null;
            }
            if (field.name != null) {
                values.put(field.name, value);
            }
        }

        if (layout == AID) {
            // Only trailing spaces go; for example, "DEBIT APP   " becomes "DEBIT APP", and inner
            // spaces stay.
            values.put("DEFLABEL", values.getAsString("DEFLABEL").replaceAll(" +$", ""));
            return cut(values, "AID", "AIDLEN");
        }
        if (layout == CAPK) {
            // cut() changes values in place, so the second call sees EXP already cut; if either
            // cut fails, the whole record is rejected.
            return cut(values, "EXP", "EXPLEN") == null ? null : cut(values, "MOD", "MODLEN");
        }
        return values;
    }

    /**
     * Cuts the hex field <code>key</code> to the byte count held in <code>length</code>.
     *
     * @return the values, or null when the count exceeds the field.
     */
    private static ContentValues cut(ContentValues values, String key, String length) {
        // Length fields count bytes, at two hex digits each: AIDLEN 07 keeps the first 14 of 32
        // digits, while AIDLEN 17 needs 34 and rejects the record; likewise EXPLEN 9 needs 18 of
        // 6.
        int digits = Integer.parseInt(values.getAsString(length)) * 2;
        String value = values.getAsString(key);
        if (digits > value.length()) {
            return null;
        }
        values.put(key, value.substring(0, digits));
        return values;
    }

    //endregion

    //region transaction

    /**
     * Selects the tables of an acquirer (00 = all) for the next transaction and makes all its
     * AIDs the current list.
     */
    public synchronized void prepare(String acquirerId) {
        // acquirer must be set before rows() runs, because rows() filters on it.
        acquirer = acquirerId;
        current = rows(AID.table, null);
    }

    /**
     * Narrows the current list to the application type (99 = all) and, when the filter lists
     * (acquirer, record index) pairs, to those records.
     */
    public synchronized void filterApplicationIdentifiers(Integer tableRegId, Map<Integer, HashSet<Integer>> filter) {
        List<ContentValues> kept = new ArrayList<>();
        for (ContentValues aid : current) {
            // tableRegId is unboxed for both comparisons, so it must not be null; an APPTYPE of
            // "03" parses to 3.
            boolean ok = tableRegId == ALL_TYPES || Integer.parseInt(aid.getAsString("APPTYPE")) == tableRegId;
            if (ok && filter != null && !filter.isEmpty()) {
                // The filter is keyed by the numeric acquirer: ACQ "01" looks up 1, and RECIDX
                // "03" must be in that set as 3. AIDs of an acquirer missing from the map are
                // dropped.
                Set<Integer> records = filter.get(Integer.parseInt(aid.getAsString("ACQ")));
                ok = records != null && records.contains(Integer.parseInt(aid.getAsString("RECIDX")));
            }
            if (ok) {
                kept.add(aid);
            }
        }
        // Filters compound: each call narrows what the last one left, until prepare() reloads the
        // full list.
        current = kept;
    }

    /**
     * Narrows the current list to the AIDs with contactless on (CTLSMODE other than "0").
     *
     * @return the narrowed list.
     */
    public synchronized List<ContentValues> clessApplicationIdentifiers() {
        List<ContentValues> kept = new ArrayList<>();
        for (ContentValues aid : current) {
            // Compared as stored text: only exactly "0" counts as off.
            if (!"0".equals(aid.getAsString("CTLSMODE"))) {
                kept.add(aid);
            }
        }
        // current itself is narrowed, so applicationIdentifiers() afterwards returns only
        // contactless AIDs.
        current = kept;
        return new ArrayList<>(current);
    }

    /**
     * @return the current AID list, in table order.
     */
    public synchronized List<ContentValues> applicationIdentifiers() {
        // A copy, so callers cannot change current, though the ContentValues inside are shared.
        return new ArrayList<>(current);
    }

    /**
     * @return the revoked certificates of the prepared acquirer.
     */
    public synchronized List<ContentValues> revokedCertificates() {
        // Every revoked certificate of the prepared acquirer, with no RID or index filter.
        return rows(CERT.table, null);
    }

    /**
     * Finds the CA public key of the prepared acquirer by index and RID, the first 5 bytes of
     * the AID.
     *
     * @return the key, or null when none is stored.
     */
    public synchronized ContentValues publicKey(int index, byte[] aid) {
        StringBuilder rid = new StringBuilder();
        // Uses at most the first 5 bytes, as uppercase hex; an AID shorter than 5 bytes gives a
        // RID shorter than the stored 10 digits and finds nothing.
        for (int i = 0; i < aid.length && i < 5; i++) {
            rid.append(String.format("%02X", aid[i] & 0xFF));
        }
        // NOCASE also matches hex stored in lowercase; index & 0xFF formats a negative byte such
        // as -110 as "92".
        List<ContentValues> keys = rows(CAPK.table, "RID = ? COLLATE NOCASE AND CAPKIDX = ? COLLATE NOCASE",
                rid.toString(), String.format("%02X", index & 0xFF));
        // With several matches, as under acquirer 00, the first in rowid order is returned.
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * @return the sequence counter after the one stored for the acquirer, 8 digits.
     */
    public synchronized String nextTransSeqCounter(String acquirerId) {
        long counter = 0;
        Cursor c = helper.getReadableDatabase().query(COUNTERS, new String[]{"COUNTER"},
                "ACQ = ?", new String[]{acquirerId}, null, null, null);
        try {
            if (c.moveToFirst()) {
                // A missing row counts as 0, so the first counter is "00000001".
                counter = Long.parseLong(c.getString(0));
            }
        } finally {
            c.close();
        }
        // Wraps from 99999999 back to "00000000"; nothing is stored here, so
        // storeTransSeqCounter() must record the value used.
        return String.format("%08d", (counter + 1) % 100000000);
    }

    public synchronized void storeTransSeqCounter(String acquirerId, String counter) {
        ContentValues values = new ContentValues();
        values.put("ACQ", acquirerId);
        values.put("COUNTER", counter);
        // Replaces the acquirer's row; the counter text is stored unchecked, and
        // nextTransSeqCounter() later parses it as a long.
        helper.getWritableDatabase().insertWithOnConflict(COUNTERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The rows of a table for the prepared acquirer, in table order.
     */
    private List<ContentValues> rows(String table, String selection, String... args) {
        List<String> values = new ArrayList<>();
        // A null or 00 acquirer reads the rows of every acquirer.
        if (acquirer != null && !ALL.equals(acquirer)) {
            // The acquirer clause comes first, so its value is added before the caller's args; for
            // acquirer 01, publicKey() sends {"01", rid, index}.
            selection = selection == null ? "ACQ = ?" : "ACQ = ? AND " + selection;
            values.add(acquirer);
        }
        for (String arg : args) {
            values.add(arg);
        }

        List<ContentValues> rows = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(table, null, selection,
                values.toArray(new String[0]), null, null, "rowid");
        try {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    //endregion
}
