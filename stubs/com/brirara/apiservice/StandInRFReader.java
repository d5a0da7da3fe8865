/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import com.brirara.apiservice.aidl.rfreader.OnPassListener;
import com.brirara.apiservice.aidl.rfreader.URFReader;

/**
 * Placeholder, to be written.
 */
class StandInRFReader extends URFReader.Stub {

    StandInRFReader(Terminal terminal) {
    }

    @Override
    public void searchCard(OnPassListener listener) {
    }

    @Override
    public void stopSearch() {
    }
}
