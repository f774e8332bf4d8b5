/*
 * Turns a compact key text into 16-byte AES keys and uses them to encrypt a string or decrypt
 * bytes into an output stream. A key list holds ';'-separated entries, each a bare key or
 * 'minVersion=key'. getKey picks one entry for a version, and decodeCipherKey turns it into bytes.
 * Every call builds its own Cipher, so no state is shared between calls.
 */
package org.caldato.android.pollux.util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {
    private CipherUtil() {
    }

    /**
     * Each ':'-separated part is read as a base-36 number and fills four bytes starting at offset
     * 4 times the part index, so at most four parts fit the 16-byte array.
     */
    public static byte[] decodeCipherKey(String key) {
        int j = 0;
        byte[] bytes = new byte[16];
        String[] keyParts = key.split(":");
        for (String part : keyParts) {
            long l = Long.parseLong(part, 36);
            for (int i = 0; i < 4; i++) {
                // Each byte takes the low nibble of l as its high nibble and bits 8 to 11 as its
                // low nibble, e.g. l = 0x0A05 gives 0x50 | 0x0A = 0x5A. Shifting by 16 then moves
                // on to the next 16-bit group.
                bytes[(j << 2) + i] = n2c((int) (l & 0xFL) << 4 | (int) (l & 0xF00L) >> 8);
                l >>= 16;
            }
            j++;
        }
        return bytes;
    }

    /**
     * Maps an unsigned value 0..255 to the signed byte with the same bits, e.g. 200 becomes -56.
     */
    private static byte n2c(int in) {
        return (byte) ((in > 127) ? in - 256 : in);
    }

    public static Cipher getCipher(String keys, int version) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(keys, version), "AES"));
        return cipher;
    }

    public static void decrypt(byte[] source, String keys, int version, OutputStream target) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        Cipher cipher = getCipher(keys, version);
        target.write(cipher.update(source, 0, source.length));
        target.write(cipher.doFinal());
    }

    public static void encrypt(String source, String keys, int version, OutputStream target) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(keys, version), "AES"));
        byte[] bytes = source.getBytes("UTF-8");
        target.write(cipher.update(bytes, 0, bytes.length));
        target.write(cipher.doFinal());
    }

    /**
     * Walks the parts from last to first. A bare part is taken at once, and a 'minVer=key' part is
     * taken when version >= minVer. For 'a;5=b;9=c', version 7 skips 9=c and gets b, while version
     * 3 falls through to a. If every part has '=' and none matches, the first part's key is used.
     */
    public static byte[] getKey(String keys, int version) {
        String key = keys;

        String[] parts = keys.split(";");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].indexOf('=') == -1) {
                key = parts[i];
                break;
            }
            key = parts[i].substring(parts[i].indexOf('=') + 1);
            int minVer = Integer.parseInt(parts[i].substring(0, parts[i].indexOf('=')));
            if (version >= minVer) {
                break;
            }
        }

        return decodeCipherKey(key);
    }
}
