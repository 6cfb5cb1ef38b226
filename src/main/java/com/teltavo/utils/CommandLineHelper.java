package com.teltavo.utils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Helper methods for handling common command line parameters for scripts.
 * 
 */
public final class CommandLineHelper
{
    private CommandLineHelper()
    {
    }

    /**
     * Loads a configuration file or calls {@link System#exit(int) System.exit(1)}. This will load the specified
     * properties file and any system properties.
     */
    public static Configuration loadConfigOrExit(Logger log, String configFilePath)
    {
        // In a CompositeConfiguration the first configuration holding a key wins, so system
        // properties, added first, override the file.
        CompositeConfiguration config = new CompositeConfiguration();
        config.setListDelimiter('|');
        try
        {
            config.addConfiguration(new SystemConfiguration());
            config.addConfiguration(new PropertiesConfiguration(configFilePath));
        }
        catch (ConfigurationException e)
        {
            String msg =
                String.format("ERROR: Failed reading configuration file '%s'.  %s",
                              configFilePath,
                              e.getMessage());
            log.fatal(msg);
            System.err.println(msg);
            // Exits the JVM, so the return below is reached only when both configurations loaded.
            System.exit(1);
        }
        return config;
    }

    /**
     * Loads a configuration file or calls {@link System#exit(int) System.exit(1)}. This will load the specified
     * properties file and any system properties and convert the keys to lower case.
     */
    public static Configuration loadConfigOrExitWithLowerCaseKeys(Logger log, String configFilePath)
    {
        Configuration config = loadConfigOrExit(log, configFilePath);
        return ConfigurationUtils.convertConfigurationToLowerCaseKeys(config);
    }

    /**
     * Takes a file with a list of dates on each line, a cutoff date and returns a NavigableSet of the dates
     * that are after the cutoff date. The date in the input file must be in a format that is
     * parsed by {@link DateHelper#parseAsLocalDate(String)} method.
     */
    public static NavigableSet<LocalDate> getDatesToProcess(String datesInputFilePath, LocalDate cutoffDate)
        throws IOException
    {
        // The TreeSet keeps the dates sorted and drops duplicate lines.
        NavigableSet<LocalDate> datesToProcess = new TreeSet<>();
        File file = new File(datesInputFilePath);
        // Read with the platform default charset.
        LineIterator iterator = FileUtils.lineIterator(file);
        int lineNum = 1;
        String errorMsg = "Invalid date on line %s in file: %s.";
        try
        {
            while (iterator.hasNext())
            {
                String line = iterator.nextLine();
                // Every line must yield a date. Otherwise IllegalArgumentException names the
                // 1-based line number and the file, and no set is returned.
                LocalDate date = DateHelper.parseAsLocalDate(line.trim());
                Preconditions.checkArgument(date != null,
                                            String.format(errorMsg, lineNum, datesInputFilePath));

                // The comparison is strict, so a date equal to the cutoff is left out.
                if (date.isAfter(cutoffDate))
                {
                    System.out.println(String.format("Adding Date %s to datesToProcess", date));
                    datesToProcess.add(date);
                }
                else
                {
                    System.out.println(String.format("Date %s is older than cutoff date", date));
                }
                lineNum++;
            }
        }
        finally
        {
            // Closes the file even when a line fails validation.
            LineIterator.closeQuietly(iterator);
        }
        return datesToProcess;
    }
}
