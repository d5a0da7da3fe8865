/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.pinpad;

/**
 * Mode of a DES calculation: the direction (0 encrypt, 1 decrypt) and the chaining (0 ECB, 1 CBC).
 */
public class DESMode {

    public final byte direction;
    public final byte chaining;

    public DESMode(byte direction, byte chaining) {
        this.direction = direction;
        this.chaining = chaining;
    }
}
