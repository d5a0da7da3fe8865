package com.brirara.apiservice.aidl.emv;

import com.brirara.apiservice.aidl.BaseError;

/**
 * EMV模块错误码
 *
 */
public class EMVError extends BaseError {

    /**
     * 金额为空
     */
    public static final int EMV_RESULT_AMOUNT_EMPTY = -136191261;

    /**
     * @deprecated The class.method is no longer supported. Useless for new project
     */
    @Deprecated
    public static final int ERROR_MULTIERR = 164;

    /**
     * @deprecated The class.method is no longer supported. Useless for new project
     */
    @Deprecated
    public static final int ERROR_WAITCARD_TIMEOUT = 40963;

    /** 上电失败 */
    public static final int ERROR_POWERUP_FAIL = 40961;

    /**
     * 激活IC卡失败
     */
    public static final int ERROR_ACTIVATE_FAIL = 40962;

    /**
     * 未启动流程
     */
    public static final int ERROR_NOT_START_PROCESS = 40964;

    /**
     * 参数错误
     */
    public static final int ERROR_PARAMERR = 40965;

    /**
     * 不支持的卡片
     */
    public static final int ERROR_CARD_NOT_SUPPORT = 40966;

    /**
     * EMV模块忙
     */
    public static final int ERROR_EMV_RESULT_BUSY = 60929;

    /**
     * 无可用EMV应用（卡片中无可用应用或终端支持的应用列表中没有一个可用应用）
     */
    public static final int ERROR_EMV_RESULT_NOAPP = 60930;

    /**
     * 找不到公钥
     */
    public static final int ERROR_EMV_RESULT_NOPUBKEY = 60931;

    /**
     * EMV交易参数过期
     */
    public static final int ERROR_EMV_RESULT_EXPIRY = 60932;

    /**
     * 闪卡
     */
    public static final int ERROR_EMV_RESULT_FLASHCARD = 60934;

    /**
     * Not an error, the flow should be stopped and retried
     */
    public static final int ERROR_EMV_RESULT_STOP = 60935;

    /**
     * 需要重新上电复位ICC
     */
    public static final int ERROR_EMV_RESULT_REPOWERICC = 60936;

    /**
     * 拒绝服务
     */
    public static final int ERROR_EMV_RESULT_REFUSESERVICE = 60937;

    /**
     * 卡被锁
     */
    public static final int ERROR_EMV_RESULT_CARDLOCK = 60938;

    /**
     * 应用被锁
     */
    public static final int ERROR_EMV_RESULT_APPLOCK = 60939;

    /**
     * 超过交易最大次数
     */
    public static final int ERROR_EMV_RESULT_EXCEED_CTLMT = 60940;

    /**
     * APDU返回错误
     */
    public static final int ERROR_EMV_RESULT_APDU_ERROR = 60941;

    /**
     * APDU状态错误
     */
    public static final int ERROR_EMV_RESULT_APDU_STATUS_ERROR = 60942;

    /**
     * 所有应用均为闪卡
     */
    public static final int ERROR_EMV_RESULT_ALL_FLASH_CARD = 60943;

}
