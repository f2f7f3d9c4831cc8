/*
 * Hashes a string's bytes in the platform default charset with MD5 and returns the digest as
 * lowercase hex text or as the raw 16 bytes, or null when hashing fails.
 */
package com.alvoria.mili.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the do-while runs twice as
	 * two_halfs is tested at 0 and 1, so byte 0xA3 gives "a3".
	 */
	private static String ConvToHex(byte data[]) {
		StringBuilder buf = new StringBuilder();
	    for ( byte aData : data ) {
	        int halfbyte = ( aData >>> 4 ) & 0x0F;
	        int two_halfs = 0;
	        do {
	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	            halfbyte = aData & 0x0F;
	        } while (two_halfs++ < 1);
	    }
	    return buf.toString();
	}
	
	public static String getMD5(String strInput) {
		// Stays null if the try throws, including a null input failing at getBytes.
		String strResult = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(strInput.getBytes());
			byte m[] = messageDigest.digest();
			strResult = ConvToHex(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
    
    public static byte[] getMD5Bytes(String strInput) {
        byte[] m = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(strInput.getBytes());
            m = messageDigest.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }
	
}
