/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * The application finally selected and the kernel that runs it.
 */
public class FinalData {

    private final byte[] aid;
    private byte[] pid;
    private final byte kernelID;

    public FinalData(byte[] aid, byte kernelID) {
        this.aid = aid;
        this.kernelID = kernelID;
    }

    public byte[] getAID() {
        return aid;
    }

    public byte[] getPID() {
        return pid;
    }

    public byte getKernelID() {
        return kernelID;
    }
}
