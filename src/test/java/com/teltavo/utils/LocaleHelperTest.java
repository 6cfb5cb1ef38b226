/*
 * Tests that the listSeparator system property sets the list separator and that a comma is the
 * default off Windows. The property is cleared after each test so it cannot affect the next one.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocaleHelperTest {

    @AfterEach
    void clearProperty() {
        System.clearProperty("listSeparator");
    }

    @Test
    void listSeparatorPropertyWins() {
        // Only the first character of ";x" is used.
        System.setProperty("listSeparator", ";x");
        assertEquals(';', LocaleHelper.getSystemListSeparator());
    }

    @Test
    void defaultIsCommaOffWindows() {
        if (!System.getProperty("os.name").startsWith("Windows")) {
            assertEquals(',', LocaleHelper.getSystemListSeparator());
        }
    }
}
