package com.teltavo.utils.license;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.macrovision.flexlm.ConnectionData;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.HeartbeatAdapter;
import com.macrovision.flexlm.HeartbeatEvent;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.VendorInfo;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * LicenseManager handles obtaining and releasing all teltavo licenses.
 */
public final class LicenseManager {

  // System property (-Dkey=value) that skips checking that the license file hosts are reachable.
  public static final String SKIP_HOST_VALIDATION_KEY = "skipHostValidation";

  // Environment variable for the license file.
  public static final String AX_LIC_FILE = "TELTAVO_LICENSE_FILE";

  public static final String TELTAVO_PORTFOLIO_ANALYTICS = "TELTAVO_PORTFOLIO_ANALYTICS";

  public static final String PA_GUI = "PA_GUI";
  public static final String RA_GUI = "RA_GUI";
  public static final String RMM_GUI = "RMM_GUI";
  public static final String NB_GUI = "NB_GUI";

  // Task Side Feature Names.
  public static final String PA_TASK = "PA_TASK";
  public static final String RA_TASK = "RA_TASK";
  public static final String RMM_TASK_PREFIX = "RMM_TASK_";
  public static final String FLAT_FILE_PREFIX = "FLAT_FILE_";
  public static final String TELTAVO_CUSIP = "Teltavo_CUSIP";
  public static final String TELTAVO_SEDOL = "Teltavo_SEDOL";
  public static final String TELTAVO_ISIN = "Teltavo_ISIN";

  private static final String DEF_VERSION = "1.0";

  private static final LicenseManager LICENSE_UTIL = new LicenseManager();
  private static final Logger LOG = Logger.getLogger(LicenseManager.class);

  private final VendorInfo vInfo;
  private final ConnectionData connData;
  private final LicensePathProvider licensePathProvider;

  // Synchronized so updates to the values is handled properly.
  private final Multimap<String, License> featureToLicenseMap = Multimaps.synchronizedMultimap(ArrayListMultimap
      .<String, License> create());

  // Only allow singleton instance
  private LicenseManager() {
    vInfo = getVendorInfo();
    connData = getConnectionData();
    licensePathProvider = new LicensePathProvider();
  }

  /**
   * @return The singleton instance of the License Manager.
   */
  public static LicenseManager getInstance() {
    return LICENSE_UTIL;
  }

  /**
   * Checkout a license for a feature.
   * 
   * @param featureName the name of the feature to try and get a license for.
   * @throws IllegalArgumentException if a License cannot be obtained.
   */
  public void checkoutFeature(String featureName) {
    // Try to get the license.
    try {
      // createLicense may throw IllegalArgumentException, for example when no host is reachable.
      // That exception passes through here unchanged, so callers see IllegalArgumentException for
      // every failure.
      License lic = createLicense(featureName);
      // One unit is checked out. The map entry is added only after this succeeds, so a failed
      // checkout leaves nothing to check in.
      lic.checkout(1);
      // A feature may be checked out more than once. Each checkout adds one License, and each
      // checkinFeature removes one.
      featureToLicenseMap.put(featureName, lic);
      LOG.debug("Checked out feature " + featureName);
    } catch (FlexlmException e) {
      String message = String.format("Unable to checkout feature %s - %s", featureName, e.getMessage());
      LOG.warn(message);
      throw new IllegalArgumentException(message, e);
    }
  }

  /**
   * Checks to see if a feature can be checked out. If it can, it then calls checkin to close it out.
   * 
   * @param featureName name of the feature to look for.
   * @return true if a license for the feature is available.
   */
  public boolean hasFeatureLicense(String featureName) {
    boolean hasLicense = false;
    // A feature already held counts as licensed without contacting the server again.
    if (featureToLicenseMap.containsKey(featureName)) { // skip this if we
                                                        // already checked out

      // the feature
      hasLicense = true;
    } else {

      try {
        // This is a probe. A successful checkout is checked back in within finally, so the map
        // ends as it started.
        checkoutFeature(featureName);
        hasLicense = true;

      } catch (IllegalArgumentException e) {
        hasLicense = false;
      } finally {
        // Checks in only after a successful checkout. Otherwise checkinFeature would throw because
        // no entry exists.
        if (hasLicense) {
          // checkout worked now check back in.
          // otherwise no need to check in
          checkinFeature(featureName);
        }
      }
    }

    return hasLicense;
  }

