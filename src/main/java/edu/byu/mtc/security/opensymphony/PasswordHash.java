/*
 * Hashes a password by digesting its default-charset bytes with PasswordDigester and returning the
 * digest as Base64 text. main prints the hash of its first argument.
 */
package edu.byu.mtc.security.opensymphony;

import com.opensymphony.user.provider.ejb.util.Base64;
import com.opensymphony.user.provider.ejb.util.PasswordDigester;

/**
 * class takes in a password and creates a byte[] of it, then passes this to digester, and then base64 encodes it
 *
 */
public class PasswordHash {

	public static String hash(String plain) {
		byte[] passwordEncryptedAndEncoded = Base64.encode(PasswordDigester.digest(plain.getBytes()));
		return new String(passwordEncryptedAndEncoded);
	}

	public static void main(String[] args) {
		System.out.println("plain="+args[0]+"\n" +
				           "hash="+hash(args[0]));
	}

}
