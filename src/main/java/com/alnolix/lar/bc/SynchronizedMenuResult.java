package com.alnolix.lar.bc;

/**
 * Acts as a one-shot handoff for a menu answer: one thread blocks in waitForResult until another
 * thread calls setResult, then reads the code and selection. hasResult is never reset, so each
 * instance serves a single menu.
 */
public class SynchronizedMenuResult implements PinpadCallbacks.MenuResult {
    private boolean hasResult = false;

    /**
     * Returned if read before setResult, together with selected -1.
     */
    private int resultCode = Pinpad.PP_CANCEL; // assume 'cancel' as default result
    private int selected = -1;

    SynchronizedMenuResult() { }

    void waitForResult() throws InterruptedException
    {
        synchronized(this) {
            // The loop re-checks the flag so that a spurious wakeup does not end the wait.
            while(!this.hasResult) {
                wait();
            }
        }

        return;
    }

    @Override
    public void setResult(int resultCode, int selected) {
        synchronized(this) {
            this.resultCode = resultCode;
            this.selected = selected;
            this.hasResult = true;
            // notify wakes only one waiting thread, which suits the single waiter this class is
            // built for.
            notify();
        }
    }

    /**
     * Read without locking. After waitForResult returns, the shared monitor guarantees the values
     * written by setResult are visible.
     */
    int getResultCode() {
        return this.resultCode;
    }

    int getSelected() {
        return this.selected;
    }
}
