/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import com.brirara.apiservice.aidl.icreader.UICCpuReader;

/**
 * Placeholder, to be written.
 */
class StandInICReader extends UICCpuReader.Stub {

    StandInICReader(Terminal terminal) {
    }

    @Override
    public boolean isCardIn() {
        return false;
    }

    @Override
    public void powerDown() {
    }
}
