/*
 * Turns a password into an AES key, seals or opens byte ranges with it, and converts the sealed
 * bytes to and from hex. decipherHexString chains hexStringToBytes, decipher and UTF-8 decoding,
 * and turns every failure into a null result. The key for the built-in password is derived once
 * per instance and reused, while any other password is derived again on each call. The digest
 * helpers are independent of the cipher and return raw digest bytes.
 */
package landanix.core.bnd.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based cipher of the settings data, and the digests the S3 protocol needs.
 *
 * The cipher derives an AES-128 key from a password with PBKDF2 (HMAC-SHA1, the app's salt, 1000
 * rounds) and uses AES/GCM: a ciphered value is a 12-byte random IV followed by the cipher text
 * and its 16-byte tag, written as upper-case hex (in braces where a setting holds it). A value
 * made with another password or altered in any way fails the tag check and does not decipher.
 */
public class PBE {

    private static final String TAG = PBE.class.getName();

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    private static final int ITERATIONS = 1000;
    /**
     * PBKDF2 is asked for 128 bits, so the derived key is 16 bytes and the cipher is AES-128.
     */
    private static final int KEY_BITS = 128;
    /**
     * The IV sits at the front of every ciphered value, so this length fixes where the cipher text
     * begins when deciphering.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Used whenever a caller passes a null password.
     */
    private static final char[] PASSWORD = {'l', 'a', 'n', 'd', 'a', 'n', 'i', 'x', '.', 's', 'e', 't', 't', 'i', 'n', 'g', 's'};
    /**
     * The salt is fixed, so one password always derives the same key, which deciphering needs in
     * order to rebuild the key that ciphered.
     */
    private static final byte[] SALT = {(byte) 0x4C, (byte) 0x61, (byte) 0x6E, (byte) 0x64, (byte) 0x2E, (byte) 0x53, (byte) 0x33, (byte) 0x21};

    /**
     * Upper-case digits, so bytesToHexString never writes lower case, while hexStringToBytes reads
     * both.
     */
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Key of the app's own password, derived on first use and kept for this instance, since a
     * settings link deciphers many values in a row.
     */
    private SecretKey defaultKey = null;

    /**
     * The conf is not needed by the cipher: the password is the app's own, kept in this class.
     */
    public PBE(Conf conf) {
        super();
    }

    /**
     * Deciphers a hex value made with the app's password and reads it as UTF-8.
     *
     * @return the clear text, or null when the value is not hex or does not decipher
     */
    public String decipherHexString(String hex) {
        String result = null;

        try {
            byte[] data = hexStringToBytes(hex);
            byte[] clear = decipher(null, data, 0, data.length);
            result = new String(clear, "UTF8");
        } catch (Exception e) {
            // The cause goes only to the debug log; null hex, odd length, a bad digit, a too-short
            // value and a failed tag all end as null.
            LogHelper.d(TAG, "Cannot decipher value: " + e.getMessage());
        }

        return result;
    }

    /**
     * Deciphers len bytes of data from off.
     *
     * @param password the password, or null for the app's own
     * @throws GeneralSecurityException when the data was not made with this password or is altered
     */
    public byte[] decipher(String password, byte[] data, int off, int len) throws GeneralSecurityException {
        // A value shorter than the IV is refused before any cipher work is done.
        if (data == null || len < IV_LENGTH) {
            throw new GeneralSecurityException("Ciphered data too short");
        }

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // The IV is read straight from data[off] to data[off+11], and the cipher text and tag
        // follow it: a 40-byte value holds 12 IV bytes, 12 bytes of cipher text and the 16-byte
        // tag, and deciphers to 12 bytes.
        cipher.init(Cipher.DECRYPT_MODE, getKey(password), new GCMParameterSpec(TAG_BITS, data, off, IV_LENGTH));

        return cipher.doFinal(data, off + IV_LENGTH, len - IV_LENGTH);
    }

    /**
     * Ciphers len bytes of data from off under a new random IV; the counterpart of decipher.
     *
     * @param password the password, or null for the app's own
     */
    public byte[] cipher(String password, byte[] data, int off, int len) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call, since GCM needs an IV that is not repeated under one
        // key; equal clear texts therefore cipher to different values.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(password), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(data, off, len);

        // Output length is 12 + len + 16, so five bytes of clear text become 33 bytes, or 66 hex
        // digits.
        byte[] result = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);

        return result;
    }

    private SecretKey getKey(String password) throws GeneralSecurityException {
        if (password == null) {
            if (defaultKey == null) {
                defaultKey = deriveKey(PASSWORD);
            }
            return defaultKey;
        }

        // Other passwords are derived anew on every call, and each call pays the full 1000 PBKDF2
        // rounds.
        return deriveKey(password.toCharArray());
    }

    private static SecretKey deriveKey(char[] password) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, SALT, ITERATIONS, KEY_BITS);
        try {
            byte[] raw = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, "AES");
        } finally {
            // Runs in finally, so the spec's password chars are cleared whether derivation
            // succeeds or throws.
            spec.clearPassword();
        }
    }

    /**
     * Reads hex text, two digits a byte, either case.
     *
     * @throws IllegalArgumentException when the text has an odd length or a non-hex digit
     */
    public byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Invalid hex string");
        }

        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit returns -1 for a non-hex character, which the next check rejects;
            // "0aFF" gives 0x0A and 0xFF, and an empty string gives an empty array.
            int h = Character.digit(hex.charAt(2 * i), 16);
            int l = Character.digit(hex.charAt(2 * i + 1), 16);
            if (h < 0 || l < 0) {
                throw new IllegalArgumentException("Invalid hex string");
            }
            result[i] = (byte) ((h << 4) | l);
        }

        return result;
    }

    /**
     * Writes bytes as upper-case hex, two digits a byte.
     */
    public static String bytesToHexString(byte[] data) {
        // data must not be null; an empty array gives an empty string.
        StringBuilder result = new StringBuilder(data.length * 2);

        for (byte b : data) {
            // The byte is sign-extended by >>, so the mask keeps only its high nibble: (byte) 0xAB
            // is -85, -85 >> 4 is -6, and -6 & 0x0F is 10, written A.
            result.append(HEX[(b >> 4) & 0x0F]);
            result.append(HEX[b & 0x0F]);
        }

        return result.toString();
    }

    public byte[] bytesMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-256 of the text read as UTF-8.
     */
    public static byte[] bytesSHA256(String data) {
        try {
            // Returns the raw 32 bytes; a null string throws NullPointerException.
            return MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF8"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-256 of everything left in the stream. The stream is not closed.
     *
     * @param reset true to give the stream back at its start (mark and reset, where the stream
     *              supports them), so the same content can still be sent
     */
    public static byte[] streamSHA256(InputStream in, boolean reset) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        boolean marked = reset && in.markSupported();
        if (marked) {
            // A read limit of Integer.MAX_VALUE keeps the mark valid however much is read before
            // the reset.
            in.mark(Integer.MAX_VALUE);
        }

        byte[] buffer = new byte[Conf.BUFFERSIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }

        // A stream without mark support is left at its end even when a reset was asked for.
        if (marked) {
            in.reset();
        }

        return digest.digest();
    }
}
