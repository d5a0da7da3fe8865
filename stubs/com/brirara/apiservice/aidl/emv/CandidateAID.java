/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * An application of the card offered for selection.
 */
public class CandidateAID {

    private final byte[] aid;
    private final byte[] appLabel;
    private final byte[] apn;
    private final byte issCTIndex;
    private final byte apid;

    /**
     * @param apn        the application preferred name, in the code table issCTIndex
     * @param apid       the application priority
     */
    public CandidateAID(byte[] aid, byte[] appLabel, byte[] apn, byte issCTIndex, byte apid) {
        this.aid = aid;
        this.appLabel = appLabel;
        this.apn = apn;
        this.issCTIndex = issCTIndex;
        this.apid = apid;
    }

    public byte[] getAID() {
        return aid;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public byte getIssCTIndex() {
        return issCTIndex;
    }

    public byte[] getAPN() {
        return apn;
    }

    public byte getAPID() {
        return apid;
    }
}
