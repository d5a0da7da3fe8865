/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

/**
 * Result of an offline PIN verification, filled by the PIN pad for the kernel.
 */
public class OfflinePinVerifyResult {
}
