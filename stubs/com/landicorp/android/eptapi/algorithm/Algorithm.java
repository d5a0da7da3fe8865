/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.landicorp.android.eptapi.algorithm;

/**
 * Algorithm constants.
 */
public class Algorithm {

    /**
     * Default SM2 user id: the ASCII text "1234567812345678".
     */
    public static byte[] EM_DEFAULT_SM2_IDA = "1234567812345678".getBytes();
}
