/*
 * Tests the CsvUtils readers on a shared sample text. The sample holds a comment line, an empty
 * line, a whitespace-only line, padded cells and a quoted cell that contains the separator.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvUtilsTest {

    /**
     * The comment line, the empty line and the blank line are all expected to be skipped, which
     * leaves two rows.
     */
    private static final String TEXT = "# comment\nname, 12 ,-3,1.5\n\n \n\"q;x\";7\n";

    @Test
    void typeConversionGivesIntegersAndDoubles() throws Exception {
        // With conversion on, cells are trimmed and converted: " 12 " becomes the Integer 12 and
        // 1.5 becomes a Double, while text stays a String.
        List<Object[]> rows = CsvUtils.readCsvAsListOfObjectArrays(new StringReader(TEXT), ',', '"', '#', true);

        assertEquals(2, rows.size());
        assertArrayEquals(new Object[] { "name", 12, -3, 1.5 }, rows.get(0));
        assertArrayEquals(new Object[] { "RATES", -750, -12500.75, 3200.25 },
                CsvUtils.readCsvAsListOfObjectArrays(new StringReader("RATES,-750,-12500.75,3200.25"), ',', '"', '#', true).get(0));
        // 3000000000 is beyond the int range and becomes a Long. The 20-digit number is beyond the
        // long range and stays a String.
        assertArrayEquals(new Object[] { "ID", 3000000000L, "12345678901234567890" },
                CsvUtils.readCsvAsListOfObjectArrays(new StringReader("ID,3000000000,12345678901234567890"), ',', '"', '#', true).get(0));
    }

    @Test
    void withoutConversionCellsStayTrimmedStrings() throws Exception {
        // Replacing the commas gives the sample semicolon separators. The quoted "q;x" stays one
        // cell, with its quotes removed, and cells stay trimmed strings.
        List<Object[]> rows = CsvUtils.readCsvAsListOfStringArrays(new StringReader(TEXT.replace(',', ';')), ';', '"', '#');

        assertEquals(2, rows.size());
        assertArrayEquals(new Object[] { "name", "12", "-3", "1.5" }, rows.get(0));
        assertArrayEquals(new Object[] { "q;x", "7" }, rows.get(1));
        // The overload without a separator still skips the '#' comment line and splits the data on
        // commas.
        assertArrayEquals(new Object[] { "a", "1" }, CsvUtils.readCsvAsListOfStringArrays(new StringReader("#c\na,1")).get(0));
    }
}
