/*
 * Before each test, builds a pinpad through Pinpad.build on a Robolectric-hosted terminal that has
 * the Samples keys loaded, opens it, and closes it after the test. The fixture is itself the
 * PinpadCallbacks, so every message, PIN prompt, menu and abort the pinpad raises is recorded in
 * shown. Tests pass outputs::add as the result handler and wait for results with output(n). The
 * des and workingKey helpers compute in the JVM what the pinpad should produce, so subclasses can
 * check its ciphertexts on their own.
 */
package com.alnolix.lar.bc.apos;

import com.alnolix.lar.RobolectricHost;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.Samples;
import com.alnolix.lar.larlib.BytesUtil;
import com.brirara.apiservice.Terminal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * An open pinpad on the stand-in terminal, built as the app builds it, with the keys of Samples
 * loaded.
 */
public abstract class PinpadFixture implements PinpadCallbacks {

    /**
     * Copies of the Samples values, so that tests in this package can use them without
     * qualification.
     */
    static final String MASTER_PIN = Samples.MASTER_PIN;
    static final String MASTER_DATA = Samples.MASTER_DATA;
    static final String KSN = Samples.KSN;
    /** A working key as GPN, ENB and GOC carry it, encrypted under the master key. */
    static final String WK = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

    protected Terminal terminal;
    protected Pinpad pinpad;
    /**
     * Filled in openPinpad before Pinpad.build reads it; tests must not depend on keys being added
     * later.
     */
    protected final Map<String, Object> params = new HashMap<>();
    /** Outputs handed to handlers, and the callbacks seen, in order. */
    protected final List<PinpadOutput> outputs = new CopyOnWriteArrayList<>();
    protected final List<String> shown = new CopyOnWriteArrayList<>();

    @Before
    public void openPinpad() throws Exception {
        // The device service must be installed and the keys loaded before build and open, because
        // the pinpad opens against this terminal.
        terminal = RobolectricHost.installDeviceService();
        Samples.loadKeys(terminal);
        params.put("context", RuntimeEnvironment.getApplication());
        params.put("region", 5);
        params.put("kap", 1);
        pinpad = Pinpad.build(params, this);
        // open runs off the main thread through RobolectricHost; any nonzero code fails setup, so
        // every test starts with an open pinpad.
        if (RobolectricHost.offMainThread(pinpad::open) != 0) {
            throw new IllegalStateException("open");
        }
    }

    @After
    public void closePinpad() {
        pinpad.close();
    }

    /** Waits (idling the main looper) for the n-th output. */
    protected PinpadOutput output(int n) throws Exception {
        // Indexes start at 0, so output(0) waits until at least one output has arrived and then
        // returns that first output.
        RobolectricHost.idleUntil(() -> outputs.size() > n);
        return outputs.get(n);
    }

    /** 3DES (or DES for an 8-byte key) of data under key, ECB. */
    static byte[] des(int mode, String key, byte[] data) throws Exception {
        byte[] k = BytesUtil.hexString2Bytes(key);
        Cipher cipher = Cipher.getInstance(k.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
        // A 16-byte key is stretched to 24 bytes by appending its first 8 bytes (the first 16 hex
        // digits), which gives K1K2K1 DESede; a 24-byte key is used as it is. NoPadding requires
        // data whose length is a multiple of 8 bytes.
        cipher.init(mode, new SecretKeySpec(k.length == 16 ? BytesUtil.hexString2Bytes(key + key.substring(0, 16)) : k,
                k.length == 8 ? "DES" : "DESede"));
        return cipher.doFinal(data);
    }

    /** The working key that WK carries under the given master key. */
    static String workingKey(String master) throws Exception {
        // WK holds 16 bytes, so this decrypts two ECB blocks and returns the 32-hex-digit key that
        // the pinpad should derive under the same master key.
        return BytesUtil.bytes2HexString(des(Cipher.DECRYPT_MODE, master, BytesUtil.hexString2Bytes(WK)));
    }

    @Override
    public void onAbort() {
        shown.add("abort");
    }

    @Override
    public int onShowMessage(int output, String text) {
        // Recorded as output, a colon, then the text, for example "0:INSERT CARD".
        shown.add(output + ":" + text);
        return 0;
    }

    @Override
    public int onShowPinEntry(String pan, long amount, int retTry) {
        shown.add("pin:" + pan);
        return 0;
    }

    @Override
    public void onShowMenu(int output, String text, String[] lines, MenuResult result) {
        shown.add("menu:" + String.join("|", lines));
        // Always answers with the index of the last line, for example 2 when three lines are
        // offered.
        result.setResult(0, lines.length - 1);
    }
}
