package com.alnolix.lar.bc.apos.pinpad;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts in software with a triple-DES key given by the caller, in ECB mode and without padding.
 */
class RSASecure extends SecureMode {


    private static final Logger LOG = LoggerFactory.getLogger(RSASecure.class);
    private Cipher cipher;

    RSASecure(byte[] key) {
        try {
            // The key bytes must have a length the DESede provider accepts; if init fails, cipher
            // stays null.
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "DESede");
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Erro ao gerar chave para Secure Mode", e);
        } catch (NoSuchPaddingException e) {
            LOG.error("Erro ao gerar chave para Secure Mode", e);
        } catch (InvalidKeyException e) {
            LOG.error("Erro ao gerar chave para Secure Mode", e);
        }
    }


    @Override
    byte[] encrypt(byte[] data) {
        // A cipher that failed to set up makes every call return null instead of throwing.
        if (cipher == null) {
            return null;
        }
        try {
            // With NoPadding, input that is not a multiple of 8 bytes raises
            // IllegalBlockSizeException, which is logged and gives null.
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            LOG.error("Erro ao criptografar Secure Mode", e);
        } catch (BadPaddingException e) {
            LOG.error("Erro ao criptografar Secure Mode", e);
        }

        return null;

    }
}
