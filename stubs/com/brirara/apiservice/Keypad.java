/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.RemoteException;

import com.brirara.apiservice.aidl.pinpad.OnPinEntryListener;

/**
 * The terminal's PIN keypad, shared by the PIN pads of all key areas. A run presses keys (digits,
 * 'E' enter, 'C' cancel); the PIN entry in progress gets them, and keys pressed while none runs
 * wait, in order, for the next one. Events reach the entry's listener synchronously, on the thread
 * that delivers the key: the pressing thread, or the one starting the entry for waiting keys.
 */
class Keypad {

    /**
     * One PIN entry: its PIN pad and key, its parameters, its listener and the digits typed.
     */
    static class Entry {
        final StandInPinpad pinpad;
        final int keyId;
        final String pan;
        final int minLen;
        final int maxLen;
        final boolean bypass;
        final boolean offline;
        final OnPinEntryListener listener;
        final StringBuilder digits = new StringBuilder();

        Entry(StandInPinpad pinpad, int keyId, String pan, int minLen, int maxLen, boolean bypass,
              boolean offline, OnPinEntryListener listener) {
            this.pinpad = pinpad;
            this.keyId = keyId;
            this.pan = pan;
            this.minLen = minLen;
            this.maxLen = maxLen;
            this.bypass = bypass;
            this.offline = offline;
            this.listener = listener;
        }
    }

    /**
     * What a key makes the entry report; sent outside the keypad's lock.
     */
    private interface Event {
        void send() throws RemoteException;
    }

    private final StringBuilder pending = new StringBuilder();
    private Entry entry;
    private boolean delivering;

    void press(String keys) {
        synchronized (this) {
            pending.append(keys);
        }
        deliver();
    }

    /**
     * Starts entry and feeds it the waiting keys; false, starting nothing, while another entry runs.
     */
    boolean start(Entry entry) {
        synchronized (this) {
            if (this.entry != null) {
                return false;
            }
            this.entry = entry;
        }
        deliver();
        return true;
    }

    /**
     * Ends the entry in progress, if any, which reports onCancel.
     */
    void stop() throws RemoteException {
        Entry stopped;
        synchronized (this) {
            stopped = entry;
            entry = null;
        }
        if (stopped != null) {
            stopped.listener.onCancel();
        }
    }

    /**
     * Hands the waiting keys to the entry in progress, one at a time, until either runs out. One
     * thread delivers at a time; keys that others press meanwhile are delivered by it, in order.
     */
    private void deliver() {
        synchronized (this) {
            if (delivering) {
                return;
            }
            delivering = true;
        }
        boolean more = true;
        try {
            while (more) {
                Event event;
                synchronized (this) {
                    event = next();
                    more = event != null;
                    delivering = more;
                }
                if (more) {
                    try {
                        event.send();
                    } catch (RemoteException e) {
                        // the client is gone; nobody is left to tell
                    }
                }
            }
        } finally {
            if (more) {
                synchronized (this) {
                    delivering = false;
                }
            }
        }
    }

    /**
     * Takes waiting keys until one makes the entry report something. Digits beyond maxLen, enter
     * with fewer than minLen digits (unless none and bypass allowed or minLen 0) and other keys are
     * dropped. Enter and cancel end the entry. Null when there is no entry or no key left.
     */
    private Event next() {
        while (entry != null && pending.length() > 0) {
            final Entry current = entry;
            final char key = pending.charAt(0);
            pending.deleteCharAt(0);
            final int n = current.digits.length();
            if (key >= '0' && key <= '9' && n < current.maxLen) {
                current.digits.append(key);
                return () -> current.listener.onInput(n + 1, key);
            } else if (key == 'C') {
                entry = null;
                return current.listener::onCancel;
            } else if (key == 'E' && n == 0 && (current.bypass || current.minLen == 0)) {
                entry = null;
                return () -> current.pinpad.confirm(current, null);
            } else if (key == 'E' && n > 0 && n >= current.minLen) {
                entry = null;
                final String pin = current.digits.toString();
                return () -> current.pinpad.confirm(current, pin);
            }
        }
        return null;
    }
}
