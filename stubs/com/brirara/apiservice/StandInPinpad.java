/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.Bundle;
import android.os.RemoteException;
import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.brirara.apiservice.aidl.pinpad.DESMode;
import com.brirara.apiservice.aidl.pinpad.OnPinEntryListener;
import com.brirara.apiservice.aidl.pinpad.PinpadError;
import com.brirara.apiservice.aidl.pinpad.UPinpad;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN pad of one key area and key set: 0 holds master keys and the working keys loaded under
 * them, 1 holds DUKPT keys (ANSI X9.24-1 TDES DUKPT: initial key and KSN, a 21-bit counter that
 * advances at each use). DES and 3DES are computed with javax.crypto; a 16-byte key is used as
 * 3DES with K1 K2 K1, an 8-byte key as DES. PIN entries run on the terminal's {@link Keypad}.
 */
class StandInPinpad extends UPinpad.Stub {

    private static final long COUNTER = 0x1FFFFFL;
    private static final byte[] NRKGP_MASK = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

    /**
     * A DUKPT key: its initial key (IPEK) and the KSN of its last use.
     */
    private static class Dukpt {
        final byte[] initialKey;
        final byte[] ksn;

        Dukpt(byte[] initialKey, byte[] ksn) {
            this.initialKey = initialKey.clone();
            this.ksn = ksn.clone();
        }
    }

    private final Terminal terminal;
    private final int keySystem;
    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private final Map<Integer, byte[]> workingKeys = new HashMap<>();
    private final Map<Integer, Dukpt> dukptKeys = new HashMap<>();
    private char algorithm = 'T';
    private int lastError;

    /**
     * The PIN of the last entry confirmed offline (null for no PIN), kept for verifyOfflinePin.
     */
    String offlinePin;

    StandInPinpad(Terminal terminal, int keySystem) {
        this.terminal = terminal;
        this.keySystem = keySystem;
    }

    @Override
    public synchronized void setKeyAlgorithm(char algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public synchronized byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) {
        byte[] key = workingKeys.get(keyId);
        if (key == null) {
            return fail(PinpadError.ERROR_NO_SUCH_KEY);
        }
        try {
            return des(mode.direction == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, algorithmKey(key),
                    mode.chaining == 1, iv, data);
        } catch (GeneralSecurityException e) {
            return fail(PinpadError.ERROR_INVALID_ARGUMENT);
        }
    }

    @Override
    public synchronized int getLastError() {
        return lastError;
    }

    @Override
    public synchronized boolean isKeyExist(int keyId) {
        return keySystem == 0 ? masterKeys.containsKey(keyId) : dukptKeys.containsKey(keyId);
    }

    @Override
    public synchronized boolean loadWorkKey(int mkId, int wkId, byte[] key) {
        byte[] mk = masterKeys.get(mkId);
        if (mk == null) {
            lastError = PinpadError.ERROR_NO_SUCH_KEY;
            return false;
        }
        try {
            workingKeys.put(wkId, des(Cipher.DECRYPT_MODE, algorithmKey(mk), false, null, key));
            return true;
        } catch (GeneralSecurityException e) {
            lastError = PinpadError.ERROR_INVALID_ARGUMENT;
            return false;
        }
    }

    @Override
    public synchronized byte[] calculateKCV(int keyId) {
        byte[] mk = masterKeys.get(keyId);
        if (mk == null) {
            return fail(PinpadError.ERROR_NO_SUCH_KEY);
        }
        try {
            return Arrays.copyOf(des(Cipher.ENCRYPT_MODE, mk, false, null, new byte[8]), 3);
        } catch (GeneralSecurityException e) {
            return fail(PinpadError.ERROR_INVALID_ARGUMENT);
        }
    }

    @Override
    public synchronized byte[] calculateDukptDes(int keyId, byte[] data) {
        return dukpt(keyId, DATA_VARIANT, data);
    }

    @Override
    public synchronized byte[] getDukptKsn(int keyId) {
        Dukpt dukpt = dukptKeys.get(keyId);
        if (dukpt == null) {
            return fail(PinpadError.ERROR_NO_SUCH_KEY);
        }
        return dukpt.ksn.clone();
    }

