/*
 * Holds one tag and value and renders them as BER-TLV hex; TLVDataList concatenates these
 * renderings.
 */
package com.alnolix.lar.larlib;

/**
 * One BER-TLV data object. toString() gives its hex text: tag, length, value.
 */
public class TLVData {

    private final String tag;
    /**
     * Stored as given, not copied, so later changes to the caller's array show up in toString.
     */
    private final byte[] value;

    private TLVData(String tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * @param tagHex the tag as hex text, such as "9F02"
     * @param value  the value bytes
     */
    public static TLVData fromData(String tagHex, byte[] value) {
        return new TLVData(tagHex, value);
    }

    /** The length of the value in bytes. */
    public int getLength() {
        return value.length;
    }

    /**
     * The tag, the BER length (one byte below 128, else 81 or 82 and one or two length bytes) and
     * the value, in hex: 9F02 with 6 bytes gives "9F0206" and 12 hex digits.
     */
    @Override
    public String toString() {
        int n = value.length;
        String length;
        // Example: 200 bytes give "81C8", and 300 bytes give "82012C".
        if (n < 0x80) {
            length = String.format("%02X", n);
        } else if (n < 0x100) {
            length = String.format("81%02X", n);
        } else {
            length = String.format("82%04X", n);
        }
        return tag + length + BytesUtil.bytes2HexString(value);
    }
}
