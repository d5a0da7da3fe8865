/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.device;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Device information and module versions.
 */
public interface UDeviceManager extends IInterface {

    Bundle getSystemModulesVersion(List<String> modules) throws RemoteException;

    DeviceInfo getDeviceInfo() throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements UDeviceManager {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.device.UDeviceManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a UDeviceManager.
         */
        public static UDeviceManager asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return localInterface instanceof UDeviceManager ? (UDeviceManager) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
