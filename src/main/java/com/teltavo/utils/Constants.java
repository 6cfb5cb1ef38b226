/*
 * Holds shared naming constants and a check that looks for the forbidden characters listed in
 * INVALID_NAME_CHARS.
 */
package com.teltavo.utils;

/**
 * Store various constants needed across the various projects here.
 * 
 * 
 */
public final class Constants {

	public static final String[] INVALID_NAME_CHARS = new String[] { 
			"\\", "/", ":", "*", "?", "\"", "<", ">","|", "."};
	
	public static final int ENTITY_NAME_MAX_LENGTH = 216;
	
	public static final String MARKET = "market";

	public static final String COUNTRY = "country";

	public static final String PREFIX_DELIMITER = ".";

	public static final String MARKET_ATTRIBUTE_PREFIX = MARKET + PREFIX_DELIMITER;
	
	private Constants() {
		// Statics only
	}

	/**
	 * Returns the first forbidden character found in array order, so "a/b.c" gives "/", or null
	 * when none occur.
	 */
	public static String checkInvalidCharacters(String string) {
		for (String invalidChar : INVALID_NAME_CHARS) {
			if (string.contains(invalidChar)) {
				return invalidChar;
			}
		}
		return null;
	}
}
