/*
 * Kernel identifiers numbered 0 to 7 in sequence, plus DEFINE at 0xde (222).
 */
package com.brirara.apiservice.aidl.emv;

public interface KernelID  {
    int EMV = 0;
    int EMVCTLess = 1;
    int MASTER = 2;
    int VISA = 3;
    int AMEX = 4;
    int JCB = 5;
    int DISCOVER = 6;
    int PBOC = 7;
    int DEFINE = 0xde;
}
