/*
 * Runs SecureMode.protect, built from a 24-byte clear key, on input that is not all digits. The
 * expected value is computed with DESede-ECB: the first two characters are kept, and the last 16
 * hex digits are replaced by their full 16-digit ciphertext.
 */
package com.alnolix.lar.bc.apos.pinpad;

import static org.junit.Assert.assertEquals;

import com.alnolix.lar.larlib.BytesUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Secure mode under a working key given in the clear.
 */
public class SecureModeTest {

    @Test
    public void dataThatIsNotNumericKeepsItsWholeCiphertext() throws Exception {
        // 48 hex digits make a 24-byte key, used directly as three-key DESede.
        byte[] key = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        String last16 = BytesUtil.bytes2HexString(cipher.doFinal(BytesUtil.hexString2Bytes("FEDCBA9876543210")));
        assertEquals("XY" + last16, SecureMode.build(key).protect("XYFEDCBA9876543210", false));
    }
}
