package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in code (not part of the SDK): the two derivations that the lock device stand-in and the cloud
 * server stand-in share, so that what the server hands out is what the lock expects.
 */
public final class Secrets {

    private Secrets() {
    }

    /** The key that protects a lock's frames, derived from the key sent in the uuid frame and the uuid. */
    public static String transSecret(String transSecretKey, String uuid) {
        return sha256Hex(transSecretKey + uuid).substring(0, 32);
    }

    /** The token that lets an unbound lock take a silent bind, derived from its MAC. */
    public static String darkBindToken(String mac) {
        return sha256Hex("bind:" + mac.toUpperCase()).substring(0, 32);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
