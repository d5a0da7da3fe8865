/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * A certification authority public key as the kernel takes it.
 */
public class CAPublicKey {

    private byte index;
    private byte[] rid;
    private byte[] mod;
    private byte[] exp;
    private byte[] hash;
    private byte hashFlag;

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public void setMod(byte[] mod) {
        this.mod = mod;
    }

    public void setExp(byte[] exp) {
        this.exp = exp;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setHashFlag(byte hashFlag) {
        this.hashFlag = hashFlag;
    }
}
