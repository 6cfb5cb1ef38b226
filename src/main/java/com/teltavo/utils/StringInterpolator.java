package com.teltavo.utils;

import com.google.common.base.Preconditions;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.ReadablePartial;

/**
 * The StringInterpolator class provides methods to resolve date and environment
 * variable placeholders in a string.
 *
 * For date, the following formats are supported:
 *
 * ${date(yyyyMMdd)}
 *
 * where yyyyMMdd is the format to be used in the output. For example, 20120412
 * Letters in the resolved string will not match letters in the pattern.
 *
 * For Environment variables, they should be in the format:
 *
 * ${env:systemVariable}
 * ${sys:systemVariable}
 *
 * where systemVariable is a name of a system variable in the OS.
 *
 * Note that both strings in the following formats: M:\axsql\${date(yyyyMMdd)} or M:\axsql\${date}
 * are both valid, provided the path name exists.
 *
 */
public final class StringInterpolator
{
    private StringInterpolator() {}

    /**
     * matches() needs the whole string to match, and "." skips line terminators, so a path
     * spanning lines is never treated as a pattern.
     */
    private static final String TIMESTAMP_REGEX = ".*\\$\\{timestamp\\(.*\\)\\}.*";
    private static final String DATE_REGEX = ".*\\$\\{date\\(.*\\)\\}.*";
    private static final String ENV_PREFIX = "env:";
    private static final String SYS_PREFIX = "sys:";
    private static final String DEFAULT_TIMESTAMP_PATTERN = "HHmmss";
    private static final String DEFAULT_DATE_PATTERN = "yyyyMMdd";

    /**
     * Create a resolved string using the pattern and system date
     *
     * @param path
     * @return
     */
    public static String resolve(String path)
    {
        return resolve(path, (Map<String, String>) null);
    }

    /**
     * Create a resolved string using the pattern and specified date
     *
     * @param path
     * @param date
     * @return
     */
    public static String resolve(String path, ReadablePartial date)
    {
        return resolve(path, (Map<String, String>) null, date);
    }

    /**
     * Create a resolved string using the pattern, parameter values and system date
     *
     * @param path
     * @param parameterValues
     * @return
     */
    public static String resolve(String path, Map<String, String> parameterValues)
    {
        return resolve(path, parameterValues, new LocalDateTime());
    }

    /**
     * Create a resolved string using the pattern, parameter values and specified date
     *
     * @param path
     * @param parameterValues
     * @param date
     * @return
     */
    public static String resolve(String path, Map<String, String> parameterValues, ReadablePartial date)
    {
        Preconditions.checkNotNull(path);
        // Later puts overwrite earlier ones. Environment, system property and -D values therefore
        // win over caller parameters that use the same "env:" or "sys:" key.
        Map<String, String> dictionary = new HashMap<String, String>();
        loadParameterValues(parameterValues, dictionary);
        loadEnvironmentVariables(dictionary);
        loadSystemProperties(dictionary);
        loadVMArguments(dictionary);

        // Rewrites "${date(yyMM)}" to "${dateyyMM}" and registers that key before substitution.
        String replacedPath = loadDatePatterns(path, dictionary, date);

        StrSubstitutor subs = new StrSubstitutor(dictionary);
        // StrSubstitutor leaves placeholders with no key unchanged.
        String result = subs.replace(replacedPath);
        return result;
    }

    private static String loadDatePatterns(String path, Map<String, String> dictionary,
            ReadablePartial date)
    {
        if (date != null)
        {
            String replacedPath = path;

            // Fields the partial lacks are taken from the current time.
            DateTime dateTime = date.toDateTime(new DateTime());

            if (path.contains("${date}"))
            {
                // E.g. "${date}" -> "20120412".
                dictionary.put("date", dateTime.toString(DEFAULT_DATE_PATTERN));
            }
            // Each pass strips the parentheses of the first remaining "${date(", so the loop ends
            // once none is left.
            while (replacedPath.matches(DATE_REGEX))
            {
                int leftParenthesis = replacedPath.indexOf("${date(") + "${date(".length();
                int rightParenthesis = replacedPath.indexOf(')', leftParenthesis);
                String datePattern = replacedPath.substring(leftParenthesis, rightParenthesis);
                // Drop the parentheses so the placeholder becomes the key "date" + pattern
                replacedPath = replacedPath.replace("(" + datePattern + ')', datePattern);
                // An invalid Joda pattern throws IllegalArgumentException here.
                dictionary.put("date" + datePattern, dateTime.toString(datePattern));
            }

            if (path.contains("${timestamp}"))
            {
                // Joda "HH" is hour of day 0-23: 14:05:09 -> "140509", and just after midnight
                // gives "00".
                dictionary.put("timestamp", dateTime.toString(DEFAULT_TIMESTAMP_PATTERN));
            }
            while (replacedPath.matches(TIMESTAMP_REGEX))
            {
                int leftParenthesis = replacedPath.indexOf("${timestamp(") + "${timestamp(".length();
                int rightParenthesis = replacedPath.indexOf(')', leftParenthesis);
                String timestampPattern = replacedPath.substring(leftParenthesis, rightParenthesis);
                // Drop the parentheses so the placeholder becomes the key "timestamp" + pattern
                replacedPath = replacedPath.replace("(" + timestampPattern + ')', timestampPattern);
                dictionary.put("timestamp" + timestampPattern, dateTime.toString(timestampPattern));
            }

            return replacedPath;
        }
        
        // With no date, the date and timestamp placeholders are left unresolved.
        return path;
    }

    private static void loadVMArguments(Map<String, String> dictionary)
    {
        List<String> lst = ManagementFactory.getRuntimeMXBean().getInputArguments();

        for (String string : lst)
        {
            String[] values = string.split("=");
            // Only "-Dkey=value" with exactly one '=' is taken, so a value containing '=' is
            // skipped. The key is stored as "sys:key".
            if (values[0].startsWith("-D") && values.length == 2)
            {
                String key = values[0].trim().replace("-D", SYS_PREFIX);
                dictionary.put(key, values[1]);
            }
        }
    }

    private static void loadSystemProperties(Map<String, String> dictionary) {
        Set<Entry<Object, Object>> entrySet = System.getProperties().entrySet();
        for(Entry<Object, Object> entry : entrySet)
        {
            Object value = entry.getValue();
            dictionary.put(SYS_PREFIX + entry.getKey().toString(), value.toString());
        }
    }

    /**
     * Loads all environment variables into a map.
     *
     * @param dictionary
     */
    private static void loadEnvironmentVariables(Map<String, String> dictionary)
    {
        Map<String, String> env = System.getenv();
        for (Entry<String, String> entry : env.entrySet())
        {
            String value = entry.getValue();
            if (value != null)
            {
                dictionary.put(ENV_PREFIX + entry.getKey(), value);
            }
        }
    }

    /**
     * Loads all parameter values into a map.
     *
     * @param dictionary
     */
    private static void loadParameterValues(Map<String, String> parameterValues, Map<String, String> dictionary)
    {
        if (parameterValues != null)
        {
            for (Entry<String, String> entry : parameterValues.entrySet())
            {
                String value = entry.getValue();
                if (value != null)
                {
                    dictionary.put(entry.getKey(), value);
                }
            }
        }
    }

    /**
     *  Returns true if the field needs to be interpolated
     *
     * @param path
     * @return
     */
    public static boolean isDateInterpolated(String path)
    {
        // Uses the same checks as resolve. A null path throws.
        return path.contains("${date}") ||
        		path.matches(DATE_REGEX) ||
        		path.contains("${timestamp}") ||
        		path.matches(TIMESTAMP_REGEX);
    }
}
