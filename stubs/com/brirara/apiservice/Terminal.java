/*
 * Stand-in of the terminal's device service (a device that is not available here): the terminal
 * itself, on which a run acts as the person at it.
 */
package com.brirara.apiservice;

import android.os.RemoteException;

import com.brirara.apiservice.aidl.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One terminal: its key areas with the keys loaded at manufacture, its keypad, readers and EMV
 * kernel. A run loads keys, presses keys and presents cards here.
 */
public class Terminal {

    /**
     * Version reported for every system module, the EMV kernel among them.
     */
    static final String VERSION = "EMV 1.0.0";

    final DeviceInfo deviceInfo = new DeviceInfo();
    final Keypad keypad = new Keypad();
    final StandInMagReader magReader = new StandInMagReader();
    final StandInICReader icReader = new StandInICReader();
    final StandInRFReader rfReader = new StandInRFReader();
    final StandInEMV emv = new StandInEMV(this);
    private final Map<String, StandInPinpad> pinpads = new HashMap<>();

    public Terminal() {
        deviceInfo.setModel("STAND-IN");
        deviceInfo.setSerialNo("00000001");
        deviceInfo.setFirmwareVersion("1.0.0");
    }

    /**
     * The PIN pad of key area (region, kap) and key set keySystem: 0 master/session keys, 1 DUKPT.
     */
    synchronized StandInPinpad pinpad(int region, int kap, int keySystem) {
        String area = region + ":" + kap + ":" + keySystem;
        StandInPinpad pinpad = pinpads.get(area);
        if (pinpad == null) {
            pinpad = new StandInPinpad(this, keySystem);
            pinpads.put(area, pinpad);
        }
        return pinpad;
    }

    /**
     * Injects master key id (8 bytes for DES, 16 for 3DES) into key area (region, kap).
     */
    public void loadMasterKey(int region, int kap, int id, byte[] key) {
        pinpad(region, kap, 0).loadMasterKey(id, key);
    }

    /**
     * Injects DUKPT key id, its initial key and initial KSN (10 bytes), into key area (region, kap).
     */
    public void loadDukptKey(int region, int kap, int id, byte[] initialKey, byte[] ksn) {
        pinpad(region, kap, 1).loadDukptKey(id, initialKey, ksn);
    }

    /**
     * Presses keys on the PIN keypad: digits, 'E' enter, 'C' cancel. Keys pressed while no PIN
     * entry runs wait for the next one.
     */
    public void press(String keys) {
        keypad.press(keys);
    }

    /**
     * Swipes a card through the magnetic reader; a track may be null. A swipe made while no
     * search runs waits for the next one.
     */
    public void swipe(String track1, String track2, String track3) {
        magReader.swipe(track1, track2, track3);
    }

    /**
     * Inserts a card into the contact reader, where it stays until {@link #remove()}.
     */
    public void insert(Card card) {
        icReader.insert(card);
        emv.cardEvent();
    }

    /**
     * Removes the card from the contact reader.
     */
    public void remove() {
        icReader.remove();
    }

    /**
     * Taps a card on the contactless reader. It is read by the search running, of the reader or of
     * the EMV kernel, or else by the next one.
     */
    public void tap(Card card) {
        rfReader.tap(card);
        emv.cardEvent();
    }

    /**
     * The card in the contact reader, null when none: the PIN pad presents an offline PIN to it
     * through {@link Card#verifyPin(String)}.
     */
    Card insertedCard() {
        return icReader.card();
    }

    /**
     * Ends a PIN entry in progress, as the EMV kernel does when its process is stopped: the
     * entry's listener must hear of it (onCancel), since a kernel callback may wait for it.
     * Called also when no entry runs, and from inside the listener's own callbacks.
     */
    void cancelPinEntry() {
        try {
            keypad.stop();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
