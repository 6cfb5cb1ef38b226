/*
 * Covers loading configuration through CommandLineHelper, key and multimap conversion in
 * ConfigurationUtils, and resource loading and comparison in PropertiesConfigurationUtil. The
 * write helper puts a text file in the JUnit temporary directory and returns its path as a string,
 * which is the form the loaders take.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @TempDir
    Path dir;

    private String write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    @Test
    void systemPropertiesOverrideTheConfigurationFile() throws Exception {
        String file = write("app.properties", "test.override=fromFile\nMixed.Key=kept\n");
        // The system property is set before loading, and the test expects it to win over the value
        // in the file. Keys that appear only in the file, such as Mixed.Key, are still loaded.
        System.setProperty("test.override", "fromSystem");
        try {
            Configuration config = CommandLineHelper.loadConfigOrExit(Logger.getLogger(getClass()), file);
            assertEquals("fromSystem", config.getString("test.override"));
            assertEquals("kept", config.getString("Mixed.Key"));

            // The lower-case variant lower-cases the file's keys, so Mixed.Key is read as
            // mixed.key, and the system property still overrides.
            Configuration lower = CommandLineHelper.loadConfigOrExitWithLowerCaseKeys(Logger.getLogger(getClass()), file);
            assertEquals("kept", lower.getString("mixed.key"));
            assertEquals("fromSystem", lower.getString("test.override"));
        } finally {
            // The property is JVM-wide, so it is cleared in finally to keep it from reaching other
            // tests even when an assertion fails.
            System.clearProperty("test.override");
        }
    }

    @Test
    void datesAfterTheCutoffAreKept() throws Exception {
        // Both the ISO form and the compact yyyyMMdd form are accepted, and surrounding spaces are
        // trimmed. Only dates after the 2020-01-01 cutoff are kept, so the cutoff day itself is
        // dropped. The result is ascending: the input order 3, 1, 2, 31 December gives 2 then 3
        // January.
        String file = write("dates.txt", "2020-01-03\n2020-01-01\n 20200102 \n2019-12-31\n");
        assertEquals(Arrays.asList(new LocalDate(2020, 1, 2), new LocalDate(2020, 1, 3)),
                     ImmutableList.copyOf(CommandLineHelper.getDatesToProcess(file, new LocalDate(2020, 1, 1))));

        String bad = write("bad.txt", "2020-01-03\nnot a date\n");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                                  () -> CommandLineHelper.getDatesToProcess(bad, new LocalDate(2020, 1, 1)));
        assertTrue(e.getMessage().startsWith("Invalid date on line 2 in file"), e.getMessage());
    }

    @Test
    void configurationUtilsConvertKeysAndMultimaps() {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.addProperty("Key.One", "v");
        config.addProperty("LIST", "a");
        config.addProperty("LIST", "b");
        // Converting to lower-case keys keeps a multi-valued key as a list with its values in
        // order.
        Configuration lower = ConfigurationUtils.convertConfigurationToLowerCaseKeys(config);
        assertEquals("v", lower.getString("key.one"));
        assertEquals(Arrays.asList("a", "b"), lower.getList("list"));

        PropertiesConfiguration quoted = new PropertiesConfiguration();
        // For a value wrapped in triple quotes the test expects the pieces "a=1;" and "b,c;". Each
        // piece ends at its semicolon, and the comma stays inside the value. A value that is only
        // the triple quote gives no entries, while a plain value gives one.
        quoted.addProperty("query", "\"\"\"a=1;b,c;\"\"\"");
        quoted.addProperty("plain", "x");
        quoted.addProperty("lone", "\"\"\"");
        Multimap<String, String> multimap = ConfigurationUtils.convertToMultimap(quoted);
        assertEquals(Arrays.asList("a=1;", "b,c;"), multimap.get("query"));
        assertEquals(Arrays.asList("x"), multimap.get("plain"));
        assertTrue(multimap.get("lone").isEmpty());

        Multimap<String, String> values = ArrayListMultimap.create();
        values.put("k", "1");
        values.put("k", "2");
        // convertFromMultiMap keeps the order of a key's values, so k reads back as the array 1,
        // 2.
        assertArrayEquals(new String[] { "1", "2" }, ConfigurationUtils.convertFromMultiMap(values).getStringArray("k"));
    }

    @Test
    void propertiesConfigurationUtilLoadsResourcesAndCompares() throws Exception {
        // The relative name is expected to be found as a resource, and an unknown name raises
        // ConfigurationException.
        PropertiesConfiguration loaded = PropertiesConfigurationUtil.loadFromFile("annotations/velocity.properties");
        assertEquals("class", loaded.getString("resource.loaders"));
        assertThrows(ConfigurationException.class, () -> PropertiesConfigurationUtil.loadFromFile("no/such.properties"));

        PropertiesConfiguration first = new PropertiesConfiguration();
        first.addProperty("a", "1");
        first.addProperty("b", "x");
        first.addProperty("b", "y");
        PropertiesConfiguration second = new PropertiesConfiguration();
        second.addProperty("b", "y");
        second.addProperty("b", "x");
        second.addProperty("a", "1");
        // areEqual ignores the order of keys and the order of each key's values. Two nulls are
        // equal, and null against a configuration is not.
        assertTrue(PropertiesConfigurationUtil.areEqual(first, second));
        assertTrue(PropertiesConfigurationUtil.areEqual(null, null));
        assertFalse(PropertiesConfigurationUtil.areEqual(first, null));
        second.setProperty("a", "2");
        assertFalse(PropertiesConfigurationUtil.areEqual(first, second));
        // a is set back to 1, so only the extra key c separates the two configurations in the last
        // check.
        second.setProperty("a", "1");
        second.addProperty("c", "1");
        assertFalse(PropertiesConfigurationUtil.areEqual(first, second));
    }
}
