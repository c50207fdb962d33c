package com.syritro.crushify.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of the server protocol: AES in CBC mode with the key and IV below, shared with
 * the backend. Callers hex the cipher bytes they send and hand hex text back to decrypt.
 */
public class MCrypt {

    private static final String KEY = "c7Rush1fyS3rverK";
    private static final String IV = "fyI4nit8Vect0r16";

    /**
     * AES takes a key of 16, 24 or 32 bytes and a 16-byte IV; other lengths make init throw.
     */
    private final SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes());

    public byte[] encrypt(String text) throws Exception {
        // A new Cipher on each call, because a Cipher instance keeps state between init and
        // doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // PKCS5 padding rounds up to whole 16-byte blocks; e.g. 5 bytes of text give 16 bytes out,
        // 16 give 32.
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(hex));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // The mask stops negative bytes from sign-extending, and %02x keeps two digits per
            // byte; e.g. 10 gives "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte, and an odd last digit is dropped; e.g. "abc" gives one
        // byte.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low 8 bits, so "ff" (255) becomes byte -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
