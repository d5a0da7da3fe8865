/*
 * Runs one card transaction on an EMV kernel and magnetic reader in stages: get() reads the card,
 * chip() continues a chip or contactless transaction, and finish() applies the authorisation
 * response. A CardStateMachine checks each stage, and its transitions call on(), which formats the
 * GCR, GOC or FNC result. The data comes from Format fields that prepare() rebuilds and that the
 * kernel callbacks and swipe listener fill. get() starts a GetCardResumer thread that, once the
 * get semaphore is released, runs the kernel and the swipe search together. The chip and end
 * semaphores let a kernel callback wait for chip(), and let finish() and abort() wait for the
 * kernel's end.
 */
package com.alnolix.lar.bc.apos;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.helper.DeviceHelper;
import com.alnolix.lar.bc.apos.helper.USDKDescriber;
import com.alnolix.lar.bc.apos.pinpad.KeyMapper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.CardStateMachine;
import com.alnolix.lar.bc.common.CardStateMachine.CardStatus;
import com.alnolix.lar.bc.common.CardStateMachine.CardType;
import com.alnolix.lar.bc.common.CardStateMachine.TransType;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.DOLUtil;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.CVMFlag;
import com.brirara.apiservice.aidl.emv.CVMMethod;
import com.brirara.apiservice.aidl.emv.CandidateAID;
import com.brirara.apiservice.aidl.emv.CardRecord;
import com.brirara.apiservice.aidl.emv.EMVError;
import com.brirara.apiservice.aidl.emv.EMVEventHandler;
import com.brirara.apiservice.aidl.emv.FinalData;
import com.brirara.apiservice.aidl.emv.FlowType;
import com.brirara.apiservice.aidl.emv.KernelID;
import com.brirara.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.brirara.apiservice.aidl.emv.RecoverCert;
import com.brirara.apiservice.aidl.emv.TransData;
import com.brirara.apiservice.aidl.emv.UEMV;
import com.brirara.apiservice.aidl.icreader.UICCpuReader;
import com.brirara.apiservice.aidl.led.ULed;
import com.brirara.apiservice.aidl.magreader.OnSwipeListener;
import com.brirara.apiservice.aidl.magreader.UMagReader;
import com.brirara.apiservice.aidl.pinpad.OnPinEntryListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnolix.lar.bc.common.CardStateMachine.CardStatus.ABORT;
import static com.alnolix.lar.bc.common.CardStateMachine.CardStatus.START_GO_ON_CHIP;
import static com.alnolix.lar.bc.common.CardStateMachine.CardType.CHIP;
import static com.alnolix.lar.bc.common.CardStateMachine.CardType.CLESS;
import static com.alnolix.lar.bc.common.CardStateMachine.CardType.MAG;
import static com.alnolix.lar.bc.common.CardStateMachine.TransType.OFFLINE;
import static com.alnolix.lar.bc.common.CardStateMachine.TransType.ONLINE;
import static com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric.A;
import static com.alnolix.lar.larlib.format.body.bc.DataHex.H;
import static com.alnolix.lar.larlib.format.body.bc.DataNumber.N;

/**
 * Receives CardStatus transitions through on(), which is where results are delivered, and lets the
 * owner cancel a transaction through abort().
 */
class APOSCardController implements CardStateMachine.CardStateMachineListener, Abortable {

    private static final Logger LOG = LoggerFactory.getLogger(APOSCardController.class);
    /**
     * Seconds. Bounds the wait for the get semaphore, the kernel's card wait passed in the start
     * bundle, the swipe search, and the contactless wait for chip().
     */
    private static final int TIMEOUT = 30;

    /**
     * The ordinal of each constant is the byte buildCHVResponse sends to the kernel, so
     * NOT_EXECUTED is 0 and BYPASS is 4. Reordering or inserting constants changes what the kernel
     * receives.
     */
    private enum CHVStatus {
        NOT_EXECUTED,
        SUCCESS,
        FAIL,
        TRY_NUMBER_EXCEEDED,
        BYPASS
    }

    /**
     * Reads hex as a number and writes it as a zero-padded decimal of size digits before BCD
     * packing. For example, "2710" with size 12 becomes 10000, then "000000010000", then the six
     * bytes 00 00 00 01 00 00. Used for limits that the table and request carry in hex but the
     * kernel takes as BCD amounts.
     */
    static byte[] hexToBcd(String hex, int size) {
        String n = String.format("%0" + size + "d", Long.parseLong(hex, 16));
        return bcd(n);
    }

    /**
     * Converts an ASCII numeric <code>String</code> into its BCD <code>byte[]</code>.
     *
     * @param ascii the ASCII numeric <code>String</code>
     * @return a <code>byte[]</code> with the BCD representation of the <code>ascii</code>.
     */
    private static byte[] bcd(String ascii) {
        // Callers pass even-length digit strings, such as the 12-digit amount or the 6-digit date
        // and time, giving one byte per two digits.
        return BytesUtil.ascii2Bcd (ascii);
    }

    /**
     * Converts the given ContentValues field into its byte array
     * representation.
     *
     * @param terminalData the values set (keys and values).
     * @param key          the name of the field on the values set.
     * @return the field bcd array representation.
     * @see #bcd(String)
     */
    private static byte[] bcd(ContentValues terminalData, String key) {
        return bcd(terminalData.getAsString(key));
    }

    /**
     * Converts the given hexadecimal string into a bytes array
     *
     * @param hex the hexadecimal string
     * @return the bytes array of the given hexadecimal string
     */
    private static byte[] hex2bytes(String hex) {
        return BytesUtil.hexString2Bytes(hex);
    }

    /**
     * Converts the given ContentValues field into its byte array
     * representation.
     *
     * @param terminalData the values set (keys and values).
     * @param key          the name of the field on the values set.
     * @return the hexadecimal field byte array representation.
     * @see #hex2bytes(String)
     */
    private static byte[] hex2bytes(ContentValues terminalData, String key) {
        return hex2bytes(terminalData.getAsString(key));
    }

    /**
     * Converts a field from the ContentValues to a byte array.
     * <p>
     * The conversion is straight forwarding and uses the string retrieved
     * as the byte array to return.
     *
     * @param terminalData the values set (keys and values).
     * @param key          the name of the field.
     * @return the result conversion.
     */
    private static byte[] bytes(ContentValues terminalData, String key) {
        // Uses String.getBytes() with the platform default charset, so the text is sent as raw
        // characters rather than decoded from hex or BCD. Used for the merchant and terminal
        // identifiers and the transaction category code.
        return terminalData.getAsString(key).getBytes();
    }

    /**
     * Converts the table representation of the Certificate Authority Public Key
     * into the AIDL representation.
     *
     * @param data the ContentValues with the table information associated to the
     *             certificate. The following keys are required:
     *             <pre>
     *             - RID
     *             - CAPKIDX
     *             - MOD
     *             - EXP
     *             - CHCKSUM
     *             - CHKSTAT
     *             </pre>
     * @return the CAPublicKey containing the certificate information suitable to
     * be submitted to the kernel.
     */
    private static CAPublicKey convertCAPublicKey(ContentValues data) {
        CAPublicKey key = new CAPublicKey();
        // The index is stored as hex text, so "F8" parses to 248 and narrows to the byte 0xF8.
        key.setIndex((byte) Integer.parseInt(data.getAsString("CAPKIDX"), 16));
        key.setRid(hex2bytes(data, "RID"));
        key.setMod(hex2bytes(data, "MOD"));
        key.setExp(hex2bytes(data, "EXP"));
        key.setHash(hex2bytes(data, "CHCKSUM"));
        // Any CHKSTAT other than exactly "1" clears the hash flag.
        key.setHashFlag((byte) (data.getAsString("CHKSTAT").equals("1") ? 1 : 0));
        return key;
    }

    /**
     * For the specified application identifier determines which table parameters
     * is it responsible.
     *
     * @param aid  the application identifier.
     * @param aids the table containing the application parameters.
     * @return the set containing the ContentValues parameters or null if the
     * application cannot be found.
     */
    private static ContentValues parameters4aid(byte[] aid, List<ContentValues> aids) {
        // The card's AID is turned into hex text and compared against the table AIDs as a prefix,
        // so a table entry A000000003 covers a card AID A0000000031010. The first matching entry
        // in list order wins, so a shorter AID listed before a longer one shadows it.
        String app = BytesUtil.bytes2HexString(aid);
        for (ContentValues cv : aids) {
            String id = cv.getAsString("AID");
            if (app.startsWith(id)) {
                return cv;
            }
        }

        return null;
    }

    /**
     * Builds the CVM EMV Tags (DF918108) depending on the CHV Status.
     *
     * @param status the CHVStatus to be converted into the response.
     *               <p>
     *               Can be one of the following elements:
     *               <table>
     *               <th>
     *               <td>status</td>
     *               </th>
     *               <tr>
     *               <td>NOT_EXECUTED</td>
     *               <td>00</td>
     *               </tr>
     *               <tr>
     *               <td>SUCCESS</td>
     *               <td>01</td>
     *               </tr>
     *               <tr>
     *               <td>FAIL</td>
     *               <td>02</td>
     *               </tr>
     *               <tr>
     *               <td>TRY_NUMBER_EXCEEDED</td>
     *               <td>03</td>
     *               </tr>
     *               <tr>
     *               <td>BYPASS</td>
     *               <td>04</td>
     *               </tr>
     *               </table>
     * @return the data object representation for the specified CHVStatus as
     * a <code>String</code> object.
     */
    private static String buildCHVResponse(CHVStatus status) {
        // Wraps a one-byte value taken from the status ordinal in tag DF918108 and renders it as
        // text for emv.responseEvent. For example, FAIL gives the byte 02.
        return TLVData.fromData("DF918108", new byte[]{(byte) status.ordinal()}).toString();
    }

    /**
     * Transforms a list of EMV tags and their values into a TLV
     * format.
     *
     * @param emv        the EMV interface to access the EMV tags values.
     * @param tags       the list of EMV tags.
     * @return the TLV representation of the EMV tags and values or null
     * if no tags information was available.
     */
    private static String processTags(UEMV emv, List<String> tags){

        TLVDataList list = new TLVDataList();
        String output = null;

        // A null or empty list yields null rather than an empty string, and callers test for both.
        if (tags != null && !tags.isEmpty()) {
            try {
                for (String tag : tags) {
                    String value = emv.getTLV(tag);

                    // Tags the kernel has no value for come back null or empty and are left out,
                    // instead of being sent with zero length.
                    if (value == null || value.length() == 0) {
                        continue;
                    }

                    TLVData data = TLVData.fromData(tag, BytesUtil.hexString2Bytes(value));

                    if (data.getLength() != 0) {
                        list.addTLV(data);
                    }
                }

                // Only reached when every lookup succeeded. A RemoteException part way through
                // leaves output null, so no partial tag list is reported.
                output = list.toString();
                LOG.debug("processTags: psTags output=" + output);

            } catch (RemoteException e) {
                LOG.error("processTags: ", e);
            }
        }

        return output;
    }

    /**
     * Supplies PARAM_BYPASS_ALLOWED (default false) for the PIN entries started by executeCVM.
     */
    private PinpadProviderAPOS owner = null;
    /**
     * Set by enableSecure(). It makes prepare() widen track 2 and send track 3 as a fixed field,
     * and makes the readers replace PANs with pin.secure output before storing them.
     */
    private boolean secure = false;

    /**
     * Background step of get(). It blocks on the get semaphore, so the readers start only after
     * get() releases it directly, or after resume() releases it once an expired table has been
     * refreshed.
     */
    private class GetCardResumer extends Thread {
        private final String acquirerId;
        private final Integer type;
        private final Map<Integer, HashSet<Integer>> filter;

        public GetCardResumer(String acquirerId, Integer type, Map<Integer, HashSet<Integer>> filter) {
            this.type = type;
            this.filter = filter;
            this.acquirerId = acquirerId;
        }

