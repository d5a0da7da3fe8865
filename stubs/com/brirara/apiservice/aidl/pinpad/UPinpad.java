/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The PIN pad of one key area (region and KAP) and key system.
 */
public interface UPinpad extends IInterface {

    void setKeyAlgorithm(char algorithm) throws RemoteException;

    byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) throws RemoteException;

    int getLastError() throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements UPinpad {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.pinpad.UPinpad";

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
            return localInterface instanceof UPinpad ? (UPinpad) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
