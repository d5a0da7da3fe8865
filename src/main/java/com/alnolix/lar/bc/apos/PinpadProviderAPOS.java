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

/**
 * Pinpad implementation that hands card, PIN, event and table operations to controllers built in
 * open() and released in close().
 */
public class PinpadProviderAPOS extends Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger(PinpadProviderAPOS.class);

    // controllers
    private APOSCardController card;
    private TableController table;
    private APOSPinpadController pin;
    private APOSEventController event;
    private Context mContext;
    private KeyMapper km; // keyboard mapper

    @Override
    protected Pinpad init(Map<String, Object> config, PinpadCallbacks callbacks) {
        super.init(config, callbacks);
        // A Context under key "context" is mandatory. The device helper is initialised here so
        // open() can bind later.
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

    private boolean isOpen = false;
    @Override
    public int open() {

        // already open
        if (isOpen) { return 14; }

        // open called from main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Calling on the main thread throws instead of returning a code. The check runs before
            // binding, so nothing is bound on failure.
            throw new IllegalStateException("open() cannot be called in main thread.");
        }

        // bind service
        if (!DeviceHelper.me().bindService()) {
            // On a failed bind no controllers are created and isOpen stays false, so open() may be
            // retried.
            return 12;
        }

        // create controllers
        table = new TableController(mContext, getCallbacks());
        pin = new APOSPinpadController(km, getCallbacks());
        // The card controller depends on the table and PIN controllers, so these must be created
        // first.
        card = new APOSCardController(this, table, pin, getCallbacks());
        event = new APOSEventController(pin, getCallbacks());

        isOpen = true;
        return 0;
    }

    @Override
    public int close() {

        // check open state
        if (!isOpen) { return 15; }

        // Controllers are aborted before the table stops and the service is unbound, and the
        // fields are cleared afterwards, so a later open() builds fresh ones.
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
        return 0;
    }

    @Override
    public void abort() {
        // Each controller that reports an abort triggers its own onAbort, so one call can fire up
        // to three callbacks.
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
        // A message of 16 characters or more is split after the 16th. A 20-character text becomes
        // 16 characters, a newline and 4 characters. Exactly 16 gives an empty second line.
        if (msg.length() < 16) {
            getCallbacks().onShowMessage(0,msg);
        } else {
            String msg1 = msg.substring(0, 16);
            String msg2 = msg.substring(16, msg.length());
            getCallbacks().onShowMessage(0, msg1+"\n"+msg2);
        }
        return 0;
    }

    @Override
    public int displayEx(String msg) {
        // The first three characters are dropped, so msg must be at least three characters long or
        // substring throws.
        msg = msg.substring(3, msg.length());
        getCallbacks().onShowMessage(0, msg);
        return 0;
    }

    @Override
    public int checkEvent(String params, PinpadOutputHandler handler) {
        if (!isOpen) { return 15; }
        return event.check(params, handler);

    }

    @Override
    public PinpadOutput encryptBuffer(String received) {

        LOG.debug("Pinpad.encryptBuffer");

        if (!isOpen) { return new PinpadOutput("ENB", 15); }

        // type
        DataNumber type_ = DataNumber.N(1);
        // control field
        DataNumber N2_ = DataNumber.N(2);

        // key
        DataHex ki_ = DataHex.H(32);
        // data
        DataHex pan_ = DataHex.H(received.startsWith("3") ? 512 : 16);
        Format data_ = new Format(
                FixedField.field(type_),
                FixedField.field(N2_),
                FixedField.field(ki_),
                FixedField.field(pan_));

        Format data2_ = new Format(
                FixedField.field(type_),
                FixedField.field(N2_),
                FixedField.field(ki_),
                FixedField.field(DataNumber.N(1)),
                SizedField.fieldHexDynamic(pan_));

        // A leading "3" selects the variable form: a 1-digit size prefix and up to 512 hex digits
        // of data. Any other type takes exactly 16 hex digits, so the fixed input is 1+2+32+16 =
        // 51 characters.
        Format use_ = received.startsWith("3") ? data2_ : data_;
        use_.feed(received);

        int err_ = pin.init(1, N2_.getInt(), type_.getInt(), ki_.getHex());
        if (err_ != 0) {
            LOG.debug("encryptBuffer: APOSPinpadController error, returning "+err_);
            return new PinpadOutput("ENB", err_);
        }
        // Both a null result and a service exception are reported as 40.
        int errNull_ = 40;
        byte[] data_enc;
        try {
            data_enc = pin.encrypt(pan_.getHex());
            if (data_enc == null) {
                LOG.error("encryptBuffer didn't returned any data");
                return new PinpadOutput("ENB", errNull_);
            }
        } catch (RemoteException e) {
            LOG.error("encryptBuffer: ", e);
            return new PinpadOutput("ENB", errNull_);
        }

        DataHex ksn_ = DataHex.H(20);
        DataHex data_enc_ = DataHex.H(
                received.startsWith("3") ? 512 : 16).putHex(data_enc);
        Format out1_ = new Format(FixedField.field(data_enc_));
        try {
            Format out2_ = new Format(
                    FixedField.field(ksn_.putHex(pin.ksn())),
                    SizedField.fieldHexDynamic(data_enc_));
            // For type "3" the reply is the 20-hex-digit KSN followed by the sized encrypted data.
            // Otherwise it is only the 16 hex digits of encrypted data.
            return new PinpadOutput("ENB", (received.startsWith("3") ? out2_ : out1_).toString(), err_);

        } catch (RemoteException e) {
            LOG.error("encryptBuffer: ", e);
            return new PinpadOutput("ENB", errNull_);
        }
    }

    @Override
    public PinpadOutput getInfo(String args) {
        if (!isOpen) { return new PinpadOutput("GIN", 15); }

        if (args.length() != 2) { return new PinpadOutput("GIN", 11); }
        int what;
        try {
            what = Integer.parseInt(args);
        } catch(Exception e) {
            LOG.error("getInfo (parsing input): ", e);
            return new PinpadOutput("GIN", 11);
        }


        DataAlphaNumeric emvKernelVersion_ = DataAlphaNumeric.A(20);
        List<String> list = new ArrayList<String>();
        list.add("EMVKernel");

        String kernel;
        try {
            Bundle bundle = new Bundle();
            // The EMV kernel version is fetched before branching because acquirers 2 and 3 embed
            // it in their application id.
            Bundle test = DeviceHelper.me().getDeviceManager().getSystemModulesVersion(list);
            bundle = test;
            ArrayList<String> ret22 = bundle.getStringArrayList("0");
            emvKernelVersion_.putString(bundle.getString("EMVKernel"));
            kernel = bundle.getString("EMVKernel");
        } catch (RemoteException e) {
            LOG.error("getInfo (build output): ", e);
            return new PinpadOutput("GIN", 40);
        }

        // A two-character argument such as "-1" parses to a negative number and ends in the final
        // else with 11.
        if (what == 0 || what > 9) {
            DataAlphaNumeric model_ = DataAlphaNumeric.A(20).putString("INGENICO");
            DataAlphaNumeric danish_ = DataAlphaNumeric.A(19);

            DataAlphaNumeric acquirer_ = DataAlphaNumeric.A(1).putString("C");

            DataAlphaNumeric serial_ = DataAlphaNumeric.A(20);
            DataAlphaNumeric swVersion_ = DataAlphaNumeric.A(4).putString("1.08");
            DataAlphaNumeric kernelVersion_ = DataAlphaNumeric.A(16).putString("002.08 180622");
            DataAlphaNumeric tableVersion_ = DataAlphaNumeric.A(20);

            // Field order is the output layout. The widths add up to 20+19+1+20+4+16+20 = 100
            // characters, each space-padded except the single-character acquirer.
            Format bigBody_ = new Format(
                    FixedField.field(model_, ' '),
                    FixedField.field(danish_, ' '),
                    FixedField.field(acquirer_),
                    FixedField.field(serial_, ' '),
                    FixedField.field(swVersion_, ' '),
                    FixedField.field(kernelVersion_, ' '),
                    FixedField.field(tableVersion_, ' ')
            );
            try {
                danish_.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getModel());
                tableVersion_.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getSerialNo());
                serial_.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getFirmwareVersion());
            } catch (RemoteException e) {
                LOG.error("getInfo (build output): ", e);
                return new PinpadOutput("GIN", 40);
            }

            return new PinpadOutput("GIN", bigBody_.toString(), 0);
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
                default: return new PinpadOutput("GIN", 11);
            }

            if (what == 2) { appId.putString(kernel + "      "); }
            // kernel must have at least four characters here, or substring throws.
            if (what == 3) { appId.putString(" " + kernel.substring(0,4)); }
            // Widths 20+13+7+2 give a 42-character reply. The reserved field is zero-filled.
            Format fmt = new Format(
                    FixedField.field(appId, ' '),
                    FixedField.field(versionRelease, ' '),
                    FixedField.field(version, ' '),
                    FixedField.field('0', reserved)
            );

            return new PinpadOutput("GIN", fmt.toString(), 0);

        } else {
            return new PinpadOutput("GIN", 11);
        }

    }

    @Override
    public int getPIN(String params, final PinpadOutputHandler handler) {
        if (!isOpen) { return 15; }
        int err;

        // type_ / control / key / data
        DataNumber type_ = DataNumber.N(1);
        DataNumber N2_ = DataNumber.N(2); // PIN control
        DataHex ki_ = DataHex.H(32);
        DataAlphaNumeric amt_ = DataAlphaNumeric.A(19);

        // messages
        RepeatedField msg_ = new RepeatedField(DataNumber.N(1),
                new Format(FixedField.field(DataNumber.N(2), "min"), FixedField.field(DataNumber.N(2), "max"),
                        FixedField.field(DataAlphaNumeric.A(32), "msg")));

        Format data_ = new Format(FixedField.field(type_),
                FixedField.field(N2_),
                FixedField.field(ki_),
                SizedField.fieldWithSize(amt_, ' '),
                msg_);


        DataHex pinData_ = DataHex.H(16);
        DataHex ksn_ = DataHex.H(20);
        // filled by the PIN facade, written out on confirm
        Format gpnOutFormat = new Format(FixedField.field(pinData_, '0'),    // pinDataSize
                FixedField.field(ksn_, '0'));  // ksnSize

        data_.feed(params);

        // The format accepts a count of up to nine messages, but min, max and text are read only
        // from the first, so exactly one is required.
        if (msg_.getFields().size() != 1) {
            LOG.error("getPIN: Invalid num of messages. Only one message field must be provided.");
            return 11;
        }

        err = pin.init(0,
                N2_.getInt(), type_.getInt(), BytesUtil.hexString2Bytes(ki_.getString()));
        if (err != 0) {
            LOG.debug("getPIN: APOSPinpadController error, returning "+err);
            return err;
        }

        Format msg0_ = (Format)msg_.getFields().get(0);
        int pinMin_ = ((DataNumber)msg0_.getFieldById("min").getData()).getInt();
        int pinMax_ = ((DataNumber)msg0_.getFieldById("max").getData()).getInt();
        String msg_str = ((DataString)msg0_.getFieldById("msg").getData()).getString();

        int errNull_ = 40;
        try {

            // The return value only reports whether PIN entry started. The entered PIN arrives
            // later through the handler as a GPN output from onError, onConfirm or onCancel.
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
                    handler.onPinpadResult(new PinpadOutput("GPN", i));
                }

                /**
                 * On pinpad callback - succeeded.
                 */
                @Override
                public void onConfirm(byte[] pinBlock, boolean offline) {
                    // The reply is built from pinData_ and ksn_, which the facade has filled by
                    // now, not from the pinBlock argument. Each is left-padded with '0' to 16 and
                    // 20 hex digits.
                    handler.onPinpadResult(new PinpadOutput("GPN", gpnOutFormat.toString(), 0));
                }

                @Override
                public void onCancel() {
                    handler.onPinpadResult(new PinpadOutput("GPN", 13));
                }

            }), amt_.getString(), false);

        } catch (RemoteException e) {
            LOG.error("getPIN: ", e);
            err = errNull_;
        }

        return err;
    }

    @Override
    public int removeCard(String params, final PinpadOutputHandler handler) {
        if (!isOpen) { return 15; }
        return event.remove(params, handler);
    }

    @Override
    public int getCard(final String args, final PinpadOutputHandler handler) {
        if (!isOpen) { return 15; }
        return card.get(args, handler);
    }

    @Override
    public int resumeGetCard() {
        if (!isOpen) { return 15; }
        return card.resume();
    }

    @Override
    public int goOnChip(String amount, PinpadOutputHandler handler) {
        if (!isOpen) { return 15; }
        return card.chip(amount, handler);
    }

    @Override
    public int goOnChip(String appType, String amountAuthorized,
                        String amountOther, PinpadOutputHandler handler) {
        // A missing amount becomes "000" before the three parts are joined into one chip parameter
        // string.
        if (amountAuthorized == null) { amountAuthorized = "000"; }
        if (amountOther == null) { amountOther = "000"; }
        return goOnChip(appType+amountAuthorized+amountOther, handler);

    }

    @Override
    public PinpadOutput finishChip(String params) {
        if (!isOpen) { return new PinpadOutput("FNC", 15); }
        return card.finish(params);
    }

    @Override
    public PinpadOutput finishChip(String tag, String params) {
        // A null params is treated as empty, so only the tag is passed on.
        return finishChip(tag + ((params == null) ? "" : params));
    }

    @Override
    public PinpadOutput getDUKPT(String args) {
        if (!isOpen) { return new PinpadOutput("GDU", 15); }

        DataNumber type = DataNumber.N(1);
        DataNumber KI = DataNumber.N(2);
        Format fmt = new Format(
                FixedField.field(type),
                FixedField.field(KI));
        fmt.feed(args);

        // No key is supplied; only the type and key index select what is queried.
        int err = pin.init(0, KI.getInt(), type.getInt(), null);
        if (err != 0) {
            LOG.debug("getDUKPT: APOSPinpadController error, returning "+err);
            return new PinpadOutput("GDU", err);
        }

        int errNull = 40;
        byte[] ksn = null;
        try {
            // Types 2 and 3 answer with the KSN, and types 0 and 1 with the KCV. Any other type
            // leaves ksn null and yields 40.
            if (type.getInt().intValue() == 2 || type.getInt().intValue() == 3) {
                ksn = pin.ksn();
            } else if (type.getInt().intValue() == 0 || type.getInt().intValue() == 1) {
                ksn = pin.kcv();
            }
            if (ksn == null) {
                LOG.error("getDUKPT: key data is null");
                return new PinpadOutput("GDU", errNull);
            }
        } catch (RemoteException e) {
            LOG.error("getDUKPT (ksn):", e);
            return new PinpadOutput("GDU", errNull);
        }

        // The key data is left-padded with '0' to 20 hex digits.
        Format out = new Format(
                FixedField.field(DataHex.H(20).putHex(ksn), '0')
        );

        return new PinpadOutput("GDU", out.toString(), err);
    }

    @Override
    public PinpadOutput getTimeStamp(String args) {
        if(!isOpen) { return new PinpadOutput("GTS", 15); }
        return new PinpadOutput("GTS", table.timestamp(args), 0);
    }

    @Override
    public int tableLoadInit(String params) {
        if(!isOpen) { return 15; }
        return table.init(params);
    }

    @Override
    public int tableLoadRec(String params) {
        if(!isOpen) { return 15; }
        return table.load(params);
    }

    @Override
    public int tableLoadEnd() {
        if(!isOpen) { return 15; }
        return table.end();
    }

    @Override
    public PinpadOutput defineWKPAN(String received) {

        if(!isOpen) { return new PinpadOutput("DWK", 15); }

        DataNumber type = DataNumber.N(1);
        DataNumber ki = DataNumber.N(2);
        DataHex key = DataHex.H(32);
        Format offline = new Format(FixedField.field(DataNumber.N(1)), // always 1
                FixedField.field(type), FixedField.field(ki), FixedField.field(key));

        DataHex key2 = DataHex.H(256);
        DataHex KCV = DataHex.H(6);
        Format online = new Format(FixedField.field(DataNumber.N(1)),
                FixedField.field(key2), FixedField.field(KCV));

        // A leading "1" selects the offline layout, 1+1+2+32 = 36 characters. Anything else is
        // read as 1+256+6 = 263 characters carrying a key and its KCV.
        Format use = received.startsWith("1") ? offline : online;
        use.feed(received);

        PinpadOutput output;
        if (received.startsWith("1")) {
            output = new PinpadOutput("DWK", pin.enableSecure( ki.getInt(), type.getInt(), key.getHex()));
        } else {
            byte[] out = pin.enableSecure(key2.getHex(), KCV.getHex());
            output = out != null ? new PinpadOutput("DWK", BytesUtil.bytes2HexString(out), 0)
                    : new PinpadOutput("DWK", 40);
        }

        // Card and event controllers switch to secure mode whatever result the key load produced.
        card.enableSecure();
        event.enableSecure();
        return output;
    }
}