        @Override
        public void run() {
            LOG.debug("GetCardResumer.run");
            try {
                // Gives up after TIMEOUT seconds without starting anything. It also skips the
                // start if the state machine reached ABORT meanwhile; an abort from EXPIRED
                // releases get just to wake this thread.
                if (get.tryAcquire(TIMEOUT, TimeUnit.SECONDS) && state.getState() != ABORT) {
                    // Loads the acquirer's tables, then narrows the AID list to the requested
                    // table type and the acquirer-to-record map parsed by get().
                    table.prepare(acquirerId);
                    table.filterApplicationIdentifiers(type, filter);

                    // Contactless stays on only if the request enabled it, no contact card is
                    // already inserted, and at least one remaining AID accepts the amount under
                    // checkClessAid.
                    if (isClessEnabled) {
                        isClessEnabled = !ic.isCardIn() && checkClessAid(table.applicationIdentifiers(), amount());
                    }

                    LOG.debug("GetCardResumer.run: isClessEnabled = " + isClessEnabled);

                    Bundle params = new Bundle();
                    params.putBoolean("supportRFCard", isClessEnabled);
                    params.putBoolean("supportICCard", true);
                    params.putInt("timeout", TIMEOUT);
                    // The kernel and the swipe search run at the same time. Whichever reader
                    // detects a card stops the other: onCardChecked stops the swipe search, and
                    // the swipe listener stops the kernel.
                    emv.startProcess(params, emvEventHandler);
                    mag.enableTrack(7);
                    mag.searchCard(TIMEOUT, swipeListener);
                }
            } catch (RemoteException e) {
                LOG.error("get: ", e);
            } catch (InterruptedException e) {
                LOG.error("get: ", e);
            }
        }
    }

    /**
     * Set from the request in get() and reused by resume() for the table check. onFinalSelect then
     * overwrites it with the selected AID's acquirer, under which the sequence counter is read and
     * stored.
     */
    private String acquirerId = "";
    private String timestamp = "";
    /**
     * A 12-digit string once parsed. chip() replaces it for a contact card and otherwise requires
     * the same value. amount() parses it as a long, and it goes out as tag 9F02.
     */
    private String amount = "";
    private String transDate = "";
    private String transTime = "";
    /**
     * The card's application version from tag 9F08, kept by getOutput only when it equals one of
     * the AID's configured versions, otherwise "0000". chip() sends it as tag 9F09.
     */
    private String avn = "";
    /**
     * Wrong offline PINs counted by onVerifyOfflinePin. Reported in GOC, capped at 9.
     */
    private int tryCount = 0;
    /**
     * 0xFF marks an unknown count until onCardHolderVerify copies the card's remaining PIN tries.
     * Only 0 marks the PIN as blocked in chipOutput.
     */
    private int triesLeft = 0xFF;
    /**
     * Starts true, is then set from the request flag in get(), and is narrowed by GetCardResumer.
     * onWaitCard reads it to choose the tap prompt.
     */
    private boolean isClessEnabled = true;
    /**
     * Set by on() when get card ends in error: 1 for unreadable card or fallback errors, 2 for no
     * application, else 0. Reset by onCardChecked. The next swipe reports it in the GCR read
     * status.
     */
    private int lastCardReadStatus = 0;

    private PinpadCallbacks mCallbacks;
    private final TableController table;
    private final APOSPinpadController pin;

    //region gcrOutPut fields returned on get card's secondary (handler) response
    private DataNumber cardTypeData;
    private DataNumber statusReadCardData;
    private DataNumber selectedAppTypeData;
    private DataNumber selectedAcquirerIdData;
    private DataNumber selectedTableRegIdData;
    private DataAlphaNumeric track1Data;
    private DataAlphaNumeric track2Data;
    private DataAlphaNumeric track3Data;
    private DataAlphaNumeric panData;
    private DataNumber appPANSeqNumberData;
    private DataAlphaNumeric appLabelData;
    private DataNumber serviceCodeData;
    private DataAlphaNumeric cardholderNameData;
    private DataNumber expDateData;
    private DataNumber balanceData;
    private DataNumber issuerCountryCodeData;
    private DataString gcrOutIssuerSpecSizeData;
    private Format gcrOutFormat;

    /**
     * One-shot: buildOutput takes the handler and resets it to NOTHING, so a second GCR result for
     * the same request reaches no one.
     */
    private PinpadOutputHandler gcrOutputHandler = PinpadOutputHandler.NOTHING;
    //endregion

    //region gocOutPut fields returned on go on chip's secondary (handler) response
    private DataNumber transactionStatusData;
    private DataNumber hasSignatureData;
    private DataNumber isPinOfflineData;
    private DataNumber pinTryNumberData;
    private DataNumber isPinBlockedData;
    private DataNumber isPinOnlineData;
    private DataHex encPinData;
    private DataHex ksnData;
    private DataNumber gocOutTagsSizeData;
    private DynamicField gocOutTagsField;
    private DataString gocOutIssuerSpecData;
    private Format gocOutFormat;

    /**
     * Also one-shot, taken by buildOutput. chip() sets it before answering the kernel.
     */
    private PinpadOutputHandler gocOutputHandler = PinpadOutputHandler.NOTHING;
    //endregion

    //region fncOutPut fields returned on finish's response
    private DataNumber finalDecisionData;
    private DataNumber fncOutTagsSizeData;
    private DynamicField fncOutTagsField;
    private DataNumber issuerScriptSizeData;
    private DynamicField fncOutIssuerScriptField;
    private DataString fncOutIssuerSpecData;
    private Format fncOutFormat;

    /**
     * FNC results are not pushed to a handler. buildOutput stores them here, and finish() returns
     * this object.
     */
    private PinpadOutput fncPinpadOutput;
    //endregion

    private List<String> tags;
    /**
     * 1 only when finish() got decision 0 with response code "00". onEndProcess reads it when an
     * online contact transaction ends with AC type 2.
     */
    private byte authorizeFlag;

    /**
     * Device services fetched once, when the controller is constructed. Every call made through
     * them may throw RemoteException.
     */
    private UEMV emv = DeviceHelper.me().getEMV();
    private UMagReader mag = DeviceHelper.me().getMagCardReader();
    private UICCpuReader ic = DeviceHelper.me().getICReader();
    private ULed led = DeviceHelper.me().getLed();

    /**
     * Created with this as its listener, so its transitions call on().
     */
    private CardStateMachine state = new CardStateMachine(this);
    /**
     * Non-null only from onInitEMV until the first waitEnd that acquires it. onEndProcess releases
     * it.
     */
    private Semaphore end = null;        // wait for EMV transaction completion
    /**
     * Released by get() when the tables are valid, by resume(), or by on() on ABORT from EXPIRED.
     * GetCardResumer consumes it.
     */
    private Semaphore get = new Semaphore(0);        // wait for get resume
    /**
     * Released by chip() for non-contact cards and by stop(). The contactless branch of
     * onEndProcess waits on it, and setEnd drains old permits.
     */
    private Semaphore chip = new Semaphore(0);        // wait for chip call
    /**
     * Serialises buildOutput and stop(), so a result is not formatted while the readers are being
     * stopped.
     */
    private ReentrantLock critical = new ReentrantLock(); // critical global part of the APP

    /**
     * Only keeps the collaborators. The output fields stay null until prepare() runs inside get(),
     * so no reader callback may fire before the first get().
     */
    APOSCardController(PinpadProviderAPOS owner,
                       TableController table,
                       APOSPinpadController pin,
                       PinpadCallbacks callbacks) {
        this.mCallbacks = callbacks;
        this.table = table;
        this.pin = pin;
        this.owner = owner;
    }

