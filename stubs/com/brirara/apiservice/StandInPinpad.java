/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.Bundle;
import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.brirara.apiservice.aidl.pinpad.DESMode;
import com.brirara.apiservice.aidl.pinpad.OnPinEntryListener;
import com.brirara.apiservice.aidl.pinpad.UPinpad;

/**
 * Placeholder, to be written.
 */
class StandInPinpad extends UPinpad.Stub {

    StandInPinpad(Terminal terminal, int keySystem) {
    }

    @Override
    public void setKeyAlgorithm(char algorithm) {
    }

    @Override
    public byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) {
        return null;
    }

    @Override
    public int getLastError() {
        return 0;
    }

    @Override
    public boolean isKeyExist(int keyId) {
        return false;
    }

    @Override
    public boolean loadWorkKey(int mkId, int wkId, byte[] key) {
        return false;
    }

    @Override
    public byte[] calculateKCV(int keyId) {
        return null;
    }

    @Override
    public byte[] calculateDukptDes(int keyId, byte[] data) {
        return null;
    }

    @Override
    public byte[] getDukptKsn(int keyId) {
        return null;
    }

    @Override
    public void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) {
    }

    @Override
    public void stopPinEntry() {
    }

    @Override
    public boolean verifyOfflinePin(int curTryCnts, byte[] modulus, CAPublicKey icMod, OfflinePinVerifyResult result) {
        return false;
    }

    void loadMasterKey(int id, byte[] key) {
    }

    void loadDukptKey(int id, byte[] initialKey, byte[] ksn) {
    }
}
