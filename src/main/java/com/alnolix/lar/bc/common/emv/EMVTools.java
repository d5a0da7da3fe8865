/*
 * Derives two terminal data objects from the three 9F33 capability bytes by masking capability
 * bits and moving them to the positions each target object uses. Both methods are stateless. They
 * read the given array without changing it and return a new array. The bit constants are shared by
 * both methods and name 9F33 positions only.
 */
package com.alnolix.lar.bc.common.emv;

/**
 * Derives EMV terminal data objects from the terminal capabilities (9F33: byte 1 card data input,
 * byte 2 CVM, byte 3 security).
 */
public class EMVTools {

    // 9F33 byte 1
    private static final int CAP_IC_WITH_CONTACTS = 0x20;
    // 9F33 byte 2
    private static final int CAP_PLAINTEXT_PIN = 0x80;
    private static final int CAP_ONLINE_PIN = 0x40;
    private static final int CAP_SIGNATURE = 0x20;
    private static final int CAP_OFFLINE_PIN = 0x10;
    private static final int CAP_NO_CVM = 0x08;

    /**
     * Holds only static methods; the private constructor keeps it from being instantiated.
     */
    private EMVTools() {
    }

    /**
     * Terminal risk management data (9F1D, 8 bytes). Byte 1 holds the contactless CVMs, byte 2
     * the contact ones; online PIN (b7), signature (b6), enciphered offline PIN (b5) and no CVM
     * (b4) sit at the same bits as in 9F33 byte 2, plaintext offline PIN moves from b8 to b2.
     * Contactless takes only online PIN, signature and no CVM. Bytes 3 to 8 stay 0.
     *
     * @param terminalCapabilities the 3 bytes of 9F33.
     * @return the 8 bytes of 9F1D.
     */
    public static byte[] terminalRiskManagementData(byte[] terminalCapabilities) {
        // The & 0xFF keeps a set bit 8 from sign-extending. An array shorter than 2 bytes throws
        // ArrayIndexOutOfBoundsException.
        int cvm = terminalCapabilities[1] & 0xFF;
        byte[] data = new byte[8];
        // Example: 9F33 byte 2 of 0xF8 gives byte 1 as 0xF8 & 0x68 = 0x68, and byte 2 as (0xF8 &
        // 0x78) | 0x02 = 0x7A.
        data[0] = (byte) (cvm & (CAP_ONLINE_PIN | CAP_SIGNATURE | CAP_NO_CVM));
        data[1] = (byte) ((cvm & (CAP_ONLINE_PIN | CAP_SIGNATURE | CAP_OFFLINE_PIN | CAP_NO_CVM))
                | ((cvm & CAP_PLAINTEXT_PIN) != 0 ? 0x02 : 0));
        return data;
    }

    /**
     * Terminal transaction qualifiers (9F66, 4 bytes) of the contactless kernels: EMV mode
     * (byte 1 b6) always, EMV contact chip (b5) when 9F33 has IC with contacts, online PIN (b3)
     * and signature (b2) from the 9F33 CVMs. The reader is online capable, so offline-only (b4)
     * stays clear; the per-transaction bits (bytes 2 and 3) are the kernel's.
     *
     * @param terminalCapabilities the 3 bytes of 9F33.
     * @return the 4 bytes of 9F66.
     */
    public static byte[] terminalTransactionQualifiers(byte[] terminalCapabilities) {
        int input = terminalCapabilities[0] & 0xFF;
        int cvm = terminalCapabilities[1] & 0xFF;
        byte[] data = new byte[4];
        // Example: 9F33 of E0 F8 C8 gives 0x20 | 0x10 | 0x04 | 0x02 = 0x36 here, so the result is
        // 36 00 00 00.
        data[0] = (byte) (0x20
                | ((input & CAP_IC_WITH_CONTACTS) != 0 ? 0x10 : 0)
                | ((cvm & CAP_ONLINE_PIN) != 0 ? 0x04 : 0)
                | ((cvm & CAP_SIGNATURE) != 0 ? 0x02 : 0));
        return data;
    }
}
