/*
 * Drives PIN entry and key operations on one UPinpad service. init() resolves a key through
 * KeyMapper, and only on success records the pinpad, key id and method. encrypt(), ksn(), kcv(),
 * verify() and the PIN entry starters then use that selection, so init() must succeed before any
 * of them; pinpad stays null until then. A PIN entry runs asynchronously: start() hands a
 * PinFacade to the pinpad as its listener. The facade fills its output fields, forwards each event
 * and calls end() to clear the entry field when the entry finishes. abort() stops the running
 * entry, and either enableSecure() form replaces the SecureMode that secure() masks text with.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.apos.pinpad.KeyMapper;
import com.alnolix.lar.bc.apos.pinpad.SecureMode;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.brirara.apiservice.aidl.pinpad.DESMode;
import com.brirara.apiservice.aidl.pinpad.OnPinEntryListener;
import com.brirara.apiservice.aidl.pinpad.UPinpad;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PIN entry and cryptography on the terminal's pinpad. init() selects the key that the following
 * calls use: KeyMapper tells which key area and key id a key index and method name, where the
 * method is one of KeyMapper.DES_MKSK, TDES_MKSK, DES_DUKPT and TDES_DUKPT.
 */
class APOSPinpadController implements Abortable {

    private static final Logger LOG = LoggerFactory.getLogger(APOSPinpadController.class);

    /**
     * PIN lengths a card PIN entry accepts (ISO 9564).
     */
    private static final int CARD_PIN_MIN = 4;
    private static final int CARD_PIN_MAX = 12;

    private final KeyMapper km;
    private final PinpadCallbacks callbacks;

    /**
     * Set together with keyId and method by a successful init(); a failing init() keeps the
     * earlier selection.
     */
    private UPinpad pinpad;
    /**
     * After a master/session load this holds the working key slot, not the master key id.
     */
    private int keyId;
    private int method;
    /**
     * NOTHING until defineWKPAN loads a key for masking PANs.
     */
    private SecureMode secure = SecureMode.NOTHING;
    /**
     * The PIN entry in progress, null when none.
     */
    private PinFacade entry;

    APOSPinpadController(KeyMapper km, PinpadCallbacks callbacks) {
        this.km = km;
        this.callbacks = callbacks;
    }

    /**
     * Selects the DUKPT paths in init(), encrypt() and ksn(); every other method takes the
     * master/session path.
     */
    private static boolean isDukpt(int method) {
        return method == KeyMapper.DES_DUKPT || method == KeyMapper.TDES_DUKPT;
    }

    /**
     * Selects key index keyIndex of the given usage (KeyMapper.TYPE_PIN or TYPE_DATA) and method.
     * For master/session keys a given key is the working key encrypted under that master key, and
     * it is loaded into the usage's working key slot; without one, the master key itself is
     * selected. Returns 0, 11 for an unknown method, or 42 when there is no such key.
     */
    int init(int usage, int keyIndex, int type, byte[] key) {
        // Rejects a method outside the range DES_MKSK to TDES_DUKPT before any lookup, so nothing
        // is selected.
        if (type < KeyMapper.DES_MKSK || type > KeyMapper.TDES_DUKPT) {
            return Pinpad.PP_INVPARM;
        }
        UPinpad pp = km.pinpad(keyIndex, usage, type);
        int id = km.key(keyIndex, usage, type);
        // A missing pinpad or a negative id means KeyMapper has no such key; the earlier selection
        // stays.
        if (pp == null || id < 0) {
            return Pinpad.PP_ERRPIN;
        }
        try {
            // DUKPT keys and calls without a key only need the key to exist; a key passed with a
            // DUKPT method is ignored.
            if (isDukpt(type) || key == null) {
                if (!pp.isKeyExist(id)) {
                    return Pinpad.PP_ERRPIN;
                }
            } else {
                // TDES_MKSK sets algorithm 'T' and DES_MKSK sets 'D' before the working key is
                // loaded under master key id.
                pp.setKeyAlgorithm(type == KeyMapper.TDES_MKSK ? 'T' : 'D');
                int wk = km.workingKey(usage);
                if (!pp.loadWorkKey(id, wk, key)) {
                    LOG.error("init: no master key {} ({})", id, pp.getLastError());
                    return Pinpad.PP_ERRPIN;
                }
                // From here on the loaded working key slot is the key that is used, not the master
                // key.
                id = wk;
            }
        } catch (RemoteException e) {
            LOG.error("init: ", e);
            return Pinpad.PP_INTERR;
        }
        // The three fields change only here, after every check has passed, so together they always
        // describe one selection.
        pinpad = pp;
        keyId = id;
        method = type;
        return Pinpad.PP_OK;
    }

