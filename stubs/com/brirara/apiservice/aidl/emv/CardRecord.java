/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * What the kernel read from the card's records.
 */
public class CardRecord {

    private final byte flowType;
    private final byte[] aid;
    private final byte pubKIndex;
    private byte[] pan;
    private byte panSN;
    private byte panSNFlag;
    private byte[] expiry;
    private byte algorithmID;
    private byte[] eciac;
    private byte sfi11;
    private byte[] rfu;

    public CardRecord(byte flowType, byte[] aid, byte pubKIndex) {
        this.flowType = flowType;
        this.aid = aid;
        this.pubKIndex = pubKIndex;
    }

    public byte getFlowType() {
        return flowType;
    }

    public byte[] getAID() {
        return aid;
    }

    public byte getPubKIndex() {
        return pubKIndex;
    }

    public byte[] getPan() {
        return pan;
    }

    public byte getPanSN() {
        return panSN;
    }

    public byte getPanSNFlag() {
        return panSNFlag;
    }

    public byte[] getExpiry() {
        return expiry;
    }

    public byte getAlgorithmID() {
        return algorithmID;
    }

    public byte[] getECIAC() {
        return eciac;
    }

    public byte getSFI11() {
        return sfi11;
    }

    public byte[] getRFU() {
        return rfu;
    }
}
