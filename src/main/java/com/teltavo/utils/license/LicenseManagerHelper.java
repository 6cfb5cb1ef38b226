package com.teltavo.utils.license;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A collection of functions to implement the {@link LicenseManager}.
 */
public final class LicenseManagerHelper {

  // Port range 27000 - 27009, used for a host whose port is not given in the path.
  private static final int FLEX_UPPER_PORT = 27009;
  private static final int FLEX_LOWER_PORT = 27000;
  private static final Logger LOG = Logger.getLogger(LicenseManagerHelper.class);

  private LicenseManagerHelper() {
    super();
  }

  public static Multimap<String, Integer> getHostNames(String licensePath) {
    Multimap<String, Integer> hostNames = ArrayListMultimap.create();
    String[] licenseHosts = licensePath.split(","); // get the different host names from our environmental variable.
    // split on the hostnames which are in the form port@hostname
    // Try to sort them in the hostNames map.
    for (String licenseHost : licenseHosts) {
      String[] split = licenseHost.split("@");
      // "@host" splits into an empty port and the host, so it counts as valid. "27001@" splits
      // into one part and is rejected.
      if (split.length == 2) {
        String portValue = split[0];
        String hostValue = split[1];
        if (StringUtils.isEmpty(portValue)) {
          // Arbitrarily use range.
          for (int portNumber = FLEX_LOWER_PORT; portNumber <= FLEX_UPPER_PORT; portNumber++) {
            hostNames.put(hostValue, portNumber);
          }
        } else {
          // try to convert the port to an integer.
          try {
            Integer portNumber = Integer.valueOf(portValue);
            hostNames.put(hostValue, portNumber);
          } catch (NumberFormatException e) {
            // Ignore this host entry
            LOG.error(String.format("Invalid port number %s for host %s", portValue, licenseHost));
          }
        }
      } else {
        // ignore anything else but write an error for debugging purposes.
        LOG.error(String.format("Invalid format for host '%s' in path '%s'", licenseHost, licensePath));
      }

    }
    return hostNames;
  }

}
