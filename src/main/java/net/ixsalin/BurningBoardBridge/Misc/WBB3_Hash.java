/*
 * Produces lowercase hex SHA-1 hashes. hashSalt digests a string once; hashPassword chains three
 * digests and puts the salt in front of the input to the second and third. If hashing fails, both
 * print an error and return null.
 */
package net.ixsalin.BurningBoardBridge.Misc;

import java.security.MessageDigest;
import java.util.Formatter;

public class WBB3_Hash {
	
	public String hashSalt(String salt_raw){
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] encryptMsgSalt = md.digest(salt_raw.getBytes());
			Formatter formatterSalt = new Formatter();
			for(byte b: encryptMsgSalt) {
				// %02x keeps leading zeros, so the 20-byte digest always gives 40 characters; for
				// example, byte 0x0a becomes "0a".
				formatterSalt.format("%02x", b);
			}
			return formatterSalt.toString();
		} catch (Exception e) {
			System.out.println("[BurningBoard Bridge] Error(#003) > Error while hashing salt: " + e);
			return null;
		}
	}
	
	public String hashPassword(String pw_raw, String salt) {
		/*
		 * PW_HASH = SHA1(SALT + SHA1(SALT + SHA1(PASSWORD)))
		 */
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			String pw = pw_raw;
			// Rounds 0 and 1 store salt plus hex as the input to the next round, and round 2
			// stores the bare hex, which matches the formula above. digest() resets md, so one
			// instance serves all three rounds.
			for(int loop=0, loopend=3; loop != loopend; loop++) {
				byte[] encryptMsgPassWd = md.digest(pw.getBytes());
				Formatter formatterPassWd = new Formatter();
				for(byte b: encryptMsgPassWd) {
					formatterPassWd.format("%02x", b);
				}
				if((loop + 1) != loopend) {
					pw = salt + formatterPassWd.toString();
				} else {
					pw = formatterPassWd.toString();
				}
			}
			return pw;
		} catch (Exception e) {
			System.out.println("[BurningBoard Bridge] Error(#004) > Error while hashing password: " + e);
			return null;
		}
	}
}
