/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * The state of the transaction the kernel reports: cryptogram type (0 AAC, 1 TC, 2 ARQC), flow
 * type and CVM.
 */
public class TransData {

    private final byte acType;
    private final byte flowType;
    private final byte cvm;
    private final byte[] scriptResult;
    private byte cid;
    private byte[] pan;
    private byte panSn;
    private byte panSnFlag;
    private byte[] expiry;
    private byte balanceFlag;
    private byte[] balance;
    private byte[] eciac;
    private byte eciacFlag;
    private byte[] tlvData;
    private byte[] msdt1Data;
    private byte[] msdt2Data;

    public TransData(byte acType, byte flowType, byte cvm, byte[] scriptResult) {
        this.acType = acType;
        this.flowType = flowType;
        this.cvm = cvm;
        this.scriptResult = scriptResult;
    }

    public byte getACType() {
        return acType;
    }

    public byte getFlowType() {
        return flowType;
    }

    public byte getCVM() {
        return cvm;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }

    public byte getCID() {
        return cid;
    }

    public byte[] getPAN() {
        return pan;
    }

    public byte getPanSn() {
        return panSn;
    }

    public byte getPanSnFlag() {
        return panSnFlag;
    }

    public byte[] getExpiry() {
        return expiry;
    }

    public byte getBalanceFlag() {
        return balanceFlag;
    }

    public byte[] getBalance() {
        return balance;
    }

    public byte[] getECIAC() {
        return eciac;
    }

    public byte getECIACFlag() {
        return eciacFlag;
    }

    public byte[] getTLVData() {
        return tlvData;
    }

    public byte[] getMSDT1Data() {
        return msdt1Data;
    }

    public byte[] getMSDT2Data() {
        return msdt2Data;
    }
}
