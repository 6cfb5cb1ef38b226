package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Hold convenience methods for working with Apache Configuration objects.
 * 
 * 
 */
public final class ConfigurationUtils {

	private static final String TRIPLE_QUOTES = "\"\"\"";
	private static final String SEMI_COLON = ";";

	private ConfigurationUtils() {
		// no operation
	}

	/**
	 * This Method is used to convert all occurrences of key found in the Configuration to lower case.
	 * 
	 * @param config
	 * @return
	 */
	public static Configuration convertConfigurationToLowerCaseKeys(Configuration config) {
		// Keys that differ only in case collapse into one entry, and the key iterated last
		// overwrites the earlier value.
		Map<String, Object> configMap = new HashMap<String, Object>();
		if (config != null) {
			Iterator<String> it = config.getKeys();
			while (it.hasNext()) {
				String key = it.next();
				// Check For List Type as configuration is constructed from multiple sources like files and a map
				List<String> list = getListFromConfigObject(config, key);
				// A single value is stored as a plain string; any other count, including zero, is
				// stored as the list.
				if (list.size() == 1) {
					configMap.put(key.toLowerCase(), list.get(0));
				} else {
					configMap.put(key.toLowerCase(), list);
				}
			}
		}
		return new MapConfiguration(configMap);
	}

	/**
	 * Every value under the key must be a String, or the cast throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getListFromConfigObject(Configuration config, String key) {
		List<String> list = Lists.newArrayList();
		for (Object object : config.getList(key)) {
			list.add((String) object);
		}
		return list;
	}

	public static Multimap<String, String> convertToMultimap(Configuration config) {
		Multimap<String, String> multimap = LinkedListMultimap.create();
		if (config != null) {
			Iterator<String> it = config.getKeys();
			while (it.hasNext()) {
				String key = it.next();
				String[] values = config.getStringArray(key);
				// Must run before the loop: a triple-quoted value is re-split on semicolons, so
				// one key may add several entries.
				values = checkIfValueStartsAndEndsWithTripleQuotes(values);

				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						multimap.put(key, values[i]);
					}
				}
			}
		}
		return multimap;
	}

	/**
	 * Strips each element on its own, so nothing is joined or split on semicolons when every
	 * element carries its own quote pair.
	 */
	private static String[] removeTripleQuotedInLines(String[] values) {
		String[] tempValues = new String[values.length];
		int index = 0;
		for (String tempValue : values) {
			tempValues[index] = stripBeginningAndEndingTripleQuotes(tempValue);
			index++;
		}
		return tempValues;
	}

	/**
	 * If the values are wrapped in triple quotes, joins them back together and splits the result into lines
	 * ending with ;
	 * 
	 * @param vals
	 * @return
	 */
	private static String[] checkIfValueStartsAndEndsWithTripleQuotes(String[] vals) {
		String[] values = vals;
		// Applies only when the first element opens and the last closes with triple quotes;
		// otherwise the array is returned as given.
		if (values.length > 0 && values[0].startsWith(TRIPLE_QUOTES) && values[values.length - 1].endsWith(TRIPLE_QUOTES)) {

			String tempValue = "";
			if (values.length > 1) {
				List<String> valuesList = Arrays.asList(values);
				List<Integer> posWithoutTripleQuotes = getPositionsWithoutTripleQuotes(values);
				if (posWithoutTripleQuotes.isEmpty()) {
					values = removeTripleQuotedInLines(values);
					return values;
				}
				int index = 0;
				for (String paramVal : valuesList) {
					String value = paramVal;
					boolean valueStartsWithTripleQuotes = value.startsWith(TRIPLE_QUOTES);
					value = stripBeginningAndEndingTripleQuotes(value);

					// Index 0 and fully quoted pieces are appended directly. A later piece without
					// a full pair gets a comma first unless it starts with triple quotes. E.g.
					// """a=1;b and c;""" join to a=1;b,c; and then split into a=1; and b,c;.
					if (posWithoutTripleQuotes.contains(index) && index != 0) {
						if (valueStartsWithTripleQuotes) {
							tempValue = tempValue + value;
						} else {
							tempValue = tempValue + "," + value;
						}
					} else {
						tempValue = tempValue + value;
					}
					index++;
				}

				tempValue = stripBeginningAndEndingTripleQuotes(tempValue);
			} else {
				tempValue = stripBeginningAndEndingTripleQuotes(values[0]);
			}
			List<String> lines = getLines(tempValue);
			values = lines.toArray(new String[lines.size()]);

		}
		return values;
	}

	/**
	 * Fetches position of Line, which does not start and ends with """.
	 * 
	 * @param values
	 * @return
	 */
	private static List<Integer> getPositionsWithoutTripleQuotes(String[] values) {
		List<Integer> posWithoutTripleQuotes = Lists.newArrayList();
		for (int i = 0; i < values.length; i++) {
			if (!values[i].startsWith(TRIPLE_QUOTES) || !values[i].endsWith(TRIPLE_QUOTES)) {
				posWithoutTripleQuotes.add(i);
			}
		}
		return posWithoutTripleQuotes;
	}

	/**
	 * Strips beginning and ending Triple quotes.
	 * 
	 * @param value
	 * @return
	 */
	private static String stripBeginningAndEndingTripleQuotes(String value) {
		String newvalue = "";
		if (value.startsWith(TRIPLE_QUOTES)) {
			newvalue = value.substring(3, value.length());
		} else {
			newvalue = value;
		}
		// Tested on the input, not on the partly stripped string, e.g. """a;""" gives a;. Quotes
		// shared by both ends, as in a lone """, leave an empty string.
		if (value.endsWith(TRIPLE_QUOTES)) {
			newvalue = newvalue.substring(0, Math.max(0, newvalue.length() - 3));
		}
		return newvalue;
	}

	/**
	 * Splits Lines based on delimiter ;
	 * 
	 * @param value
	 * @return
	 */
	private static List<String> getLines(String value) {
		String tempValue = value;
		List<String> lines = Lists.newArrayList();
		// Each line keeps its semicolon and is trimmed, e.g. " a=1; b=2;x" gives "a=1;" and
		// "b=2;"; text after the last semicolon is dropped.
		while (tempValue.indexOf(SEMI_COLON) > -1) {
			int index = tempValue.indexOf(SEMI_COLON);
			index++;
			String singlePropValue = tempValue.substring(0, index).trim();
			tempValue = tempValue.substring(index);
			lines.add(singlePropValue.trim());
		}
		return lines;
	}

	/**
	 * Convert a generic multimap to a property configuration file.
	 * 
	 * @param multiMap
	 * @return
	 */
	public static PropertiesConfiguration convertFromMultiMap(Multimap<String, String> multiMap) {
		Preconditions.checkArgument(multiMap != null, "No multimap was passed in to convert.");
		Map<String, Collection<String>> map = multiMap.asMap();
		PropertiesConfiguration config = new PropertiesConfiguration();
		for (Map.Entry<String, Collection<String>> entry : map.entrySet()) {
			Collection<String> values = entry.getValue();
			String key = entry.getKey();
			for (String value : values) {
				config.addProperty(key, value);
			}
		}
		return config;
	}

}
