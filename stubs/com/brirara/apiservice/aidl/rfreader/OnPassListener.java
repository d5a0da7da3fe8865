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
     * Binder base of the listeners the project hands to the service.
     */
    abstract static class Stub extends Binder implements OnPassListener {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.rfreader.OnPassListener";

        /**
         * With no onTransact override, this stub does not dispatch remote calls to onCardPass or
         * onFail, unlike an AIDL-generated Stub.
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
