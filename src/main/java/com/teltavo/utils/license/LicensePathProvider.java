package com.teltavo.utils.license;

import org.apache.log4j.Logger;

/**
 * Class to retrieve the path for the teltavo license path.
 * <ul>
 * <li>We first check the System Property for <code>TELTAVO_LICENSE_FILE</code>
 * </li>
 * <li>Then we check the environmental Variable.</li>
 * <li>Finally, this class makes sure the path variable is in the correct format.</li>
 * </ul>
 */
public class LicensePathProvider {
  private static final Logger LOG = Logger.getLogger(LicensePathProvider.class);

  public String getLicensePath() {
    // The system property takes precedence over the environment variable of the same name.
    String licensePath = System.getProperty(LicenseManager.AX_LIC_FILE);
    if (licensePath == null) {
      // try environment.
      licensePath = System.getenv(LicenseManager.AX_LIC_FILE);
      if (licensePath == null) {
        String message =
            "Unable to find environment variable or system property " + LicenseManager.AX_LIC_FILE;
        LOG.error("Unable to find environment variable or system property " + LicenseManager.AX_LIC_FILE);
        throw new IllegalArgumentException("Unable to find environment variable or system property "
            + LicenseManager.AX_LIC_FILE);
      }
    }
    LOG.debug("License file location is " + licensePath);
    // correct the path.
    licensePath = getCommaSeparatedPaths(licensePath);
    return licensePath;
  }

  private String getCommaSeparatedPaths(String licensePath) {
    // Turns the platform path separator into commas for the license path. On Linux,
    // "27000@a:27000@b" becomes "27000@a,27000@b". On Windows, ';' is replaced instead.
    char oldChar = isWindows() ? ';' : ':';
    return licensePath.replace(oldChar, ',');
  }

  private static boolean isWindows() {
    String os = System.getProperty("os.name").toLowerCase();
    // Any os.name containing "win", ignoring case, counts as Windows.
    return os.indexOf("win") >= 0;
  }
}
