/*
 * Integer CVM flag codes: 0x00 through 0x06 are consecutive, while the certificate flag jumps to
 * 17 (0x11).
 */
package com.brirara.apiservice.aidl.emv;

public interface CVMFlag {
    int EMV_CVMFLAG_NOCVM = 0x00;
    int EMV_CVMFLAG_OFFLINEPIN = 0x01;
    int EMV_CVMFLAG_ONLINEPIN = 0x02;
    int EMV_CVMFLAG_SIGNATURE = 0x03;
    int EMV_CVMFLAG_OLPIN_SIGN = 0x04;
    int EMV_CVMFLAG_CDV = 0x05;
    int EMV_CVMFLAG_CCV = 0x06;
    int EMV_CVMFLAG_CERTIFICATE = 17;
}
