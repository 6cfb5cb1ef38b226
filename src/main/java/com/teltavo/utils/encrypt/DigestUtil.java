package com.teltavo.utils.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Unscrambles passwords kept in properties files. A scrambled password is the standard Base64 of the
 * password's UTF-8 bytes.
 */
public final class DigestUtil
{

  /**
   * @param scrambled the scrambled text, or null
   * @return the unscrambled text, or null for null
   * @throws IllegalArgumentException if the text is not valid Base64
   */
  public String unscrambleString( String scrambled )
  {
    if ( scrambled == null )
    {
      return null;
    }
    return new String( Base64.getDecoder().decode( scrambled ), StandardCharsets.UTF_8 );
  }

  /**
   * @return true if the password is valid Base64
   */
  public static boolean isValidEncodedPassword( String scrambled )
  {
    try
    {
      new DigestUtil().unscrambleString( scrambled );
      return true;
    }
    catch ( IllegalArgumentException e )
    {
      return false;
    }
  }
}
