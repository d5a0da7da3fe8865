/*
 * Keeps one process-wide link to a bound device service and hands out typed proxies for its
 * peripherals, such as the printer, card readers, pinpad, EMV kernel and LED. The expected order
 * is init with a Context, then bindService, which blocks until the connection callback has stored
 * the service interface, registered with it and released a semaphore. After that, each getter asks
 * the stored service for a raw binder and wraps it in the matching Stub.asInterface proxy. If the
 * remote binder dies, the death callback clears the bound flag and binds again. unbindService
 * unregisters before unbinding.
 */
package com.alnolix.lar.bc.apos.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.brirara.apiservice.aidl.UDeviceService;
import com.brirara.apiservice.aidl.device.UDeviceManager;
import com.brirara.apiservice.aidl.emv.UEMV;
import com.brirara.apiservice.aidl.icreader.UICCpuReader;
import com.brirara.apiservice.aidl.led.ULed;
import com.brirara.apiservice.aidl.magreader.UMagReader;
import com.brirara.apiservice.aidl.pinpad.KAPId;
import com.brirara.apiservice.aidl.pinpad.UPinpad;
import com.brirara.apiservice.aidl.printer.UPrinter;
import com.brirara.apiservice.aidl.rfreader.URFReader;
import com.brirara.apiservice.aidl.serialport.DeviceName;
import com.brirara.apiservice.aidl.serialport.USerialPort;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceHelper.class);

    /**
     * The action and the package share one value; setPackage restricts the intent to that package
     * when it is resolved.
     */
    private static final String ACTION_DEVICE_SERVICE = "com.brirara.apiservice";
    private static final String PACKAGE_DEVICE_SERVICE = "com.brirara.apiservice";

    /**
     * True from onServiceConnected until a disconnect, a binder death or unbindService;
     * bindService skips binding while it is set.
     */
    private boolean isBindService;
    private Context mContext;
    private UDeviceService mDeviceService;

    /**
     * Created eagerly when the class loads, so me() never returns null, but mContext stays null
     * until init is called.
     */
    private static DeviceHelper sInstance = new DeviceHelper();

    private static final String EMV_LOG = "emvLog";
    private static final String COMMON_LOG = "commonLog";

    public static DeviceHelper me() {
        return sInstance;
    }

    /**
     * Starts with zero permits; each onServiceConnected adds one, and bindService takes one to
     * learn that the connection is ready.
     */
    private Semaphore waiting = new Semaphore(0);

    /**
     * Connection callbacks shared by every bind; they write the fields above that the getters
     * read.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service has been
         * established; keeps the client-side interface of the service,
         * registers with it and watches for its death.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.trace("onServiceConnected() called with: name = [" + className + "], service = [" + service + "]");

            // The flag and the proxy are set before login, which needs mDeviceService; release
            // comes last so a thread waiting in bindService only resumes once registration and
            // death watching are done.
            isBindService = true;
            mDeviceService = UDeviceService.Stub.asInterface(service);
            login();
            linkToDeath(service);

            waiting.release();
        }

        public void onServiceDisconnected(ComponentName className) {
            LOG.trace("onServiceDisconnected() called with: name = [" + className + "]");

            // Only the flag is cleared; mDeviceService keeps the old proxy, so getter calls fail
            // and return null rather than throwing.
            isBindService = false;
        }

        // Flag 0 passes no extra options; if the binder is already dead, the RemoteException is
        // only logged and no rebind happens.
        private void linkToDeath(IBinder service) {
            try {
                service.linkToDeath(new IBinder.DeathRecipient() {
                    public void binderDied() {
                        LOG.debug("-------------binder service is dead!!!----------");
                        isBindService = false;
                        LOG.debug("-------------re binder service----------");
                        // Rebinds through the same mConnection, so a fresh onServiceConnected logs
                        // in again and adds a new death watch.
                        bindService();
                    }
                }, 0);
            } catch (RemoteException e) {
                LOG.error("linkToDeath: ", e);
            }
        }
    };

    /**
     * Starts the service by the implicit action limited to its package; success means the system
     * resolved it to the expected service class, and a null ComponentName (nothing found) gives
     * false.
     */
    public boolean init(Context context) {
        mContext = context;
        Intent serviceIntent = new Intent(ACTION_DEVICE_SERVICE);
        serviceIntent.setPackage(PACKAGE_DEVICE_SERVICE);
        ComponentName componentName = mContext.startService(serviceIntent);

        return componentName != null && componentName.getClassName().equals
                ("com.brirara.apiservice.USDKDeviceService");
    }

    /**
     * Returns true at once if already bound; otherwise the result reflects the wait for the
     * connection callback, not the bindService call alone.
     */
    public boolean bindService() {
        if (!isBindService) {
            Intent serviceIntent = new Intent(ACTION_DEVICE_SERVICE);
            serviceIntent.setPackage(PACKAGE_DEVICE_SERVICE);

            boolean hasService = mContext.bindService(serviceIntent, mConnection, Context
                    .BIND_AUTO_CREATE);

            if (hasService) {
                LOG.debug("-------------bind service success----------");
            } else {
                LOG.error("-------------bind service failed----------");
            }

            try {
                // Overwrites the bind result, so a bind that succeeded but never connected within
                // 10 seconds returns false; on interruption the original bind result is returned.
                hasService = waiting.tryAcquire(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("bindService: ", e);
            }

            return hasService;
        }

        return true;
    }

    /**
     * Unbind DeviceService
     */
    public void unbindService() {
        // Does nothing when not bound, so a second call is harmless.
        if (isBindService) {
            // Unregisters while the connection is still open, before unbinding releases it.
            logout();
            LOG.debug("-------------unbind service success----------");
            mContext.unbindService(mConnection);
            isBindService = false;
        }
    }

    /**
     * Register DeviceService and set log
     */
    public void login() {
        // Registers with a null first argument and a new local Binder token, then turns on both
        // EMV and common logging on the service side; remote failures are logged, not thrown.
        try {
            mDeviceService.register(null, new Binder());
            Bundle param = new Bundle();
            param.putBoolean(EMV_LOG, true);
            param.putBoolean(COMMON_LOG, true);
            mDeviceService.debugLog(param);
        } catch (RemoteException e) {
            LOG.error("login: ", e);
        }
    }

    /**
     * Unregister DeviceService
     */
    public void logout() {
        try {
            // Throws NullPointerException if called before any connection, since only
            // RemoteException is caught.
            mDeviceService.unregister(null);
        } catch (RemoteException e) {
            LOG.error("logout: ", e);
        }
    }

    /**
     * Retrieve the device manager
     *
     * @return the instance of UDeviceManager, it returns null when exception occurred
     */
    public UDeviceManager getDeviceManager() {
        // Each getter catches any Exception, so calling one before a connection exists (null
        // mDeviceService) logs the NullPointerException and returns null.
        try {
            return UDeviceManager.Stub.asInterface(mDeviceService.getDeviceManager());
        } catch (Exception e) {
            LOG.error("getDeviceManager: ", e);
        }

        return null;
    }

    /**
     * Retrieve the serial port
     *
     * @return the instance of USerialPort, it returns null when exception occurred
     */
    public USerialPort getSerial() {
        try {
            // Always asks for the USBD serial port; no other device name is reachable through this
            // helper.
            return USerialPort.Stub.asInterface(mDeviceService.getSerialPort(DeviceName.USBD));
        } catch (Exception e) {
            LOG.error("getSerial: ", e);
        }
        return null;

    }

    /**
     * Retrieve the printer device
     *
     * @return the instance of UPrinter, it returns null when exception occurred
     */
    public UPrinter getPrinter() {
        try {
            return UPrinter.Stub.asInterface(mDeviceService.getPrinter());
        } catch (Exception e) {
            LOG.error("getPrinter: ", e);
        }

        return null;
    }

    /**
     * Retrieve the magnetic card reader
     *
     * @return the instance of UMagReader, it returns null when exception occurred
     */
    public UMagReader getMagCardReader() {
        try {
            return UMagReader.Stub.asInterface(mDeviceService.getMagReader());
        } catch (Exception e) {
            LOG.error("getMagCardReader: ", e);
        }

        return null;
    }

    /**
     * Retrieve the RF card reader
     *
     * @return the instance of URFReader, it returns null when exception occurred
     */
    public URFReader getRFReader() {
        try {
            return URFReader.Stub.asInterface(mDeviceService.getRFReader(null));
        } catch (Exception e) {
            LOG.error("getRFReader: ", e);
        }

        return null;
    }

    /**
     * Retrieve the IC card reader
     *
     * @return the instance of UICCpuReader, it returns null when exception occurred
     */
    public UICCpuReader getICReader() {
        try {
            return UICCpuReader.Stub.asInterface(mDeviceService.getICReader(0x4, null));
        } catch (Exception e) {
            LOG.error("getICReader: ", e);
        }

        return null;
    }

    /**
     * Retrieve the pinpad
     *
     * @param mode key set of the pinpad
     * @return the instance of UPinpad, it returns null when exception occurred
     */
    public UPinpad getPinpad(int region, int kap, int mode) {
        try {
            // region and kap together name the key area the pinpad works in; mode selects the key
            // set, and the pinpad name passed is always "IPP".
            KAPId kapId = new KAPId(region, kap);
            return UPinpad.Stub.asInterface(mDeviceService.getPinpad(kapId, mode, "IPP"));
        } catch (Exception e) {
            LOG.error("getPinpad: ", e);
        }

        return null;
    }


    /**
     * Retrieve the EMV parameter manager
     *
     * @return the instance of UEMV, it returns null when exception occurred
     */
    public UEMV getEMV() {
        try {
            return UEMV.Stub.asInterface(mDeviceService.getEMV());
        } catch (Exception e) {
            LOG.error("getEMV: ", e);
        }

        return null;
    }

    /**
     * Retrieve the led
     *
     * @return the instance of ULed, it returns null when exception occurred
     */
    public ULed getLed() {
        try {
            return ULed.Stub.asInterface(mDeviceService.getLed(null));
        } catch (Exception e) {
            LOG.error("getLed: ", e);
        }

        return null;
    }

}
