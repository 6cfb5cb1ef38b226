/*
 * Stand-in for the vendor's FlexLM licensing client, which no registry serves. It holds only what
 * com.teltavo.utils.license calls. Its licence server always refuses.
 */
package com.macrovision.flexlm.misc;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * A vendor's public key, given as hexadecimal text.
 */
public class FlexlmPublicKey implements PublicKey {

  private static final long serialVersionUID = 1L;

  private final String vendorName;
  private final byte[] encoded;

  public FlexlmPublicKey(String vendorName, String hexKey) {
    this.vendorName = vendorName;
    this.encoded = new BigInteger(hexKey, 16).toByteArray();
  }

  public String getAlgorithm() {
    return "FLEXLM-" + vendorName;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }
}
