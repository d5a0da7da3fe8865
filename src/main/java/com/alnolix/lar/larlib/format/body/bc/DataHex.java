/*
 * An H(n) hex body: putHex stores bytes as hex text and getHex decodes the text back, both through
 * BytesUtil.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Hex text, H(n) with n hex digits (H(32) holds 16 bytes). Right-aligned like numbers.
 */
public class DataHex extends DataString {

    private DataHex(int hexChars) {
        super(hexChars);
    }

    public static DataHex H(int hexChars) {
        return new DataHex(hexChars);
    }

    /** Replaces the content with the bytes as upper case hex. */
    public DataHex putHex(byte[] data) {
        // At most half the capacity in bytes fits: H(4) takes 2 bytes, and a third byte throws
        // BufferOverflowException. Null data leaves the content empty.
        putString(BytesUtil.bytes2HexString(data));
        return this;
    }

    /** The current content decoded from hex. */
    public byte[] getHex() {
        // Content of odd length throws when decoded.
        return BytesUtil.hexString2Bytes(getString());
    }
}
