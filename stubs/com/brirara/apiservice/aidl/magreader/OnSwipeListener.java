/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.magreader;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result of a swipe search; the tracks come under TRACK1, TRACK2 and TRACK3.
 */
public interface OnSwipeListener extends IInterface {

    void onSuccess(Bundle track) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onTimeout() throws RemoteException;

    /**
     * Binder base of the listeners the project hands to the service.
     */
    abstract static class Stub extends Binder implements OnSwipeListener {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.magreader.OnSwipeListener";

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
