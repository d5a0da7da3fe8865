/*
 * Five integer log-level codes, 0 through 4, declared as interface constants.
 */
package com.brirara.apiservice.aidl.constants;

/**
 * Emvlog level
 *
 */
public interface LogLevel {
    int USDKLOG_CLOSE = 0;
    int EMVLOG_AFTERTRANS = 1;
    int EMVLOG_REALTIME = 2;
    int EMVLOG_CLOSE = 3;
    int USDKLOG_OPEN = 4;
}
