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
 * The contactless reader.
 */
public interface URFReader extends IInterface {

    void searchCard(OnPassListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements URFReader {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.rfreader.URFReader";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a URFReader.
         */
        public static URFReader asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, whereas an AIDL-generated asInterface
            // wraps it in a Proxy.
            return localInterface instanceof URFReader ? (URFReader) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
