/*
 * Static helpers that convert among byte arrays, hex text, packed decimal and ISO-8859-1 text. The
 * BCD and hex-to-text methods build on the hex decoder, and the TLV and DOL classes use these
 * helpers for their hex text.
 */
package com.alnolix.lar.larlib;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between bytes, hex text, BCD and text. Text is read and written one ISO-8859-1
 * byte per character.
 */
public class BytesUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Decodes hex text, upper or lower case: "1F4A" gives {0x1F, 0x4A}. Text that is not hex, or
     * of odd length, throws.
     */
    public static byte[] hexString2Bytes(String hex) {
        // Rounding up makes the last pair of an odd-length text reach past the end in substring,
        // which is where odd lengths throw. parseInt gives 0 to 255, and the cast wraps 0xFF to
        // -1.
        byte[] out = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /**
     * Encodes the bytes as upper case hex text. A null array gives null (some device objects carry
     * none).
     */
    public static String bytes2HexString(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[2 * data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask drops sign extension: byte 0xAB is -85, >> 4 gives -6, and & 0x0F gives
            // 0xA.
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Packs decimal digits two per byte. An odd number of digits gets a leading 0: "123" gives
     * {0x01, 0x23}.
     */
    public static byte[] ascii2Bcd(String digits) {
        // The leading 0 fills the high half of the first byte; each digit then becomes one nibble
        // through the hex decoder.
        return hexString2Bytes(digits.length() % 2 == 0 ? digits : "0" + digits);
    }

    /** The bytes of the text. */
    public static byte[] toBytes(String s) {
        // ISO-8859-1 maps chars 0 to 255 one to one onto bytes, so fromBytes(toBytes(s)) gives s
        // back for such text.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The text of the bytes. */
    public static String fromBytes(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** The text whose bytes the hex gives: "414243" gives "ABC". */
    public static String hex2ascii(String hex) {
        return fromBytes(hexString2Bytes(hex));
    }
}
