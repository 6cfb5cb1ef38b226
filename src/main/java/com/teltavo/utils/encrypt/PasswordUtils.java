/*
 * Encodes a password as Base64 of the sum of the password's and the username's String hashCode
 * values.
 */
package com.teltavo.utils.encrypt;

import java.math.BigInteger;

import org.apache.commons.codec.binary.Base64;

public final class PasswordUtils
{

  private PasswordUtils()
  {
      // Utility class, not instantiable
  }

  public static String encodePassword( String password,
                                       String username )
  {
    int hashedPassword = password.hashCode();
    int hashedUsername = username.hashCode();
    int hash = hashedPassword + hashedUsername;
    BigInteger bigInt = BigInteger.valueOf( hash );
    // Gives minimal two's-complement bytes, one to four: a sum of 128 gives 00 80, encoded "AIA=".
    byte[] byteHashedPassword = bigInt.toByteArray();
    return Base64.encodeBase64String( byteHashedPassword );
  }
}
