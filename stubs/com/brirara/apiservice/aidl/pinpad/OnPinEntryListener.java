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
     * Binder base of the listeners the project hands to the service.
     */
    abstract static class Stub extends Binder implements OnPinEntryListener {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.pinpad.OnPinEntryListener";

        /**
         * Lacking onTransact, unlike an AIDL-generated Stub, it never dispatches calls arriving
         * from another process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
