/*
 * Builds the fixed-width text inputs of the table-load, GCR, GOC and FNC commands and the cards
 * presented to the terminal, shared by the example and the tests. Each input is glued from literal
 * fields and three helpers: n zero-pads a number, a space-pads text on the right, and h zero-pads
 * a hex string on the right and cuts it to width. n and a never shorten a value that is too wide,
 * so callers keep values within the widths used here, or every later field shifts. loadKeys must
 * run on the terminal before a pinpad built with region 5 and kap 1 uses keys.
 */
package com.alnolix.lar.bc;

import com.alnolix.lar.larlib.BytesUtil;
import com.brirara.apiservice.Card;
import com.brirara.apiservice.Terminal;

/**
 * Sample acquirer tables, cards and requests that the example and the tests share: records in
 * the layouts of the table load, and cards as a person presents them at the terminal.
 */
public final class Samples {

    public static final String VISA = "A0000000031010";
    public static final String MASTERCARD = "A0000000041010";
    public static final String TRACK1 = "B4761739001010010^CARDHOLDER/TEST^2212201000000000000000";
    public static final String TRACK2 = "4761739001010010=22122011143804400000";
    /** Master keys 7 (PIN) and 8 (data) of key index 01, 3DES, in key area region 5, KAP 1. */
    public static final String MASTER_PIN = "0123456789ABCDEFFEDCBA9876543210";
    public static final String MASTER_DATA = "11111111111111112222222222222222";
    /** DUKPT keys 7 and 8 of key index 01: the initial key and KSN of the ANSI X9.24 example. */
    public static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    public static final String KSN = "FFFF9876543210E00000";
    /** Table version of acquirer 01, as GCR sends it. */
    public static final String VERSION = "0000000101";

    private Samples() {
    }

    /**
     * Loads the keys above into the terminal, as a terminal gets them at manufacture.
     */
    public static void loadKeys(Terminal terminal) {
        terminal.loadMasterKey(5, 1, 7, BytesUtil.hexString2Bytes(MASTER_PIN));
        terminal.loadMasterKey(5, 1, 8, BytesUtil.hexString2Bytes(MASTER_DATA));
        // Both DUKPT slots start from the same initial key and KSN, so they begin in the same
        // state.
        terminal.loadDukptKey(5, 1, 7, BytesUtil.hexString2Bytes(IPEK), BytesUtil.hexString2Bytes(KSN));
        terminal.loadDukptKey(5, 1, 8, BytesUtil.hexString2Bytes(IPEK), BytesUtil.hexString2Bytes(KSN));
    }

    private static String n(long value, int width) {
        // n(5, 2) gives "05"; a value with more digits than width is not cut, so the field grows.
        return String.format("%0" + width + "d", value);
    }

    private static String a(String text, int width) {
        // Left-aligns: a("TERM0001", 8) fits exactly, a shorter text gets trailing spaces, and a
        // longer one is kept whole.
        return String.format("%-" + width + "s", text);
    }

    private static String h(String hex, int width) {
        // Appending width zeros and cutting at width both pads and truncates: h("03", 6) gives
        // "030000", and h("", 40) gives forty zeros.
        return (hex + "0".repeat(width)).substring(0, width);
    }

    /**
     * An AID record of acquirer 01: contact and contactless (limit 10000.00), online PIN and
     * signature capable, with TDOL and DDOL defaults.
     */
    public static String aidRecord(int index, String aid, String label, int appType) {
        // n(aid.length() / 2, 2) is the AID length in bytes: a 14-hex-digit AID gives "07", and h
        // pads the AID to 32 hex digits. The field 000F4240 is hex for 1,000,000, the 10000.00
        // contactless limit in cents that a test replaces to lower it.
        return "3141" + "01" + n(index, 2) + n(aid.length() / 2, 2) + h(aid, 32) + n(appType, 2)
                + a(label, 16) + "03" + "0096" + "0002" + "0000" + "076" + "986" + "2"
                + a("MERCHANT0000001", 15) + "5999" + a("TERM0001", 8) + "E0F8C8" + "F000F0A001" + "22"
                + "DC4000A800" + "0010000000" + "DC4004F800" + "00000000" + "R" + "1" + "1" + "000F4240"
                + "00000000" + "00001388" + "0096" + "1" + h("9F0206", 40) + h("9F3704", 40)
                + "Y1Z1Y3Z3" + "DC4000A800" + "0010000000" + "DC4004F800";
    }

