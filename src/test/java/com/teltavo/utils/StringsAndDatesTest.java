/*
 * Covers small static helpers: StringInterpolator placeholders, DateHelper parsing, weekday and
 * range checks, StringHelper string utilities, OutputValueFormatter with DynamicFormat, and
 * ElapsedTime, EnumHelper, PrefixValidator, Constants and Pause. Each helper is called directly
 * with fixed inputs; only the default date, the environment check and the pause timing depend on
 * the running machine.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.teltavo.utils.OutputValueFormatter.DynamicFormat;
import com.teltavo.utils.OutputValueFormatter.DynamicFormatType;

import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

class StringsAndDatesTest {

    @Test
    void interpolatorResolvesDatesTimestampsVariablesAndParameters() {
        // A fixed time makes the ${date} and ${timestamp} output predictable.
        LocalDateTime time = new LocalDateTime(2020, 1, 2, 13, 45, 7);
        Map<String, String> parameters = ImmutableMap.of("name", "feed");
        // The property is cleared in the finally block so it cannot leak into other tests.
        System.setProperty("interpolator.test", "sysValue");
        try {
            // ${date} defaults to yyyyMMdd, ${date(...)} takes a pattern, and other names come
            // from the parameter map: 2020-01-02 gives "20200102" and "2020-01".
            assertEquals("/d/20200102/2020-01/feed/x",
                         StringInterpolator.resolve("/d/${date}/${date(yyyy-MM)}/${name}/x", parameters, time));
            // ${timestamp} defaults to hours, minutes and seconds: 13:45:07 gives "134507", and
            // the pattern HHmm gives "1345".
            assertEquals("134507_1345", StringInterpolator.resolve("${timestamp}_${timestamp(HHmm)}", time));
            // The hour is zero-padded on a 24-hour clock: 00:15:07 gives "001507".
            assertEquals("001507", StringInterpolator.resolve("${timestamp}", new LocalDateTime(2020, 1, 2, 0, 15, 7)));
            // "sys:" reads a system property, "env:" reads an environment variable, and an unknown
            // placeholder is left as it is.
            assertEquals("sysValue " + System.getenv("PATH") + " ${unknown}",
                         StringInterpolator.resolve("${sys:interpolator.test} ${env:PATH} ${unknown}"));
        } finally {
            System.clearProperty("interpolator.test");
        }
        // Without a time argument, ${date} resolves to today's date.
        assertEquals(new LocalDate().toString("yyyyMMdd"), StringInterpolator.resolve("${date}"));
        // True for date and timestamp placeholders, with or without a pattern, and false for a
        // name placeholder.
        assertTrue(StringInterpolator.isDateInterpolated("a/${date(yyyy)}/b"));
        assertTrue(StringInterpolator.isDateInterpolated("a/${timestamp}"));
        assertFalse(StringInterpolator.isDateInterpolated("a/${name}/b"));
    }

    @Test
    void dateHelperParsesEachPatternAndKeyword() {
        LocalDate expected = new LocalDate(2020, 1, 2);
        // Every supported pattern parses to the same date; "01/02/2020" shows month-first order.
        for (String text : new String[] { "2020-01-02", "2020.01.02", "20200102", "Jan 2, 2020", "01/02/2020" }) {
            assertEquals(expected, DateHelper.parseAsLocalDate(text), text);
        }
        // The keywords are matched without regard to case.
        assertEquals(new LocalDate(), DateHelper.parseAsLocalDate("Today"));
        assertEquals(new LocalDate().minusDays(1), DateHelper.parseAsLocalDate("YESTERDAY"));
        // Trailing text makes the whole string fail, which gives null rather than an exception.
        assertNull(DateHelper.parseAsLocalDate("2020-01-02 and more"));
        assertEquals("yyyy-MM-dd, yyyy.MM.dd, yyyyMMdd, MMM d, yyyy, MM/dd/yyyy", DateHelper.getSupportedDateFormats());
    }

    @Test
    void dateHelperWeekdaysAndRanges() {
        // 2020-01-03 is a Friday: Monday the 6th and Sunday the 5th both map back to it, and
        // Wednesday the 8th maps to Tuesday the 7th, so the result is always an earlier day.
        LocalDate friday = new LocalDate(2020, 1, 3);
        assertEquals(friday, DateHelper.getClosestPreviousWeekday(new LocalDate(2020, 1, 6)));
        assertEquals(friday, DateHelper.getClosestPreviousWeekday(new LocalDate(2020, 1, 5)));
        assertEquals(new LocalDate(2020, 1, 7), DateHelper.getClosestPreviousWeekday(new LocalDate(2020, 1, 8)));

        ImmutableSortedSet<LocalDate> outer = ImmutableSortedSet.of(new LocalDate(2020, 1, 1), new LocalDate(2020, 1, 10));
        // Inner dates must lie within the outer set's first-to-last range; a date past the end
        // fails, and so does an empty inner set.
        assertTrue(DateHelper.datesAreEncompassed(ImmutableSortedSet.of(new LocalDate(2020, 1, 5)), outer));
        assertFalse(DateHelper.datesAreEncompassed(ImmutableSortedSet.of(new LocalDate(2020, 1, 11)), outer));
        assertFalse(DateHelper.datesAreEncompassed(ImmutableSortedSet.<LocalDate> of(), outer));
    }

    @Test
    void stringHelperMethods() {
        // Without a numeric ending "001" is appended; an all-digit string loses its leading zeros
        // ("001" gives "2"); otherwise the digits are padded to at least three ("98" gives "099"),
        // and at "999" the ending cannot grow, so an exception is thrown.
        assertEquals("abc001", StringHelper.incrementStringNumerically("abc"));
        assertEquals("2", StringHelper.incrementStringNumerically("001"));
        assertEquals("apple010", StringHelper.incrementStringNumerically("apple009"));
        assertEquals("apple099", StringHelper.incrementStringNumerically("apple98"));
        assertEquals("apple999", StringHelper.incrementStringNumerically("apple998"));
        assertThrows(IllegalArgumentException.class, () -> StringHelper.incrementStringNumerically("apple999"));

        assertEquals("10", StringHelper.getNumericStringEnding("apple10"));
        // Null when the string does not end in digits, even if it starts with them.
        assertNull(StringHelper.getNumericStringEnding("002apple"));
        assertTrue(StringHelper.isStringEntirelyNumeric("0123"));
        assertFalse(StringHelper.isStringEntirelyNumeric("12a"));
        // '/', ':' and '*' become "U+" and four hex digits, and the space becomes '_'.
        assertEquals("aU+002Fb_cU+003AdU+002A", StringHelper.getUTFConvertedFileName("a/b c:d*"));
        assertTrue(StringHelper.isStringJustWhitespace(" \t"));
        assertFalse(StringHelper.isStringJustWhitespace(" x "));
        // Names that differ only in case merge into one upper-case entry.
        assertEquals(ImmutableSet.of("A", "B"), StringHelper.toUpperCase(ImmutableSet.of("a", "A", "b")));
    }

    @Test
    void outputValueFormatterFormatsEachType() {
        // A constrained string is cut to its width, 3 characters.
        assertEquals("abc", OutputValueFormatter.formatValue("abcdef", new DynamicFormat(DynamicFormatType.ConstrainedString, 3, 0)));
        DynamicFormat fixed = new DynamicFormat(DynamicFormatType.ConstrainedFloatingPoint, 8, 2);
        // Width 8 and 2 decimals right-aligns with spaces: 3.14159 becomes "3.14" after four
        // spaces.
        assertEquals("    3.14", OutputValueFormatter.formatValue(3.14159, fixed));
        // Width 0 adds no padding, and trailing zeros are dropped, so 2.5 stays "2.5" rather than
        // "2.500".
        assertEquals("2.5", OutputValueFormatter.formatValue(2.5, new DynamicFormat(DynamicFormatType.ConstrainedFloatingPoint, 0, 3)));
        DynamicFormat scientific = new DynamicFormat(DynamicFormatType.ConstrainedScientificNotation, 0, 3);
        // Three significant digits give "1.23E+04" for 12345.678, while 0.5 stays in plain
        // notation.
        assertEquals("1.23E+04", OutputValueFormatter.formatValue(12345.678, scientific));
        assertEquals("0.5", OutputValueFormatter.formatValue(0.5, scientific));
        DynamicFormat integer = new DynamicFormat(DynamicFormatType.IntegerNotation, 0, 0);
        // Integer notation rounds to the nearest whole number in both signs: 3.54 gives 4 and
        // -103.59 gives -104; null passes through as null.
        assertEquals("4", OutputValueFormatter.formatValue(3.54, integer));
        assertEquals("-104", OutputValueFormatter.formatValue(-103.59, integer));
        assertNull(OutputValueFormatter.formatValue(null, integer));
    }

    @Test
    void dynamicFormatRejectsInconsistentSizes() {
        // A constrained string needs a positive width and zero decimals, floating point needs
        // positive decimals, scientific notation accepts width 0 but not 5, and a null type throws
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> new DynamicFormat(DynamicFormatType.ConstrainedString, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new DynamicFormat(DynamicFormatType.ConstrainedString, 5, 2));
        assertThrows(IllegalArgumentException.class, () -> new DynamicFormat(DynamicFormatType.ConstrainedString, -1, 2));
        assertThrows(IllegalArgumentException.class, () -> new DynamicFormat(DynamicFormatType.ConstrainedFloatingPoint, 5, 0));
        assertThrows(IllegalArgumentException.class, () -> new DynamicFormat(DynamicFormatType.ConstrainedFloatingPoint, 5, -1));
        assertThrows(IllegalArgumentException.class, () -> new DynamicFormat(DynamicFormatType.ConstrainedScientificNotation, 5, 2));
        assertThrows(NullPointerException.class, () -> new DynamicFormat(null, 1, 1));
    }

    @Test
    void elapsedTimeEnumsNamesAndPause() {
        // Arguments are start and end in milliseconds: 3726500 - 1000 = 3725500 ms, which is 1
        // hour, 2 minutes and 5.5 seconds.
        assertEquals("1 hrs 2 mins 5.5 secs", ElapsedTime.toString(1000, 3726500));
        assertEquals(ElapsedTime.END_BEFORE_START, ElapsedTime.toString(10, 5));
        // 2,500,000 ns is 2.5 ms.
        assertEquals(2.5f, ElapsedTime.nanosToMillis(2500000f));

        // Matching on the constant name ignores case; an unknown name throws.
        assertEquals(FileStatus.NON_READABLE, EnumHelper.fromName(FileStatus.values(), "non_Readable"));
        assertThrows(IllegalArgumentException.class, () -> EnumHelper.fromName(FileStatus.values(), "missing"));

        // Null means the prefix is valid, and a whitespace-only prefix passes; otherwise a message
        // names the problem.
        assertNull(PrefixValidator.isValid("ok"));
        assertNull(PrefixValidator.isValid(" "));
        assertTrue(PrefixValidator.isValid("a|b").contains("invalid character \"|\""));
        assertTrue(PrefixValidator.isValid("MARKET").contains("reserved"));
        // A run of 217 'x' characters, built by replacing the NUL characters of a fresh array.
        assertTrue(PrefixValidator.isValid(new String(new char[217]).replace('\0', 'x')).contains("too long"));
        // Returns the offending character as a string ('.' is allowed, '/' is not) and null when
        // there is none.
        assertEquals("/", Constants.checkInvalidCharacters("a/b.c"));
        assertNull(Constants.checkInvalidCharacters("abc"));

        long start = System.nanoTime();
        // Blocks for at least the given number of milliseconds; 0 returns well within 50 ms.
        Pause.pause(50);
        assertTrue(System.nanoTime() - start >= 50000000L);
        start = System.nanoTime();
        Pause.pause(0);
        assertTrue(System.nanoTime() - start < 50000000L);
    }
}
