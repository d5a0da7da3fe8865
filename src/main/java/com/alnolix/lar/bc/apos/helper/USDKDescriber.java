/*
 * Turns the service's EMV result objects into one-line, human-readable strings for logs. Each
 * overload formats under Locale.US, so numbers do not change with the device's locale. Byte-array
 * fields are shown as hex strings, and the CVM byte is turned into a label through describeCVM.
 */
package com.alnolix.lar.bc.apos.helper;

import com.alnolix.lar.larlib.BytesUtil;
import com.brirara.apiservice.aidl.emv.CVMFlag;
import com.brirara.apiservice.aidl.emv.CVMMethod;
import com.brirara.apiservice.aidl.emv.CardRecord;
import com.brirara.apiservice.aidl.emv.FinalData;
import com.brirara.apiservice.aidl.emv.TransData;

import java.util.Locale;

public class USDKDescriber {
    /**
     * Describes a cardholder verification method; the certificate number is printed as hex, while
     * the certificate type goes through %s as returned.
     */
    public static String describeObject(CVMMethod in) {
        return String.format(Locale.US, "cvm: %s, pinTimes: %d, certType: %s, certNo: %s",
                describeCVM(in.getCVM()),
                in.getPINTimes(), in.getCertType(), BytesUtil.bytes2HexString(in.getCertNo()));
    }

    /**
     * Formats every field of a card record in the fixed order of the pattern; AID, PAN, expiry,
     * ECIAC and RFU appear as hex.
     */
    public static String describeObject(CardRecord in) {
        return String.format(Locale.US,
                "flow: %d, aid: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, algo: %d, pkIndex: %d, eciac: %s, sf11: %d, rfu: %s",
                in.getFlowType(), BytesUtil.bytes2HexString(in.getAID()),
                BytesUtil.bytes2HexString(in.getPan()), in.getPanSN(), in.getPanSNFlag(),
                BytesUtil.bytes2HexString(in.getExpiry()), in.getAlgorithmID(), in.getPubKIndex(),
                BytesUtil.bytes2HexString(in.getECIAC()), in.getSFI11(), BytesUtil.bytes2HexString(in.getRFU()));
    }

    /**
     * The pattern is built from three literals joined by +; the sixteen arguments must stay in the
     * same order as its sixteen placeholders.
     */
    public static String describeObject(TransData in) {
        return String.format(Locale.US,
                "acType: %d, cid: %d, flow: %d, cvm: %s, pan: %s, panSN: %d, panSNFlag: %d, " +
                        "expiry: %s, balanceFlag: %d, balance: %s, eciac: %s, eciacFlag: %d, " +
                        "scriptResults: %s, tlvData: %s, msdt1: %s, msdt2: %s",
                in.getACType(), in.getCID(), in.getFlowType(), describeCVM(in.getCVM()),
                BytesUtil.bytes2HexString(in.getPAN()), in.getPanSn(), in.getPanSnFlag(),
                BytesUtil.bytes2HexString(in.getExpiry()), in.getBalanceFlag(), BytesUtil.bytes2HexString(in.getBalance()),
                BytesUtil.bytes2HexString(in.getECIAC()), in.getECIACFlag(),
                BytesUtil.bytes2HexString(in.getScriptResult()), BytesUtil.bytes2HexString(in.getTLVData()),
                BytesUtil.bytes2HexString(in.getMSDT1Data()), BytesUtil.bytes2HexString(in.getMSDT2Data()));
    }

    /**
     * Prints the AID and PID as hex and the kernel ID as a decimal number.
     */
    public static String describeObject(FinalData in) {
        return String.format(Locale.US, "aid: %s, pid: %s, kernel: %d",
                BytesUtil.bytes2HexString(in.getAID()), BytesUtil.bytes2HexString(in.getPID()),
                in.getKernelID());
    }

    /**
     * Maps a CVM flag constant to a fixed English label; the switch compares the raw byte with the
     * CVMFlag constants.
     */
    public static String describeCVM(byte cvm) {
        String cvmDesc;
        switch (cvm) {
            case CVMFlag.EMV_CVMFLAG_NOCVM:
                cvmDesc = "No CVM";
                break;
            case CVMFlag.EMV_CVMFLAG_OFFLINEPIN:
                cvmDesc = "Offline PIN";
                break;
            case CVMFlag.EMV_CVMFLAG_ONLINEPIN:
                cvmDesc = "Online PIN";
                break;
            case CVMFlag.EMV_CVMFLAG_SIGNATURE:
                cvmDesc = "Signature";
                break;
            case CVMFlag.EMV_CVMFLAG_OLPIN_SIGN:
                cvmDesc = "Online PIN and signature";
                break;
            case CVMFlag.EMV_CVMFLAG_CDV:
                cvmDesc = "Consumer Device Verification (qVSDC)";
                break;
            case CVMFlag.EMV_CVMFLAG_CCV:
                cvmDesc = "Confirmation Code Verified (PayPass)";
                break;
            case CVMFlag.EMV_CVMFLAG_CERTIFICATE:
                cvmDesc = "Certificate Verification";
                break;
            // Any byte not among the listed flags gives "Unknown" rather than an exception, so new
            // flag values still log.
            default:
                cvmDesc = "Unknown";
                break;
        }

        return cvmDesc;
    }
}