    /**
     * A CA public key record of acquirer 01 for the RID of VISA, index 92, without checksum.
     */
    public static String capkRecord(int index) {
        // The index argument numbers the record in the load, not the key: the key index is always
        // 92 here. "AB".repeat(176) is 352 hex digits, the 176 bytes announced just before it,
        // zero-padded to the 496-digit field.
        return "6112" + "01" + n(index, 2) + "A000000003" + "92" + "00" + "1" + h("03", 6) + "176"
                + h("AB".repeat(176), 496) + "0" + h("", 40) + h("", 42);
    }

    /** TLR input: the count, then the records. */
    public static String records(String... records) {
        // With two records the input begins "02"; the count has two digits, so it stays correct
        // only up to 99 records.
        return n(records.length, 2) + String.join("", records);
    }

    /**
     * GCR input for acquirer 01 and all application types, amount in cents, with the table
     * version given and contactless on.
     */
    public static String getCard(long amount, String version) {
        // An amount of 1500 cents becomes 000000001500. The version goes in unchanged, so passing
        // one that differs from the loaded tables, as a test does with 0000000102, sends GCR that
        // version.
        return "0199" + n(amount, 12) + "251215" + "103000" + version + "00" + "1";
    }

    /**
     * GOC input: online PIN under 3DES key index 01 with the working key of 32 F's, and the tags
     * 9F27 and 9F26 asked for in the output.
     */
    public static String goOnChip(long amount) {
        // The 004 before the tag list is its length in bytes: 9F279F26 is 4 bytes. The 32 F's are
        // the same working key as the example's wk.
        return n(amount, 12) + n(0, 12) + "0" + "0" + "1" + "1" + "01" + "F".repeat(32) + "1"
                + "00000000" + "00" + "00000000" + "00" + "000" + "004" + "9F279F26" + "000";
    }

    /** FNC input: the host's decision (0 approved) and authorisation response, asking for 9F27. */
    public static String finishChip(boolean approved) {
        // Approval changes two fields, 0 and 00 when approved and 1 and 05 when denied; 002 is the
        // byte length of the 9F27 list.
        return (approved ? "0" : "1") + "0" + (approved ? "00" : "05") + "000" + "000" + "002" + "9F27";
    }

    /** A contact VISA card asking for the given CVM and answering an ARQC. */
    public static Card chipCard(int cvm) {
        // Tag 57 is TRACK2 with = turned into D and an F appended: its 37 characters plus F make
        // 38 hex digits, 19 whole bytes. pin("1234", 3) pairs the card PIN with three tries, and
        // after one wrong entry the tests read pinTries() as 2.
        return new Card().app(VISA, "VISA CREDIT", 1).caKey(0x92).cvm(cvm).pin("1234", 3)
                .cryptogram(Card.ARQC).tag("5A", "4761739001010010").tag("57", TRACK2.replace('=', 'D') + "F")
                .text("5F20", "CARDHOLDER/TEST").tag("5F24", "221231").tag("5F28", "0076").tag("5F30", "0201")
                .tag("5F34", "01").text("50", "VISA CREDIT").tag("9F08", "0096")
                .tag("9F26", "1122334455667788");
    }

    /** A contactless VISA card (kernel 3, qVSDC flow 33) asking for online PIN, going online. */
    public static Card clessCard() {
        // Unlike chipCard it sets a kernel and a flow, gives no card PIN, and carries its own
        // cardholder name and 9F26 value, so the outputs of a tap and an insert differ.
        return new Card().app(VISA, "VISA", 1).kernel(3).flow(33).caKey(0x92).cvm(2).cryptogram(Card.ARQC)
                .tag("5A", "4761739001010010").tag("57", TRACK2.replace('=', 'D') + "F").text("5F20", "CLESS/TEST")
                .tag("5F24", "221231").tag("5F28", "0076").tag("5F30", "0201").tag("5F34", "01")
                .text("50", "VISA").tag("9F26", "8877665544332211");
    }
}
