/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.pinpad;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.OfflinePinVerifyResult;

/**
 * The PIN pad of one key area (region and KAP) and key system.
 */
public interface UPinpad extends IInterface {

    /**
     * 'D' (single DES) or 'T' (triple DES) for the master/working key calls that follow.
     */
    void setKeyAlgorithm(char algorithm) throws RemoteException;

    /**
     * DES of data under the working key in slot keyId; null on failure (see getLastError).
     */
    byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) throws RemoteException;

    int getLastError() throws RemoteException;

    /**
     * Whether a master key (master/session key set) or a DUKPT key (DUKPT key set) keyId is loaded.
     */
    boolean isKeyExist(int keyId) throws RemoteException;

    /**
     * Loads into working key slot wkId the key that key holds encrypted under master key mkId.
     */
    boolean loadWorkKey(int mkId, int wkId, byte[] key) throws RemoteException;

    /**
     * Check value of master key keyId: the first 3 bytes of eight zero bytes encrypted under it.
     */
    byte[] calculateKCV(int keyId) throws RemoteException;

    /**
     * Encrypts data under the data key of the next DUKPT transaction of key keyId; the KSN
     * advances.
     */
    byte[] calculateDukptDes(int keyId, byte[] data) throws RemoteException;

    /**
     * The KSN of the last use of DUKPT key keyId.
     */
    byte[] getDukptKsn(int keyId) throws RemoteException;

    /**
     * Starts a PIN entry on the keypad. param: "pan" (String), "minLen", "maxLen" (int), "bypass"
     * (boolean: enter with no digits confirms with no PIN), "offline" (boolean: the PIN stays in
     * the pinpad for verifyOfflinePin instead of leaving it as an ISO 9564 format 0 block under
     * the working key slot, or the DUKPT key, keyId).
     */
    void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) throws RemoteException;

    /**
     * Ends the PIN entry in progress, which reports onCancel.
     */
    void stopPinEntry() throws RemoteException;

    /**
     * Presents the PIN entered offline to the card in the contact reader; false when the card
     * refuses it.
     */
    boolean verifyOfflinePin(int curTryCnts, byte[] modulus, CAPublicKey icMod, OfflinePinVerifyResult result)
            throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements UPinpad {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.pinpad.UPinpad";

        /**
         * There is no onTransact override, so Binder's default answers calls from another process
         * and none reaches the methods, unlike an AIDL-generated Stub, which dispatches each
         * transaction code.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a UPinpad.
         */
        public static UPinpad asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return localInterface instanceof UPinpad ? (UPinpad) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
