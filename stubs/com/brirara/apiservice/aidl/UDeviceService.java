/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.brirara.apiservice.aidl.pinpad.KAPId;

/**
 * Root binder of the device service; hands out the binder of each device.
 */
public interface UDeviceService extends IInterface {

    void register(Bundle param, IBinder client) throws RemoteException;

    void unregister(Bundle param) throws RemoteException;

    void debugLog(Bundle param) throws RemoteException;

    IBinder getDeviceManager() throws RemoteException;

    IBinder getSerialPort(String deviceName) throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getMagReader() throws RemoteException;

    IBinder getRFReader(String deviceName) throws RemoteException;

    IBinder getICReader(int slot, String deviceName) throws RemoteException;

    IBinder getPinpad(KAPId kapId, int keySystem, String deviceName) throws RemoteException;

    IBinder getEMV() throws RemoteException;

    IBinder getLed(String deviceName) throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements UDeviceService {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.UDeviceService";

        /**
         * Unlike an AIDL-generated Stub, there is no onTransact, so remote calls reach no method.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a UDeviceService.
         */
        public static UDeviceService asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return localInterface instanceof UDeviceService ? (UDeviceService) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
