/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.RemoteException;

import com.brirara.apiservice.aidl.rfreader.OnPassListener;
import com.brirara.apiservice.aidl.rfreader.URFReader;

/**
 * The contactless reader. A search waits on its own thread, with no time limit, for the run's
 * tap. A card tapped while nothing searches stays in the field for the next search, of this
 * reader or of the EMV kernel.
 */
class StandInRFReader extends URFReader.Stub {

    /**
     * The card type reported to a search: the stand-in knows contactless CPU cards only.
     */
    private static final int CPU_CARD = 0;

    private Card tapped;
    /**
     * The running search; null when none. A new search or stopSearch replaces it.
     */
    private Object search;

    synchronized void tap(Card card) {
        tapped = card;
        notifyAll();
    }

    /**
     * Takes the card tapped, null when none.
     */
    synchronized Card take() {
        Card card = tapped;
        tapped = null;
        return card;
    }

    @Override
    public synchronized void searchCard(final OnPassListener listener) {
        final Object me = new Object();
        search = me;
        notifyAll();
        Thread thread = new Thread(() -> search(me, listener), "stand-in RF reader");
        thread.setDaemon(true);
        thread.start();
    }

    private void search(Object me, OnPassListener listener) {
        synchronized (this) {
            try {
                while (search == me && tapped == null) {
                    wait();
                }
            } catch (InterruptedException e) {
                return;
            }
            if (search != me) {
                return;
            }
            search = null;
            tapped = null;
        }
        try {
            listener.onCardPass(CPU_CARD);
        } catch (RemoteException e) {
            // the listener is in this process and does not throw
        }
    }

    /**
     * Ends the running search without a callback.
     */
    @Override
    public synchronized void stopSearch() {
        search = null;
        notifyAll();
    }
}
