/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import com.brirara.apiservice.aidl.icreader.UICCpuReader;

/**
 * The contact chip reader: it holds the card the run inserted until the run removes it.
 */
class StandInICReader extends UICCpuReader.Stub {

    private Card card;

    synchronized void insert(Card card) {
        this.card = card;
    }

    synchronized void remove() {
        card = null;
    }

    /**
     * The card in the reader, null when none.
     */
    synchronized Card card() {
        return card;
    }

    @Override
    public synchronized boolean isCardIn() {
        return card != null;
    }

    /**
     * The card stays in the reader until the person removes it.
     */
    @Override
    public void powerDown() {
    }
}
