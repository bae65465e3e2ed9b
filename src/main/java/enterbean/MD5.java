/*
 * Hashes a string with MD5 over its UTF-8 bytes; the test uses it to predict the mid value in
 * customer links.
 */
package enterbean;

import java.security.MessageDigest;

public class MD5
{
	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String MD5StrEncodeToStr(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// The mask maps the signed byte to 0–255, so a byte of -1 prints as ff.
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
}
