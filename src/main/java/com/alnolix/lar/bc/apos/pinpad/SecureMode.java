/*
 * Defines how sensitive values are encrypted before use; subclasses supply encrypt, and protect
 * decides what part of a string is encrypted. The build factories pick pinpad-based or key-based
 * encryption, and NOTHING returns input unchanged.
 */
package com.alnolix.lar.bc.apos.pinpad;

import com.alnolix.lar.larlib.BytesUtil;
import com.brirara.apiservice.aidl.pinpad.UPinpad;

public abstract class SecureMode {

    abstract byte[] encrypt(byte[] data);

    public byte[] protect(byte[] data) {
        return encrypt(data);
    }

    public String protect(String s, boolean numericData) {

        // Numeric data shorter than 13 characters, or holding anything other than digits and
        // spaces, is returned as is; other data needs at least 16 characters.
        if (numericData) {
            if (s.length() < 13)
                return s;
            for (byte b : s.getBytes()) {
                if ((b < '0') || (b > '9')) {
                    if (b != ' ')
                        return s;
                }
            }
        } else {
            if (s.length() < 16)
                return s;
        }

        // Only the last 16 characters are encrypted and the leading n stay clear, e.g. 19 digits
        // give n = 3. For numeric data, spaces become E, then padding to 16 becomes F; 13 digits
        // gain "FFF".
        int n = s.length() < 16 ? 0 : s.length() - 16;
        String s1 = s.substring(n);
        String r = BytesUtil.bytes2HexString(encrypt(BytesUtil.hexString2Bytes(numericData ?
                String.format("%-16s", s1.replace(' ', 'E')).replace(' ', 'F') : s1)));
        r = BytesUtil.fromBytes(r.getBytes());

        return s.substring(0, n) + r;
    }

    public static SecureMode build(UPinpad wkpan) {
        return new MKSKSecure(wkpan);
    }

    public static SecureMode build(byte[] key) {
        return new RSASecure(key);
    }

    /**
     * Identity mode: both protect methods return their argument unchanged, skipping the length and
     * character checks.
     */
    public static SecureMode NOTHING = new SecureMode() {
        @Override
        byte[] encrypt(byte[] data) {
            return data;
        }

        @Override
        public byte[] protect(byte[] data) {
            return data;
        }

        @Override
        public String protect(String s, boolean numericData) {
            return s;
        }
    };
}