    /**
     * Checks if the contactless card configuration parameters matches the
     * requested amount.
     *
     * @param aids the application identifier parameters.
     * @param amt  the required transaction amount.
     * @return <code>true</code> when the card configuration parameters matches
     * the requested amount.
     * @see #parameters4aid(byte[], List)
     * @see #checkClessAid(ContentValues, long)
     */
    private boolean checkClessAid(List<ContentValues> aids, long amt) {
        // Returns true as soon as any AID passes. An empty list gives false, which turns
        // contactless off in GetCardResumer.
        for (ContentValues aid : aids) {
            if (checkClessAid(aid, amt)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the contactless card configuration parameters matches the
     * requested amount.
     *
     * @param cv  the application identifier parameters.
     * @param amt the required transaction amount.
     * @return <code>true</code> when the card configuration parameters matches
     * the requested amount.
     * @see #parameters4aid(byte[], List)
     */
    private boolean checkClessAid(ContentValues cv, long amt) {
        // CTLSMODE "0" disables the AID for contactless outright.
        boolean ok = !cv.getAsString("CTLSMODE").equals("0");

        // A zero amount additionally needs CTLSZEROAM to be anything but "0".
        if (ok && amt == 0) {
            ok = !cv.getAsString("CTLSZEROAM").equals("0");
        }

        if (ok) {
            try {
                // The amount must be strictly below the limit, which is read as hex. With
                // CTLSTRNLIM "2710" (10000), an amount of 9999 passes and 10000 fails. An
                // unparsable limit only logs a warning and leaves the result true.
                ok = !(amt >= Long.parseLong(cv.getAsString("CTLSTRNLIM"), 16));
            } catch (NumberFormatException ex) {
                LOG.warn("Invalid Contactless Transaction Limit. ", ex);
            }
        }

        return ok;
    }

    /**
     * Retrieves the current transaction amount as long value.
     *
     * @return the current transaction amount to process as long value.
     * @see #amount
     */
    long amount() {
        // An empty string, as after prepare(), gives 0. Otherwise the digit string parses
        // directly, so "000000001500" gives 1500.
        return amount.length() == 0 ? 0L : Long.parseLong(amount);
    }

    /**
     * Executes the CVM according to the specified parameter.
     *
     * @param cvm    the CVM method to be executed.
     * @param last   when <code>false</code>, CVM methods 5 and 6 raise an error.
     * @param pan    the card holder identification number.
     * @param inside a listener of pin entry (for the command's output).
     */
    private void executeCVM(byte cvm, boolean last, String pan, final OnPinEntryListener.Stub inside) {
        // Wraps inside so that failures reach the state machine. Non-zero errors and cancel call
        // state.error before inside is told, while input and confirm are only forwarded. inside
        // may be null, as onOnlineProcess passes.
        OnPinEntryListener.Stub listener = new OnPinEntryListener.Stub() {

            @Override
            public void onInput(int len, int key) throws RemoteException {
                if (inside != null) {
                    try {
                        inside.onInput(len, key);
                    } catch (RemoteException ex) {
                        LOG.error("executeCVM#onError", ex);
                    }
                }
            }

            @Override
            public void onError(int error) {
                // An error code of 0 is ignored and does not reach inside.
                if (error != 0) {
                    state.error(error);
                    if (inside != null) {
                        try {
                            inside.onError(error);
                        } catch (RemoteException ex) {
                            LOG.error("executeCVM#onError", ex);
                        }
                    }
                }
            }

            @Override
            public void onConfirm(byte[] data, boolean isNonePin) {
                try {
                    if (inside != null) {
                        inside.onConfirm(data, isNonePin);
                    }
                } catch (RemoteException ex) {
                    LOG.error("executeCVM#onConfirm", ex);
                }
            }

            @Override
            public void onCancel() {
                // A cancel becomes PP_CANCEL on the state machine whether or not inside is set.
                state.error(Pinpad.PP_CANCEL);
                try {
                    if (inside != null) {
                        inside.onCancel();
                    }
                } catch (RemoteException ex) {
                    LOG.error("executeCVM#onCancel", ex);
                }
            }
        };

        try {
            switch (cvm) {
                case CVMFlag.EMV_CVMFLAG_OFFLINEPIN:
                    // Offline PIN: the facade is given the GOC offline-PIN field and the amount.
                    pin.offline(new APOSPinpadController.PinFacade(pin, amount(), isPinOfflineData, listener), owner.getParameterBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false));
                    break;
                case CVMFlag.EMV_CVMFLAG_ONLINEPIN:
                    // Online PIN needs the PAN captured by getOutput and the GOC fields for the
                    // encrypted PIN block and the KSN.
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(), isPinOnlineData, encPinData, ksnData, listener), pan, owner.getParameterBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false));
                    break;
                case CVMFlag.EMV_CVMFLAG_SIGNATURE:
                    // Signature only sets the GOC signature flag. No listener callback follows, so
                    // the caller answers the kernel itself.
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    break;
                case CVMFlag.EMV_CVMFLAG_OLPIN_SIGN:
                    // Online PIN plus signature sets the flag and also starts the online PIN
                    // entry.
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(), isPinOnlineData, encPinData, ksnData, listener), pan, owner.getParameterBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false));
                    break;
                case CVMFlag.EMV_CVMFLAG_CDV:
                case CVMFlag.EMV_CVMFLAG_CCV:
                    // With last false, as onCardHolderVerify passes, these two end the transaction
                    // with PP_CTLSSEXTCVM. With last true they are accepted without action.
                    if (!last) state.error(Pinpad.PP_CTLSSEXTCVM);
                    break;
                default:
                    break;
            }
        } catch (RemoteException ex) {
            LOG.error("EMVEventHandler.onCardHolderVerify: ", ex);
        }
    }

    /**
     * Builds the response of the given command and forwards it to
     * its output handler.
     * <p>
     * This packs to the top level the error code (0 means no error)
     * </p>
     *
     * @param command the command (GCR, GOC or FNC).
     * @param error the error to forward in the response.
     */
    private void buildOutput(String command, int error) {
        PinpadOutputHandler instance;
        Format format;
        PinpadOutput output;

        // Held for the whole build, so taking the handler and delivering the result do not
        // interleave with stop() or another result.
        critical.lock();

        try {
            LOG.debug("buildOutput() called with: func = [" + command + "], res = [" + error + "]");
            switch (command) {
                case PinpadOutput.GCR:
                    // The GCR and GOC handlers are taken and reset in one step, so each result is
                    // delivered at most once per request.
                    instance = gcrOutputHandler;
                    format = gcrOutFormat;
                    gcrOutputHandler = PinpadOutputHandler.NOTHING;
                    break;
                case PinpadOutput.GOC:
                    instance = gocOutputHandler;
                    format = gocOutFormat;
                    gocOutputHandler = PinpadOutputHandler.NOTHING;
                    break;
                case PinpadOutput.FNC:
                    // FNC has no handler. The output is kept in fncPinpadOutput below for finish()
                    // to return.
                    instance = PinpadOutputHandler.NOTHING;
                    format = fncOutFormat;
                    break;
                default:
                    LOG.error("buildOutput: error func " + command);
                    // An unknown command logs and returns. The finally block still releases the
                    // lock.
                    return;
            }

            // Only a successful result carries the formatted fields. An error output carries just
            // the code, so partly filled fields are not sent.
            if (error == 0) output = new PinpadOutput(command, format.toString(), error);
            else output = new PinpadOutput(command, error);

            // The handler runs while critical is held. A handler that waits for another thread
            // calling stop() would keep that thread blocked on the lock.
            instance.onPinpadResult(output);
            if (command.equals(PinpadOutput.FNC)) {
                fncPinpadOutput = output;
            }

        } catch (Exception e) {
            LOG.error("Critical error building output: ", e);
        } finally {
            critical.unlock();
        }
    }

    /**
     * Cleans the card data in order to prepare the next transaction.
     * <p>
     * Cleans the internal auxiliary variables used:
     * <ul>
     * <li>acquirerId</li>
     * <li>timestamp</li>
     * <li>amount</li>
     * <li>transDate</li>
     * <li>transTime</li>
     * <li>avn</li>
     * <li>tryCount to zero</li>
     * <li>triesLeft to the undefined value</li>
     * <li>isClessEnabled to <code>true</code></li>
     * </ul>
     * </p>
     */
    private void prepare() {
        //region variables
        acquirerId = "";
        // Resetting these before parsing the next request keeps values from the previous card,
        // such as avn and the PIN counters, out of the new transaction.
        timestamp = "";
        amount = "";
        transDate = "";
        transTime = "";
        avn = "";
        tryCount = 0;
        triesLeft = 0xFF;
        isClessEnabled = true;
        //endregion

        //region initialize gcr data fields
        cardTypeData = N(2);
        // Each transaction gets new field objects, so PIN facades and Formats from an earlier
        // transaction no longer write into the current output.
        statusReadCardData = N(1);
        selectedAppTypeData = N(2);
        selectedAcquirerIdData = N(2);
        selectedTableRegIdData = N(2);
        track1Data = A(76);
        // Secure mode sizes track 2 at 40 characters instead of 37. It also sends track 3 as a
        // fixed field rather than a sized one.
        track2Data = A(secure ? 40 : 37);
        track3Data = A(104);
        panData = A(19);
        appPANSeqNumberData = N(2);
        appLabelData = A(16);
        serviceCodeData = N(3);
        cardholderNameData = A(26);
        expDateData = N(6);
        balanceData = N(8);
        issuerCountryCodeData = N(3);
        // The issuer-specific block is set to length "000", and nothing in this class changes it.
        gcrOutIssuerSpecSizeData = N(3).putString("000");

        // The field order here is the GCR response layout. The A(19) field between expiry and
        // balance has no reference kept, so nothing in this class fills it.
        gcrOutFormat = new Format(
                FixedField.field(cardTypeData),
                FixedField.field(statusReadCardData),
                FixedField.field(selectedAppTypeData),
                FixedField.field(selectedAcquirerIdData),
                FixedField.field(selectedTableRegIdData),
                SizedField.fieldWithSize(track1Data, ' '),
                SizedField.fieldWithSize(track2Data, ' '),
                secure ? FixedField.field(track3Data, ' ') : SizedField.fieldWithSize(track3Data, ' '),
                SizedField.fieldWithSize(panData, ' '),
                FixedField.field('0', appPANSeqNumberData),
                FixedField.field(appLabelData, ' '),
                FixedField.field(serviceCodeData),
                FixedField.field(cardholderNameData, ' '),
                FixedField.field(expDateData),
                SizedField.fieldWithSize(A(19), ' '),
                FixedField.field(balanceData),
                FixedField.field(issuerCountryCodeData),
                FixedField.field(gcrOutIssuerSpecSizeData));
        //endregion

        //region initialize goc data fields
        transactionStatusData = N(1);
        hasSignatureData = N(1);
        isPinOfflineData = N(1);
        pinTryNumberData = N(1);
        isPinBlockedData = N(1);
        isPinOnlineData = N(1);
        // Encrypted PIN block (16 hex) and KSN (20 hex), both handed to the online PIN facade.
        // They pad with '0' when no online PIN happened.
        encPinData = H(16);
        ksnData = H(20);

        gocOutTagsSizeData = N(3);
        // The tag block's length comes from its size field. chipOutput sets the size in bytes,
        // then builds the field and fills it with hex text.
        gocOutTagsField = new DynamicField(gocOutTagsSizeData);
        gocOutIssuerSpecData = N(3).putString("000");

        // Fields padded with '0' report 0 when no callback set them, for example when there was no
        // signature or no PIN.
        gocOutFormat = new Format(
                FixedField.field('0', transactionStatusData),
                FixedField.field('0', hasSignatureData),
                FixedField.field('0', isPinOfflineData),
                FixedField.field('0', pinTryNumberData),
                FixedField.field('0', isPinBlockedData),
                FixedField.field('0', isPinOnlineData),
                FixedField.field(encPinData, '0'),
                FixedField.field(ksnData, '0'),
                gocOutTagsField,
                FixedField.field(gocOutIssuerSpecData));
        //endregion

        //region initialize fnc data fields
        finalDecisionData = N(1);
        // Issuer script results use a 2-digit length, unlike the 3-digit tag length.
        issuerScriptSizeData = N(2);
        fncOutIssuerScriptField = new DynamicField(issuerScriptSizeData);
        fncOutIssuerSpecData = N(3).putString("000");
        fncOutTagsSizeData = N(3);
        fncOutTagsField = new DynamicField(fncOutTagsSizeData);
        // FNC layout: the final decision, the requested tags, the issuer script results, and an
        // issuer-specific block fixed at "000".
        fncOutFormat = new Format(FixedField.field('0', finalDecisionData),
                fncOutTagsField,
                fncOutIssuerScriptField,
                FixedField.field('0', fncOutIssuerSpecData));
        //endregion
    }

    /**
     * Starts the get card process.
     * <p>
     * This validates the parameters, prepare the current card for the next
     * transaction, validates the card state and necessary data files validations
     * and returns with the synchronous error flag.
     * </p>
     *
     * @param params        the parameters have inside the card data request parameters.
     * @param handler the handler receiving the get card response.
     * @return the error code that can occur during the request or the state transitions.
     */
    public int get(String params, PinpadOutputHandler handler) {
        LOG.debug("card.get [" + params + "]");

        //region get data fields
        DataNumber selectedAcquirerIdField = N(2);
        DataNumber tableRegIdField = N(2);
        DataNumber amountField = N(12);
        DataNumber transactionDateField = N(6);
        DataNumber transactionTimeField = N(6);
        DataNumber tsDataField = N(10);
        DataNumber supportedPublicKeysField = N(2);
        FormatField[] supportedAidField = new FormatField[]{
                FixedField.field(N(2), "tableAcq"),
                FixedField.field(N(2), "tableRegId")
        };
        // A 2-digit count followed by that many pairs of acquirer and record index, each pair
        // parsed into its own Format with named fields.
        RepeatedField supportedPublicKeysListField = new RepeatedField(supportedPublicKeysField, new FormatField[]{new Format(supportedAidField)});
        DataAlphaNumeric clessStatusField = A(1);
        //endregion

        //region initialize inputParser
        Format inputParser = new Format(
                FixedField.field(selectedAcquirerIdField),
                FixedField.field(tableRegIdField),
                FixedField.field(amountField),
                FixedField.field(transactionDateField),
                FixedField.field(transactionTimeField),
                FixedField.field(tsDataField),
                supportedPublicKeysListField,
                FixedField.field('1', clessStatusField));
        //endregion

        //region initialize data structure
        int error = 0;
        Integer tableId;
        Map<Integer, HashSet<Integer>> aids = new HashMap<>();
        //endregion

        //  1. validate parameters
        try {
            // prepare() runs before parsing, so even a rejected request leaves fresh, empty output
            // fields and cleared request values.
            prepare();
            inputParser.feed(params);

            this.acquirerId = selectedAcquirerIdField.getString();
            this.timestamp = tsDataField.getString();

            // An expired table is not a parse error. The error is remembered and parsing
            // continues, so the state machine can still move to EXPIRED below.
            if (!table.compareTableTimestamp(this.timestamp, this.acquirerId)) {
                LOG.error("get: Table Expired");
                error = Pinpad.PP_TABEXP;
            }

            // Groups the pairs by acquirer. For example, pairs (01,03), (01,05) and (02,01) give
            // {1:{3,5}, 2:{1}}, and duplicate pairs collapse in the set.
            for (FormatField field : supportedPublicKeysListField.getFields()) {
                Format inner = (Format) field;
                DataNumber acqIdField = (DataNumber) inner.getFieldById("tableAcq").getData();
                DataNumber regIdField = (DataNumber) inner.getFieldById("tableRegId").getData();
                if (!aids.containsKey(acqIdField.getInt())) {
                    aids.put(acqIdField.getInt(), new HashSet<Integer>());
                }
                aids.get(acqIdField.getInt()).add(regIdField.getInt());
            }

            this.amount = amountField.getString();
            this.transTime = transactionTimeField.getString();
            this.transDate = transactionDateField.getString();
            // Any value other than "1" disables contactless for this request.
            this.isClessEnabled = clessStatusField.getString().equals("1");

        } catch (Exception e) {
            // Any exception in the block above returns PP_INVPARM before the state machine is
            // touched.
            LOG.error("get (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        //  2. prepare state (clean and select)
        if (!state.clear()) {
            // Both transitions must succeed. A refusal returns PP_INVCALL without starting the
            // readers.
            LOG.debug("card.get !state.clear()");
            return Pinpad.PP_INVCALL;
        }

        if (!state.startGetCard()) {
            LOG.debug("card.get !state.startGetCard()");
            return Pinpad.PP_INVCALL;
        }

        // The handler is attached only after the state accepts the request, so a refused request
        // does not get this handler.
        gcrOutputHandler = handler;

        //  3. detects expired tables
        if (error == Pinpad.PP_TABEXP) {
            // With an expired table the get semaphore stays closed. The thread below waits until
            // resume() or an abort opens it, or until it times out.
            state.expired();
        } else {
            get.release();
        }

        //  4. resume the state machine
        tableId = tableRegIdField.getInt();
        // The thread is started in both cases. get() returns at once with 0 or PP_TABEXP, and the
        // card result arrives later through the handler.
        new GetCardResumer(this.acquirerId, tableId, aids).start();

        return error;
    }

    /**
     * Resume the get card request.
     *
     * @return the error code resulting from the state transition.
     */
    int resume() {
        // Only valid in a state the machine lets resume, which is the state reached through
        // state.expired() in get().
        if (!state.canResume()) {
            return Pinpad.PP_INVCALL;
        }

        // If the table is still expired, nothing is released and PP_OK is still returned. The
        // caller must call resume() again within the resumer's TIMEOUT wait.
        if (!table.compareTableTimestamp(timestamp, acquirerId)) {
            LOG.error("resume: Table still expired");
        } else {
            if (!state.resume()) {
                return Pinpad.PP_INVCALL;
            }
            // Wakes the GetCardResumer that has been waiting since get().
            get.release();
        }

        return Pinpad.PP_OK;
    }

    /**
     * Start the chip card process.
     * <p>
     * This validates the parameters and initiates the contact chip process.
     * </p>
     *
     * @param params the parameters have inside the chip card configuration parameters.
     * @return the current APOS/J error code that can occur during the request associated
     * with possible state transitions results.
     */
    int chip(String params, PinpadOutputHandler handler) {
        int error;
        // Checked before parsing, so a misplaced call returns PP_INVCALL without recording an
        // error. Parse errors after this point do record PP_INVPARM.
        if (!state.startGoOnChip()) {
            return Pinpad.PP_INVCALL;
        }

        //region initialize inputParser
        DataNumber amountField = N(12);
        DataNumber otherAmountField = N(12);
        DataNumber transTypeField = N(1);
        DataNumber forceOnlineField = N(1);
        DataNumber pinAvailableField = N(1);
        DataNumber pinModeField = N(1);
        DataNumber keyIdxField = N(2);
        DataHex encryptedKeyField = H(32);
        DataNumber amtAvailableField = N(1);
        DataHex floorLimitField = H(8);
        DataNumber cvmIndexField = N(2);
        DataHex cvmLimitField = H(8);
        DataNumber cvmListField = N(2);
        DataNumber tagsListSizeField = N(3);
        // Three length-prefixed lists follow. The contents of the second and third become the tags
        // reported in GOC.
        DynamicField tagsListField = new DynamicField(tagsListSizeField, false);
        DataNumber tagListSizeField = N(3);
        DynamicField tagListField = new DynamicField(tagListSizeField);
        DataNumber listSize3Field = N(3);
        DynamicField listField3 = new DynamicField(listSize3Field);

        Format inputParser = new Format(
                FixedField.field(amountField),
                FixedField.field(otherAmountField),
                FixedField.field(transTypeField),
                FixedField.field(forceOnlineField),
                FixedField.field(pinAvailableField),
                FixedField.field(pinModeField),
                FixedField.field(keyIdxField),
                FixedField.field(encryptedKeyField),
                FixedField.field(amtAvailableField),
                FixedField.field(floorLimitField),
                FixedField.field(cvmIndexField),
                FixedField.field(cvmLimitField),
                FixedField.field(cvmListField),
                tagsListField,
                tagListField,
                listField3);
        //endregion

        //region initialize data structures
        TLVDataList tlv = new TLVDataList();
        String amt;
        //endregion

        //region  1. parse parameters
        try {
            inputParser.feed(params);
        } catch (Exception ex) {
            LOG.error("chip: ", ex);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }

        // The PIN key is set up before the kernel is answered. A non-zero code is returned as is,
        // without a state error.
        error = pin.init(KeyMapper.TYPE_PIN, keyIdxField.getInt(), pinModeField.getInt(), BytesUtil.hexString2Bytes(encryptedKeyField.getString()));
        if (error != 0) {
            LOG.debug("chip: APOSPinpadController error, returning " + error);
            return error;
        }

        //  2. validate amount
        amt = amountField.getString();

        // For magnetic or contactless cards, chip() must repeat the amount from get() exactly, for
        // example "000000001500" both times. A contact card takes the new value, which is sent
        // again as 9F02 below.
        if (state.getCardType() != CHIP) {
            if (!amt.equals(amount)) {
                return Pinpad.PP_INVPARM;
            }
        } else {
            amount = amt;
        }

        //  3. retrieve the tags
        try {
            // Tags arrive as concatenated hex and are split into tag names by TLVDataList.tagList.
            // A missing or empty list leaves tags empty, so GOC then reports no tags.
            DataHex tagsTBRField = (DataHex) tagListField.getData();
            if (tagsTBRField != null && !tagsTBRField.getString().isEmpty()) {
                tags = TLVDataList.tagList(tagsTBRField.getHex());
            } else {
                tags = new LinkedList<>();
            }

            DataHex tags2TBRField = (DataHex) listField3.getData();
            if (tags2TBRField != null && !tags2TBRField.getString().isEmpty()) {
                List<String> tags2TBR = TLVDataList.tagList(tags2TBRField.getHex());
                tags.addAll(tags2TBR);
            }
        } catch (Exception ex) {
            LOG.error("chip: ", ex);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }

        //  4. add tags to the request based on the card type
        if (state.getCardType() == CHIP) {
            try {
                // An other-amount of all zeros selects the first pair of values for DF918104 and
                // tag 9C; any other amount selects the second pair.
                String aot = otherAmountField.getString();
                if (aot.equals("000000000000")) {
                    tlv.addTLV(TLVData.fromData("DF918104", new byte[]{0x00}));
                    tlv.addTLV(TLVData.fromData("9C", new byte[]{0x00}));
                } else {
                    tlv.addTLV(TLVData.fromData("DF918104", new byte[]{0x03}));
                    tlv.addTLV(TLVData.fromData("9C", new byte[]{0x07}));
                }
                // 9F02 and 9F03 carry the amount and the other amount as 12-digit BCD.
                tlv.addTLV(TLVData.fromData("9F02", bcd(amount)));
                tlv.addTLV(TLVData.fromData("9F03", bcd(aot)));

                tlv.addTLV(TLVData.fromData("DF918106", bcd(transTypeField.getString())));

                // Force-online "0" sends 0x00; any other digit sends 0x02.
                if (forceOnlineField.getString().equals("0")) {
                    tlv.addTLV(TLVData.fromData("DF91815C", new byte[]{0x00}));
                } else {
                    tlv.addTLV(TLVData.fromData("DF91815C", new byte[]{0x02}));
                }

                // avn is the card version checked by getOutput, or "0000".
                tlv.addTLV(TLVData.fromData("9F09", hex2bytes(avn)));
                tlv.addTLV(TLVData.fromData("9F1B", hex2bytes(floorLimitField.getString())));
                // The CVM index and list number are decimal fields sent as single bytes.
                tlv.addTLV(TLVData.fromData("DF91810D", new byte[]{cvmIndexField.getInt().byteValue()}));
                tlv.addTLV(TLVData.fromData("DF91810E", new byte[]{cvmListField.getInt().byteValue()}));
                // The CVM limit arrives as 8 hex digits and is converted to a 12-digit BCD amount
                // by hexToBcd.
                tlv.addTLV(TLVData.fromData("DF91810C", hexToBcd(cvmLimitField.getString(), 12)));
            } catch (Exception ex) {
                LOG.error("chip: ", ex);
                state.error(Pinpad.PP_INVPARM);
                return Pinpad.PP_INVPARM;
            }

            // The GOC result reaches this handler when the state moves to WENT_ON_CHIP, which the
            // kernel may reach as soon as it is answered, so it is set first.
            gocOutputHandler = handler;
            try {
                LOG.debug("chip: tlv=" + tlv.toString());
                // Answers the kernel, which has waited since onReadRecord did not respond for a
                // contact EMV card. On failure the state records PP_INTERR, but PP_OK is still
                // returned here.
                emv.responseEvent(tlv.toString());
            } catch (RemoteException e) {
                LOG.error("chip: ", e);
                state.error(Pinpad.PP_INTERR);
            }
        } else {
            // For non-contact cards the handler is set first. Releasing chip then lets a
            // contactless onEndProcess waiting for chip() run the CVM and build the GOC result.
            gocOutputHandler = handler;
            chip.release();
        }

        return Pinpad.PP_OK;
    }

    /**
     * Executes the finish card process.
     * <p>
     * This validates the parameters and build the response according to the
     * specified data on the request.
     * </p>
     *
     * @param params the parameters list.
     * @return the FNC primary response based on the validation of the
     * request parameters associated with the possible state transitions.
     */
    PinpadOutput finish(String params) {
        //region initialize inputParser
        DataNumber decisionField = N(1);
        DataNumber reserved2Field = N(1);
        DataAlphaNumeric authResponseField = A(2);
        DynamicField issuerAuthDataField = new DynamicField(N(3));
        DynamicField issuerScriptsField = new DynamicField(N(3),false);
        DynamicField tagsField = new DynamicField(N(3));

        // The layout is the decision, a reserved digit, the two-character response code, then
        // three length-prefixed hex blocks: issuer authentication data, issuer scripts and tags.
        Format inputParser = new Format(
                FixedField.field(decisionField, '0'),
                FixedField.field(reserved2Field, '0'),
                FixedField.field(authResponseField),
                issuerAuthDataField, issuerScriptsField, tagsField);
        //endregion

        //region initialize data structures
        int finalDecision;
        byte[] issuerAuthData;
        byte decision;
        TLVDataList tlv = new TLVDataList();
        byte[] authResponse;
        //endregion

        //  1. validates parameters
        try {
            inputParser.feed(params);

            DataHex tagsTBRField = (DataHex) tagsField.getData();
            if (tagsTBRField != null && !tagsTBRField.getString().isEmpty()) {
                // The FNC tag list replaces the one chip() set, so processTags in onEndProcess
                // reports these tags.
                tags = TLVDataList.tagList(tagsTBRField.getHex());
            } else {
                tags = new LinkedList<>();
            }

            // Any decision digit other than "0" is sent to the kernel as 0x01.
            decision = (byte) (decisionField.getString().equals("0") ? 0x00 : 0x01);
            tlv.addTLV(TLVData.fromData("DF918109", new byte[]{decision}));

            // 8A carries the two response characters as ASCII bytes, so "00" becomes 30 30.
            authResponse = authResponseField.returnBytes();
            tlv.addTLV(TLVData.fromData("8A", authResponse));

            // Rebuilt on every call: 1 only for decision 0 with response "00". Decision 0 with
            // "05", or any non-zero decision, gives 0.
            authorizeFlag = 0x00;

            if (decision == 0x00) {
                if (authResponse[0] == '0' && authResponse[1] == '0') {
                    authorizeFlag = 0x01;
                }
            }

            tlv.addTLV(TLVData.fromData("DF91810A", new byte[]{authorizeFlag}));

            // Issuer authentication data is forwarded only for decision 0, and only when present.
            if (decision == 0x00) {
                DataHex authDataField = (DataHex) issuerAuthDataField.getData();
                if (authDataField != null) {
                    issuerAuthData = authDataField.getHex();
                } else {
                    issuerAuthData = new byte[0];
                }
                if (issuerAuthData.length != 0) {
                    tlv.addTLV(TLVData.fromData("DF91810B", issuerAuthData));
                }
            }

        } catch (Exception e) {
            LOG.error("finish (param problems): ", e);
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVPARM);
        }

        //  2. prepare state to finish
        if (!state.finish()) {
            // Refused when the state machine is not at a point where finish is allowed. Nothing is
            // sent to the kernel then.
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVCALL);
        }

        //  3. validate pending errors
        if (state.getCardType() == CHIP) {
            // Only an online contact transaction goes back to the kernel. Its final decision is
            // produced later in onEndProcess and published through on().
            if (state.getTransType() == ONLINE) {
                try {
                    LOG.debug("finish: tlv=" + tlv.toString());
                    emv.responseEvent(tlv.toString());
                } catch (RemoteException e) {
                    LOG.error("finish: ", e);
                    state.error(Pinpad.PP_INTERR);
                }
            } else {
                // An offline contact transaction already ended in the kernel, so FNC reports
                // decision 0 with empty tag and script blocks.
                finalDecisionData.putInt(0);
                fncOutTagsSizeData.putInt(0);
                issuerScriptSizeData.putInt(0);
                state.success();
            }
        } else {
            // Magnetic and contactless cards are decided here: 0 only for decision 0 with response
            // "00", otherwise 2. For example, decision 0 with "51" gives 2.
            finalDecision = (authResponseField.getString().equals("00") && decisionField.getInt() == 0) ? 0 : 2;
            finalDecisionData.putInt(finalDecision);
            fncOutTagsSizeData.putInt(0);
            issuerScriptSizeData.putInt(0);
            state.success();
        }

        // clear() blocks until onEndProcess has released end. In the online chip case, the
        // kernel's final decision is therefore in place before fncPinpadOutput is read.
        clear();

        // Holds whatever buildOutput last stored for FNC on the success or error transition.
        return fncPinpadOutput;
    }

    @Override
    public boolean abort() {
        // The state machine's answer is returned, but the readers are stopped and the kernel's end
        // is awaited either way.
        boolean completed =  state.abort();
        stop();
        clear();
        return completed;
    }

    void stop() {
        critical.lock();
        try{
            LOG.trace("stop() called");

            try {
                emv.stopProcess();
                mag.stopSearch();
                // Releasing chip wakes a contactless onEndProcess waiting for chip() at once,
                // instead of after TIMEOUT. It then returns if the state has left
                // START_GO_ON_CHIP.
                chip.release();
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
        }finally {
            critical.unlock();
            LOG.trace("stop() returned");
        }
    }

    /**
     * Cleans the output handler structures.
     * <p>
     * Waits for the complete sequence of events to be processed by the EMV
     * event handler. Then sets the final output handlers to NOTHING (which means
     * no handler is present; NOTHING can be seen as a null reference).
     * </p>
     */
    private void clear() {
        LOG.trace("clear() called");
        // Waits without a time limit until onEndProcess releases end. With no session open it
        // returns at once.
        waitEnd();
        gcrOutputHandler = PinpadOutputHandler.NOTHING;
        gocOutputHandler = PinpadOutputHandler.NOTHING;
        LOG.trace("clear() returned");
    }

    private void waitEnd() {
        LOG.trace("waitEnd() called");
        if (end != null) {
            try {
                LOG.debug("waitEnd: waiting for kernel to releaseEnd transaction");
                end.acquire();
                LOG.debug("waitEnd: released");
                // Reset to null after one acquire, so later waits return at once. An interrupt
                // leaves end set, and the next call waits again.
                end = null;
            } catch (InterruptedException e) {
                LOG.error("waitEnd: ", e);
            }
        }

        LOG.trace("waitEnd() returned");
    }

    private void releaseEnd() {
        LOG.trace("releaseEnd() called");
        // With no open session there is nothing to release.
        if (end != null) {
            end.release();
            LOG.debug("'end' released");
        }

        LOG.trace("releaseEnd() returned");
    }

    private void setEnd() {
        // A new zero-permit semaphore per kernel session makes clear() wait for this session's
        // onEndProcess.
        end = new Semaphore(0);
        // Drops permits left by stop() or by chip() for an earlier card, so this session's
        // contactless wait depends on its own chip() call.
        chip.drainPermits();
    }

    /**
     * Handles the magnetic reader started by GetCardResumer. A successful swipe fills the GCR
     * fields directly and records a magnetic card in the state machine.
     */
    private final OnSwipeListener.Stub swipeListener = new OnSwipeListener.Stub() {

        @Override
        public void onSuccess(Bundle bundle) {
            LOG.debug("OnSwipeListener.onSuccess");

            // Card type "00" and zero selection fields mark a swipe with no AID selected.
            cardTypeData.putString("00");
            selectedAppTypeData.putString("00");
            selectedAcquirerIdData.putString("00");
            selectedTableRegIdData.putString("00");

            // Carries the outcome of the previous failed get card, for example 1 after an
            // unreadable chip, so a swipe that follows it reports that outcome.
            statusReadCardData.putInt(lastCardReadStatus);

            String value1 = bundle.getString("TRACK1");
            String value2 = bundle.getString("TRACK2");
            String value3 = bundle.getString("TRACK3");
            String mask;
            String pan;

            if (secure) {
                // extractPAN locates the PAN in each track by track number, and the secured form
                // replaces it in place. Tracks the reader left null stay null.
                pan = StringUtils.extractPAN(value1, 1);
                if (pan != null && value1 != null) {
                    mask = pin.secure(pan, true);
                    value1 = value1.replace(pan, mask);
                }

                pan = StringUtils.extractPAN(value2, 2);
                if (secure && pan != null && value2 != null) {
                    mask = pin.secure(pan, true);
                    value2 = value2.replace(pan, mask);
                }

                pan = StringUtils.extractPAN(value3, 3);
                if (pan != null && value3 != null) {
                    mask = pin.secure(pan, true);
                    value3 = value3.replace(pan, mask);
                }
            }

            track1Data.putString(value1);
            track2Data.putString(value2);
            track3Data.putString(value3);

            // Chip-only values are zero-filled, because a swipe does not provide them.
            appPANSeqNumberData.putString("00");
            serviceCodeData.putString("000");
            expDateData.putString("000000");
            balanceData.putString("00000000");
            issuerCountryCodeData.putString("000");

            // Records a magnetic card; the GOT_CARD case in on() is where GCR is sent.
            state.gotCard(CardType.MAG);
            state.success();

            try {
                // Stops the kernel that was searching alongside the swipe reader.
                emv.stopProcess();
            } catch (RemoteException e) {
                LOG.error("OnSwipeListener.onSuccess: ", e);
            }
        }

        @Override
        public void onError(int arg0) {
            LOG.error("OnSwipeListener.onError:  error code " + arg0);
            // Reader failures and timeouts end the get card request through the state machine,
            // which on() reports as a GCR error.
            state.error(Pinpad.PP_MCDATAERR);
        }

        @Override
        public void onTimeout() {
            state.error(Pinpad.PP_TIMEOUT);
        }
    };

    /**
     * Kernel callbacks for one session. Several of them answer the kernel through
     * emv.responseEvent, while onReadRecord leaves a contact card's answer to chip().
     */
    private final EMVEventHandler.Stub emvEventHandler = new EMVEventHandler.Stub() {
        // Set in onFinalSelect. getOutput reads it for the code tables, the default label and the
        // configured versions.
        private ContentValues aidParameters;
        // The reader kind from onCardChecked. 1 is handled as contact and 2 as contactless in
        // selection and error mapping.
        private int cardType;
        // The PAN taken from card data by getOutput and passed to online PIN entry.
        private String pan;
        // The next sequence counter from the table, stored back in onEndProcess whatever the
        // outcome.
        private String sequenceCounter;

        @Override
        public void onInitEMV() {
            LOG.trace("EMVEventHandler.onInitEMV");

            // Opens the end semaphore first, so clear() and waitEnd wait for this session's
            // onEndProcess.
            setEnd();

            try {
                LOG.debug("clearing AIDs and Certificates");
                // Clears the kernel's AIDs and revoked certificates with mode 3, as the log line
                // describes, before this session's revoked list is loaded. AIDs are loaded later,
                // in onCardChecked.
                emv.manageAID(3, null, true);
                emv.manageRecCert(3, null);
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onInitEMV (problem clearing): ", e);
            }

            LOG.debug("Submitting Certificates");
            for (ContentValues rc : table.revokedCertificates()) {
                LOG.trace("cert: {}", rc);
                RecoverCert cert = new RecoverCert();

                // The key index, RID and serial number come from the table as hex text.
                byte index = (byte) Integer.parseInt(rc.getAsString("CAPKIDX"), 16);
                byte[] rid = hex2bytes(rc.getAsString("RID"));
                byte[] sno = hex2bytes(rc.getAsString("CERTSN"));

                cert.setIndex(index);
                cert.setRID(rid);
                cert.setSN(sno);

                try {
                    LOG.debug("certificate: {}", rc);
                    emv.manageRecCert(1, cert);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onInitEMV (problem add Rec Cert): ", e);
                }
            }
        }

        @Override
        public void onWaitCard(int cardFlag) {
            LOG.trace("onWaitCard: flag {}", cardFlag);
            // Flag 0 asks for a card. The prompt offers tapping only when contactless is on, and
            // nothing is shown if a chip card is already inserted.
            if (cardFlag == 0) {
                try {
                    if (!ic.isCardIn()) {
                        if (!isClessEnabled) {
                            mCallbacks.onShowMessage(PinpadCallbacks.INSERT_SWIPE_CARD, null);
                        } else {
                            led.turnOn(1);
                            mCallbacks.onShowMessage(PinpadCallbacks.TAP_INSERT_SWIPE_CARD, null);
                        }
                    }
                } catch (RemoteException ex) {
                    LOG.error("onWaitCard: ", ex);
                }
            } else if (cardFlag == 3) {
                // Flag 3 maps to PP_CTLSSEXTCVM. Any other flag is an internal error.
                state.error(Pinpad.PP_CTLSSEXTCVM);
            } else {
                state.error(Pinpad.PP_INTERR);
            }
        }

        @Override
        public void onCardChecked(int type) {
            LOG.trace("onCardChecked: type {}", type);
            // A card detected by the kernel clears the status kept from a previous failed read,
            // and stops the swipe search so the magnetic reader cannot also report.
            lastCardReadStatus = 0;
            try {
                mag.stopSearch();
            } catch (RemoteException ex) {
                LOG.warn("EMVEventHandler.onCardChecked: ", ex);
            }

            mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
            cardType = type;

            if (type != 1) {
                // For anything but a contact card, this table call runs before
                // applicationIdentifiers() is read below.
                table.clessApplicationIdentifiers();
            }

            LOG.debug("Submitting AIDs");
            // Every AID in the table's current list is loaded. A failure on one is logged, and the
            // rest still load.
            for (ContentValues aid : table.applicationIdentifiers()) {
                LOG.trace("aid: {}", aid);

                try {
                    emv.manageAID(1, aid.getAsString("AID"), true);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onCardChecked (problem add aid): ", e);
                }
            }
        }

        @Override
        public void onAppSelect(boolean reselect, List<CandidateAID> list) {
            LOG.trace("onAppSelect: {}", reselect);
            List<CandidateAID> optionsList = new ArrayList<>();
            CandidateAID highest;
            // Automatic choice is possible only for contactless (type 2). It survives only if
            // every kept candidate has CTLSSELMODE "0".
            boolean highPriority = (cardType == 2);
            String[] names;
            int idx = 0;

            highest = null;        // detect highest priority application
            names = new String[list.size()];

            if (reselect) {
                mCallbacks.onShowMessage(PinpadCallbacks.INVALID_APP, null);
            }


            for (CandidateAID aid : list) {
                // Candidates missing from the table are dropped. For contactless, candidates whose
                // limits reject the amount are dropped too.
                ContentValues params = parameters4aid(aid.getAID(), table.applicationIdentifiers());

                if (params == null) {
                    LOG.error("EMVEventHandler.onAppSelect: aidParameters is null");
                    continue;
                }

                if (cardType == 2) {
                    if (!checkClessAid(params, amount())) {
                        continue;
                    }
                }

                optionsList.add(aid);

                if (cardType == 2) {
                    highPriority &= params.getAsString("CTLSSELMODE").equals("0");
                }

                if (aid.getAppLabel() != null && aid.getAppLabel().length != 0) {
                    // the issuer code table index selects the codepage of the application name
                    byte[] addTrmCap = hex2bytes(params, "ADDTRMCP");
                    // Code-table support is the low two bits of byte 3 plus all of byte 4 of
                    // ADDTRMCP, so 0x01 and 0x03 give 0x103. An issuer code table index of 2 tests
                    // bit 1, which is set, so the name decodes as ISO-8859-2. Index 10 tests bit
                    // 9, which is clear here, so the plain label is used.
                    int idx0 = (addTrmCap[3] & 0x03) << 8;
                    int idx1 = addTrmCap[4] & 0xFF;
                    int codeTables = idx0 | idx1;

                    byte issCTIndex = aid.getIssCTIndex();

                    if (issCTIndex > 0 && (codeTables & 1 << (issCTIndex - 1)) != 0) {
                        try {
                            names[idx++] = new String(aid.getAPN(), "ISO-8859-" + issCTIndex);
                        } catch (UnsupportedEncodingException ex) {
                            LOG.error("EMVEventHandler.onAppSelect: charset error");
                        }
                    } else {
                        names[idx++] = BytesUtil.fromBytes(aid.getAppLabel());
                    }
                } else {
                    // Without a card label, the table's DEFLABEL is shown.
                    names[idx++] = params.getAsString("DEFLABEL");
                }
            }

            // A contactless card with no usable candidate fails with PP_CTLSSAPPNAV instead of
            // showing an empty menu.
            if (optionsList.size() == 0 && cardType == 2) {
                LOG.error("EMVEventHandler.onAppSelect: no cless applications that matches criteria");
                state.error(Pinpad.PP_CTLSSAPPNAV);
                return;
            }

            if (highPriority) {
                for (CandidateAID aid : optionsList) {
                    // Picks the candidate with the largest getAPID value. On equal values, the
                    // first kept candidate stays.
                    if (highest == null || aid.getAPID() > highest.getAPID()) {
                        highest = aid;
                    }
                }

                if (highest == null) {
                    LOG.error("EMVEventHandler.onAppSelect: null on high priority application");
                    if (cardType == 2) {
                        state.error(Pinpad.PP_CTLSSAPPNAV);
                    } else {
                        state.error(Pinpad.PP_CARDAPPNAV);
                    }
                    return;
                }

                try {
                    emv.responseEvent(
                            TLVData.fromData("9F06", highest.getAID()).toString());
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onAppSelect: ", e);
                    state.error(Pinpad.PP_INTERR);
                }
            } else {
                // The answer arrives later in setResult. Result 0 sends the AID at the chosen
                // index as tag 9F06, and any other result becomes the state error.
                mCallbacks.onShowMenu(PinpadCallbacks.SELECT, null, Arrays.copyOf(names, idx), new PinpadCallbacks.MenuResult() {
                    @Override
                    public void setResult(int result, int index) {
                        try {
                            if (result == 0) {
                                emv.responseEvent(
                                        TLVData.fromData("9F06", optionsList.get(index).getAID()).toString());
                            } else {
                                state.error(result);
                            }
                        } catch (RemoteException e) {
                            LOG.error("EMVEventHandler.setResult: ", e);
                        }
                    }
                });
            }

        }


        @Override
        public void onFinalSelect(FinalData data) {
            LOG.trace("onFinalSelect: {}", USDKDescriber.describeObject(data));
            // A final selection from the kernel means the chip was read, so the read status
            // becomes 0.
            statusReadCardData.putInt(0);

            // Uses the same prefix lookup as selection. With no match, the kernel is answered with
            // null and no terminal data is loaded.
            aidParameters = parameters4aid(data.getAID(), table.applicationIdentifiers());
            if (aidParameters == null) {
                LOG.error("EMVEventHandler.onFinalSelect: aidParameters is null");
                try {
                    emv.responseEvent(null);
                } catch (RemoteException e) {
                    LOG.error("onFinalSelect (failed to responseEvent): ", e);
                }
                return;
            }

            // From here on, acquirerId follows the selected AID and overrides the value from
            // get().
            acquirerId = aidParameters.getAsString("ACQ");
            selectedAcquirerIdData.putString(acquirerId);
            selectedAppTypeData.putString(aidParameters.getAsString("APPTYPE"));
            selectedTableRegIdData.putString(aidParameters.getAsString("RECIDX"));

            try {
                String dol;

                //region Set DDOL data object list
                dol = DOLUtil.removeInvalid(aidParameters.getAsString("DDOLDEF"));
                // Invalid DOL entries are stripped first, and an empty result sets nothing. List 1
                // carries the DDOL and list 2 the TDOL.
                if (!dol.isEmpty()) {
                    int result = emv.setDOL(1, dol);
                    LOG.debug("onFinalSelect (ddol): " + result + " dol " + dol);
                }
                //endregion

                //region set TDOL data object list
                dol = DOLUtil.removeInvalid(aidParameters.getAsString("TDOLDEF"));
                if (!dol.isEmpty()) {
                    int result = emv.setDOL(2, dol);
                    LOG.debug("onFinalSelect (tdol): " + result + " dol " + dol);
                }

            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to set DOLs): ", e);
            }

            //region initialize EMV Tags list
            TLVDataList tlv = new TLVDataList();

            // The terminal capabilities are read once and may be masked in place below, so later
            // uses in this method see the masked copy.
            byte[] trmCapab = hex2bytes(aidParameters, "TRMCAPAB");
            byte[] addTrmCap = hex2bytes(aidParameters, "ADDTRMCP");

            //endregion

            tlv.addTLV(TLVData.fromData("9F1A", bcd(aidParameters, "TRMCNTRY")));
            // Terminal configuration for every kernel: country, currency and exponent as BCD,
            // merchant and terminal ids as text, risk data derived from the capabilities, and the
            // floor limit as hex.
            tlv.addTLV(TLVData.fromData("5F2A", bcd(aidParameters, "TRMCURR")));
            tlv.addTLV(TLVData.fromData("5F36", bcd(aidParameters, "TRMCURREXP")));
            tlv.addTLV(TLVData.fromData("9F16", bytes(aidParameters, "MERCHID")));
            tlv.addTLV(TLVData.fromData("9F15", bcd(aidParameters, "MCC")));
            tlv.addTLV(TLVData.fromData("9F1C", bytes(aidParameters, "TRMID")));
            tlv.addTLV(TLVData.fromData("9F1D", EMVTools.terminalRiskManagementData(trmCapab)));
            tlv.addTLV(TLVData.fromData("9F35", bcd(aidParameters, "TRMTYPE")));
            tlv.addTLV(TLVData.fromData("9F1B", hex2bytes(aidParameters, "FLRLIMIT")));
            tlv.addTLV(TLVData.fromData("9F53", bytes(aidParameters, "TCC")));

            // The contact kernel takes the contact action codes and the capabilities unchanged.
            // All other kernels take the CTLS action codes.
            if (data.getKernelID() == KernelID.EMV) {
                tlv.addTLV(TLVData.fromData("DF918110", hex2bytes(aidParameters, "TACDEF")));
                tlv.addTLV(TLVData.fromData("DF918111", hex2bytes(aidParameters, "TACDEN")));
                tlv.addTLV(TLVData.fromData("DF918112", hex2bytes(aidParameters, "TACONL")));
                tlv.addTLV(TLVData.fromData("9F33", trmCapab));
                tlv.addTLV(TLVData.fromData("9F40", addTrmCap));
            } else {
                tlv.addTLV(TLVData.fromData("DF918110", hex2bytes(aidParameters, "CTLSTACDEF")));
                tlv.addTLV(TLVData.fromData("DF918111", hex2bytes(aidParameters, "CTLSTACDEN")));
                tlv.addTLV(TLVData.fromData("DF918112", hex2bytes(aidParameters, "CTLSTACONL")));
                // For contactless, clears bits 0x80 and 0x10 of byte 1 and bit 0x80 of byte 2. For
                // example, 0xF8 becomes 0x68 and 0xC8 becomes 0x48.
                trmCapab[1] &= 0x6F;
                trmCapab[2] &= 0x7F;
                tlv.addTLV(TLVData.fromData("9F33", trmCapab));
                tlv.addTLV(TLVData.fromData("9F40", addTrmCap));
                if (data.getKernelID() == KernelID.VISA) {
                    // Contactless limits are hex in the table and go to the kernel as 12-digit BCD
                    // through hexToBcd.
                    tlv.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF06", new byte[]{(byte) 0xFF}));
                    tlv.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(trmCapab)));
                } else if (data.getKernelID() == KernelID.MASTER) {
                    tlv.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    // DF8124 and DF8125 both carry the same CTLSTRNLIM value.
                    tlv.addTLV(TLVData.fromData("DF8125", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF918204", new byte[]{0x01}));
                    // Derived from the masked byte 1 with bit 0x08 cleared, so 0x68 gives 0x60.
                    tlv.addTLV(TLVData.fromData("DF918205", new byte[]{(byte) (trmCapab[1] & 0xF7)}));
                    tlv.addTLV(TLVData.fromData("DF918206", new byte[]{0x08}));
                    tlv.addTLV(TLVData.fromData("9F6D", hex2bytes(aidParameters, "CTLSAPPVER")));
                } else if (data.getKernelID() == KernelID.AMEX) {
                    tlv.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    // Starts from fixed bytes and ORs bits into byte 1 according to the masked
                    // capabilities byte 1.
                    byte[] arr = {(byte) 0xC8, (byte) 0x80, (byte) 0x40, (byte) 0x00};
                    if ((trmCapab[1] & 0x80) == 0x80) arr[1] |= 0x10;
                    if ((trmCapab[1] & 0x40) == 0x40) arr[1] |= 0x40;
                    if ((trmCapab[1] & 0x20) == 0x20) arr[1] |= 0x20;

                    tlv.addTLV(TLVData.fromData("9F6D", new byte[]{(byte) 0xC8}));
                    tlv.addTLV(TLVData.fromData("9F6E", arr));
                } else if (data.getKernelID() == KernelID.DISCOVER) {
                    tlv.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlv.addTLV(TLVData.fromData("DF06", new byte[]{(byte) 0xFF}));
                    tlv.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(trmCapab)));
                } else if (data.getKernelID() == (byte) KernelID.DEFINE || data.getKernelID() == KernelID.EMVCTLess
                        || data.getKernelID() == KernelID.JCB || data.getKernelID() == KernelID.PBOC) {
                    // Both recognised but unsupported kernels and unknown ones fail with
                    // PP_CARDINV before any configuration reaches the kernel.
                    LOG.error("onFinalSelect: Card not supported [{}]", data.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                } else {
                    LOG.error("onFinalSelect: Unknown kernel type ({})", data.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                }
            }

            try {
                LOG.debug("onFinalSelect: aid tlv=" + tlv.toString());
                // The configuration is bound to the kernel the card selected.
                emv.setTLVList(data.getKernelID(), tlv.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to setTLVList): ", e);
                state.error(Pinpad.PP_INTERR);
                return;
            }

            // Read for the selected acquirer. It is written back with storeTransSeqCounter in
            // onEndProcess.
            sequenceCounter = table.nextTransSeqCounter(acquirerId);

            TLVDataList tlvList = new TLVDataList();
            // The amount, date, time and sequence counter go as BCD, so each must be an
            // even-length digit string. For example, the time "143005" gives 14 30 05.
            tlvList.addTLV(TLVData.fromData("9F02", bcd(amount)));
            tlvList.addTLV(TLVData.fromData("9A", bcd(transDate)));
            tlvList.addTLV(TLVData.fromData("9F21", bcd(transTime)));
            tlvList.addTLV(TLVData.fromData("9F41", bcd(sequenceCounter)));

            try {
                LOG.debug("onFinalSelect: card tlv=" + tlvList.toString());
                emv.responseEvent(tlvList.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to responseEvent): ", e);
                state.error(Pinpad.PP_INTERR);
            }
        }

        @Override
        public void onReadRecord(CardRecord cardRecord) {
            LOG.trace("onReadRecord: {}", USDKDescriber.describeObject(cardRecord));

            // A missing CA key is only logged. Processing continues without setting a key.
            ContentValues pk = table.publicKey(cardRecord.getPubKIndex(), cardRecord.getAID());
            if (pk == null) {
                LOG.error("EMVEventHandler.onReadRecord: no public key for cardRecord.getPubKIndex(): {}, cardRecord.getAID(): {}", cardRecord.getPubKIndex(), BytesUtil.bytes2HexString(cardRecord.getAID()));
            } else {
                CAPublicKey cak = convertCAPublicKey(pk);
                int rc = 0;
                try {
                    rc = emv.setCAPubKey(cak);
                } catch (RemoteException ex) {
                    LOG.error("EMVEventHandler.onReadRecord: ", ex);
                }
                if (rc != 0) {
                    LOG.error("EMVEventHandler.onReadRecord: (problems to set Pub Key) error code " + rc);
                }
            }

            try {
                // Magnetic-stripe and contactless flows are answered at once with null, and their
                // card data is read in onEndProcess. A contact EMV card gets its GCR data now, and
                // chip() answers the kernel later.
                if (isMagStripe(cardRecord.getFlowType()) || isCless(cardRecord.getFlowType())) {
                    emv.responseEvent(null);
                } else {
                    getOutput(cardRecord.getFlowType());
                }
            } catch (RemoteException ex) {
                LOG.error("EMVEventHandler.onReadRecord: ", ex);
            }
        }

        @Override
        public void onCardHolderVerify(CVMMethod cvm) {
            LOG.trace("onCardHolderVerify: {}", USDKDescriber.describeObject(cvm));

            // Maps the PIN entry outcome to the kernel's CHV response. Confirm gives SUCCESS, or
            // BYPASS when no PIN was entered; cancel and non-zero errors give FAIL.
            OnPinEntryListener.Stub listen = new OnPinEntryListener.Stub() {

                @Override
                public void onInput(int len, int key) throws RemoteException {
                    // ignore
                }

                @Override
                public void onError(int error) {
                    if (error != 0) {
                        try {
                            emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                        } catch (RemoteException e) {
                            LOG.error("OnPinEntryListener.onError: ", e);
                        }
                    }
                }

                @Override
                public void onConfirm(byte[] data, boolean isNonePin) {
                    try {
                        if (!isNonePin) {
                            emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        } else {
                            emv.responseEvent(buildCHVResponse(CHVStatus.BYPASS));
                        }
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onConfirm: ", e);
                        state.error(Pinpad.PP_INTERR);
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onCancel: ", e);
                    }
                }
            };

            // Starts the CVM before the switch below, except an offline PIN with no tries left,
            // which the switch refuses. With last set to false, CVM 5 and 6 end in error 86.
            if (cvm.getCVM() != CVMFlag.EMV_CVMFLAG_OFFLINEPIN || cvm.getPINTimes() != 0) {
                executeCVM(cvm.getCVM(), false, pan, listen);
            }

            try {
                // Answers at once for no CVM, signature and unknown methods. PIN methods are
                // answered by the listener when entry ends.
                switch (cvm.getCVM()) { // CVM required
                    case CVMFlag.EMV_CVMFLAG_NOCVM:
                        emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    case CVMFlag.EMV_CVMFLAG_OFFLINEPIN:
                        // For offline PIN, the card's remaining tries drive the prompts. 0 blocks
                        // without asking. After a wrong entry the count is shown, so 2 tries left
                        // after one failure shows WRONG_PIN_S with "2".
                        triesLeft = cvm.getPINTimes();

                        if (triesLeft == 0) {
                            mCallbacks.onShowMessage(PinpadCallbacks.PIN_BLOCKED, null);
                            emv.responseEvent(buildCHVResponse(CHVStatus.TRY_NUMBER_EXCEEDED));
                            return;
                        }

                        if (tryCount > 0) {
                            mCallbacks.onShowMessage(PinpadCallbacks.WRONG_PIN_S, String.valueOf(triesLeft));
                        }

                        // One remaining try adds the last-try warning to any wrong-PIN message.
                        if (triesLeft == 1)
                            mCallbacks.onShowMessage(PinpadCallbacks.PIN_LAST_TRY, null);

                        break;
                    case CVMFlag.EMV_CVMFLAG_ONLINEPIN: // handled, do nothing
                    case CVMFlag.EMV_CVMFLAG_OLPIN_SIGN:
                    case CVMFlag.EMV_CVMFLAG_CDV:
                    case CVMFlag.EMV_CVMFLAG_CCV:
                        break;
                    case CVMFlag.EMV_CVMFLAG_SIGNATURE:
                        emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    default:
                        emv.responseEvent(buildCHVResponse(CHVStatus.NOT_EXECUTED));
                        break;
                }
            } catch (RemoteException ex) {
                state.error(Pinpad.PP_INTERR);
            }
        }

        @Override
        public void onOnlineProcess(TransData transData) {
            LOG.trace("onOnlineProcess: {}", USDKDescriber.describeObject(transData));
            // The CVM reported with the online request runs with last true and no listener.
            // chipOutput then builds GOC with the transaction type ONLINE.
            executeCVM(transData.getCVM(), true, pan, null);
            chipOutput(transData, ONLINE);
        }

        @Override
        public void onEndProcess(int error, TransData transData) {
            LOG.trace("onEndProcess() called with: [{}], transData: {}", error, USDKDescriber.describeObject(transData));
            // The counter read in onFinalSelect is stored whether the session succeeded or failed.
            if (sequenceCounter != null && sequenceCounter.length() > 0) {
                table.storeTransSeqCounter(acquirerId, sequenceCounter);
            }
            if (error != 0) {
                LOG.error("EMVEventHandler.onEndProcess: error code " + error);
                // The repower code maps to PP_CTLSSEXTCVM for contactless, and to PP_ERRCARD
                // otherwise.
                if (cardType == 2 && error == EMVError.ERROR_EMV_RESULT_REPOWERICC) {
                    state.error(Pinpad.PP_CTLSSEXTCVM);
                } else {
                    // Kernel codes become Pinpad codes, and anything not listed becomes PP_INTERR.
                    // on() turns the error into the result of the stage it came from.
                    switch (error) {
                        case 0xF0A6E001:
                            state.error(Pinpad.PP_CTLSSAPPNAV);
                            break;
                        case EMVError.ERROR_MULTIERR:
                            state.error(Pinpad.PP_CTLSSMULTIPLE);
                            break;
                        case EMVError.ERROR_POWERUP_FAIL:
                            state.error(Pinpad.PP_DUMBCARD);
                            break;
                        case EMVError.ERROR_WAITCARD_TIMEOUT:
                            state.error(Pinpad.PP_TIMEOUT);
                            break;
                        case EMVError.ERROR_NOT_START_PROCESS:
                            state.error(Pinpad.PP_INVCALL);
                            break;
                        case EMVError.ERROR_PARAMERR:
                            state.error(Pinpad.PP_INVPARM);
                            break;
                        case EMVError.ERROR_EMV_RESULT_NOAPP:
                        case EMVError.ERROR_EMV_RESULT_APPLOCK:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDAPPNAV);
                            } else {
                                state.error(Pinpad.PP_CTLSSAPPNAV);
                            }
                            break;
                        case EMVError.ERROR_EMV_RESULT_EXPIRY:
                            state.error(Pinpad.PP_CARDEXPIRED);
                            break;
                        case EMVError.ERROR_EMV_RESULT_STOP:
                            state.error(Pinpad.PP_CANCEL);
                            break;
                        case EMVError.ERROR_EMV_RESULT_REPOWERICC:
                            state.error(Pinpad.PP_ERRCARD);
                            break;
                        case EMVError.ERROR_EMV_RESULT_CARDLOCK:
                            mCallbacks.onShowMessage(PinpadCallbacks.CARD_BLOCKED, null);
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                            } else {
                                state.error(Pinpad.PP_CTLSSINVALIDAT);
                            }
                            break;
                        case EMVError.ERROR_EMV_RESULT_APDU_STATUS_ERROR:
                            state.error(Pinpad.PP_CTLSSPROBLEMS);
                            break;
                        default:
                            state.error(Pinpad.PP_INTERR);
                            break;
                    }

                    try {
                        // Extra error detail the kernel may hold under DF91810F is only logged.
                        String r = emv.getTLV("DF91810F");
                        if (!r.isEmpty()) {
                            LOG.error("Error Detail: {}", r);
                        }
                    } catch (RemoteException ex) {
                        LOG.error("onEndProcess#error detail getTLV", ex);
                    }
                }
            } else {
                if (cardType == 1) {    // contact card
                    LOG.info("onEndProcess: CHIP");
                    if (state.getTransType() == ONLINE) {
                        LOG.info("onEndProcess: ONLINE");
                        mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
                        // AC type 0 gives final decision 1, and type 1 gives 0. Type 2 follows
                        // authorizeFlag from finish(): 0 when approved with response "00",
                        // otherwise 2.
                        switch (transData.getACType()) {
                            case 0x00:
                                finalDecisionData.putString("1");
                                break;
                            case 0x01:
                                finalDecisionData.putString("0");
                                break;
                            case 0x02:
                                // decision follows the authorizeFlag
                                if (authorizeFlag == 1) {
                                    finalDecisionData.putString("0");
                                } else {
                                    finalDecisionData.putString("2");
                                }
                                break;
                            default:
                                LOG.error("EMVEventHandler.onEndProcess: invalid AC (AAR)");
                                if (cardType == 1) state.error(Pinpad.PP_CARDPROBLEMS);
                                else state.error(Pinpad.PP_CTLSSPROBLEMS);
                                break;
                        }

                        // Tags requested in finish() go to FNC with their byte count, so 40 hex
                        // characters give size 20.
                        String stags = processTags(emv, tags);
                        if (stags != null && !stags.isEmpty()) {
                            fncOutTagsSizeData.putInt(stags.length() / 2);
                            fncOutTagsField.build().getData().putBytes(stags.getBytes());
                        }

                        // Script results are reported with the size in bytes and the content as
                        // hex text, so 5 bytes give size 5 and 10 characters.
                        byte[] script = transData.getScriptResult();
                        if (script != null && script.length != 0) {
                            issuerScriptSizeData.putInt(script.length);
                            fncOutIssuerScriptField.build().getData().putBytes(BytesUtil.bytes2HexString(script).getBytes());
                        }

                        state.success();
                    } else {
                        LOG.info("onEndProcess: OFFLINE");
                        // An offline contact end builds the GOC result. Success follows only for
                        // AC type 0; other types leave the next step to finish().
                        chipOutput(transData, OFFLINE);
                        if (transData.getACType() == 0) {
                            state.success();
                        }
                    }
                } else {    // CLESS
                    LOG.info("onEndProcess: CLESS");

                    // Contactless card data is read only now, and getOutput records the card type
                    // that leads to GCR.
                    getOutput(transData.getFlowType());

                    try {
                        // Lights LEDs 2 to 4 in turn about 120 ms apart, then turns all four off,
                        // which keeps this callback busy for roughly 360 ms.
                        led.turnOn(2);
                        Thread.sleep(120);
                        led.turnOn(3);
                        Thread.sleep(120);
                        led.turnOn(4);
                        Thread.sleep(120);
                        led.turnOff(1);
                        led.turnOff(2);
                        led.turnOff(3);
                        led.turnOff(4);
                    } catch (RemoteException e) {
                        LOG.error("onEndProcess#CLESS leds");
                        state.error(Pinpad.PP_INTERR);
                        return;
                    } catch (InterruptedException e) {
                        LOG.error("onEndProcess#CLESS leds");
                        state.error(Pinpad.PP_INTERR);
                        return;
                    }

                    // A magnetic-stripe contactless card needs no chip() step and ends here.
                    if (isMagStripe(transData.getFlowType())) {
                        state.success();
                    } else {
                        try {
                            // Otherwise waits up to TIMEOUT seconds for chip() or stop() to
                            // release chip. A timeout records PP_TIMEOUT.
                            if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                                LOG.error("onEndProcess#chipTimeout");
                                state.error(Pinpad.PP_TIMEOUT);
                            }
                        } catch (InterruptedException ex) {
                            LOG.error("onEndProcess#chip.acquire", ex);
                            state.error(Pinpad.PP_INTERR);
                        }

                        // Any state other than START_GO_ON_CHIP now means the request ended by
                        // error, timeout or abort, so only the end semaphore is released.
                        if(state.getState()!=START_GO_ON_CHIP) {
                            // return from error
                            releaseEnd();
                            return;
                        }

                        // Lets this thread wait until PIN entry ends, so GOC reflects the PIN
                        // outcome. Only the three PIN methods wait, because the other CVMs in
                        // executeCVM call no listener.
                        final Semaphore pinReady = new Semaphore(0); // wait for pin completion or cancel
                        executeCVM(transData.getCVM(), true, pan, new OnPinEntryListener.Stub() {

                            @Override
                            public void onInput(int len, int key) throws RemoteException {
                                // ignore
                            }

                            @Override
                            public void onError(int error) {
                                pinReady.release();
                            }

                            @Override
                            public void onConfirm(byte[] pin, boolean bypass) {
                                pinReady.release();
                            }

                            @Override
                            public void onCancel() {
                                pinReady.release();
                            }
                        });

                        if (transData.getCVM() == CVMFlag.EMV_CVMFLAG_OFFLINEPIN || transData.getCVM() == CVMFlag.EMV_CVMFLAG_OLPIN_SIGN
                                || transData.getCVM() == CVMFlag.EMV_CVMFLAG_ONLINEPIN) {
                            try {
                                pinReady.acquire();
                            } catch (InterruptedException ex) {
                                LOG.error("onEndProcess#cvm.acquire", ex);
                                state.error(Pinpad.PP_INTERR);
                            }
                        }

                        // AC types 0 and 1 finish offline with success. Type 2 builds an online
                        // GOC result and leaves the rest to finish(). Any other type builds
                        // nothing.
                        if (transData.getACType() == 0) {
                            LOG.info("onEndProcess: OFFLINE DENIAL");
                            chipOutput(transData, OFFLINE);
                            state.success();
                        } else if (transData.getACType() == 1) {
                            LOG.info("onEndProcess: OFFLINE APPROVAL");
                            chipOutput(transData, OFFLINE);
                            state.success();
                        } else if (transData.getACType() == 2) {
                            LOG.info("onEndProcess: ONLINE REQUEST");
                            chipOutput(transData, ONLINE);
                        }
                    }
                }
            }

            // Lets a clear() waiting in finish() or abort(), or a waitEnd() in on(), continue.
            releaseEnd();
        }

        @Override
        public void onVerifyOfflinePin(int curTryCnts, byte[] modulus, CAPublicKey icMod, OfflinePinVerifyResult verifyResult) {
            LOG.debug("onVerifyOfflinePin() called");
            try {
                // A false result counts one wrong PIN and sets the GOC offline-PIN field to "0". A
                // RemoteException changes nothing.
                boolean result = pin.verify(curTryCnts, modulus, icMod, verifyResult);
                if (!result) {
                    tryCount++;
                    isPinOfflineData.overrideBytes(BytesUtil.toBytes("0"));
                }
            } catch (RemoteException ex) {
                LOG.error("EMVEventHandler.onVerifyOfflinePin: ", ex);
            }
        }

        @Override
        public void onSendOut(int i, byte[] bytes) {
        }

        @Override
        public void onObtainData(int i, byte[] bytes) {

        }

        // Fills the GCR card fields from kernel tags for the given flow, and ends by recording the
        // card type through gotCard. It needs aidParameters from onFinalSelect.
        private void getOutput(int flow) {
            String appName;
            String track2;
            String tag;
            String data;
            String codeValue;
            int codePage;

            byte[] addTrmCap = hex2bytes(aidParameters, "ADDTRMCP");
            int id0 = (addTrmCap[3] & 0x03) << 8;
            int id1 = addTrmCap[4] & 0xFF;
            int codeTables = id0 | id1;

            codePage = -1;
            try {
                // The text of tag 9F11 is parsed as a decimal number. A missing tag leaves
                // codePage at -1, which selects tag 50.
                codeValue = emv.getTLV("9F11");
                if (!codeValue.isEmpty()) codePage = Integer.parseInt(codeValue);
                else LOG.error("EMVEventHandler.onReadRecord: tag 9F11 invalid");
            } catch (RemoteException ex) {
                LOG.error("EMVEventHandler.onReadRecord: error on tag 9F11", ex);
            }

            // Same code-table test as in onAppSelect: code page 1 tests bit 0, code page 2 tests
            // bit 1.
            if (codePage > 0 && (codeTables & 1 << (codePage - 1)) != 0) {
                try {
                    byte[] appLabel = hex2bytes(emv.getTLV("9F12"));
                    appName = new String(appLabel, "ISO-8859-" + codePage);
                } catch (RemoteException ex) {
                    LOG.error("EMVEventHandler.onReadRecord: error on tag 9F12", ex);
                    appName = null;
                } catch (UnsupportedEncodingException ex) {
                    LOG.error("EMVEventHandler.onReadRecord: charset error", ex);
                    appName = null;
                }
            } else {
                try {
                    appName = BytesUtil.hex2ascii(emv.getTLV("50"));
                } catch (RemoteException ex) {
                    LOG.error("EMVEventHandler.onFinalSelect: error on tag 50", ex);
                    appName = null;
                }
            }

            // Any failure or empty name falls back to DEFLABEL.
            if (appName == null || appName.isEmpty()) {
                appName = aidParameters.getAsString("DEFLABEL");
            }

            appLabelData.putString(appName);
            mCallbacks.onShowMessage(PinpadCallbacks.SELECTED_S, appName);

            try {
                avn = emv.getTLV("9F08");
            } catch (RemoteException ex) {
                avn = "0000";
            }

            String appVer1 = aidParameters.getAsString("APPVER1");
            String appVer2 = aidParameters.getAsString("APPVER2");
            String appVer3 = aidParameters.getAsString("APPVER3");

            // An unlisted card version, or a failed read, means chip() sends "0000" as 9F09.
            if (!avn.equals(appVer1) && !avn.equals(appVer2) && !avn.equals(appVer3)) {
                avn = "0000";
            }

            try {
                // GCR card type codes: 03 for contact EMV, 05 for a magnetic-stripe flow, 06 for a
                // contactless chip flow. Any other flow fails with PP_CTLSSPROBLEMS and records no
                // card.
                if (flow == FlowType.EMV_FLOWTYPE_EMV) {
                    cardTypeData.putString("03");
                } else if (isMagStripe(flow)) {
                    cardTypeData.putString("05");
                } else if (isCless(flow)) {
                    cardTypeData.putString("06");
                } else {
                    state.error(Pinpad.PP_CTLSSPROBLEMS);
                    return;
                }

                if (isMagStripe(flow)) {
                    String track1;

                    // Track 1 comes from tag 56 as hex-encoded ASCII.
                    data = emv.getTLV("56");
                    if (!data.isEmpty()) {
                        track1 = BytesUtil.hex2ascii(data);
                        pan = StringUtils.extractPAN(track1, 1);
                        String secured = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track1 = track1.replace(pan, secured);
                        }

                        track1Data.putString(track1);
                    }

                    // Track 2 is read from tag 57, falling back to 9F6B.
                    data = emv.getTLV("57");
                    if (data.isEmpty()) {
                        data = emv.getTLV("9F6B");
                    }
                    if (!data.isEmpty()) {
                        // The data is hex, with 'D' as separator and 'F' as padding, so
                        // "12345678D9012345F" becomes "12345678=9012345". Longer data is cut to 37
                        // characters before the padding is stripped.
                        track2 = data.replace('D', '=');
                        if (track2.length() > 37)
                            track2 = track2.substring(0, 37);
                        while (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }
                        pan = StringUtils.extractPAN(track2, 2);
                        String secured = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track2 = track2.replace(pan, secured);
                        }

                        track2Data.putString(track2);
                    }

                    appPANSeqNumberData.putString("00");
                    serviceCodeData.putString("000");
                    expDateData.putString("000000");
                    balanceData.putString("00000000");
                    issuerCountryCodeData.putString("000");
                } else {
                    // For chip flows track 2 is optional. Without tag 57 it stays empty, and the
                    // PAN comes from tag 5A with its 'F' padding removed.
                    track2 = "";
                    String secured = "";
                    data = emv.getTLV("57");
                    if (!data.isEmpty()) {
                        track2 = data.replace('D', '=');
                        if (track2.length() > 37)
                            track2 = track2.substring(0, 37);
                        while (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }
                        pan = StringUtils.extractPAN(track2, 2);
                        secured = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track2 = track2.replace(pan, secured);
                        }
                    }

                    data = emv.getTLV("5A");
                    if (!data.isEmpty()) {
                        pan = data.replace("F", "");
                        if (secure) {
                            secured = pin.secure(pan, true);
                        }
                    }

                    // In secure mode the masked PAN is reported. If tag 5A is absent, the masked
                    // form from track 2 is used.
                    panData.putString(!secure ? pan : secured);
                    track2Data.putString(track2);
                    appName = BytesUtil.hex2ascii(emv.getTLV("5F20"));
                    cardholderNameData.putString(appName);
                    tag = emv.getTLV("5F24");
                    // A missing expiry falls back to the one extracted from track 2.
                    expDateData.putString(tag.isEmpty() ? StringUtils.extractExpiration(track2) : tag);
                    tag = emv.getTLV("5F28");
                    // Drops the first of four hex digits, so 5F28 "0076" gives "076", and 5F30
                    // "0201" gives "201" below. Missing tags give zeros.
                    issuerCountryCodeData.putString(tag.isEmpty() ? "000" : tag.substring(1));
                    tag = emv.getTLV("5F34");
                    appPANSeqNumberData.putString(tag.isEmpty() ? "00" : tag);
                    tag = emv.getTLV("5F30");
                    if (tag.isEmpty()) {
                        serviceCodeData.putString("000");
                    } else {
                        serviceCodeData.putString(tag.substring(1));
                    }
                    balanceData.putString("00000000");
                }
            } catch (RemoteException ex) {
                LOG.error("EMVEventHandler.onReadRecord: ", ex);
                state.error(Pinpad.PP_INTERR);
            }

            // The card type recorded here is what later code reads through state.getCardType().
            if (isMagStripe(flow)) {
                state.gotCard(MAG);
            } else if (isCless(flow)) {
                state.gotCard(CLESS);
            } else {
                state.gotCard(CHIP);
            }
        }

        // Builds the GOC fields from the kernel's result, then moves the state to went-on-chip
        // with the given type. on() sends GOC on WENT_ON_CHIP.
        private void chipOutput(TransData transData, TransType transType) {

            mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);

            // AC type 0 reports status 1, type 1 reports 0, and type 2 reports 2. Other types
            // record a card error but the fields are still filled.
            switch (transData.getACType()) {
                case 0x00:
                    transactionStatusData.putString("1");
                    break;
                case 0x01:
                    transactionStatusData.putString("0");
                    break;
                case 0x02:
                    transactionStatusData.putString("2");
                    break;
                default:
                    LOG.error("EMVEventHandler.onOnlineProcess: invalid CID (AAR)");
                    if (cardType == 1) state.error(Pinpad.PP_CARDPROBLEMS);
                    else state.error(Pinpad.PP_CTLSSPROBLEMS);
                    break;
            }

            // A single-digit field, so counts above 9 report 9; for example, 12 wrong PINs show 9.
            pinTryNumberData.putInt((tryCount <= 9) ? tryCount : 9);

            // Only a remaining-tries value of exactly 0 marks the PIN blocked. The 0xFF default
            // reports 0.
            if (triesLeft == 0) {
                isPinBlockedData.putString("1");
            } else {
                isPinBlockedData.putString("0");
            }

            // Tags chosen in chip() are reported with their byte count.
            String stags = processTags(emv, tags);
            if (stags != null && !stags.isEmpty()) {
                gocOutTagsSizeData.putInt(stags.length() / 2);
                gocOutTagsField.build().getData().putBytes(stags.getBytes());
            }

            state.wentOnChip(transType);
        }
    };

    @Override
    public void on(CardStatus previous, CardStatus current) {
        // Turns state transitions into outputs. Success states send GCR, GOC or FNC results,
        // errors send the result of the stage they came from, and reset or error stops the
        // readers.
        switch (current) {
            case NOT_INIT:
                // Returning to NOT_INIT from any other state stops the readers and waits for the
                // kernel's end.
                if (previous != CardStatus.NOT_INIT) {
                    stop();
                    waitEnd();
                }
                break;
            case GOT_CARD:
                buildOutput(PinpadOutput.GCR, Pinpad.PP_OK);
                break;
            case WENT_ON_CHIP:
                buildOutput(PinpadOutput.GOC, Pinpad.PP_OK);
                break;
            case SUCCESS:
                // SUCCESS produces FNC only after FINISH. A success at an earlier stage sends
                // nothing here.
                if (previous == CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, Pinpad.PP_OK);
                }
                break;
            case ERROR:
                if (previous == CardStatus.START_GET_CARD) {
                    // Classifies a get card error for the next swipe's read status: 1 for
                    // unreadable or fallback card errors, 2 for no application, otherwise 0.
                    if (state.getError() == Pinpad.PP_DUMBCARD || state.getError() == Pinpad.PP_ERRCARD || state.getError() == Pinpad.PP_SAMERR || state.getError() == Pinpad.PPC_ERRFALBACK) lastCardReadStatus = 1;
                    else if (state.getError() == Pinpad.PP_CARDAPPNAV) lastCardReadStatus = 2;
                    else lastCardReadStatus = 0;
                    buildOutput(PinpadOutput.GCR, state.getError());
                } else if (previous == CardStatus.START_GO_ON_CHIP) {
                    buildOutput(PinpadOutput.GOC, state.getError());
                } else if (previous == CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, state.getError());
                }
                // Each error stops the kernel and the swipe search, whatever stage it came from.
                stop();
                break;
            case ABORT:
                // Aborting from EXPIRED wakes GetCardResumer, which then sees ABORT and starts
                // nothing.
                if (previous == CardStatus.EXPIRED) {
                    get.release();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes effect at the next prepare(), that is, the next get(). Nothing in this class turns it
     * off.
     */
    void enableSecure() {
        secure = true;
    }

    static boolean isCless(int flow) {
        // Contactless chip flows. getOutput treats a flow that is neither this, magnetic stripe
        // nor EMV as an error.
        return flow == 66 || flow == FlowType.EMV_FLOWTYPE_M_CHIP || flow == FlowType.EMV_FLOWTYPE_QVSDC;
    }

    static boolean isMagStripe(int flow) {
        // Magnetic-stripe flows reported by the contactless kernel. These get card type 05 and
        // track data instead of chip fields.
        return flow == FlowType.EMV_FLOWTYPE_M_STRIPE || flow == FlowType.EMV_FLOWTYPE_MSD || flow == FlowType.EMV_FLOWTYPE_MSD_LEGACY;
    }
}