  /**
   * Check the Feature with <code>featureName</code> back in. This will free up the feature for other applications.
   * 
   * @param featureName the Feature Name.
   * @throws IllegalArgumentException if a Feature License was not checked out.
   */
  public void checkinFeature(String featureName) {
    try {
      // Holding the lock makes picking one license and removing it a single step for concurrent
      // checkinFeature calls.
      synchronized (this) {
        Collection<License> licenses = featureToLicenseMap.get(featureName);
        // A multimap returns an empty collection for an absent key, so the isEmpty test is what
        // rejects unknown features.
        if (licenses == null || licenses.isEmpty()) {

          String message = String.format("Cannot checkin a feature (%s) that is not checked out", featureName);
          LOG.debug(message);
          throw new IllegalArgumentException(message);
        }
        // Get one of the licenses for this feature.
        License lic = licenses.iterator().next();
        // Remove that license.
        featureToLicenseMap.remove(featureName, lic);
        lic.checkin();
        LOG.debug("Checked in feature " + featureName);
      }
    } catch (FlexlmException e) {
      String message = String.format("Unable to checkin feature %s - %s", featureName, e.getMessage());
      LOG.debug(message);
      throw new IllegalArgumentException(message, e);
    }
  }

  /**
   * Check in all the licenses
   */
  public void checkinAllLicenses() {
    // Iterates over a copy, so entries can be removed from the live map inside the loop.
    Collection<Map.Entry<String, License>> entries = ArrayListMultimap.create(featureToLicenseMap).entries();
    for (Map.Entry<String, License> entry : entries) {
      try {
        String featureName = entry.getKey();
        License lic = entry.getValue();
        // Remove that license.
        featureToLicenseMap.remove(featureName, lic);
        // The first failure stops the loop. Its entry is already removed, while the licenses not
        // yet reached stay in the map and stay checked out.
        lic.checkin();
      } catch (FlexlmException e) {
        String message = String.format("Unable to checkin all licenses - %s", e.getMessage());
        LOG.error(message);
        throw new IllegalArgumentException(message, e);
      }
    }
  }

  private License createLicense(String featureName) {
    LOG.debug("Creating license for feature " + featureName);
    // The path is read again for every license, so a changed property or environment value is
    // picked up.
    String licensePath = licensePathProvider.getLicensePath();
    // check ahead of time that a license server can be reached.

    validateAnyHostIsReachable(licensePath);
    try {
      FeatureSpecifier fs = new FeatureSpecifier(featureName, DEF_VERSION);
      // Only builds the License. The checkout happens in the caller.
      return new License(fs, licensePath, vInfo, connData);
    } catch (FlexlmException e) {
      String message = String.format("Unable to get license for feature %s from %s - %s", featureName, licensePath,
          e.getMessage());
      LOG.error(message);
      throw new IllegalArgumentException(message, e);
    }
  }

  /**
   * If at least one of the hosts in the license file is reachable, return. If no hosts could be found, the license
   * path is malformed and this validation is skipped. Throw an IllegalArgumentException if no hosts are reachable.
   * 
   * @param licensePath
   */
  private void validateAnyHostIsReachable(final String licensePath) {
    String skipHostValidation = System.getProperty(SKIP_HOST_VALIDATION_KEY);
    // Only the exact lowercase value "true" skips the check.
    if ("true".equals(skipHostValidation)) {
      LOG.debug("Skipping host validation.");
      return;
    }

    // Get all the hostnames
    Multimap<String, Integer> hostNames = LicenseManagerHelper.getHostNames(licensePath);
    // When no entry parses as port@host, for example a plain file path, the check is skipped and
    // License creation decides.
    if (hostNames.isEmpty()) {
      LOG.debug("Skipping host validation. No hosts could be found in license path: " + licensePath);
      return;
    }
    // Throw exception if no hosts are reachable.
    if (!Hosts.isAnyHostReachable(hostNames)) {
      String message =
          String.format("Unable to get license from any license server in %s - No host is reachable. "
              + "If you want to skip host validation use -D%s=true option.", licensePath, SKIP_HOST_VALIDATION_KEY);
      LOG.error(message);
      throw new IllegalArgumentException(message);
    }

  }

  /**
   * Wraps the checked FlexlmException so the constructor can call this without declaring it.
   */
  private VendorInfo getVendorInfo() {
    VendorInfo vendorInfo = null;
    try {
      vendorInfo = new TeltavoInfo();
    } catch (FlexlmException e) {
      String message = "Unable to get Teltavo Vendor Info " + e.getMessage();
      LOG.error(message);
      throw new IllegalStateException(message, e);
    }
    return vendorInfo;

  }

  private ConnectionData getConnectionData() {
    return new ConnectionDataAdapter() {

      // Only failed reconnects are logged; all other heartbeat events are ignored.
      public void initHeartbeat(Heartbeat hb) {
        hb.addHeartbeatListener(new HeartbeatAdapter() {
          @Override
          public void reconnectFailed(HeartbeatEvent e) {
            LOG.error(String.format("Reconnect to server failed after %s attempts", e.getRetryAttempts()));
          }
        });
      }
    };
  }

}
