// Stand-in for the host platform (not the real kd.bos API): decryption of text encrypted under a
// named key - AES-GCM, key = first 16 bytes of SHA-256 of the key name, data = Base64(12-byte IV + ciphertext).
// Input it did not make fails the GCM check and throws.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    private EncryptUtils() {
    }

    public static String decrypt(String keyName, String data) throws GeneralSecurityException {
        byte[] raw = Base64.getDecoder().decode(data);
        if (raw.length < 12 + 16) {
            throw new GeneralSecurityException("not encrypted data");
        }
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyName.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, raw, 0, 12));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }
}
