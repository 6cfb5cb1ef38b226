/*
 * Tests ConfigurationPasswordDecoder, which replaces Base64-scrambled passwords with plain text.
 * The scrambled inputs are built with DataSourcePropertiesTest.scramble, so the scrambling and the
 * decoding are checked against each other.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;

class ConfigurationPasswordDecoderTest {

    @Test
    void decodeDbPasswordReplacesBothPasswordsInPlace() {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setProperty("dbPass", DataSourcePropertiesTest.scramble("main"));
        config.setProperty("reportDbPass", DataSourcePropertiesTest.scramble("report"));

        // decodeDbPassword is expected to change the given configuration in place. Both dbPass and
        // reportDbPass are read back decoded from the same object.
        ConfigurationPasswordDecoder.decodeDbPassword(config);

        assertEquals("main", config.getString("dbPass"));
        assertEquals("report", config.getString("reportDbPass"));
    }

    @Test
    void decodeDbPasswordLeavesAnAbsentPasswordAlone() {
        PropertiesConfiguration config = new PropertiesConfiguration();
        // Without a dbPass key the call is expected neither to throw nor to add the key.
        ConfigurationPasswordDecoder.decodeDbPassword(config);
        assertNull(config.getProperty("dbPass"));
    }

    @Test
    void unscramblePasswordRejectsDefaultEmptyAndBadValues() {
        assertEquals("tiger", ConfigurationPasswordDecoder.unscramblePassword("dGlnZXI="));
        // The TELTAVO constant, the empty string and text that is not Base64 must all raise
        // IllegalArgumentException, while valid Base64 such as "dGlnZXI=" is decoded.
        assertThrows(IllegalArgumentException.class,
                     () -> ConfigurationPasswordDecoder.unscramblePassword(ConfigurationPasswordDecoder.TELTAVO));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationPasswordDecoder.unscramblePassword(""));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationPasswordDecoder.unscramblePassword("#bad#"));
    }
}
