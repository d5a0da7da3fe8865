/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.led;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The four contactless LEDs, numbered 1 to 4.
 */
public interface ULed extends IInterface {

    void turnOn(int led) throws RemoteException;

    void turnOff(int led) throws RemoteException;

    /**
     * Service-side base. Callers in the same process get the object itself from asInterface.
     */
    abstract static class Stub extends Binder implements ULed {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.led.ULed";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one that is not a ULed.
         */
        public static ULed asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return localInterface instanceof ULed ? (ULed) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
