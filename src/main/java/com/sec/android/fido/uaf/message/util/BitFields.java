package com.sec.android.fido.uaf.message.util;

import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BitFields {

	/**
	 * Generate a string for a bitfield.
	 * 
	 * @param valueMap Mapping of flags to names.
	 * @param bitfield Bitfield value for flags that are true.
	 * @return String containing labels for flags that are true, separated by
	 *         '|' characters.
	 */
	public static <T extends Number> String stringValueOf(
			Map<T, String> valueMap, int bitfield) {

		Set<String> strValueSet = new HashSet<String>();
		for (T key : valueMap.keySet()) {
			// A key matches only when all of its bits are set in the bitfield. Key 0x03 with
			// bitfield 0x01 does not match, and a key of 0 always matches.
			if ((key.intValue() & bitfield) == key.intValue()) {
				String strValue = valueMap.get(key);
				if (strValue != null) {
					strValueSet.add(strValue);
				}
			}
		}
		// Labels come out of a HashSet, so their order is not fixed. Keys sharing a label give it
		// once.
		return Joiner.on("|").join(strValueSet);
	}
	
}
