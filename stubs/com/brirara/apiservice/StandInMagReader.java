/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.brirara.apiservice.aidl.magreader.OnSwipeListener;
import com.brirara.apiservice.aidl.magreader.UMagReader;

/**
 * The magnetic stripe reader. A search waits on its own thread for the run's swipe or its
 * time-out. A swipe made while no search runs is kept for the next search.
 */
class StandInMagReader extends UMagReader.Stub {

    /**
     * Tracks read: bit 0 track 1, bit 1 track 2, bit 2 track 3.
     */
    private int mask = 7;
    /**
     * The tracks of a swipe that no search has taken yet.
     */
    private String[] swiped;
    /**
     * The running search; null when none. A new search or stopSearch replaces it.
     */
    private Object search;

    synchronized void swipe(String track1, String track2, String track3) {
        swiped = new String[]{track1, track2, track3};
        notifyAll();
    }

    @Override
    public synchronized void enableTrack(int trkMask) {
        mask = trkMask;
    }

    @Override
    public synchronized void searchCard(final int timeout, final OnSwipeListener listener) {
        final Object me = new Object();
        search = me;
        notifyAll();
        Thread thread = new Thread(() -> search(me, timeout, listener), "stand-in mag reader");
        thread.setDaemon(true);
        thread.start();
    }

    private void search(Object me, int timeout, OnSwipeListener listener) {
        Bundle tracks = null;
        synchronized (this) {
            long end = System.currentTimeMillis() + timeout * 1000L;
            try {
                long left = timeout * 1000L;
                while (search == me && swiped == null && left > 0) {
                    wait(left);
                    left = end - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                return;
            }
            if (search != me) {
                return;
            }
            search = null;
            if (swiped != null) {
                tracks = new Bundle();
                for (int i = 0; i < 3; i++) {
                    if ((mask & 1 << i) != 0) {
                        tracks.putString("TRACK" + (i + 1), swiped[i]);
                    }
                }
                swiped = null;
            }
        }
        try {
            if (tracks != null) {
                listener.onSuccess(tracks);
            } else {
                listener.onTimeout();
            }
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
