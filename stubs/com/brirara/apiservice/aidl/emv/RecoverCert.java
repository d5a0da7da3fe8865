/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * A revoked issuer certificate: CA key index, RID and certificate serial number.
 */
public class RecoverCert {

    private byte index;
    private byte[] rid;
    private byte[] sn;

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setRID(byte[] rid) {
        this.rid = rid;
    }

    public void setSN(byte[] sn) {
        this.sn = sn;
    }
}
