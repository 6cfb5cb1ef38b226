/*
 * Stand-in for the vendor's FlexLM licensing client, which no registry serves. It holds only what
 * com.teltavo.utils.license calls. Its licence server always refuses.
 */
package com.macrovision.flexlm;

/**
 * A licence for one feature. The stand-in's licence server refuses every checkout, so a licence is never
 * checked out and cannot be checked in.
 */
public class License {

  private final FeatureSpecifier feature;
  private final String licensePath;
  private final VendorInfo vendorInfo;

  public License(FeatureSpecifier feature, String licensePath, VendorInfo vendorInfo, ConnectionData connectionData)
      throws FlexlmException {
    if (licensePath == null || licensePath.isEmpty()) {
      throw new FlexlmException("No license path for feature " + feature);
    }
    this.feature = feature;
    this.licensePath = licensePath;
    this.vendorInfo = vendorInfo;
  }

  public void checkout(int count) throws FlexlmException {
    throw new FlexlmException(String.format("License server %s refused %d of feature %s for vendor %s", licensePath,
        count, feature, vendorInfo.getVendorName()));
  }

  public void checkin() throws FlexlmException {
    throw new FlexlmException("Feature " + feature + " is not checked out");
  }
}
