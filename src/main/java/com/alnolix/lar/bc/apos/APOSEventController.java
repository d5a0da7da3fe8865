/*
 * Waits for the first card event on the device's magnetic-stripe, chip and contactless readers,
 * obtained from DeviceHelper, and reports it as a CKE PinpadOutput. check parses a digit string,
 * stores the handler and starts the requested searches. Reader listeners, a chip polling thread
 * and a contactless timeout thread then call the event methods, and all of them end in protect,
 * which delivers once, resets the handler to NOTHING and stops every search. remove reuses the
 * chip thread to wait for the card to leave and rewraps the result as RMC. check, abort and
 * protect synchronize on this instance to guard the handler.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.helper.DeviceHelper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.brirara.apiservice.aidl.icreader.UICCpuReader;
import com.brirara.apiservice.aidl.magreader.OnSwipeListener;
import com.brirara.apiservice.aidl.magreader.UMagReader;
import com.brirara.apiservice.aidl.rfreader.OnPassListener;
import com.brirara.apiservice.aidl.rfreader.URFReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnolix.lar.larlib.format.FixedField.field;

class APOSEventController implements Abortable {

    private static final Logger LOG = LoggerFactory.getLogger(APOSEventController.class);

    /**
     * TimeoutThread sleeps TIMEOUT*1000 ms, which is 120 s; the same value goes to the magnetic
     * reader's searchCard.
     */
    private static final int TIMEOUT = 120;

    private final APOSPinpadController pin;
    private final PinpadCallbacks mCallbacks;

    /**
     * Once set by enableSecure, it stays true; no shown code clears it.
     */
    private boolean secure = false;

    private UICCpuReader ic;
    private URFReader rf;
    private UMagReader ms;

    private Thread timeoutThread;
    /**
     * A Java Thread can be started only once, so check and remove create a fresh instance for
     * every wait.
     */
    private ICCardActionThread insert;

    /**
     * NOTHING means no request is pending; abort uses this to report whether it cancelled
     * anything.
     */
    private PinpadOutputHandler handler = PinpadOutputHandler.NOTHING;

    APOSEventController(APOSPinpadController pin, PinpadCallbacks callbacks) {
        this.ic = DeviceHelper.me().getICReader();
        this.rf = DeviceHelper.me().getRFReader();
        this.ms = DeviceHelper.me().getMagCardReader();

        mCallbacks = callbacks;
        this.pin = pin;
    }

    private OnSwipeListener swipe = new OnSwipeListener.Stub() {
        @Override
        public void onSuccess(Bundle info) {
            LOG.trace("swiped");

            String t1 = info.getString("TRACK1");
            String t2 = info.getString("TRACK2");
            String t3 = info.getString("TRACK3");

            // In secure mode, each track's PAN text is replaced by pin.secure's output before the
            // tracks are formatted.
            if (secure) {
                // track 1 mask
                String pan1 = StringUtils.extractPAN(t1, 1);
                if (pan1 != null && t1 != null) {
                    t1 = t1.replace(pan1, pin.secure(pan1, true));
                }

                // secure track 2, if allowed
                String pan2 = StringUtils.extractPAN(t2, 2);
                if (secure && pan2 != null && t2 != null) {
                    t2 = t2.replace(pan2, pin.secure(pan2, true));
                }

                // track 3 mask
                String pan3 = StringUtils.extractPAN(t3, 3);
                if (pan3 != null && t3 != null) {
                    t3 = t3.replace(pan3, pin.secure(pan3, true));
                }
            }

            swiped(t1, t2, t3);
        }

        @Override
        public void onError(int errno) {
            LOG.error("swipe: {}", errno);
            error(Pinpad.PP_MCDATAERR);
        }

        // Restarts the swipe search with the same listener, so a magnetic-only request has no
        // timeout of its own. Only a tap request starts TimeoutThread.
        @Override
        public void onTimeout() throws RemoteException {
            LOG.error("swipe: timeout");
            ms.enableTrack(7);
            ms.searchCard(TIMEOUT, swipe);
        }
    };

    private OnPassListener pass = new OnPassListener.Stub() {
        @Override
        public void onCardPass(int cardBrand) {
            LOG.trace("passed ({})", cardBrand);
            // Reported as event id 3 with flag PP_PROCESSING (1), so the receiver can tell a
            // contactless card from a contactless timeout, which carries flag 0.
            passed();
        }

        @Override
        public void onFail(int errno) {
            LOG.error("pass: {}", errno);
            // Goes through error(), which reports PP_INTERR with no output data.
            error();
        }
    };

    /**
     * p holds four one-digit fields: key, swipe, insert and tap; the key digit is parsed but not
     * used here. For example, "0120" starts a magnetic search, waits for a chip card to be removed
     * (insert 2, any non-zero value other than 1), and skips contactless. An insert value of 1
     * waits for insertion instead.
     */
    synchronized int check(String p, PinpadOutputHandler callback) {
        handler = callback;
        DataNumber key = DataNumber.N(1);
        DataNumber swipe = DataNumber.N(1);
        DataNumber insert = DataNumber.N(1);
        DataNumber tap = DataNumber.N(1);

        Format f = new Format(
                field(key),
                field(swipe),
                field(insert),
                field('0', tap)
        );
        f.feed(p);

        if (swipe.getInt()==1) {
            try {
                ms.enableTrack(7);// enable all tracks
                ms.searchCard(TIMEOUT, this.swipe);
            } catch (RemoteException e) {
                LOG.error("check [swipe]\n", e);
                // Returns before the chip and contactless searches are started, but the handler
                // set above stays in place.
                return Pinpad.PP_INTERR;
            }
        }

        if (insert.getInt()!=0) {
            this.insert = new ICCardActionThread();
            this.insert.startEvent(insert.getInt()==1);
        }

        if (tap.getInt()==1) {
            try {
                rf.searchCard(pass);
                this.timeoutThread = new TimeoutThread();
                this.timeoutThread.start();
            } catch (RemoteException e) {
                LOG.error("check [pass]:", e);
                // abort clears the handler and stops the magnetic and chip searches already
                // started, so a contactless failure cancels the whole request.
                abort();
                return Pinpad.PP_INTERR;
            }
        }

        return Pinpad.PP_OK;
    }

    /**
     * Not synchronized, and it replaces any handler a previous check left in place.
     */
    int remove(String msg, final PinpadOutputHandler output) {
        try {
            if (msg == null) {
                // With no text, the host shows its own REMOVE_CARD prompt; otherwise the given
                // text is shown as TEXT_S.
                mCallbacks.onShowMessage(PinpadCallbacks.REMOVE_CARD, null);
            } else {
                mCallbacks.onShowMessage(PinpadCallbacks.TEXT_S, msg);
            }

            if (!ic.isCardIn()) {
                // The card is already out, so the RMC result is delivered on the calling thread
                // and no wait is started.
                output.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
            } else {
                // Whatever protect delivers next, a removed event with PP_OK or an error with
                // PP_INTERR, is passed on as RMC with only that result code; the CKE output text
                // is dropped.
                handler = new PinpadOutputHandler() {
                    @Override
                    public void onPinpadResult(PinpadOutput result) {
                        output.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, result.getResultCode()));
                    }
                };

                ic.powerDown();

                this.insert = new ICCardActionThread();
                // With false, the thread waits until isCardIn reports no card.
                this.insert.startEvent(false);
            }
            return Pinpad.PP_OK;
        } catch (RemoteException e) {
            LOG.error("remove\n", e);
            output.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_INTERR));
            return Pinpad.PP_INTERR;
        }
    }

    void enableSecure() {
        this.secure = true;
    }

    /**
     * Returns true only if a request was still pending. Because this method and protect share the
     * lock, a request ends either with a delivered result or with an abort, never both.
     */
    public synchronized boolean abort() {
        boolean result = handler != PinpadOutputHandler.NOTHING;
        handler = PinpadOutputHandler.NOTHING;
        stop();
        return result;
    }

    /**
     * Stops all three readers whether or not they were searching. The calls run in order, so a
     * RemoteException from one skips the ones after it.
     */
    private void stop() {
        try {
            ms.stopSearch();
            rf.stopSearch();
            if (insert!=null) insert.stopSearch();
            // The interrupt makes TimeoutThread's sleep throw, and the thread then logs instead of
            // reporting a timeout.
            if (timeoutThread!=null) timeoutThread.interrupt();
        } catch (RemoteException e) {
            LOG.error("stop:", e);
        }
    }

    /**
     * Track fields are 76, 37 and 104 characters wide, with 40 for track 2 in secure mode to make
     * room for the secured PAN. In secure mode, track 3 uses a plain field instead of
     * SizedField.fieldWithSize.
     */
    private void swiped(String t1, String t2, String t3) {
        // CKE se track ok
        DataNumber id = DataNumber.N(1).putInt(1);
        DataAlphaNumeric data1 = DataAlphaNumeric.A(76).putString(t1);
        DataAlphaNumeric data2 = DataAlphaNumeric.A(secure ? 40 : 37).putString(t2);
        DataAlphaNumeric data3 = DataAlphaNumeric.A(104).putString(t3);

        Format f = new Format(
                field(id),
                SizedField.fieldWithSize(data1, ' '),
                SizedField.fieldWithSize(data2, ' '),
                secure ? field(data3, ' ') : SizedField.fieldWithSize(data3, ' ')
        );

        protect(new PinpadOutput(PinpadOutput.CKE, f.toString(), Pinpad.PP_OK));
    }

    /**
     * Event id 2 with flag PP_OK (0) means the chip card was removed; inserted uses the same id
     * with flag 1.
     */
    private void removed() {
        // CKE se cartao removido
        DataNumber id = DataNumber.N(1).putInt(2);
        DataNumber flag = DataNumber.N(1).putInt(Pinpad.PP_OK);

        Format f = new Format(
                field(id),
                field(flag)
        );

        protect(new PinpadOutput(PinpadOutput.CKE, f.toString(), Pinpad.PP_OK));
    }

    private void inserted() {
        // CKE se cartao inserido
        DataNumber id = DataNumber.N(1).putInt(2);
        DataNumber flag = DataNumber.N(1).putInt(1);

        Format f = new Format(
                field(id),
                field(flag)
        );

        protect(new PinpadOutput(PinpadOutput.CKE, f.toString(), Pinpad.PP_OK));
    }

    /**
     * Event id 3 with flag 0 is the contactless timeout; passed uses id 3 with flag 1.
     */
    private void timeout() {
        // CKE se timeout
        DataNumber id = DataNumber.N(1).putInt(3);
        DataNumber flag = DataNumber.N(1).putInt(Pinpad.PP_OK);

        Format f = new Format(
                field(id),
                field(flag)
        );

        protect(new PinpadOutput(PinpadOutput.CKE, f.toString(), Pinpad.PP_OK));
    }

    private void passed() {
        // CKE se pass ok
        DataNumber id = DataNumber.N(1).putInt(3);
        DataNumber flag = DataNumber.N(1).putInt(Pinpad.PP_PROCESSING);

        Format f = new Format(
                field(id),
                field(flag)
        );

        protect(new PinpadOutput(PinpadOutput.CKE, f.toString(), Pinpad.PP_OK));
    }

    private void error() {
        error(Pinpad.PP_INTERR);
    }

    /**
     * Uses the two-argument constructor, so the error result carries an empty output string.
     */
    private void error(int err) {
        // CKE se erro verificacao
        protect(new PinpadOutput(PinpadOutput.CKE, err));
    }


    /**
     * Resets to NOTHING right after delivery, so any later event from another reader, or one
     * arriving after abort, goes to NOTHING instead of the caller.
     */
    private synchronized void protect(PinpadOutput result) {
        handler.onPinpadResult(result);
        handler = PinpadOutputHandler.NOTHING;
        stop();
    }


    private class TimeoutThread extends Thread {

        public void run() {
            try {
                // The sleep lasts 120 000 ms; if it runs to the end, timeout() reports event 3
                // unless another event has already reset the handler.
                Thread.sleep(TIMEOUT*1000);
                timeout();
            } catch (InterruptedException e) {
                LOG.error("CLESS Timeout\n", e);
            }
        }
    }

    private class ICCardActionThread extends Thread {

        private boolean condition;
        /**
         * Volatile so that the loop sees a stopSearch call made from another thread.
         */
        private volatile boolean stop = false;

        public void run() {
            try {
                // Polls every 100 ms until the card state matches condition. The stop flag is
                // checked after each sleep, so stopSearch takes effect within about 100 ms and
                // nothing is reported.
                while (condition!=ic.isCardIn()) {
                    Thread.sleep(100);
                    if (stop) return;
                }

                if (condition) {
                    LOG.trace("inserted");
                    inserted();
                } else {
                    LOG.trace("removed");
                    removed();
                }
            } catch (RemoteException e) {
                // A reader failure while polling is reported as PP_INTERR through error().
                LOG.error("insert\n", e);
                error();
            } catch (InterruptedException e) {
                // An interrupt is only logged, and no event is delivered.
                LOG.error("insert\n", e);
            }
        }

        void startEvent(boolean condition) {
            this.condition = condition;
            stop = false;
            start();
        }

        void stopSearch() {
            stop = true;
        }
    }
}
