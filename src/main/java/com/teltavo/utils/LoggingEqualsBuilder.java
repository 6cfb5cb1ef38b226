package com.teltavo.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility class to compare several parameters.
 * 
 * It can log parameters if they are different.
 */
public class LoggingEqualsBuilder
{

    private static final Logger LOG = Logger.getLogger(LoggingEqualsBuilder.class);

    private final Map<String, Object> firstMap;

    private final Map<String, Object> secondMap;

    public LoggingEqualsBuilder()
    {
        firstMap = Maps.newLinkedHashMap();
        secondMap = Maps.newLinkedHashMap();
    }

    /**
     * Add an object to compare
     * 
     * @param parameterName The name of the parameter to compare (will be used in logging)
     * @param firstValue The value of the first parameter
     * @param secondValue The value of the second parameter
     */
    public void append(String parameterName, Object firstValue, Object secondValue)
    {
        firstMap.put(parameterName, firstValue);
        secondMap.put(parameterName, secondValue);
    }

    /**
     * Remove an object from the comparison
     * 
     * @param parameterName the name of the parameter to remove
     */
    public void remove(String parameterName)
    {
        firstMap.remove(parameterName);
        secondMap.remove(parameterName);
    }

    /**
     * Add all objects of other builder
     */
    public void addAll(LoggingEqualsBuilder other)
    {
        firstMap.putAll(other.firstMap);
        secondMap.putAll(other.secondMap);
    }

    /**
     * Compare the 2 hashmaps.
     * 
     * @return Return the comparison result with a boolean returnCode (true if all parameters are identical) and a map of parameters which are different
     */
    public LoggingEqualsBuilderResults validate()
    {
        LOG.debug("starting validation");
        LoggingEqualsBuilderResults results = new LoggingEqualsBuilderResults();

        results.difference = Maps.difference(firstMap, secondMap);

        LOG.debug(results.toString());

        return results;
    }

    @Override
    public String toString()
    {
        return toString("first", "second");
    }

    public String toString(String firstName, String secondName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("parameters used to compare : ").append(getPropertiesToCompare()).append("\n");

        sb.append(firstName).append(" parameters : ").append(firstMap).append("\n");
        sb.append(secondName).append(" parameters : ").append(secondMap).append("\n");

        return sb.toString();
    }

    /**
     * Return a list of all properties that are compared.
     */
    public List<String> getPropertiesToCompare()
    {
        return Lists.newArrayList(firstMap.keySet());
    }

    public class LoggingEqualsBuilderResults
    {
        private MapDifference<String, Object> difference;

        public boolean areEquals()
        {
            return difference.areEqual();
        }

        @Override
        public String toString()
        {
            return toString("first", "second", true);
        }

        public String toString(String firstName, String secondName)
        {
            return toString(firstName, secondName, true);
        }

        public String toString(String firstName, String secondName, boolean includeBuilderDetails)
        {
            StringBuilder sb = new StringBuilder();

            if (difference.areEqual())
            {
                sb.append(firstName).append(" and ").append(secondName).append(" parameters are equals").append("\n");

            }
            else
            {
                Map<String, MapDifference.ValueDifference<Object>> entriesDiffering = difference.entriesDiffering();
                if (!entriesDiffering.isEmpty())
                {
                    sb.append("Parameters differing (").append(firstName).append(", ").append(secondName).append(") : \n");
                    for (String key : getPropertiesToCompare())
                    {
                        if (entriesDiffering.containsKey(key))
                        {
                            sb.append("   ").append(key).append(" : ").append(entriesDiffering.get(key)).append("\n");
                        }
                    }
                }
            }

            if (includeBuilderDetails)
            {
                sb.append("--\n");
                sb.append(LoggingEqualsBuilder.this.toString(firstName, secondName));
            }

            return sb.toString();
        }
    }

}