    /**
     * Registers the entry with the terminal's keypad, which first feeds it the keys already
     * pressed; onError(ERROR_BUSY) when another entry is in progress.
     */
    @Override
    public void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) throws RemoteException {
        Keypad.Entry entry = new Keypad.Entry(this, keyId, param.getString("pan", ""), param.getInt("minLen"),
                param.getInt("maxLen", 12), param.getBoolean("bypass"), param.getBoolean("offline"), listener);
        if (!terminal.keypad.start(entry)) {
            listener.onError(PinpadError.ERROR_BUSY);
        }
    }

    @Override
    public void stopPinEntry() throws RemoteException {
        terminal.keypad.stop();
    }

    /**
     * Presents the PIN of the last offline entry to the card in the contact reader, which counts
     * down its tries on a wrong one. False with no card or no PIN.
     */
    @Override
    public boolean verifyOfflinePin(int curTryCnts, byte[] modulus, CAPublicKey icMod, OfflinePinVerifyResult result) {
        Card card = terminal.insertedCard();
        return card != null && offlinePin != null && card.verifyPin(offlinePin);
    }

    synchronized void loadMasterKey(int id, byte[] key) {
        masterKeys.put(id, key.clone());
    }

    synchronized void loadDukptKey(int id, byte[] initialKey, byte[] ksn) {
        dukptKeys.put(id, new Dukpt(initialKey, ksn));
    }

    /**
     * Ends entry with the PIN typed, or null for no PIN: offline the PIN stays here; online the
     * listener gets the ISO 9564 format 0 block of the PIN and the entry's PAN, encrypted under
     * working key keyId (key set 0) or the PIN variant of the next DUKPT key keyId (key set 1).
     */
    void confirm(Keypad.Entry entry, String pin) throws RemoteException {
        if (entry.offline) {
            offlinePin = pin;
            entry.listener.onConfirm(null, pin == null);
            return;
        }
        if (pin == null) {
            entry.listener.onConfirm(null, true);
            return;
        }
        byte[] block;
        int error;
        synchronized (this) {
            block = pinBlock(entry.keyId, pin, entry.pan);
            error = lastError;
        }
        if (block == null) {
            entry.listener.onError(error);
        } else {
            entry.listener.onConfirm(block, false);
        }
    }

    private byte[] pinBlock(int keyId, String pin, String pan) {
        String digits = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        digits = "000000000000" + digits;
        byte[] panField = hex("0000" + digits.substring(digits.length() - 12));
        byte[] block = hex(String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(pin.length() + 2));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        if (keySystem == 1) {
            return dukpt(keyId, PIN_VARIANT, block);
        }
        byte[] wk = workingKeys.get(keyId);
        if (wk == null) {
            return fail(PinpadError.ERROR_NO_SUCH_KEY);
        }
        try {
            return des(Cipher.ENCRYPT_MODE, algorithmKey(wk), false, null, block);
        } catch (GeneralSecurityException e) {
            return fail(PinpadError.ERROR_INVALID_ARGUMENT);
        }
    }

    /**
     * Advances the counter of DUKPT key keyId past counters with more than 10 one-bits, derives the
     * key of the new KSN and encrypts data (3DES ECB) under its variant.
     */
    private byte[] dukpt(int keyId, byte[] variant, byte[] data) {
        Dukpt dukpt = dukptKeys.get(keyId);
        if (dukpt == null) {
            return fail(PinpadError.ERROR_NO_SUCH_KEY);
        }
        ByteBuffer ksn = ByteBuffer.wrap(dukpt.ksn);
        long register = ksn.getLong(2); // the rightmost 8 bytes of the KSN
        long counter = (register & COUNTER) + 1;
        while (Long.bitCount(counter) > 10) {
            counter++;
        }
        if (counter > COUNTER) {
            return fail(PinpadError.ERROR_DUKPT_COUNTER_OVERFLOW);
        }
        register = (register & ~COUNTER) | counter;
        ksn.putLong(2, register);
        try {
            // Future key: from the initial key, one non-reversible step for each counter bit set,
            // the highest first, with the KSN register holding the bits set so far.
            byte[] key = dukpt.initialKey;
            long bits = register & ~COUNTER;
            for (long bit = 1L << 20; bit != 0; bit >>= 1) {
                if ((counter & bit) != 0) {
                    bits |= bit;
                    key = nonReversible(key, ByteBuffer.allocate(8).putLong(bits).array());
                }
            }
            return des(Cipher.ENCRYPT_MODE, xor(key, variant), false, null, data);
        } catch (GeneralSecurityException e) {
            return fail(PinpadError.ERROR_INVALID_ARGUMENT);
        }
    }

    /**
     * The non-reversible key generation process of X9.24-1: the new right half from the key, the
     * new left half from the key XOR C0C0C0C000000000C0C0C0C000000000.
     */
    private static byte[] nonReversible(byte[] key, byte[] register) throws GeneralSecurityException {
        byte[] right = nonReversibleHalf(key, register);
        byte[] left = nonReversibleHalf(xor(key, NRKGP_MASK), register);
        byte[] result = Arrays.copyOf(left, 16);
        System.arraycopy(right, 0, result, 8, 8);
        return result;
    }

    private static byte[] nonReversibleHalf(byte[] key, byte[] register) throws GeneralSecurityException {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), false, null, xor(register, right)), right);
    }

    /**
     * The key as setKeyAlgorithm selects: single DES uses the first 8 bytes.
     */
    private byte[] algorithmKey(byte[] key) {
        return algorithm == 'D' ? Arrays.copyOf(key, 8) : key;
    }

    private byte[] fail(int error) {
        lastError = error;
        return null;
    }

    /**
     * DES (8-byte key) or 3DES (16 bytes as K1 K2 K1, or 24 bytes), ECB or CBC (iv, or zeros), no
     * padding.
     */
    private static byte[] des(int direction, byte[] key, boolean cbc, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        String name = key.length == 8 ? "DES" : "DESede";
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(name + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
        if (cbc) {
            cipher.init(direction, new SecretKeySpec(key, name), new IvParameterSpec(iv != null ? iv : new byte[8]));
        } else {
            cipher.init(direction, new SecretKeySpec(key, name));
        }
        return cipher.doFinal(data);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    private static byte[] hex(String s) {
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
