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
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements OnSwipeListener {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.magreader.OnSwipeListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a OnSwipeListener.
         */
        public static OnSwipeListener asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            return localInterface instanceof OnSwipeListener ? (OnSwipeListener) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
