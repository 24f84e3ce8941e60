package com.sec.android.fido.uaf.message.util;

import com.google.common.collect.Range;
import com.google.common.io.BaseEncoding;

public final class TypeValidator {

	public static boolean isValidAaid(String aaid) {
		// The whole string must match: four hex digits, '#', four hex digits, e.g. "ABCD#0001". A
		// null aaid throws NullPointerException.
		return aaid.matches("\\p{XDigit}{4}#\\p{XDigit}{4}");
	}

	/**
	 * Does KeyID have length between 256 and 16384 bits, when decoded from
	 * Base64?
	 * 
	 * @param keyId
	 *            Key ID string encoded as Base64.
	 * @return true if {@code keyId} is 256 to 16384 bits. false
	 *         otherwise.
	 */
	public static boolean isValidKeyId(String keyId) {
		boolean valid = false;

		try {
			// This uses the URL-safe alphabet ('-' and '_'). Input that fails to decode throws
			// IllegalArgumentException, which leaves valid false.
			byte[] rawKeyId = BaseEncoding.base64Url().decode(keyId);
			// Bits are converted to bytes, so 32 to 2048 decoded bytes are accepted, both ends
			// inclusive.
			valid = Range.closed(256 / 8, 16384 / 8).contains(rawKeyId.length);
		} catch (IllegalArgumentException e) {
		}

		return valid;
	}
	
	/**
	 * Does server challenge have length between 64 and 512 bits, when decoded
	 * from Base64?
	 * 
	 * @param serverChallenge
	 *            Challenge string encoded as Base64.
	 * @return true if {@code serverChallenge} is 64 to 512 bits. false
	 *         otherwise.
	 */
	public static boolean isValidServerChallenge(String serverChallenge) {
		boolean valid = false;

		try {
			byte[] rawChallenge = BaseEncoding.base64Url().decode(
					serverChallenge);
			// 64 to 512 bits is 8 to 64 decoded bytes, inclusive.
			valid = Range.closed(64 / 8, 512 / 8).contains(rawChallenge.length);
		} catch (IllegalArgumentException e) {
		}

		return valid;
	}

	/**
	 * Value is unsigned char (between 0 and 255). Check is needed because of
	 * Java's signed byte data type.
	 * 
	 *
	 * @param octet
	 *            short value to be tested.
	 * @return true if octet has valid range. false otherwise.
	 */
	public static boolean isOctet(short octet) {
		boolean valid = false;

		try {
			valid = Range.closed((short) 0, (short) 255).contains(octet);
		} catch (IllegalArgumentException e) {
		}

		return valid;
	}

	/**
	 * Value is unsigned short (between 0 and 65535). Check is needed because of
	 * Java's signed integer data type.
	 * 
	 *
	 * @param unsignedShort
	 *            integer value to be tested.
	 * @return true if unsignedShort has valid range. false otherwise.
	 */
	public static boolean isUnsignedShort(int unsignedShort) {
		boolean valid = false;

		try {
			valid = Range.closed(0, 65535).contains(unsignedShort);
		} catch (IllegalArgumentException e) {
		}

		return valid;
	}

	/**
	 * Value is unsigned long (between 0 and 4294967295). Check is needed
	 * because of Java's signed long data type.
	 * 
	 *
	 * @param unsignedLong
	 *            long value to be tested.
	 * @return true if unsignedLong has valid range. false otherwise.
	 */
	public static boolean isUnsignedLong(long unsignedLong) {
		boolean valid = false;

		try {
			// 4294967295 is 2^32 - 1, so the check is for a 32-bit unsigned value, not a 64-bit
			// one.
			valid = Range.closed(0L, 4294967295L).contains(unsignedLong);
		} catch (IllegalArgumentException e) {
		}

		return valid;
	}
}
