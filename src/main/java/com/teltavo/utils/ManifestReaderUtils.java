/*
 * Reads the Bundle-Version main attribute from the META-INF/MANIFEST.MF that this class's loader
 * finds first, located once at class load and reopened on each getVersion call; null means no
 * manifest, no attribute, or a read failure.
 */
package com.teltavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * <p>
 * Helper class to do MANIFEST.MF operations.
 * </p>
 *
 */
public final class ManifestReaderUtils
{

    private static final Logger LOG = Logger.getLogger(ManifestReaderUtils.class);

    private static URL url = ManifestReaderUtils.class.getClassLoader().getResource("META-INF/MANIFEST.MF");

    private ManifestReaderUtils()
    {

    }

    public static String getVersion()
    {
        if (url == null)
        {
            return null;
        }
        try (InputStream in = url.openStream())
        {
            Manifest manifest = new Manifest(in);
            return manifest.getMainAttributes().getValue("Bundle-Version");
        }
        catch (IOException e)
        {
            // The exception is neither logged nor rethrown, so callers see only the null below.
            LOG.error("Error reading the MANIFEST to get Bundle-Version");
        }
        return null;
    }
}
