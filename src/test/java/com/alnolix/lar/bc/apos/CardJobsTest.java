/*
 * Checks the card commands end to end against tables reloaded before every test, asserting on
 * fixed positions in the text outputs. The fixture supplies pinpad, terminal, the outputs list
 * that callbacks fill, the shown record of callbacks, key helpers and output(n). The helpers here
 * call output(n) with the list size taken before the command, the index that command's output will
 * take. Tests that call tableLoadInit again replace the @Before tables for their own case.
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.Samples;
import com.alnolix.lar.larlib.BytesUtil;
import com.brirara.apiservice.Card;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card jobs (GCR, GOC, FNC, CKE, RMC) through Pinpad.build, with the stand-in terminal's
 * readers and kernel, on tables of acquirer 01 holding VISA (record 01) and MASTERCARD (02).
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest extends PinpadFixture {

    @Before
    public void loadTables() {
        assertEquals(0, pinpad.tableLoadInit("01" + Samples.VERSION));
        assertEquals(0, pinpad.tableLoadRec(Samples.records(Samples.aidRecord(1, Samples.VISA, "VISA", 1),
                Samples.aidRecord(2, Samples.MASTERCARD, "MASTERCARD", 1), Samples.capkRecord(1))));
        assertEquals(0, pinpad.tableLoadEnd());
    }

    /** GCR of a card that the person presents; the output once the card is read. */
    private PinpadOutput getCard(Runnable present) throws Exception {
        // Taking the size first points at this command's output even when earlier steps of the
        // same test have already added some.
        int before = outputs.size();
        assertEquals(0, pinpad.getCard(Samples.getCard(1500, Samples.VERSION), outputs::add));
        present.run();
        return output(before);
    }

    /** GOC, with keys typed if any; the GOC output. */
    private PinpadOutput goOnChip(String keys) throws Exception {
        int before = outputs.size();
        assertEquals(0, pinpad.goOnChip(Samples.goOnChip(1500), outputs::add));
        terminal.press(keys);
        return output(before);
    }

    @Test
    public void swipe() throws Exception {
        PinpadOutput gcr = getCard(() -> terminal.swipe(Samples.TRACK1, Samples.TRACK2, null));
        assertEquals(0, gcr.getResultCode());
        // 056 is TRACK1's length of 56 characters, and the 37 before TRACK2 is its length of 37
        // characters.
        assertTrue(gcr.getOutput().startsWith("00000000056" + Samples.TRACK1));
        assertTrue(gcr.getOutput().contains("37" + Samples.TRACK2));
    }

    @Test
    public void chipWithOnlinePinApprovedByTheHost() throws Exception {
        PinpadOutput gcr = getCard(() -> terminal.insert(Samples.chipCard(2)));
        assertTrue(gcr.getOutput().startsWith("03001010100"));
        // The PAN field is length 16 plus spaces to 19 characters, and the label is padded to 16.
        assertTrue(gcr.getOutput().contains("164761739001010010   01VISA CREDIT     201CARDHOLDER/TEST"));
        assertTrue(gcr.getOutput().contains("221231"));
        assertTrue(gcr.getOutput().endsWith("076000"));

        String goc = goOnChip("1234E").getOutput();
        assertEquals("200001", goc.substring(0, 6));
        // Characters 6 to 22 are the 16-hex-digit PIN block, decrypted with the working key under
        // the PIN master key and compared as a whole.
        byte[] block = des(Cipher.DECRYPT_MODE, workingKey(MASTER_PIN), BytesUtil.hexString2Bytes(goc.substring(6, 22)));
        assertEquals("041223C6FFEFEFFE", BytesUtil.bytes2HexString(block));
        // From 42 on, 015 is the tags' byte length: 9F27 01 80 makes 4 bytes and 9F26 08 with 8
        // value bytes makes 11, then 000 follows.
        assertEquals("0159F2701809F26081122334455667788000", goc.substring(42));

        assertEquals("00049F27014000000", pinpad.finishChip(Samples.finishChip(true)).getOutput());
    }

    @Test
    public void chipDeniedByTheHost() throws Exception {
        getCard(() -> terminal.insert(Samples.chipCard(3)));
        // The empty string presses no keys, so no PIN is typed for this card.
        assertEquals("210000", goOnChip("").getOutput().substring(0, 6));
        assertEquals("10049F27010000000", pinpad.finishChip(Samples.finishChip(false)).getOutput());
    }

    @Test
    public void chipWithOfflinePinWrongThenRight() throws Exception {
        Card card = Samples.chipCard(1);
        getCard(() -> terminal.insert(card));
        // The first PIN is wrong and the second right; the card began with three tries, so it ends
        // with 2.
        String goc = goOnChip("1111E1234E").getOutput();
        // Offline PIN verified after one failed try, and no PIN block.
        assertEquals("201100" + "0".repeat(36), goc.substring(0, 42));
        assertEquals(2, card.pinTries());
        assertTrue(shown.contains("7:2"));
    }

    @Test
    public void blockedOfflinePinLeavesNoEntryForTheNextCard() throws Exception {
        getCard(() -> terminal.insert(Samples.chipCard(1)));
        // Three wrong PINs use up all three tries, and the next card must still reach online PIN
        // entry.
        assertEquals("2003100", goOnChip("1111E1111E1111E").getOutput().substring(0, 7));
        assertEquals(0, pinpad.finishChip(Samples.finishChip(false)).getResultCode());
        terminal.remove();
        getCard(() -> terminal.insert(Samples.chipCard(2)));
        assertEquals("200001", goOnChip("1234E").getOutput().substring(0, 6));
    }

    @Test
    public void codeTableByteIsUnsigned() throws Exception {
        assertEquals(0, pinpad.tableLoadInit("01" + Samples.VERSION));
        assertEquals(0, pinpad.tableLoadRec(Samples.records(
                Samples.aidRecord(1, Samples.VISA, "DEFAULT", 1).replace("F000F0A001", "6000F0A080"))));
        assertEquals(0, pinpad.tableLoadEnd());
        // Code table 8 only: the card's table 9 is not allowed, and it has no label of its own.
        Card card = Samples.chipCard(0).tag("50", "").tag("9F11", "09").text("9F12", "ISSUER NAME");
        assertTrue(getCard(() -> terminal.insert(card)).getOutput().contains("DEFAULT"));
    }

    @Test
    public void chipWithNoCvm() throws Exception {
        getCard(() -> terminal.insert(Samples.chipCard(0)));
        assertEquals("200000", goOnChip("").getOutput().substring(0, 6));
    }

    @Test
    public void contactlessWithOnlinePin() throws Exception {
        PinpadOutput gcr = getCard(() -> terminal.tap(Samples.clessCard()));
        assertTrue(gcr.getOutput().startsWith("06001010100"));
        String goc = goOnChip("1234E").getOutput();
        assertEquals("200001", goc.substring(0, 6));
        assertEquals("0159F2701809F26088877665544332211000", goc.substring(42));
        assertEquals("200000000", pinpad.finishChip(Samples.finishChip(false)).getOutput());
    }

    @Test
    public void malformedGoOnChipIsRefused() throws Exception {
        getCard(() -> terminal.insert(Samples.chipCard(0)));
        // Only a 12-digit amount is given, far short of the full GOC input, and the call answers
        // 11.
        assertEquals(11, pinpad.goOnChip("000000001500", outputs::add));
    }

    @Test
    public void contactlessApplicationLeftOutIsNotOnTheMenu() throws Exception {
        assertEquals(0, pinpad.tableLoadInit("01" + Samples.VERSION));
        // MASTERCARD's contactless limit, 2.56, is below the amount.
        assertEquals(0, pinpad.tableLoadRec(Samples.records(Samples.aidRecord(1, Samples.VISA, "VISA", 1),
                Samples.aidRecord(2, Samples.MASTERCARD, "MASTERCARD", 1).replace("R11000F4240", "R1100000100"))));
        assertEquals(0, pinpad.tableLoadEnd());
        Card card = Samples.clessCard().app(Samples.MASTERCARD, "MASTERCARD", 2);
        // The prefix equals the single-application one, so the first record was selected and its
        // label alone went to the menu.
        assertTrue(getCard(() -> terminal.tap(card)).getOutput().startsWith("06001010100"));
        assertTrue(shown.contains("menu:VISA"));
    }

    @Test
    public void twoApplicationsRaiseTheMenuAndTheChoiceIsUsed() throws Exception {
        Card card = Samples.chipCard(0).app(Samples.MASTERCARD, "MASTERCARD", 2);
        PinpadOutput gcr = getCard(() -> terminal.insert(card));
        assertTrue(shown.contains("menu:VISA CREDIT|MASTERCARD"));
        // Compared with the single-application prefix, 02 stands where 01 did, so the second
        // record's application was used.
        assertTrue(gcr.getOutput().startsWith("03001010200"));
    }

    @Test
    public void kernelEndsMapToCodes() throws Exception {
        Card unknown = new Card().app("A0000000991010", "OTHER", 1);
        // An AID missing from the tables ends with 70 over contact and 84 over contactless; remove
        // takes out the inserted card before the tap.
        assertEquals(70, getCard(() -> terminal.insert(unknown)).getResultCode());
        terminal.remove();
        Card clessUnknown = new Card().app("A0000000991010", "OTHER", 1).kernel(3).flow(33);
        assertEquals(84, getCard(() -> terminal.tap(clessUnknown)).getResultCode());
    }

    @Test
    public void expiredTablesWaitForResume() throws Exception {
        // Version 0000000102 differs from the loaded 0000000101, so GCR answers 20 and waits.
        // Resuming before the tables change produces no output within 300 ms.
        assertEquals(20, pinpad.getCard(Samples.getCard(1500, "0000000102"), outputs::add));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        assertEquals(0, pinpad.resumeGetCard());
        Thread.sleep(300);
        assertTrue(outputs.isEmpty());

        assertEquals(0, pinpad.tableLoadInit("01" + "0000000102"));
        assertEquals(0, pinpad.tableLoadRec(Samples.records(Samples.aidRecord(1, Samples.VISA, "VISA", 1))));
        assertEquals(0, pinpad.tableLoadEnd());
        // Once the tables carry the requested version, resuming reads the earlier swipe and yields
        // exactly one output.
        assertEquals(0, pinpad.resumeGetCard());
        assertTrue(output(0).getOutput().startsWith("00000000056"));
        assertEquals(1, outputs.size());
    }

    @Test
    public void abortDuringGetCardAndAnEventAfterIt() throws Exception {
        assertEquals(0, pinpad.getCard(Samples.getCard(1500, Samples.VERSION), outputs::add));
        Thread.sleep(300);
        // The sleep lets GCR start waiting for a card before abort arrives.
        pinpad.abort();
        assertTrue(shown.contains("abort"));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        Thread.sleep(300);
        assertTrue(outputs.isEmpty());
        // The next GCR reads that swipe, and its output is the only one.
        assertEquals(0, getCard(() -> { }).getResultCode());
        assertEquals(1, outputs.size());
    }

    @Test
    public void cardEventsAndRemoval() throws Exception {
        // With no card inserted, removeCard produces its output at once.
        assertEquals(0, pinpad.removeCard(null, outputs::add));
        assertEquals("RMC", output(0).getCommand());

        assertEquals(0, pinpad.checkEvent("0100", outputs::add));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        // CKE outputs are short: 1, the track length 56 and TRACK1 for a swipe; 21 for an insert;
        // 20 for a removal; 31 for a tap. Each request names its event with 0100, 0010, 0020 or
        // 0001.
        assertTrue(output(1).getOutput().startsWith("156" + Samples.TRACK1));
        assertEquals(0, pinpad.checkEvent("0010", outputs::add));
        terminal.insert(Samples.chipCard(0));
        assertEquals("21", output(2).getOutput());
        assertEquals(0, pinpad.checkEvent("0020", outputs::add));
        terminal.remove();
        assertEquals("20", output(3).getOutput());
        assertEquals(0, pinpad.checkEvent("0001", outputs::add));
        terminal.tap(Samples.clessCard());
        assertEquals("31", output(4).getOutput());

        terminal.insert(Samples.chipCard(0));
        assertEquals(0, pinpad.removeCard("REMOVE CARD", outputs::add));
        Thread.sleep(200);
        // With a card inserted, removeCard stays pending: after 200 ms there are still five
        // outputs, and the sixth, RMC with code 0, arrives only after removal.
        assertEquals(5, outputs.size());
        terminal.remove();
        assertEquals(0, output(5).getResultCode());
        assertEquals("RMC", output(5).getCommand());
    }

    @Test
    public void securePanMaskingInTracks() throws Exception {
        assertEquals(0, pinpad.defineWKPAN("1101" + WK).getResultCode());
        // The expected mask is the PAN bytes encrypted with the working key under the data master
        // key; neither track may still hold the clear PAN.
        String masked = BytesUtil.bytes2HexString(des(Cipher.ENCRYPT_MODE, workingKey(MASTER_DATA),
                BytesUtil.hexString2Bytes("4761739001010010")));
        PinpadOutput gcr = getCard(() -> terminal.swipe(Samples.TRACK1, Samples.TRACK2, null));
        assertTrue(gcr.getOutput().contains("B" + masked + "^"));
        assertTrue(gcr.getOutput().contains(masked + "="));
        assertFalse(gcr.getOutput().contains("4761739001010010"));

        assertEquals(0, pinpad.checkEvent("0100", outputs::add));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        // The mask also applies to CKE's swipe output, not only to GCR.
        assertTrue(output(1).getOutput().contains(masked + "="));
    }
}
