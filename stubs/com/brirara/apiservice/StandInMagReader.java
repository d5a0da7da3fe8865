/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import com.brirara.apiservice.aidl.magreader.OnSwipeListener;
import com.brirara.apiservice.aidl.magreader.UMagReader;

/**
 * Placeholder, to be written.
 */
class StandInMagReader extends UMagReader.Stub {

    StandInMagReader(Terminal terminal) {
    }

    @Override
    public void enableTrack(int trkMask) {
    }

    @Override
    public void searchCard(int timeout, OnSwipeListener listener) {
    }

    @Override
    public void stopSearch() {
    }
}
