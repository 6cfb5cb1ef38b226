/*
 * Checks the report returned by CSVFileComparator.filesAreEqual: null when the expected and
 * produced files match, otherwise a message that describes the first difference found. The compare
 * helper writes both texts to fixed names in the temporary directory, so each call replaces the
 * previous pair. It compares them with a tolerance of 0.01, the ignore list { "Run" } and a comma
 * separator.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVFileComparatorTest {

    @TempDir
    Path dir;

    private String compare(String expected, String produced) throws IOException {
        File expectedFile = dir.resolve("expected.csv").toFile();
        File producedFile = dir.resolve("produced.csv").toFile();
        Files.write(expectedFile.toPath(), expected.getBytes(StandardCharsets.UTF_8));
        Files.write(producedFile.toPath(), produced.getBytes(StandardCharsets.UTF_8));
        return new CSVFileComparator(expectedFile.getPath(), producedFile.getPath(), 0.01, new String[] { "Run" }, ',')
                .filesAreEqual();
    }

    @Test
    void filesWithinToleranceMatch() throws Exception {
        // 1.000 and 1.004 differ by 0.004, which is under the 0.01 tolerance. The Run lines also
        // differ, yet the result is expected to be null, so a line starting with an ignored key is
        // skipped.
        assertNull(compare("Run,1\nname,1.000,7\n", "Run,2\nname,1.004,7\n"));
    }

    @Test
    void firstDifferenceIsReported() throws Exception {
        // 1.00 against 1.02 differs by 0.02, which is over the tolerance. Lines and fields are
        // counted from 1, so the value after "a" is field 2. The message quotes both values as
        // written.
        String value = compare("a,1.00,x\n", "a,1.02,x\n");
        assertTrue(value.contains("line 1 field 2 had a different value (1.02) than expected (1.00)"), value);
        assertTrue(compare("a,1.00\n", "a,1.0\n").contains("field 2 had a different value"));
        // A non-numeric expected value against a number is still reported, with the produced value
        // first.
        assertTrue(compare("a,x\n", "a,1\n").contains("(1) than expected (x)"));

        // The produced second line has one field where two are expected, and this is reported by
        // line number.
        String fields = compare("a\nb,c\n", "a\nb\n");
        assertTrue(fields.contains("line number 2 had fewer fields than expected"), fields);

        // A produced file that is shorter than the expected one is reported with its own line
        // count.
        String lines = compare("a\nb\n", "a\n");
        assertTrue(lines.contains("had 1 lines, fewer than expected"), lines);

        // When the files do not exist, no exception is expected: the returned message names the
        // file. This also covers the File constructor, zero tolerance and a null ignore list.
        String missing = new CSVFileComparator(new File(dir.toFile(), "none.csv"), new File(dir.toFile(), "none.csv"), 0,
                                               null, ',').filesAreEqual();
        assertTrue(missing.contains("none.csv"), missing);
    }
}
