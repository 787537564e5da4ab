package com.lanmetra.util.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a password so it is never sent in the clear.
 */
public class PasswordHasher {
    /**
     * The SHA-256 hash of the password's UTF-8 bytes as 64 lowercase hex digits.
     */
    public static String hash(String password) {
        try {
            // A fixed UTF-8 gives the same hash on every device, whatever its default charset.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