    /**
     * Encrypts data under the selected key; DUKPT keys advance their KSN.
     */
    byte[] encrypt(byte[] data) throws RemoteException {
        if (isDukpt(method)) {
            return pinpad.calculateDukptDes(keyId, data);
        }
        // Master/session path; keyId is the working key slot whenever init() loaded one.
        return pinpad.calculateDes(keyId, new DESMode((byte) 0, (byte) 0), null, data);
    }

    /**
     * The KSN of the last use of the selected DUKPT key; empty for master/session keys, which
     * have none.
     */
    byte[] ksn() throws RemoteException {
        // PinFacade.onConfirm writes this value into its ksn field, so for master/session keys
        // that field gets an empty value.
        return isDukpt(method) ? pinpad.getDukptKsn(keyId) : new byte[0];
    }

    /**
     * The check value of the selected master key.
     */
    byte[] kcv() throws RemoteException {
        // Computed for keyId, which is the working key slot when init() loaded a key, and the
        // master key only when it did not.
        return pinpad.calculateKCV(keyId);
    }

    /**
     * PIN entry for a PIN block under the selected key, with the given PIN lengths and the PAN
     * the block is built with.
     */
    boolean online(int min, int max, PinFacade facade, String pan, boolean bypassAllowed) throws RemoteException {
        return start(facade, pan, min, max, bypassAllowed, false);
    }

    boolean online(PinFacade facade, String pan, boolean bypassAllowed) throws RemoteException {
        // Card PIN entry with the fixed length range of 4 to 12.
        return start(facade, pan, CARD_PIN_MIN, CARD_PIN_MAX, bypassAllowed, false);
    }

    /**
     * PIN entry whose PIN stays in the pinpad, for the card to verify through verify().
     */
    boolean offline(PinFacade facade, boolean bypassAllowed) throws RemoteException {
        // Passes a null PAN with the offline flag set; the lengths are the card range of 4 to 12.
        return start(facade, null, CARD_PIN_MIN, CARD_PIN_MAX, bypassAllowed, true);
    }

    private boolean start(PinFacade facade, String pan, int min, int max, boolean bypass, boolean offline)
            throws RemoteException {
        // The pinpad service receives the parameters as a Bundle under these key names; pan is
        // null for offline entry.
        Bundle param = new Bundle();
        param.putString("pan", pan);
        param.putInt("minLen", min);
        param.putInt("maxLen", max);
        param.putBoolean("bypass", bypass);
        param.putBoolean("offline", offline);
        // The pinpad refuses a second entry while one runs; the running one stays the current one.
        if (entry == null) {
            entry = facade;
        }
        // The entry screen is shown before the pinpad starts, with the facade's message (null for
        // the card constructors) and its amount.
        callbacks.onShowPinEntry(facade.message, facade.amount, 0);
        // The facade becomes the pinpad's listener even while another entry is current, so its
        // events still reach it; only end() for the current entry clears the entry field.
        pinpad.startPinEntry(keyId, param, facade);
        // Whenever the method returns, it returns true; a failing start surfaces only as
        // RemoteException.
        return true;
    }

    /**
     * Presents the PIN entered offline to the card; false when the card refuses it.
     */
    boolean verify(int curTryCnts, byte[] modulus, CAPublicKey icMod, OfflinePinVerifyResult result)
            throws RemoteException {
        return pinpad.verifyOfflinePin(curTryCnts, modulus, icMod, result);
    }

    /**
     * Masks a PAN with the current secure mode. Null comes back as it is.
     */
    String secure(String s, boolean numeric) {
        return s == null ? null : secure.protect(s, numeric);
    }

    /**
     * Offline form of defineWKPAN: loads key, encrypted under master key keyIndex of the given
     * method, as the working key for PANs, which then masks them.
     */
    int enableSecure(int keyIndex, int type, byte[] key) {
        // The pinpad is looked up with the data usage, while the master key id and the working key
        // slot use the secure usage.
        UPinpad pp = km.pinpad(keyIndex, KeyMapper.TYPE_DATA, type);
        int id = km.key(keyIndex, KeyMapper.TYPE_SECURE, type);
        if (pp == null || id < 0) {
            // When no key is found, secure stays as it was.
            return Pinpad.PP_ERRPIN;
        }
        try {
            // The algorithm letter is 'T' whatever type is given.
            pp.setKeyAlgorithm('T');
            if (!pp.loadWorkKey(id, km.workingKey(KeyMapper.TYPE_SECURE), key)) {
                return Pinpad.PP_ERRPIN;
            }
        } catch (RemoteException e) {
            LOG.error("enableSecure: ", e);
            return Pinpad.PP_INTERR;
        }
        // secure changes only after the load succeeded; on any failure, PANs keep their current
        // masking.
        secure = SecureMode.build(pp);
        return Pinpad.PP_OK;
    }

