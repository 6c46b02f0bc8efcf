/*
 * Exercises Crypto with JUnit: round trips through encrypt and decrypt with the two-argument
 * constructor and with DES, folding of a long IV, the static helpers, and the text that main and
 * the diagnostics print. Output checks go through printed, which swaps System.out for an in-memory
 * buffer while a job runs and then restores it. PasswordHashTest reuses printed.
 */
package edu.byu.mtc.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CryptoTest
{
    /**
     * Matches a whole run of standard-alphabet characters with optional trailing '=' padding,
     * because String.matches needs the entire text to match.
     */
    private static final String BASE64 = "[A-Za-z0-9+/]+=*";

    /** A job that prints to System.out. */
    public interface Job {
        void run() throws Exception;
    }

    /**
     * Captures what a job prints.
     * 
     * @param job the job
     * 
     * @return the printed text
     * 
     * @throws Exception the exception
     */
    public static String printed(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            job.run();
        } finally {
            // Restoring in finally means a job that throws does not leave later tests printing
            // into this buffer.
            System.setOut(out);
        }
        return buf.toString();
    }

    /**
     * The program round-trips both samples.
     * 
     * @throws Exception the exception
     */
    @Test
    public void mainRoundTripsBothSamples() throws Exception {
        String[] lines = printed(() -> Crypto.main(new String[0])).split("\n");
        // main must print three lines per sample (plaintext=, encrypted=, decrypted=), so two
        // samples give six lines and i takes the values 0 and 3.
        assertEquals(6, lines.length);
        for (int i = 0; i < 6; i += 3) {
            // Stripping the prefixes compares the decrypted text with the original plaintext.
            assertEquals(lines[i].replace("plaintext=", ""), lines[i + 2].replace("decrypted=", ""));
            assertTrue(lines[i + 1], lines[i + 1].matches("encrypted=" + BASE64));
        }
    }

    /**
     * Blowfish/CBC round trip, and decrypt of text that is no ciphertext.
     * 
     * @throws Exception the exception
     */
    @Test
    public void defaultCipherRoundTrip() throws Exception {
        Crypto crypto = new Crypto("key phrase".getBytes(), "12345678".getBytes());
        String plain = "Grüße, señor";
        String ct = crypto.encrypt(plain);
        assertTrue(ct.matches(BASE64));
        assertNotEquals(plain, ct);
        assertEquals(plain, crypto.decrypt(ct));
        // Text that is not ciphertext must come back unchanged rather than cause an exception.
        assertEquals("not ciphertext!", crypto.decrypt("not ciphertext!"));
    }

    /**
     * Another algorithm, mode and padding.
     * 
     * @throws Exception the exception
     */
    @Test
    public void desRoundTrip() throws Exception {
        Crypto crypto = new Crypto("DES", "CBC", "PKCS5Padding", "8bytekey".getBytes(), "iv".getBytes());
        assertEquals("hello DES", crypto.decrypt(crypto.encrypt("hello DES")));
    }

    /**
     * An IV longer than 8 bytes is folded by XOR.
     */
    @Test
    public void longInitVectorIsFolded() {
        byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8, (byte)0xFF, 0, 0, 0, 0, 0, 0, (byte)0x80, 1 };
        Crypto crypto = new Crypto("key".getBytes(), iv);
        // Byte i is XORed into slot i % 8. Slot 0 gets 1 ^ 0xFF ^ 1 = 0xFF, slot 7 gets 8 ^ 0x80 =
        // 0x88, and slots 1 to 6 keep 2..7 because they only meet zeros.
        assertArrayEquals(new byte[] { (byte)0xFF, 2, 3, 4, 5, 6, 7, (byte)0x88 }, crypto.getInitVector());
    }

    /**
     * The static helpers round-trip with the pass phrase and IV of each call, and give "" for null or "".
     * 
     * @throws Exception the exception
     */
    @Test
    public void staticHelpers() throws Exception {
        String ct = Crypto.encryptText("static text");
        assertTrue(ct.matches(BASE64));
        assertEquals("static text", Crypto.decryptText(ct));
        String other = Crypto.encryptText("static text", "other phrase", "other IV");
        // The helper must equal an instance built from the same phrase and IV bytes, so the output
        // is fixed for a given key and IV.
        assertEquals(new Crypto("other phrase".getBytes(), "other IV".getBytes()).encrypt("static text"), other);
        assertEquals("static text", Crypto.decryptText(other, "other phrase", "other IV"));
        // Decrypting the first text again checks that the other phrase and IV did not carry over
        // to later calls.
        assertEquals("static text", Crypto.decryptText(ct));
        // Null input to encryptText and empty input to decryptText both give the empty string.
        assertEquals("", Crypto.encryptText(null));
        assertEquals("", Crypto.decryptText(""));
    }

    /**
     * The Blowfish diagnostics.
     * 
     * @throws Exception the exception
     */
    @Test
    public void diagnostics() throws Exception {
        assertTrue(printed(Crypto::testKey).contains("Decrypted: This is a secret"));
        String ranges = printed(Crypto::testBlowfish);
        assertTrue(ranges, ranges.contains("Key range: 32..448 bits"));
        assertTrue(ranges, ranges.contains("Cipher range: 32..448 bits"));
    }
}
