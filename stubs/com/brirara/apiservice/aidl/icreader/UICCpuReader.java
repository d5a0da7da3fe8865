/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.icreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The contact chip reader.
 */
public interface UICCpuReader extends IInterface {

    boolean isCardIn() throws RemoteException;

    void powerDown() throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements UICCpuReader {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.icreader.UICCpuReader";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a UICCpuReader.
         */
        public static UICCpuReader asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return localInterface instanceof UICCpuReader ? (UICCpuReader) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
