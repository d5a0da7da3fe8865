/*
 * Implements the Pinpad operations on top of a bound device service. init stores the Android
 * context and builds the key mapper, open binds the service and creates the table, PIN, card and
 * event controllers, and close aborts and discards them. Most operations first check the open flag
 * and then either hand the request to one of those controllers or parse a fixed-width text request
 * with Format objects, call the PIN controller, and serialise the reply into a PinpadOutput. PIN
 * entry answers later through a PinpadOutputHandler, while buffer encryption, info, DUKPT and
 * working-key calls return their output directly. init must run before open, and open before any
 * controller-backed operation.
 */
package com.alnolix.lar.bc.apos;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.helper.DeviceHelper;
import com.alnolix.lar.bc.apos.pinpad.KeyMapper;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.brirara.apiservice.aidl.pinpad.OnPinEntryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadProviderAPOS extends Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger(PinpadProviderAPOS.class);

    // controllers
    private APOSCardController card;
    /**
     * Controllers are null until open() creates them and are set back to null by close(), so
     * methods that use them guard on isOpen first, except abort(), which checks each one for null.
     */
    private TableController table;
    private APOSPinpadController pin;
    private APOSEventController event;
    /**
     * Taken from the "context" entry of the init config; it is required and is used to initialise
     * DeviceHelper and to build the table controller.
     */
    private Context mContext;
    /**
     * Built once in init from the config and handed to each PIN controller that open creates, so
     * it survives close/open cycles.
     */
    private KeyMapper km; // key mapper

    @Override
    protected Pinpad init(Map<String, Object> config, PinpadCallbacks callbacks) {
        super.init(config, callbacks);
        // A missing "context" entry raises IllegalArgumentException; a value of another type fails
        // the cast with ClassCastException. The method returns this so the call can be chained.
        this.mContext = (Context) config.get("context");
        if (mContext == null) {
            throw new IllegalArgumentException("context");
        }
        km = new KeyMapper(config);
        DeviceHelper.me().init(mContext);
        return this;
    }

    @Override
    protected boolean check() {
        return true;
    }

    /**
     * Set only after all four controllers exist and cleared only after they are discarded, so a
     * true value means every controller field is non-null.
     */
    private boolean isOpen = false;
    @Override
    public int open() {

        // already open
        if (isOpen) { return PP_ALREADYOPEN; }

        // open called from main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Calls made on the main looper thread are rejected, so callers must run open from a
            // worker thread.
            throw new IllegalStateException("open() cannot be called in main thread.");
        }

        // bind service
        if (!DeviceHelper.me().bindService()) {
            // A failed bind is reported as PP_TIMEOUT and leaves isOpen false, so open can be
            // tried again.
            return PP_TIMEOUT;
        }

        // create controllers
        table = new TableController(mContext, getCallbacks());
        pin = new APOSPinpadController(km, getCallbacks());
        card = new APOSCardController(this, table, pin, getCallbacks());
        event = new APOSEventController(pin, getCallbacks());

        isOpen = true;
        return PP_OK;
    }

    @Override
    public int close() {

        // check open state
        if (!isOpen) { return PP_NOTOPEN; }

        // Each controller is aborted and the table stopped before the service is unbound, so
        // pending operations are stopped while the service is still bound.
        if (card != null) {
            card.abort();
        }

        if (pin != null) {
            pin.abort();
        }

        if (event != null) {
            event.abort();
        }

        if (table != null) {
            table.stop();
        }

        DeviceHelper.me().unbindService();

        // nullify objects
        card = null;
        table = null;
        pin = null;
        event = null;

        isOpen = false;
        return PP_OK;
    }

    @Override
    public void abort() {
        // Each controller reports on its own whether it had something to abort, so onAbort can
        // fire zero to three times for one call.
        if (card != null && card.abort()) {
            getCallbacks().onAbort();
        }
        if (pin != null && pin.abort()) {
            getCallbacks().onAbort();
        }
        if (event != null && event.abort()) {
            getCallbacks().onAbort();
        }
    }

    @Override
    public int display(String msg) {
        // Messages under 16 characters go out as one line; longer ones are split after character
        // 16. A 20-character message becomes 16 characters, a newline and the last 4, while
        // exactly 16 characters yields an empty second line.
        if (msg.length() < 16) {
            getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, msg);
        } else {
            String msg1 = msg.substring(0, 16);
            String msg2 = msg.substring(16, msg.length());
            getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, msg1+"\n"+msg2);
        }
        return PP_OK;
    }

    @Override
    public int displayEx(String msg) {
        // Drops the first three characters and shows the rest, so msg must be at least three
        // characters long or substring throws.
        msg = msg.substring(3, msg.length());
        getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, msg);
        return PP_OK;
    }

    @Override
    public int checkEvent(String params, PinpadOutputHandler handler) {
        if (!isOpen) { return PP_NOTOPEN; }
        return event.check(params, handler);

    }

    @Override
    public PinpadOutput encryptBuffer(String received) {

        LOG.debug("Pinpad.encryptBuffer");

        if (!isOpen) { return new PinpadOutput(PinpadOutput.ENB, PP_NOTOPEN); }

        // type
        DataNumber type_ = DataNumber.N(1);
        // key index
        DataNumber keyIndex_ = DataNumber.N(2);

        // key
        DataHex key_ = DataHex.H(32);
        // data
        DataHex buffer_ = DataHex.H(received.startsWith("3") ? 512 : 16);
        // Fixed layout: 1 + 2 + 32 + 16 = 51 characters, for example "1", then "05", then 32 key
        // hex digits, then 16 data hex digits.
        Format data_ = new Format(
                FixedField.field(type_),
                FixedField.field(keyIndex_),
                FixedField.field(key_),
                FixedField.field(buffer_));

        // Layout for type "3": an extra one-digit field whose value is not read afterwards, then
        // the data with a hex size prefix instead of a fixed width.
        Format data2_ = new Format(
                FixedField.field(type_),
                FixedField.field(keyIndex_),
                FixedField.field(key_),
                FixedField.field(DataNumber.N(1)),
                SizedField.fieldHexDynamic(buffer_));

        Format use_ = received.startsWith("3") ? data2_ : data_;
        use_.feed(received);

        // The PIN controller is set up for data encryption with the parsed key index, type and key
        // bytes; a nonzero code from it is returned unchanged inside the ENB output.
        int err_ = pin.init(KeyMapper.TYPE_DATA, keyIndex_.getInt(), type_.getInt(), key_.getHex());
        if (err_ != 0) {
            LOG.debug("encryptBuffer: APOSPinpadController error, returning "+err_);
            return new PinpadOutput(PinpadOutput.ENB, err_);
        }
        byte[] data_enc;
        try {
            // A null result is reported as PP_INTERR, the same as a service exception.
            data_enc = pin.encrypt(buffer_.getHex());
            if (data_enc == null) {
                LOG.error("encryptBuffer didn't returned any data");
                return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
            }
        } catch (RemoteException e) {
            LOG.error("encryptBuffer: ", e);
            return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
        }

        DataHex ksn_ = DataHex.H(20);
        DataHex data_enc_ = DataHex.H(
                received.startsWith("3") ? 512 : 16).putHex(data_enc);
        Format out1_ = new Format(FixedField.field(data_enc_));
        // out2_ is built whenever this point is reached, so pin.ksn() is queried for both layouts
        // and a RemoteException from it gives PP_INTERR even when out1_ would be returned.
        try {
            Format out2_ = new Format(
                    FixedField.field(ksn_.putHex(pin.ksn())),
                    SizedField.fieldHexDynamic(data_enc_));
            // err_ is 0 here. Type "3" replies carry the 20-digit KSN followed by size-prefixed
            // ciphertext; all others carry only the 16-digit ciphertext.
            return new PinpadOutput(PinpadOutput.ENB, (received.startsWith("3") ? out2_ : out1_).toString(), err_);

        } catch (RemoteException e) {
            LOG.error("encryptBuffer: ", e);
            return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
        }
    }

    @Override
    public PinpadOutput getInfo(String args) {
        if (!isOpen) { return new PinpadOutput(PinpadOutput.GIN, PP_NOTOPEN); }

        // Exactly two characters are needed, such as "03"; non-numeric input is caught by the
        // parse. "-1" passes both checks and ends in the final else branch as PP_INVPARM.
        if (args.length() != 2) { return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM); }
        int what;
        try {
            what = Integer.parseInt(args);
        } catch(Exception e) {
            LOG.error("getInfo (parsing input): ", e);
            return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
        }


        DataAlphaNumeric emvKernelVersion_ = DataAlphaNumeric.A(20);
        List<String> list = new ArrayList<String>();
        list.add("EMVKernel");

        String kernel;
        try {
            // The kernel version is fetched for every selector, so a service failure here returns
            // PP_INTERR before either reply is built; kernel is later used by selectors 2 and 3.
            Bundle bundle = DeviceHelper.me().getDeviceManager().getSystemModulesVersion(list);
            emvKernelVersion_.putString(bundle.getString("EMVKernel"));
            kernel = bundle.getString("EMVKernel");
        } catch (RemoteException e) {
            LOG.error("getInfo (build output): ", e);
            return new PinpadOutput(PinpadOutput.GIN, PP_INTERR);
        }

        // Selector 00, or any value above 09, returns the device-level record; 01 to 09 return a
        // per-application record.
        if (what == 0 || what > 9) {
            DataAlphaNumeric manufacturer_ = DataAlphaNumeric.A(20).putString("INGENICO");
            DataAlphaNumeric model_ = DataAlphaNumeric.A(19);

            DataAlphaNumeric acquirer_ = DataAlphaNumeric.A(1).putString("C");

            DataAlphaNumeric firmware_ = DataAlphaNumeric.A(20);
            DataAlphaNumeric swVersion_ = DataAlphaNumeric.A(4).putString("1.08");
            DataAlphaNumeric kernelVersion_ = DataAlphaNumeric.A(16).putString("002.08 180622");
            DataAlphaNumeric serial_ = DataAlphaNumeric.A(20);

            // Space-padded widths 20+19+1+20+4+16+20 give a 100-character body. Model, serial and
            // firmware are filled after the Format is built, and toString at the end picks them
            // up.
            Format bigBody_ = new Format(
                    FixedField.field(manufacturer_, ' '),
                    FixedField.field(model_, ' '),
                    FixedField.field(acquirer_),
                    FixedField.field(firmware_, ' '),
                    FixedField.field(swVersion_, ' '),
                    FixedField.field(kernelVersion_, ' '),
                    FixedField.field(serial_, ' ')
            );
            try {
                model_.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getModel());
                serial_.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getSerialNo());
                firmware_.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getFirmwareVersion());
            } catch (RemoteException e) {
                LOG.error("getInfo (build output): ", e);
                return new PinpadOutput(PinpadOutput.GIN, PP_INTERR);
            }

            return new PinpadOutput(PinpadOutput.GIN, bigBody_.toString(), PP_OK);
        } else if (what > 0 && what <= 9) {

            DataAlphaNumeric appId = DataAlphaNumeric.A(20);
            DataAlphaNumeric versionRelease = DataAlphaNumeric.A(13).putString("002.08 180622");
            DataAlphaNumeric version = DataAlphaNumeric.A(7);
            DataNumber reserved = DataNumber.N(2).putInt(0);
            switch(what) {
                case 1: appId.putString("AMERICAN EXPRESS"); version.putString("1.06a03"); break;
                case 2: appId.putString("REDECARD"); version.putString("1.07b01"); break;
                case 3: appId.putString("CIELO"); version.putString("108a01"); break;
                case 4: appId.putString("OTHER"); version.putString(""); break;
                case 5: appId.putString("GETNET"); version.putString(""); break;
                case 6: appId.putString("ELAVON"); version.putString(""); break;
                case 7: appId.putString("FirstData"); version.putString("108a01"); break;
                case 8: appId.putString("STONE"); version.putString(""); break;
                case 9: appId.putString("Global Payments"); version.putString(""); break;
                default: return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
            }

            // Selectors 2 and 3 replace the fixed name: 2 uses the kernel version followed by six
            // spaces, 3 a space plus the first four characters of the kernel version, before
            // padding to 20.
            if (what == 2) { appId.putString(kernel + "      "); }
            if (what == 3) { appId.putString(" " + kernel.substring(0,4)); }
            // Record width is 20 + 13 + 7 + 2 = 42 characters, ending in the reserved 0
            // zero-padded to "00".
            Format fmt = new Format(
                    FixedField.field(appId, ' '),
                    FixedField.field(versionRelease, ' '),
                    FixedField.field(version, ' '),
                    FixedField.field('0', reserved)
            );

            return new PinpadOutput(PinpadOutput.GIN, fmt.toString(), PP_OK);

        } else {
            return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
        }

    }

    @Override
    public int getPIN(String params, final PinpadOutputHandler handler) {
        if (!isOpen) { return PP_NOTOPEN; }
        int err;

        // type_ / key index / key / data
        DataNumber type_ = DataNumber.N(1);
        DataNumber keyIndex_ = DataNumber.N(2);
        DataHex key_ = DataHex.H(32);
        DataAlphaNumeric amt_ = DataAlphaNumeric.A(19);

        // messages
        RepeatedField msg_ = new RepeatedField(DataNumber.N(1),
                new Format(FixedField.field(DataNumber.N(2), "min"), FixedField.field(DataNumber.N(2), "max"),
                        FixedField.field(DataAlphaNumeric.A(32), "msg")));

        // Request layout: type (1), key index (2), 32 key hex digits, the amount with a size
        // prefix, then the message block.
        Format data_ = new Format(FixedField.field(type_),
                FixedField.field(keyIndex_),
                FixedField.field(key_),
                SizedField.fieldWithSize(amt_, ' '),
                msg_);


        DataHex pinData_ = DataHex.H(16);
        DataHex ksn_ = DataHex.H(20);
        // filled by the PIN facade, written out on confirm
        Format gpnOutFormat = new Format(FixedField.field(pinData_, '0'),    // pinDataSize
                FixedField.field(ksn_, '0'));  // ksnSize

        data_.feed(params);

        // Checked after feeding, so a count other than 1 is rejected before the PIN controller is
        // touched.
        if (msg_.getFields().size() != 1) {
            LOG.error("getPIN: Invalid num of messages. Only one message field must be provided.");
            return PP_INVPARM;
        }

        // Unlike encryptBuffer, the key bytes here are converted from the field's string form with
        // BytesUtil.
        err = pin.init(KeyMapper.TYPE_PIN,
                keyIndex_.getInt(), type_.getInt(), BytesUtil.hexString2Bytes(key_.getString()));
        if (err != 0) {
            LOG.debug("getPIN: APOSPinpadController error, returning "+err);
            return err;
        }

        Format msg0_ = (Format)msg_.getFields().get(0);
        int pinMin_ = ((DataNumber)msg0_.getFieldById("min").getData()).getInt();
        int pinMax_ = ((DataNumber)msg0_.getFieldById("max").getData()).getInt();
        // The single entry's min and max go to pin.online, and its text goes to the facade
        // together with the card controller's amount.
        String msg_str = ((DataString)msg0_.getFieldById("msg").getData()).getString();

        try {

            // Returns as soon as entry has started. The outcome reaches handler later through one
            // of the listener callbacks, and the return value only says whether entry could be
            // started.
            pin.online(pinMin_, pinMax_, new APOSPinpadController.PinFacade(this.pin, msg_str, card.amount(),
                    pinData_, ksn_,
                    new OnPinEntryListener.Stub() {

                @Override
                public void onInput(int i, int i1) {
                }

                /**
                 * On pinpad callback - failed.
                 */
                @Override
                public void onError(int i) {
                    // The service's error code is passed on as the GPN result code.
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, i));
                }

                /**
                 * On pinpad callback - succeeded.
                 */
                @Override
                public void onConfirm(byte[] pinBlock, boolean offline) {
                    // pinBlock and offline are not used; the reply is serialised from pinData_ and
                    // ksn_, 16 + 20 = 36 zero-padded hex digits.
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, gpnOutFormat.toString(), PP_OK));
                }

                @Override
                public void onCancel() {
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, PP_CANCEL));
                }

            }), amt_.getString(), false);

        } catch (RemoteException e) {
            LOG.error("getPIN: ", e);
            err = PP_INTERR;
        }

        return err;
    }

    @Override
    public int removeCard(String params, final PinpadOutputHandler handler) {
        if (!isOpen) { return PP_NOTOPEN; }
        return event.remove(params, handler);
    }

    @Override
    public int getCard(final String args, final PinpadOutputHandler handler) {
        if (!isOpen) { return PP_NOTOPEN; }
        return card.get(args, handler);
    }

    @Override
    public int resumeGetCard() {
        if (!isOpen) { return PP_NOTOPEN; }
        return card.resume();
    }

    @Override
    public int goOnChip(String amount, PinpadOutputHandler handler) {
        if (!isOpen) { return PP_NOTOPEN; }
        return card.chip(amount, handler);
    }

    @Override
    public int goOnChip(String appType, String amountAuthorized,
                        String amountOther, PinpadOutputHandler handler) {
        // Missing amounts become "000", so each part of the joined request still holds a value.
        // The open check is left to the single-argument overload.
        if (amountAuthorized == null) { amountAuthorized = "000"; }
        if (amountOther == null) { amountOther = "000"; }
        return goOnChip(appType+amountAuthorized+amountOther, handler);

    }

    @Override
    public PinpadOutput finishChip(String params) {
        if (!isOpen) { return new PinpadOutput(PinpadOutput.FNC, PP_NOTOPEN); }
        return card.finish(params);
    }

    @Override
    public PinpadOutput finishChip(String tag, String params) {
        // A null params sends the tag alone.
        return finishChip(tag + ((params == null) ? "" : params));
    }

    @Override
    public PinpadOutput getDUKPT(String args) {
        if (!isOpen) { return new PinpadOutput(PinpadOutput.GDU, PP_NOTOPEN); }

        DataNumber type = DataNumber.N(1);
        DataNumber ki = DataNumber.N(2);
        Format fmt = new Format(
                FixedField.field(type),
                FixedField.field(ki));
        // The request is a one-digit type followed by a two-digit key index, for example a type
        // digit then "03".
        fmt.feed(args);

        // Null is passed as the key because only the key slot and type are selected here.
        int err = pin.init(KeyMapper.TYPE_PIN, ki.getInt(), type.getInt(), null);
        if (err != 0) {
            LOG.debug("getDUKPT: APOSPinpadController error, returning "+err);
            return new PinpadOutput(PinpadOutput.GDU, err);
        }

        byte[] ksn = null;
        try {
            // DUKPT types return the KSN and MKSK types return the KCV; any other type leaves ksn
            // null and gives PP_INTERR.
            if (type.getInt() == KeyMapper.DES_DUKPT || type.getInt() == KeyMapper.TDES_DUKPT) {
                ksn = pin.ksn();
            } else if (type.getInt() == KeyMapper.DES_MKSK || type.getInt() == KeyMapper.TDES_MKSK) {
                ksn = pin.kcv();
            }
            if (ksn == null) {
                LOG.error("getDUKPT: key data is null");
                return new PinpadOutput(PinpadOutput.GDU, PP_INTERR);
            }
        } catch (RemoteException e) {
            LOG.error("getDUKPT (ksn):", e);
            return new PinpadOutput(PinpadOutput.GDU, PP_INTERR);
        }

        // Either value is written as 20 hex digits, zero-padded.
        Format out = new Format(
                FixedField.field(DataHex.H(20).putHex(ksn), '0')
        );

        return new PinpadOutput(PinpadOutput.GDU, out.toString(), err);
    }

    @Override
    public PinpadOutput getTimeStamp(String args) {
        if(!isOpen) { return new PinpadOutput(PinpadOutput.GTS, PP_NOTOPEN); }
        return new PinpadOutput(PinpadOutput.GTS, table.timestamp(args), PP_OK);
    }

    @Override
    public int tableLoadInit(String params) {
        if(!isOpen) { return PP_NOTOPEN; }
        // Table loading calls are passed unchanged to the table controller created by open.
        return table.init(params);
    }

    @Override
    public int tableLoadRec(String params) {
        if(!isOpen) { return PP_NOTOPEN; }
        return table.load(params);
    }

    @Override
    public int tableLoadEnd() {
        if(!isOpen) { return PP_NOTOPEN; }
        return table.end();
    }

    @Override
    public PinpadOutput defineWKPAN(String received) {

        if(!isOpen) { return new PinpadOutput(PinpadOutput.DWK, PP_NOTOPEN); }

        DataNumber type = DataNumber.N(1);
        DataNumber ki = DataNumber.N(2);
        DataHex key = DataHex.H(32);
        Format offline = new Format(FixedField.field(DataNumber.N(1)), // always 1
                FixedField.field(type), FixedField.field(ki), FixedField.field(key));

        DataHex modulus = DataHex.H(256);
        DataHex exponent = DataHex.H(6);
        Format online = new Format(FixedField.field(DataNumber.N(1)),
                FixedField.field(modulus), FixedField.field(exponent));

        // A leading "1" selects the offline layout, 1+1+2+32 = 36 characters. Anything else is
        // read as 1+256+6 = 263 characters carrying the modulus and exponent of an RSA key.
        Format use = received.startsWith("1") ? offline : online;
        use.feed(received);

        PinpadOutput output;
        if (received.startsWith("1")) {
            // The offline layout installs the key with its index and type and returns the
            // controller's code.
            output = new PinpadOutput(PinpadOutput.DWK, pin.enableSecure(ki.getInt(), type.getInt(), key.getHex()));
        } else {
            byte[] out = pin.enableSecure(modulus.getHex(), exponent.getHex());
            // The online layout's returned bytes go back as a hex string, and a null result
            // becomes PP_INTERR.
            output = out != null ? new PinpadOutput(PinpadOutput.DWK, BytesUtil.bytes2HexString(out), PP_OK)
                    : new PinpadOutput(PinpadOutput.DWK, PP_INTERR);
        }

        // Card and event controllers are switched to secure mode even when the key setup above
        // failed.
        card.enableSecure();
        event.enableSecure();
        return output;
    }
}
