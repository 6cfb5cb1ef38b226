/*
 * Checks TaskNameValidator, which returns null for a valid task name and a message otherwise,
 * taking either one "prefix.name" string that it splits at the dot or the prefix and the name
 * separately.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TaskNameValidatorTest {

    @Test
    void rawNameIsSplitIntoPrefixAndName() {
        assertNull(TaskNameValidator.isValid("prefix.name"));
        assertNull(TaskNameValidator.isValid("prefix", "name"));
    }

    @Test
    void invalidNamesAreReported() {
        // Messages are the published templates filled with the name and the offending part; with
        // the third argument true, "-Partial" is flagged and reported in lower case.
        assertEquals(String.format(TaskNameValidator.TASK_NAME_BAD_CHARS, "a*b", "*"), TaskNameValidator.isValid("p", "a*b"));
        assertEquals(TaskNameValidator.TASK_NAME_SHORT, TaskNameValidator.isValid("p", " "));
        // The reserved-prefix message quotes the prefix as given, in lower case.
        assertEquals("The prefix \"market\" is reserved; use a different prefix.", TaskNameValidator.isValid("market.name"));
        assertEquals(String.format(TaskNameValidator.TASK_NAME_BAD_CHARS, "x-Partial", "-partial"),
                     TaskNameValidator.isValid("p", "x-Partial", true));
    }
}
