package com.brirara.apiservice.aidl.algorithm;

import com.landicorp.android.eptapi.algorithm.Algorithm;

/**
 * Same array object as Algorithm's field, so writing an element changes both.
 */
public interface Contanst {

    /* SM2 算法版本 */
    public static final long    EM_alg_SMS2VER2010  = 0;
    public static final long    EM_alg_SMS2VER2012  = 1;
    /**
     * Follows the 2012 constant if that constant is renumbered.
     */
    public static final long    EM_alg_SMS2VERDEFAULT = EM_alg_SMS2VER2012;       // 默认使用2012版本


    public static final int EM_MAX_RSA_MODULUS_BITS  = 2048; ///< Maximum length of a secret or private key modulus in bits
    /**
     * Bits rounded up to whole bytes: (2048 + 7) / 8 = 256.
     */
    public static final int EM_MAX_RSA_MODULUS_LEN   = ((EM_MAX_RSA_MODULUS_BITS + 7) / 8);          ///< Maximum length of a secret or private key modulus in bytes
    /**
     * Half the modulus, rounded up: (2048 + 1) / 2 = 1024 bits, which is 128 bytes.
     */
    public static final int EM_MAX_RSA_PRIME_BITS    = ((EM_MAX_RSA_MODULUS_BITS + 1) / 2);          ///< Maximum length of prime, prime exponent, and coefficient in bits
    public static final int EM_MAX_RSA_PRIME_LEN     = ((EM_MAX_RSA_PRIME_BITS + 7) / 8);          ///< Maximum length of prime, prime exponent, and coefficient in bytes
    public static final int EM_MIN_RSA_MODULUS_BITS  = 508;                                         ///< Minimum length of a secret or private key modulus in bits

    public static final int EM_RSA_EXP_3             = 3;                                               ///< Exponent 3
    public static final int EM_RSA_EXP_10001         = 65537;                                           ///< Exponent 65537

    byte[]                  EM_DEFAULT_SM2_IDA                  = Algorithm.EM_DEFAULT_SM2_IDA;

}
