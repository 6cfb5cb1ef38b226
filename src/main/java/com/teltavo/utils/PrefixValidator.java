/*
 * Validates an entity prefix, returning null when it is acceptable or else a user-facing message
 * for the first problem found. A null, empty or whitespace-only prefix counts as acceptable.
 * Otherwise the checks run in order: length, then characters, then the reserved word. Later checks
 * are skipped once one fails.
 */
package com.teltavo.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helper for validation of prefixes for various entities in DataStaging .
 */
public final class PrefixValidator 
{
    private static final String RESERVED_PREFIX = "The prefix \"market\" is reserved; use a different prefix.";
  
    private static final String PREFIX_TOO_LONG = "The entered prefix is too long; use a shorter prefix.";
  
    /**
     * Filled first with the prefix and then with the offending character.
     */
    private static final String PREFIX_BAD_CHARS = 
                                "The entered prefix \"%s\"contains the invalid character \"%s\"; remove invalid characters from the prefix.";
    
    
    private PrefixValidator( )
    { }
    
    /**
     * Validate a prefix.
     */
    public static String isValid(String prefix)
    {
        String errorMessage = null;
        if (!StringUtils.isBlank(prefix)) {
          errorMessage = checkPrefixLength(prefix);         // prefix cannot be too long
          if (errorMessage == null) {
            errorMessage = checkInvalidCharacters(prefix);  // prefix must not contain illegal characters.
          }
          if (errorMessage == null) {
            errorMessage = checkReservedPrefix(prefix);     // prefix must not match the reserved one
          }
        }
        return errorMessage;
    }

    private static String checkPrefixLength (final String prefix)
    {
      String errorMessage = null;
      // Measured after trimming, so leading and trailing spaces do not count toward
      // Constants.ENTITY_NAME_MAX_LENGTH.
      int len = prefix.trim().length();
      if (len > Constants.ENTITY_NAME_MAX_LENGTH) {
        errorMessage = PREFIX_TOO_LONG;
      }
  
      return errorMessage;
    }

    private static String checkReservedPrefix (final String prefix)
    {
      String errorMessage = null;
      // The prefix is lower-cased, but not trimmed, before it is compared with Constants.MARKET.
      if (prefix != null && Constants.MARKET.equals(prefix.toLowerCase())) {
        errorMessage = RESERVED_PREFIX;
      }
  
      return errorMessage;
    }

    
    private static String checkInvalidCharacters (final String prefix)
    {
      // A non-null result is taken as the offending character and quoted in the message.
      String badChar = Constants.checkInvalidCharacters(prefix);
      return ((badChar != null)?String.format(PREFIX_BAD_CHARS, prefix, badChar):null);
    }
  
}
