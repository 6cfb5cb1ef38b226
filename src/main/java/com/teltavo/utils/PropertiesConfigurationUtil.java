/*
 * Loads a properties configuration from the classpath and compares two configurations for equal
 * content. Equality ignores the order of keys and the order of values under a key. It does not
 * ignore how many times a value repeats.
 */
package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public final class PropertiesConfigurationUtil {

  private static final Logger LOG = Logger.getLogger(PropertiesConfigurationUtil.class);
  
  private PropertiesConfigurationUtil() {
  }

  public static PropertiesConfiguration loadFromFile(String filename) throws ConfigurationException {
    Preconditions.checkArgument(filename != null, "filename cannot be null");    
    
    // The name is resolved as a class-loader resource, so it is a path from the classpath root,
    // not a file-system path.
    ClassLoader classLoader = PropertiesConfigurationUtil.class.getClassLoader();
    URL url = classLoader.getResource(filename);

    // A missing resource is reported as ConfigurationException instead of going on with a null
    // URL.
    if (url == null) {
      throw new ConfigurationException("Unable to locate properties file '" + filename + "'. It must be on the classpath.");
    }
    
    PropertiesConfiguration pc = null;
    try {
      pc = new PropertiesConfiguration(url);
      LOG.debug("Loaded properties file '" + filename + "' from classloader-resolved URL '" + url);
      return pc;
    }
    catch(ConfigurationException ce) {
      LOG.error("Unable to load properties file '" + filename + "' from classloader-resolved URL '" + url);
      throw ce;
    }
  }

  /**
   * Two nulls are equal; exactly one null is not.
   */
  public static boolean areEqual(final Configuration c1, final Configuration c2) {
    if (c1 == null) {
      if (c2 == null) return true; else return false;
    } else {
      if (c2 == null) {
        return false;
      }       
    }
    
    final List<String> c1keyList = Lists.newArrayList();
    final List<String> c2keyList = Lists.newArrayList();

    Iterator<String> c1KeyIter = c1.getKeys();
    populateListFromIterator(c1keyList, c1KeyIter);
    // Sorting makes the key comparison independent of iteration order.
    Collections.sort(c1keyList);

    Iterator<String> c2KeyIter = c2.getKeys();
    populateListFromIterator(c2keyList, c2KeyIter);
    Collections.sort(c2keyList);
    
    boolean stillEquals = c1keyList.equals(c2keyList);

    //Same key space, so now we have to compare the respective values for the corresponding keys
    c1KeyIter = c1.getKeys();
    // Runs only if the sorted key lists matched, and stops at the first key whose values differ.
    while (c1KeyIter.hasNext() && stillEquals) {
      final String c1key = c1KeyIter.next();
      final String[] c1Values = c1.getStringArray(c1key);
      // Sorting both value arrays ignores value order, so ["b","a"] equals ["a","b"]. ["a","a"]
      // still differs from ["a"] because the lengths differ.
      Arrays.sort(c1Values);
      final String[] c2Values = c2.getStringArray(c1key);
      Arrays.sort(c2Values);
      stillEquals = Arrays.equals(c1Values, c2Values);
    }
    return stillEquals;
  }

  private static void populateListFromIterator(final List<String> list, final Iterator<String> iter) {
    while (iter.hasNext()) {
      list.add(iter.next());
    }
  }

}
