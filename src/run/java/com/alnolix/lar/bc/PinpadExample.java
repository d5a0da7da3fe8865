/*
 * Drives the whole pinpad API once, in the order an app would. It installs the device service,
 * loads keys, builds and opens the pinpad, then runs information, crypto, PIN, display, table,
 * card and key-definition commands, and closes it, printing every result code. Commands that
 * answer later take a callback: GPN results go straight to print, while card jobs go to handle,
 * which also appends to outputs so await can wait for a running total of late outputs. The class
 * itself is the PinpadCallbacks given to build, logging each prompt and answering menus with no
 * person involved.
 */
package com.alnolix.lar.bc;

import com.alnolix.lar.RobolectricHost;
import com.brirara.apiservice.Terminal;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of the library: builds the pinpad as an app does, opens it, runs each
 * command and prints its result, then closes it. The terminal is the stand-in device service;
 * this run loads its keys and acts as the person at it. Run it with
 * {@code mvn -B test -Dtest=PinpadExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadExample implements PinpadCallbacks {

    private Pinpad pinpad;
    /**
     * A thread-safe list, since callbacks can add to it from another thread while await reads its
     * size on the main thread.
     */
    private final List<PinpadOutput> outputs = new CopyOnWriteArrayList<>();

    private static void print(PinpadOutput out) {
        System.out.println(out.getCommand() + "(" + out.getResultCode() + ") " + out.getOutput());
    }

    /**
     * Handler of the commands that answer later: prints the output and keeps it.
     */
    private void handle(PinpadOutput out) {
        print(out);
        outputs.add(out);
    }

    /**
     * Waits for the output that the command before it will hand on.
     */
    private void await(int count) throws Exception {
        // count is a running total over the whole run, not per command: the run expects each
        // handled card job to add one entry, so the calls wait for 1, 2, 3 and so on up to 8.
        RobolectricHost.idleUntil(() -> outputs.size() >= count);
    }

    private static void print(String command, int rc) {
        System.out.println(command + "(" + rc + ")");
    }

    @Test
    public void run() throws Exception {
        Terminal terminal = RobolectricHost.installDeviceService();
        Samples.loadKeys(terminal);

        Map<String, Object> params = new HashMap<>();
        params.put("context", RuntimeEnvironment.getApplication());
        params.put("region", 5);
        params.put("kap", 1);
        // Region 5 and kap 1 are the same pair as the first two arguments of every key load in
        // Samples.loadKeys.
        pinpad = Pinpad.build(params, this);
        // open waits for the service connection that the main looper delivers, so it runs through
        // offMainThread; the second call prints the code for opening a pinpad that is already
        // open.
        print("OPN", RobolectricHost.offMainThread(pinpad::open));
        print("OPN", RobolectricHost.offMainThread(pinpad::open));

        print(pinpad.getInfo("00"));
        // "0" + acquirer builds the two-digit ids 01 to 09; this holds only while acquirer stays
        // below 10.
        for (int acquirer = 1; acquirer <= 9; acquirer++) {
            print(pinpad.getInfo("0" + acquirer));
        }
        print(pinpad.getInfo("1"));

        // Working keys travel encrypted under their master key; these are 32 F's.
        String wk = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        print(pinpad.encryptBuffer("101" + wk + "0123456789ABCDEF"));
        print(pinpad.encryptBuffer("301" + wk + "2016" + "0123456789ABCDEF0123456789ABCDEF"));
        print(pinpad.getDUKPT("101"));
        print(pinpad.getDUKPT("301"));
        print(pinpad.getDUKPT("109"));

        // Two-digit length 16, the 16-digit PAN, then three spaces filling the field to 19
        // characters.
        String pan = "164111111111111111   ";
        String msg = "10412" + String.format("%-32s", "ENTER PIN:");
        // GPN results go to the static print and never to outputs, so they don't count toward
        // await; the keys are pressed only after getPIN has returned its immediate code.
        print("GPN", pinpad.getPIN("101" + wk + pan + msg, PinpadExample::print));
        terminal.press("1234E");
        print("GPN", pinpad.getPIN("301" + wk + pan + msg, PinpadExample::print));
        terminal.press("4321E");
        print("GPN", pinpad.getPIN("101" + wk + pan + msg, PinpadExample::print));
        terminal.press("12C");
        print("GPN", pinpad.getPIN("101" + wk + pan + "10012" + String.format("%-32s", "PIN OR ENTER:"),
                PinpadExample::print));
        terminal.press("E");
        print("GPN", pinpad.getPIN("101" + wk + pan + msg, PinpadExample::print));
        // This last entry gets no keys pressed and is ended by abort.
        pinpad.abort();

        print("DSP", pinpad.display("PLEASE WAIT...  CARD READ"));
        print("DEX", pinpad.displayEx("000INSERT OR SWIPE"));
        print("SET", pinpad.setParameter(Pinpad.PARAM_BYPASS_ALLOWED, true));

        // Tables of acquirer 01: a VISA AID record and a CA public key.
        print("TLI", pinpad.tableLoadInit("01" + Samples.VERSION));
        print("TLR", pinpad.tableLoadRec(Samples.records(Samples.aidRecord(1, Samples.VISA, "VISA", 1),
                Samples.capkRecord(1))));
        print("TLE", pinpad.tableLoadEnd());
        print(pinpad.getTimeStamp("01"));

        // A swipe, then a chip card (online PIN, host approves), then a contactless tap.
        print("GCR", pinpad.getCard(Samples.getCard(1500, Samples.VERSION), this::handle));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        await(1);

        print("GCR", pinpad.getCard(Samples.getCard(1500, Samples.VERSION), this::handle));
        terminal.insert(Samples.chipCard(2));
        await(2);
        print("GOC", pinpad.goOnChip(Samples.goOnChip(1500), this::handle));
        terminal.press("1234E");
        await(3);
        // finishChip answers at once with its output, unlike getCard and goOnChip, so it needs no
        // await.
        print(pinpad.finishChip(Samples.finishChip(true)));
        // removeCard's output comes only after terminal.remove, which is why await(4) follows the
        // removal.
        print("RMC", pinpad.removeCard("REMOVE CARD", this::handle));
        terminal.remove();
        await(4);

        print("GCR", pinpad.getCard(Samples.getCard(1500, Samples.VERSION), this::handle));
        terminal.tap(Samples.clessCard());
        await(5);
        print("GOC", pinpad.goOnChip(Samples.goOnChip(1500), this::handle));
        terminal.press("1234E");
        await(6);
        print(pinpad.finishChip(Samples.finishChip(false)));

        // Card events, then the same swipe with PANs masked after DWK.
        print("CKE", pinpad.checkEvent("0100", this::handle));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        await(7);
        // DWK online: a 1024-bit RSA public key of the acquirer (here made on the spot).
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit modulus is 128 bytes, exactly the 256 hex digits of %0256X. The exponent this
        // generator normally picks is 65537, which %06X writes as 010001.
        rsa.initialize(1024);
        RSAPublicKey acquirerKey = (RSAPublicKey) rsa.generateKeyPair().getPublic();
        print(pinpad.defineWKPAN(String.format("2%0256X%06X", acquirerKey.getModulus(),
                acquirerKey.getPublicExponent())));
        print(pinpad.defineWKPAN("1101" + wk));
        // This CKE swipe comes after both DWK calls; it is the one whose PANs come back masked.
        print("CKE", pinpad.checkEvent("0100", this::handle));
        terminal.swipe(Samples.TRACK1, Samples.TRACK2, null);
        await(8);
        // close is also called twice, printing the code for closing a pinpad that is already
        // closed.
        print("CLO", pinpad.close());
        print("CLO", pinpad.close());
    }

    @Override
    public void onAbort() {
        System.out.println("onAbort");
    }

    @Override
    public int onShowMessage(int output, String text) {
        System.out.println("onShowMessage(" + output + ") " + text);
        return 0;
    }

    @Override
    public int onShowPinEntry(String pan, long amount, int retTry) {
        System.out.println("onShowPinEntry " + pan);
        return 0;
    }

    @Override
    public void onShowMenu(int output, String text, String[] lines, MenuResult result) {
        System.out.println("onShowMenu " + String.join(" | ", lines));
        // Every menu is answered at once with setResult(0, 0), so menus never stall the run.
        result.setResult(0, 0);
    }
}
