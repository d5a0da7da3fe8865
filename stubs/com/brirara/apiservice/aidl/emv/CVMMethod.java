/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * The cardholder verification method the kernel asks for, with the card's PIN tries left.
 */
public class CVMMethod {

    private final byte cvm;
    private final byte pinTimes;
    private byte certType;
    private byte[] certNo;

    public CVMMethod(byte cvm, byte pinTimes) {
        this.cvm = cvm;
        this.pinTimes = pinTimes;
    }

    public byte getCVM() {
        return cvm;
    }

    public byte getPINTimes() {
        return pinTimes;
    }

    public byte getCertType() {
        return certType;
    }

    public byte[] getCertNo() {
        return certNo;
    }
}