    /**
     * Online form of defineWKPAN: makes a random 3DES key that then masks PANs, and returns it
     * encrypted under the RSA public key (modulus, exponent); null on failure.
     */
    byte[] enableSecure(byte[] modulus, byte[] exponent) {
        try {
            // Each call makes a fresh 16-byte key, so every successful call replaces the masking
            // key.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // BigInteger(1, ...) reads modulus and exponent as unsigned big-endian, so a leading
            // byte of 0x80 or more stays positive.
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent))));
            // PKCS#1 v1.5 padding needs at least 11 bytes beyond the 16-byte key, so a modulus
            // shorter than 27 bytes fails here and null is returned.
            byte[] wrapped = rsa.doFinal(key);
            // The mode switches only after wrapping succeeded, so a null result always leaves the
            // earlier masking in place.
            secure = SecureMode.build(key);
            return wrapped;
        } catch (Exception e) {
            LOG.error("enableSecure: ", e);
            return null;
        }
    }

    /**
     * Cancels the PIN entry in progress; true when there was one.
     */
    @Override
    public boolean abort() {
        // The entry field is not cleared here; it stays set until the facade receives its cancel,
        // error or confirm event and calls end().
        PinFacade pending = entry;
        if (pending == null) {
            return false;
        }
        try {
            pinpad.stopPinEntry();
        } catch (RemoteException e) {
            // A failed stop is only logged; the method still returns true because an entry was
            // pending.
            LOG.error("abort: ", e);
        }
        return true;
    }

    /**
     * Clears the entry in progress if it is the given one.
     */
    private void end(PinFacade facade) {
        // Compared by identity, so a late event from an older facade cannot clear a newer current
        // entry.
        if (entry == facade) {
            entry = null;
        }
    }

    /**
     * One PIN entry: fills the given output fields as the entry ends and hands each event on to
     * the listener.
     */
    static class PinFacade extends OnPinEntryListener.Stub {

        private final APOSPinpadController pin;
        private final String message;
        private final long amount;
        /**
         * Set to 1 when a PIN was entered (the GOC's online or offline PIN flag).
         */
        private final DataNumber entered;
        private final DataHex pinData;
        private final DataHex ksn;
        private final OnPinEntryListener listener;

        /**
         * Entry with a message and a PIN block output but no entered flag.
         */
        PinFacade(APOSPinpadController pin, String message, long amount, DataHex pinData, DataHex ksn,
                  OnPinEntryListener listener) {
            this(pin, message, amount, null, pinData, ksn, listener);
        }

        /**
         * Offline card entry: only the entered flag gets filled.
         */
        PinFacade(APOSPinpadController pin, long amount, DataNumber isPinOffline, OnPinEntryListener listener) {
            this(pin, null, amount, isPinOffline, null, null, listener);
        }

        /**
         * Online card entry: the flag, the PIN block and the KSN get filled.
         */
        PinFacade(APOSPinpadController pin, long amount, DataNumber isPinOnline, DataHex encPin, DataHex ksn,
                  OnPinEntryListener listener) {
            this(pin, null, amount, isPinOnline, encPin, ksn, listener);
        }

        /**
         * The constructors above always pass pinData and ksn together, and onConfirm relies on
         * that when it writes ksn after pinData.
         */
        private PinFacade(APOSPinpadController pin, String message, long amount, DataNumber entered,
                          DataHex pinData, DataHex ksn, OnPinEntryListener listener) {
            this.pin = pin;
            this.message = message;
            this.amount = amount;
            this.entered = entered;
            this.pinData = pinData;
            this.ksn = ksn;
            this.listener = listener;
        }

        @Override
        public void onInput(int len, int key) throws RemoteException {
            // Forwarded only; the entry stays current.
            listener.onInput(len, key);
        }

        @Override
        public void onError(int error) throws RemoteException {
            // end() runs before the listener, so an entry the listener starts becomes the new
            // current one.
            pin.end(this);
            listener.onError(error);
        }

        /**
         * With a PIN, data is the PIN block (null for an offline PIN, which stays in the pinpad).
         */
        @Override
        public void onConfirm(byte[] data, boolean isNonePin) throws RemoteException {
            pin.end(this);
            // A bypassed entry (isNonePin) leaves every output field untouched, but the listener
            // is still called.
            if (!isNonePin) {
                if (entered != null) {
                    entered.putInt(1);
                }
                if (pinData != null) {
                    pinData.putHex(data);
                    // Read right after the entry for the key that init() selected; with
                    // master/session keys the value is empty.
                    ksn.putHex(pin.ksn());
                }
            }
            listener.onConfirm(data, isNonePin);
        }

        @Override
        public void onCancel() throws RemoteException {
            // Same order as onError: clear first, then forward.
            pin.end(this);
            listener.onCancel();
        }
    }
}
