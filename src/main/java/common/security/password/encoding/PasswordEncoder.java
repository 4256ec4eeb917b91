/*
 * Turns a password into the 32-character lowercase hex MD5 of its UTF-8 bytes, the form the server
 * requests carry.
 */
package common.security.password.encoding;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncoder {
    //密码的MD5值，32位小写十六进制
    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest a positive number, and %032x keeps leading zeros; a digest
            // starting with byte 0x0f would otherwise print only 31 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide MD5, so this branch means a broken runtime rather
            // than bad input.
            throw new IllegalStateException(e);
        }
    }
}
