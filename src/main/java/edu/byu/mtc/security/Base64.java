/*
 * Wraps the JDK's standard Base64 encoder and decoder, which pad with '=', to turn bytes into text
 * and back. unsignedByte masks a byte to 0..255.
 */
package edu.byu.mtc.security;

/**
 * Base64 text for Crypto's ciphertext, standard alphabet with padding.
 */
public class Base64
{
    /**
     * Encode.
     * 
     * @param data the bytes to encode
     * 
     * @return the Base64 text
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decode.
     * 
     * @param text the Base64 text
     * 
     * @return the decoded bytes
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }

    /**
     * Unsigned byte.
     * 
     * @param b the byte
     * 
     * @return the byte's value, 0..255
     */
    public static int unsignedByte(byte b) {
        // Masking with 0xFF drops the sign extension, so (byte)0x80, which Java holds as -128,
        // gives 128.
        return b & 0xFF;
    }
}
