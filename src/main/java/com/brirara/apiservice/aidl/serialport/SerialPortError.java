/*
 * Integer error codes that serial-port calls can return; the values are sparse, from 1 up to 141,
 * and no two are equal.
 */
package com.brirara.apiservice.aidl.serialport;

import com.brirara.apiservice.aidl.BaseError;

public class SerialPortError extends BaseError {

    public static final int ERROR_OTHERERR = 1;

    /**
     * reading time out
     */
    public static final int ERROR_TIMEOUT = 138;

    /**
     * parameter error
     */
    public static final int ERROR_PARAMERR = 139;

    public static final int ERROR_DEVICE_DISABLE = 141;

}
