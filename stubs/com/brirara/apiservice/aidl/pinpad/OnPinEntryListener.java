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
 * Events of one PIN entry. onConfirm gets isNonePin true when no PIN was entered.
 */
public interface OnPinEntryListener extends IInterface {

    void onInput(int len, int key) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onConfirm(byte[] data, boolean isNonePin) throws RemoteException;

    void onCancel() throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements OnPinEntryListener {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.pinpad.OnPinEntryListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a OnPinEntryListener.
         */
        public static OnPinEntryListener asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            return localInterface instanceof OnPinEntryListener ? (OnPinEntryListener) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
