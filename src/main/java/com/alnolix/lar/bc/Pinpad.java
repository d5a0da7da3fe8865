/*
 * Defines the abstract base for pinpad drivers, which are found at runtime through
 * java.util.ServiceLoader. build walks the registered providers, calls init with the shared
 * parameter map and callbacks, and keeps the first one whose check returns true. If none
 * qualifies, or an exception is thrown, build returns null. Every driver shares the parameter map
 * and callbacks stored by init, and reads them through the protected getters. Operations report
 * either an int status taken from the PP_ constants or a PinpadOutput that carries one.
 */
package com.alnolix.lar.bc;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger(Pinpad.class);
    /**
     * Static and shared by all build calls. ServiceLoader caches the providers it has already
     * created, so a later build can re-initialise and return the same instance as an earlier one.
     */
    private static ServiceLoader<Pinpad> pinpadLoader = ServiceLoader.load(Pinpad.class);

    /**
     * Status codes returned by drivers. The values are grouped by range rather than by declaration
     * order (0–8, 10–18, 20–22, 30–34, 40–44, 50–52, 60–76, 80–86), so new codes must not reuse a
     * number already taken.
     */
    public static final int PP_OK = 0;
    public static final int PP_PROCESSING = 1;
    public static final int PP_NOTIFY = 2;
    public static final int PP_SAMERR = 50;
    public static final int PP_TABEXP = 20;
    public static final int PP_TABERR = 21;
    public static final int PP_NOAPPLIC = 22;
    public static final int PP_PORTERR = 30;
    public static final int PP_COMMERR = 31;
    public static final int PP_UNKNOWNSTAT = 32;
    public static final int PP_RSPERR = 33;
    public static final int PP_COMMTOUT = 34;
    public static final int PP_INTERR = 40;
    public static final int PP_MCDATAERR = 41;
    public static final int PP_ERRPIN = 42;
    public static final int PP_NOCARD = 43;
    public static final int PP_PINBUSY = 44;
    public static final int PP_CANCEL = 13;
    public static final int PP_TIMEOUT = 12;
    public static final int PP_BACKSP = 8;
    public static final int PP_NOTOPEN = 15;
    public static final int PP_ALREADYOPEN = 14;
    public static final int PP_EXECERR = 16;
    public static final int PP_INVMODEL = 17;
    public static final int PP_INVPARM = 11;
    public static final int PP_F1 = 4;
    public static final int PP_F2 = 5;
    public static final int PP_F3 = 6;
    public static final int PP_F4 = 7;
    public static final int PP_INVCALL = 10;
    public static final int PPC_CARDNOTEFFECT = 74;
    public static final int PPC_VCINVCURR = 75;
    public static final int PPC_ERRFALBACK = 76;
    public static final int PP_CARDAPPNAUT = 71;
    public static final int PP_SAMINV = 52;
    public static final int PP_NOSAM = 51;
    public static final int PP_CARDAPPNAV = 70;
    public static final int PP_CARDINVDATA = 69;
    public static final int PP_CARDPROBLEMS = 68;
    public static final int PP_CARDINVALIDAT = 67;
    public static final int PP_CARDERRSTRUCT = 66;
    public static final int PP_CARDEXPIRED = 65;
    public static final int PP_CARDNAUTH = 64;
    public static final int PP_CARDBLOCKED = 63;
    public static final int PP_CARDINV = 62;
    public static final int PP_ERRCARD = 61;
    public static final int PP_DUMBCARD = 60;
    public static final int PP_NOFUNC = 18;
    public static final int PP_LIMITEXC = 73;
    public static final int PP_NOBALANCE = 72;

    public static final int PP_CTLSSMULTIPLE = 80;
    public static final int PP_ERRCTLSS = 81;
    public static final int PP_CTLSSINVALIDAT = 82;
    public static final int PP_CTLSSPROBLEMS = 83;
    public static final int PP_CTLSSAPPNAV = 84;
    public static final int PP_CTLSSAPPNAUT = 85;
    public static final int PP_CTLSSEXTCVM = 86;

    /**
     * Read through getParameterBoolean, which expects the stored value to be a Boolean.
     */
    public static final String PARAM_BYPASS_ALLOWED = "bypass-allowed";

    /**
     * Holds the caller's map by reference, so setParameter writes into that map. It is null until
     * init runs, so setParameter or getParameterBoolean before init throws a NullPointerException.
     */
    private Map<String, Object> mParams;
    /**
     * Starts as NOTHING, and init replaces a null argument with NOTHING, so getCallbacks never
     * returns null.
     */
    private PinpadCallbacks mCallbacks = PinpadCallbacks.NOTHING;

    public static Pinpad build(Map<String, Object> params, PinpadCallbacks callbacks)
    {
        Pinpad pinpad = null;
        try {
            // Each candidate is initialised with the same params and callbacks before check runs.
            // A rejected candidate keeps that state but is not returned.
            for (Pinpad pp : pinpadLoader) {
                if (pp.init(params, callbacks).check()) {
                    pinpad = pp;
                    break;
                }
            }
        } catch (Exception ex) {
            // Only Exception subclasses are caught. An exception from one candidate's init or
            // check ends the search, so later providers are not tried and null is returned.
            LOG.error("build: ", ex);
        }

        return pinpad;
    }

    /**
     * Returns this so build can chain check directly onto init.
     */
    protected Pinpad init(Map<String, Object> params, PinpadCallbacks callbacks) {
        this.mParams = params;
        this.mCallbacks = callbacks != null ? callbacks : PinpadCallbacks.NOTHING;

        return this;
    }

    protected Map<String, Object> getParameters() {
        return this.mParams;
    }

    protected PinpadCallbacks getCallbacks() {
        return this.mCallbacks;
    }

    /**
     * Always returns PP_OK. The change is visible to everyone who holds the same map.
     */
    public int setParameter(String key, Object obj) {
        mParams.put(key, obj);
        return PP_OK;
    }

    public boolean getParameterBoolean(String key, boolean def) {
        try {
            // A present key whose value is not a Boolean, for example the String "true", raises
            // ClassCastException, which is logged and answered with def.
            return mParams.containsKey(key) ? (Boolean)mParams.get(key) : def;
        }
        catch (ClassCastException cce) {
            LOG.error("Accessing parameter '" + key + "'", cce);
            return def;
        }
    }

    /**
     * Called by build right after init. Returning true selects this driver.
     */
    protected abstract boolean check();

    public abstract int open();

    public abstract int close();

    public abstract int tableLoadInit(String paramsStr);

    public abstract int tableLoadRec(String params);

    public abstract int tableLoadEnd();

    public abstract int resumeGetCard();

    /**
     * Operations that take a PinpadOutputHandler return an immediate int status; their
     * PinpadOutput results go to the handler.
     */
    public abstract int getCard(String parms, PinpadOutputHandler callback);

    public abstract void abort();

    public abstract int removeCard(String parms, PinpadOutputHandler callback);

    public abstract PinpadOutput getTimeStamp(String parms);

    public abstract int checkEvent(String parms, PinpadOutputHandler callback);

    public abstract PinpadOutput defineWKPAN(String parms);

    public abstract int getPIN(String parms, PinpadOutputHandler callback);

    public abstract PinpadOutput encryptBuffer(String parms);

    public abstract PinpadOutput getDUKPT(String parms);

    public abstract PinpadOutput getInfo(String parms);

    public abstract int display(String parms);

    public abstract int displayEx(String parms);

    public abstract int goOnChip(String parms, PinpadOutputHandler callback);

    public abstract int goOnChip(String appType, String amountAuthorized, String amountOther, PinpadOutputHandler callback);

    public abstract PinpadOutput finishChip(String parms);

    public abstract PinpadOutput finishChip(String parms, String param);
}
