/*
 * Stand-in of the terminal's device service (a device that is not available here): the service
 * that DeviceHelper binds, handing out the stand-in devices of one Terminal.
 */
package com.brirara.apiservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.brirara.apiservice.aidl.UDeviceService;
import com.brirara.apiservice.aidl.device.DeviceInfo;
import com.brirara.apiservice.aidl.device.UDeviceManager;
import com.brirara.apiservice.aidl.led.ULed;
import com.brirara.apiservice.aidl.pinpad.KAPId;

import java.util.ArrayList;
import java.util.List;

/**
 * The device service. Its binder hands out the devices of {@link #getTerminal()}, on which a run
 * acts as the person at the terminal.
 */
public class USDKDeviceService extends Service {

    private final Terminal terminal = new Terminal();

    private final UDeviceManager.Stub deviceManager = new UDeviceManager.Stub() {
        @Override
        public Bundle getSystemModulesVersion(List<String> modules) {
            Bundle versions = new Bundle();
            versions.putStringArrayList("0", new ArrayList<>(modules));
            for (String module : modules) {
                versions.putString(module, Terminal.VERSION);
            }
            return versions;
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return terminal.deviceInfo;
        }
    };

    /**
     * The LEDs light nothing here.
     */
    private final ULed.Stub led = new ULed.Stub() {
        @Override
        public void turnOn(int led) {
        }

        @Override
        public void turnOff(int led) {
        }
    };

    private final UDeviceService.Stub binder = new UDeviceService.Stub() {
        @Override
        public void register(Bundle param, IBinder client) {
        }

        @Override
        public void unregister(Bundle param) {
        }

        @Override
        public void debugLog(Bundle param) {
        }

        @Override
        public IBinder getDeviceManager() {
            return deviceManager;
        }

        /**
         * No job of this project uses the serial port.
         */
        @Override
        public IBinder getSerialPort(String deviceName) {
            return null;
        }

        /**
         * No job of this project prints.
         */
        @Override
        public IBinder getPrinter() {
            return null;
        }

        @Override
        public IBinder getMagReader() {
            return terminal.magReader;
        }

        @Override
        public IBinder getRFReader(String deviceName) {
            return terminal.rfReader;
        }

        @Override
        public IBinder getICReader(int slot, String deviceName) {
            return terminal.icReader;
        }

        @Override
        public IBinder getPinpad(KAPId kapId, int keySystem, String deviceName) {
            return terminal.pinpad(kapId.getRegionId(), kapId.getKapNum(), keySystem);
        }

        @Override
        public IBinder getEMV() {
            return terminal.emv;
        }

        @Override
        public IBinder getLed(String deviceName) {
            return led;
        }
    };

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
