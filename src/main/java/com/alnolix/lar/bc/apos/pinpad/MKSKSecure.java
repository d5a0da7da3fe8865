package com.alnolix.lar.bc.apos.pinpad;

import android.os.RemoteException;

import com.brirara.apiservice.aidl.pinpad.DESMode;
import com.brirara.apiservice.aidl.pinpad.UPinpad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts through the pinpad's own working key, so the key never leaves the device.
 */
class MKSKSecure extends SecureMode {

    private static final Logger LOG = LoggerFactory.getLogger(MKSKSecure.class);
    private final UPinpad wkpan;

    MKSKSecure(UPinpad wkpan) {
        this.wkpan = wkpan;
    }


    @Override
    byte[] encrypt(byte[] data) {
        try {
            // Sets the key algorithm to 'T' before every call, so the setting does not depend on
            // earlier pinpad use; a null result or a remote error is logged and gives null.
            wkpan.setKeyAlgorithm('T');
            byte[] buffer = wkpan.calculateDes(0, new DESMode((byte) 0, (byte) 0), null, data);
            if (buffer == null) {
                LOG.error("secure (encrypting data). Err: {}", wkpan.getLastError());
                return null;
            }
            return buffer;
        } catch (RemoteException e) {
            LOG.error("secure (error encrypting WKPAN data): ", e);
        }
        return null;
    }
}
