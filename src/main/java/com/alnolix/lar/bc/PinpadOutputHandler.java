/*
 * Declares the single callback through which a pinpad command's output arrives, plus one shared
 * implementation that ignores its argument.
 */
package com.alnolix.lar.bc;

/**
 * Receives the asynchronous output of a pinpad command.
 */
public interface PinpadOutputHandler {

    void onPinpadResult(PinpadOutput result);

    /**
     * Shared no-op handler, compared by identity: it stands for "no handler present".
     */
    PinpadOutputHandler NOTHING = new PinpadOutputHandler() {
        @Override
        public void onPinpadResult(PinpadOutput result) { }
    };
}
