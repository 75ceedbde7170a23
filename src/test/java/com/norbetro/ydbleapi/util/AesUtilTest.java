/*
 * Checks AesUtil.cbcDecrypt against text built here as a 16-byte IV followed by AES/CBC/PKCS5
 * ciphertext, all Base64-encoded. The text must decrypt back to the secret with the right key, and
 * any exception is accepted for a wrong key.
 */
package com.norbetro.ydbleapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AesUtilTest {

    @Test
    public void decryptsServerTextAndRejectsWrongKey() throws Exception {
        String key = "k3Y9a7Qp2Zx8Lm4T";
        String secret = "0fabf4db4fc9e28984e52b5d08b5f9df";
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        // The IV fills the first 16 bytes and the ciphertext follows, so the test expects
        // cbcDecrypt to take the IV from the first 16 decoded bytes.
        byte[] all = new byte[16 + body.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(body, 0, all, 16, body.length);
        String text = Base64.getEncoder().encodeToString(all);

        assertEquals(secret, AesUtil.cbcDecrypt(text, key));
        try {
            // This key differs from the right one only in its first character. With PKCS5 padding
            // a wrong key almost always yields bad padding, which must surface as an exception.
            AesUtil.cbcDecrypt(text, "A3Y9a7Qp2Zx8Lm4T");
            fail("wrong key must throw");
        } catch (Exception expected) {
        }
    }
}
