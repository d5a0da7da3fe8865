package com.brirara.apiservice.aidl.pinpad;

import com.brirara.apiservice.aidl.BaseError;

/**
 * Pinpad codes are mostly ERROR_BASE plus an offset, e.g. ERROR_FAIL_TO_AUTH is 32+9 = 41; a few,
 * such as ERROR_OTHERERR and ERROR_ABOLISH, are absolute values.
 */
public class PinpadError extends BaseError {

    /**
     * Package-private; changing it shifts every code derived from it, and ERROR_NO_SUCH_PINPAD
     * equals it, 32.
     */
    static final int ERROR_BASE = 32;

    /**
     * Absolute value, not derived from ERROR_BASE; it equals SerialPortError.ERROR_OTHERERR.
     */
    public static final int ERROR_OTHERERR = 1;

    public static final int ERROR_NO_SUCH_PINPAD = ERROR_BASE;

    /**
     * parameter wrong for the function
     */
    public static final int ERROR_INVALID_ARGUMENT = ERROR_BASE+1;//33

    /**
     * no enough space
     */
    public static final int ERROR_NO_ENOUGH_SPACE = ERROR_BASE+2;//34

    /**
     * waiting for user input overtime such as inputting pin, inputting data, etc.
     */
    public static final int ERROR_TIMEOUT = ERROR_BASE+3;//35

    /**
     * communication error
     */
    public static final int ERROR_COMM_ERR = ERROR_BASE+4;//36

    /**
     * operating not supported by the current device
     */
    public static final int ERROR_UNSUPPORTED_FUNC = ERROR_BASE+5;//37

    /**
     * pinpad is busy
     */
    public static final int ERROR_BUSY = ERROR_BASE+6;//38

    /**
     * no such key index or key type that need to operated
     */
    public static final int ERROR_NO_SUCH_KEY = ERROR_BASE+7;//39

    public static final int ERROR_FAIL_TO_AUTH = ERROR_BASE+9;//41

    /**
     * operation was cancelled by user
     */
    public static final int ERROR_CANCELLED_BY_USER = ERROR_BASE+10;//42

    public static final int ERROR_NO_PIN_ENTERED = ERROR_BASE+11;//43

    /**
     * DUKPT counter error over flow
     */
    public static final int ERROR_DUKPT_COUNTER_OVERFLOW = ERROR_BASE+12;//44

    public static final int ERROR_REOPEN_PINPAD = ERROR_BASE+13;//45

    public static final int ERROR_BAD_STATUS = ERROR_BASE+14;//46

    /**
     * the key usage mask is zero or bad key usage
     */
    public static final int ERROR_BAD_KEY_USAGE = ERROR_BASE+15;//47

    public static final int ERROR_BAD_MODE_OF_KEY_USE = ERROR_BASE+16;//48

    public static final int ERROR_INVALID_KEY_HANDLE = ERROR_BASE+17;//49

    public static final int ERROR_NO_SUCH_KAP = ERROR_BASE+18;//50

    public static final int ERROR_KAP_ALREADY_EXIST = ERROR_BASE+19;//51

    public static final int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = ERROR_BASE+20;//52

    public static final int ERROR_ARGUMENT_CONFLICT = ERROR_BASE+20;//52

    public static final int ERROR_REFER_TO_KEY_OUTSIDE_KAP = ERROR_BASE+22;//54

    /**
     * Absolute value 27, below ERROR_BASE, so it cannot collide with the derived codes 32 to 92.
     */
    public static final int ERROR_ABOLISH = 27;

    public static final int ERROR_PERMISSION_DENY = ERROR_BASE+30;//62

    public static final int ERROR_ACCESSING_KAP_DENY = ERROR_BASE+31;//63

    public static final int ERROR_WRONG_KAP_MODE = ERROR_BASE+32;//64

    /**
     * Offsets jump here: 32+40 = 72, with no constant for 65 to 71.
     */
    public static final int ERROR_PIN_ENTRY_TOO_FREQUENTLY = ERROR_BASE+40;//72

    public static final int ERROR_DUKPT_NOT_INITED = ERROR_BASE+41;//73

    public static final int ERROR_INCOMPATIBLE_KEY_SYSTEM = ERROR_BASE+42;//74

    public static final int ERROR_ENC_KEY_FMT_TOO_SIMPLE = ERROR_BASE+43;//75

    public static final int ERROR_SAME_KEY_VALUE_DETECTED = ERROR_BASE+44;//76

    public static final int ERROR_KEYBUNDLE_ERR = ERROR_BASE+45;//77

    public static final int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = ERROR_BASE+46;//78

    public static final int ERROR_KCV = ERROR_BASE+53;//85

    /**
     * 32+60 = 92, the largest code derived from ERROR_BASE; the absolute codes 128, 139 and 0xFF01
     * to 0xFF03 lie above it.
     */
    public static final int ERROR_SERVICE_DIED = ERROR_BASE+60;//92

    /**
     * the PKI incorrect
     */
    public static final int ERROR_NOT_CERT = 128;

    /**
     * parameter error
     */
    public static final int ERROR_PARAM = 139;

    /**
     * input timeout
     */
    public static final int ERROR_INPUT_TIMEOUT = 0xFF01;//65281

    /**
     * input communication error
     */
    public static final int ERROR_INPUT_COMM_ERR = 0xFF02;//65282

    /**
     * input unknown
     */
    public static final int ERROR_INPUT_UNKNOWN = 0xFF03;//65283

}
