/*
 * Lets pinpad code ask the host application to show messages, a PIN-entry screen or a menu, and
 * tells it about aborts. The int constants name the kind of message passed as the output argument
 * of onShowMessage and onShowMenu. NOTHING is the fallback Pinpad.init installs when it is given
 * no callbacks.
 */
package com.alnolix.lar.bc;

public interface PinpadCallbacks
{
    int TEXT_S = 0;
    int PROCESSING = 1;
    int INSERT_SWIPE_CARD = 2;
    int TAP_INSERT_SWIPE_CARD = 3;
    int SELECT = 4;
    int SELECTED_S = 5;
    int INVALID_APP = 6;
    int WRONG_PIN_S = 7;
    int PIN_LAST_TRY = 8;
    int PIN_BLOCKED = 9;
    int PIN_VERIFIED = 10;
    int CARD_BLOCKED = 11;
    int REMOVE_CARD = 12;
    int UPDATING_TABLES = 13;
    int UPDATING_RECORD = 14;
    int PIN_STARTING = 15;

    void onAbort();

    /**
     * output is one of the constants above. text may be null, as APOSEventController.remove does
     * with REMOVE_CARD.
     */
    int onShowMessage(int output, String text);
    int onShowPinEntry(String pan, long amount, int retTry);
    /**
     * Returns nothing; the choice comes back through result.setResult, possibly from another
     * thread, which is what SynchronizedMenuResult waits on.
     */
    void onShowMenu(int output, String text, String[] lines, MenuResult result);

    interface MenuResult
    {
        void setResult(int retCode, int selected);
    }

    // Implementation to return always ok
    PinpadCallbacks NOTHING = new PinpadCallbacks()
    {
        @Override
        public void onAbort() {}

        @Override
        public int onShowMessage(int output, String text) { return 0; }

        @Override
        public int onShowPinEntry(String pan, long amount, int retTry) { return 0; }

        // Completes the menu at once with code 0 and selection 0, so a caller blocked in
        // SynchronizedMenuResult.waitForResult is released immediately.
        @Override
        public void onShowMenu(int output, String text, String[] lines, MenuResult result) { result.setResult(0, 0); }
    };
}
