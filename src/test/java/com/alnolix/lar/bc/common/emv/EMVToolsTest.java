/*
 * Checks how EMVTools derives two EMV values from the three terminal-capability bytes: an 8-byte
 * terminal risk management data array and a 4-byte terminal transaction qualifiers array. Two
 * terminals are covered, one with full contact CVM support and one for magnetic stripe only.
 */
package com.alnolix.lar.bc.common.emv;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class EMVToolsTest {

    /**
     * Each int is cast to a byte, so values above 0x7F can be written without casts of their own.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void contactTerminalWithEveryCvm() {
        // Manual, mag and contact IC; plaintext, online and offline PIN, signature, no CVM.
        byte[] caps = bytes(0xE0, 0xF8, 0xC8);
        assertArrayEquals(bytes(0x68, 0x7A, 0, 0, 0, 0, 0, 0), EMVTools.terminalRiskManagementData(caps));
        // As for contactless, with the offline PINs masked out (F8 & 6F).
        assertArrayEquals(bytes(0x36, 0, 0, 0), EMVTools.terminalTransactionQualifiers(bytes(0xE0, 0x68, 0x48)));
    }

    @Test
    public void magOnlyTerminalWithSignatureAndNoCvm() {
        byte[] caps = bytes(0x40, 0x28, 0x00);
        assertArrayEquals(bytes(0x28, 0x28, 0, 0, 0, 0, 0, 0), EMVTools.terminalRiskManagementData(caps));
        assertArrayEquals(bytes(0x22, 0, 0, 0), EMVTools.terminalTransactionQualifiers(caps));
    }
}
