package com.dalvato.tools.encryption;

import com.dalvato.utils.BUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, PKCS5 padding) of UTF-8 text; the cipher bytes travel as hexa digits.
 */
public class BlowFishTool {

    private static final String ALGORITHM = "Blowfish";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String a_Text, String a_Key) {
        try {
            return BUtils.bytesToHexaRaw(cipher(Cipher.ENCRYPT_MODE, a_Key).doFinal(a_Text.getBytes(UTF8))).toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Blowfish encryption failed", e);
        }
    }

    /**
     * @throws IllegalArgumentException if the text is no hexa cipher made with this key
     */
    public static String decrypt(String a_Text, String a_Key) {
        try {
            if (a_Text.length() % 2 != 0) {
                throw new NumberFormatException("odd length");
            }
            byte[] data = new byte[a_Text.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(a_Text.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE, a_Key).doFinal(data), UTF8);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a hexa cipher text", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Blowfish decryption failed", e);
        }
    }

    private static Cipher cipher(int a_Mode, String a_Key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
        cipher.init(a_Mode, new SecretKeySpec(a_Key.getBytes(UTF8), ALGORITHM));
        return cipher;
    }
}
