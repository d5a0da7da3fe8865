/*
 * Runs TableController's table load and lookup against the Robolectric application's storage. A
 * load is init with acquirer and version, then load with a two-digit record count and the records,
 * then end. prepare chooses an acquirer, and applicationIdentifiers, publicKey and
 * revokedCertificates return rows as ContentValues. The aid, CAPK and CERT builders produce
 * fixed-width records, which are read back by column name from a new controller on the same
 * context, so data stored before stop() is still there. Other tests cover per-acquirer timestamps,
 * out-of-order calls, narrowing of the application list and the per-acquirer sequence counter.
 */
package com.alnolix.lar.bc.common;

import android.content.ContentValues;
import android.content.Context;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TableControllerTest {

    /**
     * 176 bytes of C1, which is 352 hex digits, used as the CAPK modulus.
     */
    private static final String MOD = repeat("C1", 176);

    private Context context;
    private final List<Integer> messages = new ArrayList<>();
    private TableController table;

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /** Left-aligned, padded after. */
    private static String left(String s, int width, char pad) {
        // When s is already at least width long, the loop adds nothing and s is returned
        // unchanged.
        return s + repeat(String.valueOf(pad), width - s.length());
    }

    private static String aid(String acq, String rec, String appType, String ctlsMode) {
        // acq and rec fill the ACQ and RECIDX columns that keys() joins, for example "01" and "02"
        // give "0102". A ctlsMode of "0" marks a record that clessApplicationIdentifiers leaves
        // out.
        return "3141" + acq + rec + "07" + left("A0000000031010", 32, '0') + appType
                + left("VISA CREDITO", 16, ' ') + "03" + "0096" + "008C" + "0000"
                + "076" + "986" + "2" + left("MERCHANT1", 15, ' ') + "5411" + "TERM0001"
                + "E0F8C8" + "F000F0A001" + "22" + "DC4000A800" + "0010000000" + "DC4004F800"
                + "00000000" + "R" + "1" + ctlsMode + "00002710" + "00000000" + "00001388" + "0002"
                + "0" + left("9F0206", 40, '0') + left("9F3704", 40, '0') + "Y1Z1Y3Z3"
                + "0000000000" + "0000000000" + "0000000000";
    }

    /**
     * The key's RID is A000000003 and its index is F1, and the modulus length field says 176
     * bytes. The modulus is zero-filled to 496 digits but read back as exactly MOD, so only the
     * stated length is stored.
     */
    private static final String CAPK = "6112" + "01" + "02" + "A000000003" + "F1" + "00" + "1"
            + left("03", 6, '0') + "176" + left(MOD, 496, '0') + "1" + repeat("AB", 20) + repeat("0", 42);

    /**
     * A revoked certificate for RID A000000003, index F1 and serial 001234.
     */
    private static final String CERT = "0263" + "01" + "03" + "A000000003" + "F1" + "001234";

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        table = new TableController(context, new PinpadCallbacks() {
            @Override public void onAbort() {}
            @Override public int onShowMessage(int output, String text) { messages.add(output); return 0; }
            @Override public int onShowPinEntry(String pan, long amount, int retTry) { return 0; }
            @Override public void onShowMenu(int output, String text, String[] lines, MenuResult result) {}
        });
    }

    @After
    public void tearDown() {
        table.stop();
    }

    private void load(String acquirer, String version, String... records) {
        assertEquals(0, table.init(acquirer + version));
        // The count is always two digits, for example "03" for three records.
        StringBuilder tlr = new StringBuilder(String.format("%02d", records.length));
        for (String r : records) tlr.append(r);
        assertEquals(0, table.load(tlr.toString()));
        assertEquals(0, table.end());
    }

    private static List<String> keys(List<ContentValues> rows) {
        List<String> keys = new ArrayList<>();
        for (ContentValues row : rows) keys.add(row.getAsString("ACQ") + row.getAsString("RECIDX"));
        return keys;
    }

    @Test
    public void loadsTablesAndReadsThemBackAfterReopening() {
        load("00", "0000000123", aid("01", "01", "01", "1"), CAPK, CERT);
        // Loading three records raises exactly two messages, one for the tables and one for the
        // records.
        assertEquals(Arrays.asList(PinpadCallbacks.UPDATING_TABLES, PinpadCallbacks.UPDATING_RECORD), messages);
        table.stop();

        // A new controller with no callbacks sees what the first one stored, so the data outlives
        // stop().
        table = new TableController(context, PinpadCallbacks.NOTHING);
        table.prepare("00");
        List<ContentValues> aids = table.applicationIdentifiers();
        assertEquals(1, aids.size());
        ContentValues aid = aids.get(0);
        assertEquals("A0000000031010", aid.getAsString("AID"));
        assertEquals("VISA CREDITO", aid.getAsString("DEFLABEL"));
        // The label is read back without its padding, while the merchant ID keeps its 15-character
        // width.
        assertEquals("MERCHANT1      ", aid.getAsString("MERCHID"));
        assertEquals("076", aid.getAsString("TRMCNTRY"));
        assertEquals("E0F8C8", aid.getAsString("TRMCAPAB"));
        assertEquals("00002710", aid.getAsString("CTLSTRNLIM"));
        assertEquals("R", aid.getAsString("TCC"));

        // The index comes as a signed byte from the kernel; the RID is the AID's first 5 bytes.
        ContentValues key = table.publicKey((byte) 0xF1, new byte[]{(byte) 0xA0, 0, 0, 0, 3, 0x10, 0x10});
        assertEquals("A000000003", key.getAsString("RID"));
        assertEquals("F1", key.getAsString("CAPKIDX"));
        assertEquals("03", key.getAsString("EXP"));
        assertEquals(MOD, key.getAsString("MOD"));
        assertEquals("1", key.getAsString("CHKSTAT"));
        assertEquals(repeat("AB", 20), key.getAsString("CHCKSUM"));
        // No key with index 0x92 was loaded, so the lookup returns null.
        assertNull(table.publicKey(0x92, new byte[]{(byte) 0xA0, 0, 0, 0, 3}));

        List<ContentValues> certs = table.revokedCertificates();
        assertEquals(1, certs.size());
        assertEquals("F1", certs.get(0).getAsString("CAPKIDX"));
        assertEquals("A000000003", certs.get(0).getAsString("RID"));
        assertEquals("001234", certs.get(0).getAsString("CERTSN"));
    }

    @Test
    public void acquirerLoadsReplaceTheirOwnTablesAndAllReplacesEverything() {
        load("01", "0000000001", aid("01", "01", "01", "1"));
        load("02", "0000000002", aid("02", "01", "01", "1"));
        // A second load for acquirer 01 replaces only that acquirer's records, and its rows now
        // come after those of 02.
        load("01", "0000000003", aid("01", "02", "01", "1"));
        table.prepare("00");
        assertEquals(Arrays.asList("0201", "0102"), keys(table.applicationIdentifiers()));
        assertEquals("0000000003", table.timestamp("01"));
        assertEquals("0000000002", table.timestamp("02"));
        // An acquirer with no load of its own reports ten zeros.
        assertEquals("0000000000", table.timestamp("00"));
        assertTrue(table.compareTableTimestamp("0000000002", "02"));
        // compareTableTimestamp is true when the given version equals the stored one, and false
        // for an older 0000000001 against a stored 0000000003.
        assertFalse(table.compareTableTimestamp("0000000001", "01"));

        // A load for acquirer 00 wipes every acquirer's records and timestamps.
        load("00", "0000000004", aid("03", "01", "01", "1"));
        table.prepare("00");
        assertEquals(Arrays.asList("0301"), keys(table.applicationIdentifiers()));
        assertEquals("0000000000", table.timestamp("01"));
        assertTrue(table.compareTableTimestamp("0000000004", "00"));
    }

    @Test
    public void rejectsLoadsOutOfOrderAndRecordsThatDoNotFit() {
        // load or end before init returns 10, and an init string without the 12 characters of
        // acquirer and version returns 11.
        assertEquals(10, table.load("01" + CERT));
        assertEquals(10, table.end());
        assertEquals(11, table.init("0100000001"));

        assertEquals(0, table.init("000000000001"));
        // Wrong length for its type, and a non-hex serial number.
        assertEquals(21, table.load("01" + "0273" + CERT.substring(4) + "0"));
        assertEquals(21, table.load("01" + CERT.replace("001234", "00123G")));
        // A rejected record returns 21 but the load stays open. A count of 02 with only one record
        // returns 11, end still returns 0, and nothing is stored.
        assertEquals(21, table.load("01" + aid("01", "01", "01", "1").replace("3141", "3142")));
        assertEquals(11, table.load("02" + CERT));
        assertEquals(0, table.end());

        table.prepare("00");
        assertTrue(table.revokedCertificates().isEmpty());
    }

    @Test
    public void narrowsTheApplicationList() {
        load("00", "0000000001", aid("01", "01", "01", "1"), aid("01", "02", "01", "0"),
                aid("02", "03", "02", "1"));

        // prepare("01") keeps only the records of acquirer 01.
        table.prepare("01");
        assertEquals(Arrays.asList("0101", "0102"), keys(table.applicationIdentifiers()));

        table.prepare("00");
        // With an empty map, the records left here are the two of acquirer 01;
        // clessApplicationIdentifiers then drops 0102, the record built with ctlsMode "0".
        table.filterApplicationIdentifiers(1, new HashMap<Integer, HashSet<Integer>>());
        assertEquals(Arrays.asList("0101", "0102"), keys(table.applicationIdentifiers()));
        table.clessApplicationIdentifiers();
        assertEquals(Arrays.asList("0101"), keys(table.applicationIdentifiers()));

        Map<Integer, HashSet<Integer>> filter = new HashMap<>();
        filter.put(1, new HashSet<>(Arrays.asList(2)));
        filter.put(2, new HashSet<>(Arrays.asList(3)));
        table.prepare("00");
        // With a map from acquirer to record indexes, the result is exactly the listed pairs,
        // 01/02 and 02/03.
        table.filterApplicationIdentifiers(99, filter);
        assertEquals(Arrays.asList("0102", "0203"), keys(table.applicationIdentifiers()));
    }

    @Test
    public void keepsTheSequenceCounterPerAcquirerAcrossInstances() {
        // The counter is eight digits and one past the stored value, and an acquirer with no
        // stored value starts at 00000001.
        assertEquals("00000001", table.nextTransSeqCounter("01"));
        // Only a stored counter moves on.
        assertEquals("00000001", table.nextTransSeqCounter("01"));
        table.storeTransSeqCounter("01", "00000001");
        table.stop();

        table = new TableController(context, PinpadCallbacks.NOTHING);
        assertEquals("00000002", table.nextTransSeqCounter("01"));
        assertEquals("00000001", table.nextTransSeqCounter("02"));
    }
}
