/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.brirara.apiservice.aidl.emv.CAPublicKey;
import com.brirara.apiservice.aidl.emv.CVMMethod;
import com.brirara.apiservice.aidl.emv.CandidateAID;
import com.brirara.apiservice.aidl.emv.CardRecord;
import com.brirara.apiservice.aidl.emv.EMVEventHandler;
import com.brirara.apiservice.aidl.emv.FinalData;
import com.brirara.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.brirara.apiservice.aidl.emv.RecoverCert;
import com.brirara.apiservice.aidl.emv.TransData;
import com.brirara.apiservice.aidl.emv.UEMV;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain EMV kernel. Each startProcess runs a transaction on its own thread and drives the
 * handler in a kernel's order with what the card holds:
 * <ol>
 * <li>onInitEMV;</li>
 * <li>onWaitCard(0) when no card is in, then a wait for a card inserted or, with supportRFCard, a
 * card tapped, up to the time-out (end TIMEOUT);</li>
 * <li>onCardChecked(1 contact, 2 contactless);</li>
 * <li>the card's applications matching an AID given through manageAID (none: end
 * NO_APPLICATION); with more than one, onAppSelect and a wait for the answer carrying 9F06;</li>
 * <li>onFinalSelect(AID, kernel id: 0 contact, the application's contactless) and a wait for the
 * answer;</li>
 * <li>onReadRecord(flow type: 1 contact or the card's contactless flow, AID, CA key index) and a
 * wait for the answer;</li>
 * <li>contactless: onEndProcess(0, TransData(the card's cryptogram, flow type and CVM));</li>
 * <li>contact: onCardHolderVerify(the card's CVM, PIN tries) and a wait for the CHV answer
 * (DF918108). For offline PIN answered 01: onVerifyOfflinePin, through which the PIN pad presents
 * the PIN to the card; a wrong PIN asks again with the tries left (0 included);</li>
 * <li>contact, by the card's cryptogram: ARQC: onOnlineProcess and a wait for the host's result,
 * then onEndProcess(0, TC when the host approved (DF91810A 01), else AAC); TC or AAC:
 * onEndProcess(0).</li>
 * </ol>
 * An answer is responseEvent; one that comes while the kernel waits for none is dropped. The TLVs
 * of the answers and of setTLVList are kept for getTLV. stopProcess ends the transaction through
 * onEndProcess(STOPPED) and ends a PIN entry in progress.
 */
class StandInEMV extends UEMV.Stub {

    private static final Logger LOG = LoggerFactory.getLogger(StandInEMV.class);

    /**
     * No card came within the time-out.
     */
    static final int TIMEOUT = 0xA003;
    /**
     * The card has no application the terminal supports.
     */
    static final int NO_APPLICATION = 0xEE02;
    /**
     * The process was stopped.
     */
    static final int STOPPED = 0xEE07;
    /**
     * A callback of the handler threw.
     */
    static final int FAILED = -1;

    private static final String CHV_RESULT = "DF918108";
    private static final String APPROVED = "DF91810A";

    private final Terminal terminal;
    /**
     * AIDs given by manageAID, hex → partial selection allowed.
     */
    private final Map<String, Boolean> aids = new LinkedHashMap<>();
    private final List<CAPublicKey> keys = new ArrayList<>();
    /**
     * What the project set and the card answered in the last transaction, tag → value hex.
     */
    private final Map<String, String> data = new HashMap<>();
    /**
     * The card of the last transaction, null until one is presented.
     */
    private Card card;
    /**
     * The running transaction, null when none.
     */
    private Process current;

    StandInEMV(Terminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Wakes a transaction waiting for a card.
     */
    synchronized void cardEvent() {
        notifyAll();
    }

    @Override
    public synchronized String getTLV(String tag) {
        String key = tag.toUpperCase(Locale.ROOT);
        String value = data.get(key);
        if (value == null && card != null) {
            value = card.data.get(key);
        }
        return value == null ? "" : value;
    }

    @Override
    public synchronized void startProcess(Bundle param, EMVEventHandler handler) {
        if (current != null) {
            current.stopped = true;
        }
        data.clear();
        card = null;
        current = new Process(param.getBoolean("supportICCard"), param.getBoolean("supportRFCard"),
                param.getInt("timeout"), handler);
        current.start();
        notifyAll();
    }

    @Override
    public synchronized void responseEvent(String response) {
        Process process = current;
        if (process == null || !process.expecting || process.answered) {
            return;
        }
        data.putAll(parse(response));
        process.response = response;
        process.answered = true;
        notifyAll();
    }

    @Override
    public void stopProcess() {
        synchronized (this) {
            if (current == null) {
                return;
            }
            current.stopped = true;
            notifyAll();
        }
        // A PIN entry of the transaction ends with it; a handler callback may be waiting for it.
        terminal.cancelPinEntry();
    }

    /**
     * Action 1 adds an AID (matched as a prefix of the card's AIDs when partSlt), 3 clears all.
     */
    @Override
    public synchronized int manageAID(int action, String aid, boolean partSlt) {
        if (action == 1) {
            aids.put(aid.toUpperCase(Locale.ROOT), partSlt);
        } else if (action == 3) {
            aids.clear();
        }
        return 0;
    }

    /**
     * Revoked certificates and DOLs are accepted; the plain kernel checks no certificate and
     * builds no DOL.
     */
    @Override
    public synchronized int manageRecCert(int action, RecoverCert cert) {
        return 0;
    }

    @Override
    public synchronized int setDOL(int type, String dol) {
        return 0;
    }

    @Override
    public synchronized int setTLVList(int kernelId, String tlvList) {
        data.putAll(parse(tlvList));
        return 0;
    }

    @Override
    public synchronized int setCAPubKey(CAPublicKey key) {
        keys.add(key);
        return 0;
    }

    /**
     * The CA public key set last, the one for the card being read; null when none.
     */
    private synchronized CAPublicKey lastKey() {
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /**
     * Reads BER-TLV hex text into tag → value hex, both upper case. Reading stops at the first
     * object that is not well formed; null gives an empty map.
     */
    private static Map<String, String> parse(String tlv) {
        Map<String, String> objects = new LinkedHashMap<>();
        if (tlv == null) {
            return objects;
        }
        String hex = tlv.toUpperCase(Locale.ROOT);
        int i = 0;
        try {
            while (i < hex.length()) {
                int start = i;
                int b = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((b & 0x1F) == 0x1F) {
                    // subsequent tag bytes while bit 8 is set
                    do {
                        b = Integer.parseInt(hex.substring(i, i + 2), 16);
                        i += 2;
                    } while ((b & 0x80) != 0);
                }
                String tag = hex.substring(start, i);
                int length = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if (length > 0x80) {
                    int size = 2 * (length & 0x7F);
                    length = Integer.parseInt(hex.substring(i, i + size), 16);
                    i += size;
                }
                objects.put(tag, hex.substring(i, i + 2 * length));
                i += 2 * length;
            }
        } catch (RuntimeException e) {
            // malformed rest: keep what was read
        }
        return objects;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Ends a transaction with a kernel code.
     */
    private static final class End extends Exception {
        final int code;

        End(int code) {
            this.code = code;
        }
    }

    private interface Callback {
        void run() throws RemoteException;
    }

    /**
     * One transaction, run on its own thread.
     */
    private final class Process extends Thread {
        private final boolean ic;
        private final boolean rf;
        private final long deadline;
        private final EMVEventHandler handler;
        // guarded by StandInEMV.this
        boolean stopped;
        boolean expecting;
        boolean answered;
        String response;

        private Card card;
        private boolean contactless;

        Process(boolean ic, boolean rf, int timeout, EMVEventHandler handler) {
            super("stand-in EMV kernel");
            setDaemon(true);
            this.ic = ic;
            this.rf = rf;
            this.deadline = System.currentTimeMillis() + timeout * 1000L;
            this.handler = handler;
        }

        @Override
        public void run() {
            int result = 0;
            TransData trans = new TransData((byte) 0, (byte) 0, (byte) 0, null);
            try {
                trans = transaction();
            } catch (End end) {
                result = end.code;
            } catch (RemoteException | RuntimeException e) {
                LOG.error("stand-in EMV kernel: handler failed", e);
                result = FAILED;
            }
            try {
                handler.onEndProcess(result, trans);
            } catch (RemoteException | RuntimeException e) {
                LOG.error("stand-in EMV kernel: onEndProcess failed", e);
            }
            synchronized (StandInEMV.this) {
                if (current == this) {
                    current = null;
                }
            }
        }

        private TransData transaction() throws RemoteException, End {
            call(handler::onInitEMV);
            waitCard();
            synchronized (StandInEMV.this) {
                StandInEMV.this.card = card;
            }
            call(() -> handler.onCardChecked(contactless ? 2 : 1));

            final Card.App app = select();
            ask(() -> handler.onFinalSelect(new FinalData(app.aid, (byte) (contactless ? app.kernelId : 0))));
            ask(() -> handler.onReadRecord(new CardRecord((byte) (contactless ? card.flowType : 1), app.aid,
                    (byte) card.caKeyIndex)));

            int ac = card.cryptogram;
            if (contactless) {
                answer(ac);
                return new TransData((byte) ac, (byte) card.flowType, card.cvm, null);
            }

            verify();
            answer(ac);
            if (ac == Card.ARQC) {
                String host = ask(() -> handler.onOnlineProcess(new TransData((byte) Card.ARQC, (byte) 1, (byte) 0, null)));
                // the card's second cryptogram follows the host's decision
                ac = "01".equals(parse(host).get(APPROVED)) ? Card.TC : Card.AAC;
                answer(ac);
            }
            // the CVM was run through onCardHolderVerify: none is left for the project to run
            return new TransData((byte) ac, (byte) 1, (byte) 0, null);
        }

        /**
         * Waits for a card in the contact reader or, with contactless, a card tapped.
         */
        private void waitCard() throws RemoteException, End {
            if (present()) {
                return;
            }
            call(() -> handler.onWaitCard(0));
            synchronized (StandInEMV.this) {
                while (!present()) {
                    if (stopped) {
                        throw new End(STOPPED);
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new End(TIMEOUT);
                    }
                    try {
                        StandInEMV.this.wait(left);
                    } catch (InterruptedException e) {
                        throw new End(STOPPED);
                    }
                }
            }
        }

        private boolean present() {
            Card inserted = terminal.icReader.card();
            if (ic && inserted != null) {
                card = inserted;
                contactless = false;
                return true;
            }
            Card tapped = rf ? terminal.rfReader.take() : null;
            if (tapped != null) {
                card = tapped;
                contactless = true;
                return true;
            }
            return false;
        }

        /**
         * The card's applications that match an AID of the terminal, in the card's order. With
         * more than one, the handler chooses.
         */
        private Card.App select() throws RemoteException, End {
            final List<Card.App> apps = new ArrayList<>();
            synchronized (StandInEMV.this) {
                for (Card.App app : card.apps) {
                    String id = hex(app.aid);
                    for (Map.Entry<String, Boolean> aid : aids.entrySet()) {
                        if (aid.getValue() ? id.startsWith(aid.getKey()) : id.equals(aid.getKey())) {
                            apps.add(app);
                            break;
                        }
                    }
                }
            }
            if (apps.isEmpty()) {
                throw new End(NO_APPLICATION);
            }
            if (apps.size() == 1) {
                return apps.get(0);
            }

            final List<CandidateAID> list = new ArrayList<>();
            for (Card.App app : apps) {
                byte[] label = app.label == null ? null : app.label.getBytes(StandardCharsets.ISO_8859_1);
                list.add(new CandidateAID(app.aid, label, null, (byte) 0, (byte) app.priority));
            }
            String chosen = parse(ask(() -> handler.onAppSelect(false, list))).get("9F06");
            for (Card.App app : apps) {
                if (hex(app.aid).equals(chosen)) {
                    return app;
                }
            }
            throw new End(NO_APPLICATION);
        }

        /**
         * Cardholder verification with the card's CVM. An offline PIN confirmed by the handler is
         * presented to the card through onVerifyOfflinePin; while it is wrong the handler is asked
         * again with the tries left.
         */
        private void verify() throws RemoteException, End {
            while (true) {
                final int tries = card.pinTries();
                String chv = ask(() -> handler.onCardHolderVerify(new CVMMethod(card.cvm, (byte) tries)));
                if (card.cvm != 1 || !"01".equals(parse(chv).get(CHV_RESULT))) {
                    return;
                }
                card.pinVerified = false;
                call(() -> handler.onVerifyOfflinePin(tries, null, lastKey(), new OfflinePinVerifyResult()));
                if (card.pinVerified) {
                    return;
                }
            }
        }

        /**
         * Keeps the cryptogram information data (9F27) of the card's answer.
         */
        private void answer(int ac) {
            synchronized (StandInEMV.this) {
                data.put("9F27", String.format("%02X", ac << 6));
            }
        }

        /**
         * Calls the handler unless the transaction was stopped.
         */
        private void call(Callback callback) throws RemoteException, End {
            synchronized (StandInEMV.this) {
                if (stopped) {
                    throw new End(STOPPED);
                }
            }
            callback.run();
        }

        /**
         * Calls the handler and waits for its answer (responseEvent), which may come during the
         * call.
         */
        private String ask(Callback callback) throws RemoteException, End {
            synchronized (StandInEMV.this) {
                if (stopped) {
                    throw new End(STOPPED);
                }
                expecting = true;
                answered = false;
                response = null;
            }
            callback.run();
            synchronized (StandInEMV.this) {
                try {
                    while (!answered && !stopped) {
                        StandInEMV.this.wait();
                    }
                } catch (InterruptedException e) {
                    stopped = true;
                }
                expecting = false;
                if (stopped) {
                    throw new End(STOPPED);
                }
                return response;
            }
        }
    }
}
