/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The EMV kernel. getTLV answers "" for an absent tag.
 */
public interface UEMV extends IInterface {

    String getTLV(String tag) throws RemoteException;

    void startProcess(Bundle param, EMVEventHandler handler) throws RemoteException;

    void responseEvent(String response) throws RemoteException;

    void stopProcess() throws RemoteException;

    int manageAID(int action, String aid, boolean partSlt) throws RemoteException;

    int manageRecCert(int action, RecoverCert cert) throws RemoteException;

    int setDOL(int type, String dol) throws RemoteException;

    int setTLVList(int kernelId, String tlvList) throws RemoteException;

    int setCAPubKey(CAPublicKey key) throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements UEMV {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.emv.UEMV";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a UEMV.
         */
        public static UEMV asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return localInterface instanceof UEMV ? (UEMV) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
