/*
 * Stand-in of the terminal's device service (a device that is not available here): a chip or
 * contactless card as a run describes it.
 */
package com.brirara.apiservice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A card the run inserts into the contact reader or taps on the contactless one. It holds what
 * the card answers the kernel: its applications, its data objects, its CVM, its offline PIN with
 * the try counter, the cryptogram it generates and, for contactless, its flow type.
 * <pre>
 * new Card().app("A0000000041010", "MASTERCARD", 1).kernel(2)
 *         .tag("5A", "5413330089010012").text("5F20", "CARDHOLDER/TEST")
 *         .cvm(1).pin("1234", 3).cryptogram(Card.ARQC).caKey(0xF1);
 * </pre>
 */
public class Card {

    /**
     * Cryptogram types the card answers: AAC (decline), TC (approve offline), ARQC (go online;
     * the card then answers TC when the host approves and AAC otherwise).
     */
    public static final int AAC = 0;
    public static final int TC = 1;
    public static final int ARQC = 2;

    /**
     * One application of the card.
     */
    static class App {
        final byte[] aid;
        final String label;
        final int priority;
        int kernelId;

        App(byte[] aid, String label, int priority) {
            this.aid = aid;
            this.label = label;
            this.priority = priority;
        }
    }

    final List<App> apps = new ArrayList<>();
    /**
     * Data objects, tag → value, both in upper-case hex.
     */
    final Map<String, String> data = new HashMap<>();
    byte cvm;
    int cryptogram;
    int flowType;
    int caKeyIndex;
    /**
     * Set by verifyPin when the PIN presented was right; the kernel clears it before each
     * verification.
     */
    volatile boolean pinVerified;
    private String pin;
    private int pinTries;

    /**
     * Adds an application: its AID in hex, its label (null for none) and its priority (APID).
     */
    public Card app(String aid, String label, int priority) {
        apps.add(new App(hex(aid), label, priority));
        return this;
    }

    /**
     * Sets the contactless kernel id of the last application added (e.g. 2, 3, 4, 6).
     */
    public Card kernel(int kernelId) {
        apps.get(apps.size() - 1).kernelId = kernelId;
        return this;
    }

    /**
     * Sets a data object, its value in hex.
     */
    public Card tag(String tag, String hex) {
        data.put(tag.toUpperCase(Locale.ROOT), hex.toUpperCase(Locale.ROOT));
        return this;
    }

    /**
     * Sets a data object holding text (e.g. 5F20, 50, 56), encoded as ASCII.
     */
    public Card text(String tag, String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            hex.append(String.format("%02X", b));
        }
        return tag(tag, hex.toString());
    }

    /**
     * Sets the CVM the card asks for, as the kernel codes it: 0 none, 1 offline PIN, 2 online
     * PIN, 3 signature, 4 online PIN and signature, 5 and 6 contactless device verifications.
     */
    public Card cvm(int cvm) {
        this.cvm = (byte) cvm;
        return this;
    }

    /**
     * Sets the offline PIN and the PIN try counter.
     */
    public Card pin(String pin, int tries) {
        this.pin = pin;
        this.pinTries = tries;
        return this;
    }

    /**
     * Sets the cryptogram the card answers: AAC, TC or ARQC.
     */
    public Card cryptogram(int type) {
        this.cryptogram = type;
        return this;
    }

    /**
     * Sets the contactless flow type: 33, 49, 66 chip, 19, 20, 50 mag-stripe.
     */
    public Card flow(int flowType) {
        this.flowType = flowType;
        return this;
    }

    /**
     * Sets the index of the CA public key that certifies the card.
     */
    public Card caKey(int index) {
        this.caKeyIndex = index;
        return this;
    }

    /**
     * Presents an offline PIN to the card, as the PIN pad does. A wrong PIN counts a try down; once
     * the counter is 0 the PIN is blocked and no PIN is accepted.
     *
     * @return true when the PIN is right
     */
    public synchronized boolean verifyPin(String pin) {
        if (pinTries == 0) {
            return false;
        }
        if (pin != null && pin.equals(this.pin)) {
            pinVerified = true;
            return true;
        }
        pinTries--;
        return false;
    }

    /**
     * The PIN tries left.
     */
    public synchronized int pinTries() {
        return pinTries;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
