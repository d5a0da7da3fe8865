/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.rfreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result of a contactless search.
 */
public interface OnPassListener extends IInterface {

    void onCardPass(int cardType) throws RemoteException;

    void onFail(int error) throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements OnPassListener {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.rfreader.OnPassListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a OnPassListener.
         */
        public static OnPassListener asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            return localInterface instanceof OnPassListener ? (OnPassListener) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
