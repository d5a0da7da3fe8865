/*
 * Stand-in of the terminal's device service (a device that is not available here).
 */
package com.brirara.apiservice;

/**
 * Placeholder, to be written.
 */
class Keypad {

    void press(String keys) {
    }
}
