/*
 * Produces WBB 4 style password material with jbcrypt: cost-8 salts, a password hashed twice with
 * one salt, and a 40-character hex access token.
 */
package net.ixsalin.BurningBoardBridge.Misc;

import java.security.SecureRandom;
import java.util.Formatter;

import org.mindrot.jbcrypt.BCrypt;

public class WBB4_Hash {
	
	SecureRandom random = new SecureRandom();
	
	public String getRandomSalt() {
		// $2a$08$ and 22 salt characters, as WBB 4 writes them
		return BCrypt.gensalt(8, random);
	}
	
	public String getDoubleSaltedHash(String password, String salt) {
		/*
		 * PW_HASH = BCRYPT(BCRYPT(PASSWORD, SALT), SALT)
		 */
		return BCrypt.hashpw(BCrypt.hashpw(password, salt), salt);
	}
	
	public String getAccessToken() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		Formatter formatterToken = new Formatter();
		for(byte b: bytes) {
			// %02x formats a negative byte as its unsigned value, so -1 prints ff and every byte
			// gives exactly two digits.
			formatterToken.format("%02x", b);
		}
		return formatterToken.toString();
	}
}
