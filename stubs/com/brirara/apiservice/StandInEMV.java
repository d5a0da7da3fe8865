/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.Bundle;
import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.EMVEventHandler;
import com.brirara.apiservice.aidl.emv.RecoverCert;
import com.brirara.apiservice.aidl.emv.UEMV;

/**
 * Placeholder, to be written.
 */
class StandInEMV extends UEMV.Stub {

    StandInEMV(Terminal terminal) {
    }

    @Override
    public String getTLV(String tag) {
        return null;
    }

    @Override
    public void startProcess(Bundle param, EMVEventHandler handler) {
    }

    @Override
    public void responseEvent(String response) {
    }

    @Override
    public void stopProcess() {
    }

    @Override
    public int manageAID(int action, String aid, boolean partSlt) {
        return 0;
    }

    @Override
    public int manageRecCert(int action, RecoverCert cert) {
        return 0;
    }

    @Override
    public int setDOL(int type, String dol) {
        return 0;
    }

    @Override
    public int setTLVList(int kernelId, String tlvList) {
        return 0;
    }

    @Override
    public int setCAPubKey(CAPublicKey key) {
        return 0;
    }
}
