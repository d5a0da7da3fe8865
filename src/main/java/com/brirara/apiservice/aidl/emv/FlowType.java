/*
 * Integer flow-type codes that are not consecutive: QPBOC is 17, PBOC_CTLESS is 18, and M_CHIP and
 * M_STRIPE are 0x31 and 0x32 (49, 50).
 */
package com.brirara.apiservice.aidl.emv;

public interface FlowType {
    int EMV_FLOWTYPE_EMV = 1;
    int EMV_FLOWTYPE_ECASH = 3;
    int EMV_FLOWTYPE_PBOC_CTLESS = 18;
    int EMV_FLOWTYPE_QPBOC = 17;
    int EMV_FLOWTYPE_QVSDC = 33;
    int EMV_FLOWTYPE_WAVE2 = 34;
    int EMV_FLOWTYPE_MSD = 19;
    int EMV_FLOWTYPE_MSD_LEGACY = 20;
    int EMV_FLOWTYPE_M_CHIP = 0x31;
    int EMV_FLOWTYPE_M_STRIPE = 0x32;
}
