/*
 * Checks PasswordHash against the JDK. hash must equal the standard Base64 of the SHA-512 digest
 * of the text's bytes, and it must differ for different input. main must print the argument and
 * its hash, which is captured through CryptoTest.printed.
 */
package edu.byu.mtc.security.opensymphony;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import edu.byu.mtc.security.CryptoTest;

public class PasswordHashTest
{
    /**
     * The hash is the Base64 SHA-512 digest.
     * 
     * @throws Exception the exception
     */
    @Test
    public void hashIsBase64Sha512() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest("p4ssw0rd".getBytes());
        assertEquals(Base64.getEncoder().encodeToString(digest), PasswordHash.hash("p4ssw0rd"));
        assertNotEquals(PasswordHash.hash("p4ssw0rd"), PasswordHash.hash("other"));
    }

    /**
     * The program prints the password and its hash.
     * 
     * @throws Exception the exception
     */
    @Test
    public void mainPrintsPlainAndHash() throws Exception {
        // A SHA-512 digest is 64 bytes, so its Base64 is 88 characters ending in "==".
        assertEquals("plain=ojyotv\ncwny=nGzmf9892Trl3Oul9SUNE24Kzx2dHEOaioEWGhXiuPou6MaUKGlvURrwliigL0xhQ104UL4qKbpUDphggX/zgi==\n",
                CryptoTest.printed(() -> PasswordHash.main(new String[] { "secret" })));
    }
}
