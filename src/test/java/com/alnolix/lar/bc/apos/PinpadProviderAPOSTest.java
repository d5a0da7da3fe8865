/*
 * Drives the pinpad's command strings through the fixture's open pinpad and checks result codes
 * and outputs against values computed with the fixture's des helper. getPIN is asynchronous: it
 * returns a code at once, and its result reaches outputs later through the handler, so pin()
 * presses keys on the terminal and then waits for the next output. encryptBuffer, getDUKPT,
 * getInfo and defineWKPAN return their PinpadOutput directly.
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.RobolectricHost;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.larlib.BytesUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PIN, crypto and info commands, through Pinpad.build as the app joins the library.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadProviderAPOSTest extends PinpadFixture {

    /**
     * A two-digit length of 16, the 16 PAN digits, then three spaces to fill the 19-character
     * field.
     */
    private static final String PAN = "164111111111111111   ";
    /**
     * Message block: a count of 1, a minimum of 04, a maximum of 12, then the prompt padded to 32
     * characters.
     */
    private static final String MSG = "10412" + String.format("%-32s", "ENTER PIN:");

    /**
     * method is a type digit followed by a two-digit key index. The output count is taken before
     * the call, so the wait targets the output of this call and not an earlier one.
     */
    private PinpadOutput pin(String method, String keys) throws Exception {
        int before = outputs.size();
        assertEquals(0, pinpad.getPIN(method + WK + PAN + MSG, outputs::add));
        terminal.press(keys);
        return output(before);
    }

    @Test
    public void openAndCloseCodes() throws Exception {
        // Setup has already opened the pinpad, so a second open returns 14. After one close, a
        // second close and any other command return 15 until open succeeds again.
        assertEquals(14, (int) RobolectricHost.offMainThread(pinpad::open));
        assertEquals(0, pinpad.close());
        assertEquals(15, pinpad.close());
        assertEquals(15, pinpad.getInfo("00").getResultCode());
        assertEquals(15, pinpad.getPIN("", outputs::add));
        assertEquals(0, (int) RobolectricHost.offMainThread(pinpad::open));
    }

    @Test
    public void pinBlockUnderMasterAndWorkingKeyIsIso0OfTheTypedPin() throws Exception {
        PinpadOutput out = pin("101", "1234E");
        assertEquals(0, out.getResultCode());
        // 16 hex digits of PIN block followed by a 20-character field that is all zeros for a
        // master-key command.
        assertEquals(36, out.getOutput().length());
        assertTrue(out.getOutput().endsWith("00000000000000000000"));
        // The working key is found by decrypting WK under MASTER_PIN, and then the first 8 bytes
        // of the output are decrypted under that key.
        byte[] block = des(Cipher.DECRYPT_MODE, workingKey(MASTER_PIN),
                BytesUtil.hexString2Bytes(out.getOutput().substring(0, 16)));
        // PIN field 041234FFFFFFFFFF xor PAN field 0000111111111111.
        assertEquals("041225EEEEEEEEEE", BytesUtil.bytes2HexString(block));
        // The fixture records onShowPinEntry's first argument, which here carries the padded
        // prompt.
        assertTrue(shown.contains("pin:" + String.format("%-32s", "ENTER PIN:")));
    }

    @Test
    public void dukptPinBlockCarriesAnAdvancingKsn() throws Exception {
        String first = pin("301", "1234E").getOutput();
        String second = pin("301", "1234E").getOutput();
        // The 20 characters after the block end in a counter that goes from 00001 to 00002, so
        // each DUKPT PIN entry moves the counter by one; the changed key also changes the block.
        assertEquals("FFFF9876543210E00001", first.substring(16));
        assertEquals("FFFF9876543210E00002", second.substring(16));
        assertNotEquals(first.substring(0, 16), second.substring(0, 16));
    }

    @Test
    public void pinEntryCancelledAbortedOrEmpty() throws Exception {
        assertEquals(13, pin("101", "12C").getResultCode());

        // This message has a minimum of 00 and a blank prompt, so confirming with nothing typed is
        // accepted and gives a 36-character output of zeros.
        assertEquals(0, pinpad.getPIN("101" + WK + PAN + "10012" + String.format("%-32s", ""), outputs::add));
        terminal.press("E");
        assertEquals("0000000000000000" + "00000000000000000000", output(1).getOutput());

        assertEquals(0, pinpad.getPIN("101" + WK + PAN + MSG, outputs::add));
        // Aborting a running entry calls onAbort and delivers code 13 to the handler.
        pinpad.abort();
        assertTrue(shown.contains("abort"));
        assertEquals(13, output(2).getResultCode());
    }

    @Test
    public void secondPinEntryIsRefusedAndTheRunningOneStillAborts() throws Exception {
        // Both calls return 0. The refusal of the second call arrives as the first output, with
        // code 38, and the first entry keeps running until it is aborted.
        assertEquals(0, pinpad.getPIN("101" + WK + PAN + MSG, outputs::add));
        assertEquals(0, pinpad.getPIN("101" + WK + PAN + MSG, outputs::add));
        assertEquals(38, output(0).getResultCode());
        pinpad.abort();
        assertTrue(shown.contains("abort"));
        assertEquals(13, output(1).getResultCode());
    }

    @Test
    public void keyIndexWithNoKey() throws Exception {
        // Key index 09 has no loaded key, and the PIN, encrypt and DUKPT commands all return 42.
        assertEquals(42, pinpad.getPIN("109" + WK + PAN + MSG, outputs::add));
        assertEquals(42, pinpad.encryptBuffer("109" + WK + "0123456789ABCDEF").getResultCode());
        assertEquals(42, pinpad.getDUKPT("309").getResultCode());
    }

    @Test
    public void encryptBufferAndKeyData() throws Exception {
        // Data under master key 01 uses the working key from MASTER_DATA, not from MASTER_PIN, and
        // the output is the plain ECB ciphertext in hex.
        PinpadOutput enb = pinpad.encryptBuffer("101" + WK + "0123456789ABCDEF");
        assertEquals(BytesUtil.bytes2HexString(des(Cipher.ENCRYPT_MODE, workingKey(MASTER_DATA),
                BytesUtil.hexString2Bytes("0123456789ABCDEF"))), enb.getOutput());

        // After the key, "0" and a three-digit byte count of 016 introduce 16 data bytes. The
        // output is the 20-character KSN, the count 016 and 32 hex digits of ciphertext, which is
        // 55 characters.
        PinpadOutput dukpt = pinpad.encryptBuffer("301" + WK + "0016" + "0123456789ABCDEF0123456789ABCDEF");
        assertEquals("FFFF9876543210E00001016", dukpt.getOutput().substring(0, 23));
        assertEquals(55, dukpt.getOutput().length());

        // Check value: the first 6 hex digits of 8 zero bytes encrypted under MASTER_PIN. The 101
        // form returns it after 14 zeros, which makes 20 characters, and the 301 form returns the
        // KSN of Samples.
        String kcv = BytesUtil.bytes2HexString(des(Cipher.ENCRYPT_MODE, MASTER_PIN, new byte[8])).substring(0, 6);
        assertEquals("00000000000000" + kcv, pinpad.getDUKPT("101").getOutput());
        assertEquals(KSN, pinpad.getDUKPT("301").getOutput());
    }

    @Test
    public void deviceAndAcquirerInfo() {
        PinpadOutput info = pinpad.getInfo("00");
        // Device info is a fixed 100 characters, and each acquirer record 01 to 09 is 42
        // characters; a one-character or non-numeric index returns 11.
        assertEquals(100, info.getOutput().length());
        assertTrue(info.getOutput().startsWith("INGENICO            STAND-IN"));
        for (int acquirer = 1; acquirer <= 9; acquirer++) {
            assertEquals(42, pinpad.getInfo("0" + acquirer).getOutput().length());
        }
        assertTrue(pinpad.getInfo("03").getOutput().startsWith(" EMV "));
        assertEquals(11, pinpad.getInfo("1").getResultCode());
        assertEquals(11, pinpad.getInfo("AB").getResultCode());
    }

    @Test
    public void defineWorkingKeyForPans() throws Exception {
        // In the mode 2 form, the pinpad returns a 16-byte key encrypted under the caller's RSA
        // public key, which the test proves by decrypting it with the private key.
        assertEquals(0, pinpad.defineWKPAN("1101" + WK).getResultCode());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair rsa = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        // The 1024-bit modulus becomes exactly 256 hex digits, and an exponent of 65537 becomes
        // 010001.
        String modulus = String.format("%0256X", pub.getModulus());
        String exponent = String.format("%06X", pub.getPublicExponent());
        PinpadOutput online = pinpad.defineWKPAN("2" + modulus + exponent);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertEquals(16, cipher.doFinal(BytesUtil.hexString2Bytes(online.getOutput())).length);
    }

    @Test
    public void displayAndParameters() {
        // display breaks the text into 16-character rows joined by a newline; displayEx drops the
        // three leading digits and shows the rest with output 0.
        assertEquals(0, pinpad.display("PLEASE WAIT...  CARD READ"));
        assertEquals(0, pinpad.displayEx("000INSERT CARD"));
        assertEquals("[0:PLEASE WAIT...  \nCARD READ, 0:INSERT CARD]", shown.toString());
        assertEquals(0, pinpad.setParameter(Pinpad.PARAM_BYPASS_ALLOWED, true));
        assertTrue(pinpad.getParameterBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false));
    }
}
