/*
 * Stand-in for the vendor's FlexLM licensing client, which no registry serves. It holds only what
 * com.teltavo.utils.license calls. Its licence server always refuses.
 */
package com.macrovision.flexlm;

public class FeatureSpecifier {

  private final String name;
  private final String version;

  public FeatureSpecifier(String name, String version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public String toString() {
    return name + " " + version;
  }
}
