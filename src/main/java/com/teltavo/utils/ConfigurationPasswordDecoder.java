package com.teltavo.utils;

import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility to decode the database password on the configuration.
 * 
 */
public final class ConfigurationPasswordDecoder
{
    public static final String REPORT_KEY_PREFIX = "report";
    public static final String TELTAVO = "examplevendor";
    public static final String DBPASS = "dbPass";

    private ConfigurationPasswordDecoder()
    {
    }

    /**
     * Decodes the {@code dbPass} values in the provided configuration, and the {@code dbPass} values used for
     * writing cluster reports, if there are any.
     * 
     * @param conf The configuration to alter.
     */
    public static void decodeDbPassword(Configuration conf)
    {
        setUnencryptedPassword(conf, DBPASS);
        // The report key is "report" + "DbPass", i.e. "reportDbPass". Each key is handled on its
        // own, and an absent key is left alone.
        setUnencryptedPassword(conf, REPORT_KEY_PREFIX + StringUtils.capitalize(DBPASS));
    }

    /**
     * Returns the unscrambled string.
     * 
     * @param scrambledPass the scrambled password.
     * @return the unscrambled password
     * @throws IllegalArgumentException if the input is null, empty, the default password or cannot be
     *             unscrambled.
     */
    public static String unscramblePassword(String scrambledPass)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(scrambledPass),
                                    "Can't unscramble a null or empty password.");

        // The default value is rejected outright rather than unscrambled.
        Preconditions.checkArgument(!scrambledPass.equals(TELTAVO), "Default password is no longer valid.");

        try
        {
            return new DigestUtil().unscrambleString(scrambledPass);
        }
        catch (IllegalArgumentException iae)
        {
            // Rethrown with the field name prefixed to the message. The original exception is not
            // attached as the cause.
            throw new IllegalArgumentException("Field: " + DBPASS + ", message: " + iae.getMessage());
        }
    }

    /**
     * Replaces the property specified by {@code propertyName} in {@code conf} with its unscrambled value, if
     * the property value is not {@code null}. If the property value is {@code null}, property is left
     * unmanipulated.
     * 
     * @param conf the Configuration to update
     * @param propertyName the property name of the password property. Must not be {@code null}.
     */
    private static void setUnencryptedPassword(Configuration conf, String propertyName)
    {
        Object dbPass = conf.getProperty(propertyName);
        // A present but empty value is not skipped: unscramblePassword rejects it with
        // IllegalArgumentException. conf is modified in place.
        if (dbPass != null)
        {
            conf.setProperty(propertyName, unscramblePassword(dbPass.toString()));
        }
    }
}
