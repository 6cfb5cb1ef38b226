/*
 * Checks ProgressiveParsedFile, which reads the header when built and then hands out data rows one
 * at a time through getNextRow or getNextRowAsCsv, returning null once the input is used up. It is
 * built from a File, a Reader or a String with the same ParsedFileParameters as ParsedFile, and
 * reuses ParsedFileTest's fixtures so both readers follow the same header rules. Instances read
 * from a File or a Reader are closed once their rows have been read.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressiveParsedFileTest {

    /**
     * Writes the text as UTF-8 under the fixed name input.csv; each test method gets its own
     * temporary directory, so the fixed name is not shared between tests.
     */
    private static File write(Path dir, String text) throws IOException {
        File file = dir.resolve("input.csv").toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void headerRowCountReadsRowsOneAtATime(@TempDir Path dir) throws Exception {
        ParsedFileParameters params = ParsedFileTest.rows(1);
        ProgressiveParsedFile file = ProgressiveParsedFile.getInstance(write(dir, ParsedFileTest.TABLE), params);

        assertTrue(file.validate());
        // Only the file name is returned, not the directory.
        assertEquals("input.csv", file.getFilename());
        assertArrayEquals(new String[] { "id", "price", "day", "flag", "tag" }, file.getColumnHeaders());
        assertEquals(5, file.getNumDataColumns());
        // The first call returns the first data row; the skipped title, the comment and the header
        // line are never handed out.
        assertArrayEquals(new String[] { "1", "1.5", "2020-01-31", "x", "a" }, file.getNextRow());
        // Refers to the row most recently returned and counts physical lines from zero, as
        // ParsedFile does.
        assertEquals(3, file.getCurrentRowOriginalLineNumber().intValue());
        assertEquals("2,2.25,20200201,,b", file.getNextRowAsCsv());
        // Both accessors return null once the rows are used up, with no exception.
        assertNull(file.getNextRow());
        assertNull(file.getNextRowAsCsv());
        // A File-backed instance keeps its input open until close is called.
        file.close();
    }

    @Test
    void firstHeaderFieldAsRecordType() throws Exception {
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderRowsQty(1);
        params.setUseFirstFieldInHeaderAsRecordType(true);

        ProgressiveParsedFile file = ProgressiveParsedFile.getInstance("TRADE,id,price\nTRADE,1,2.5\n", params);

        // The index counts the record-type field as 0, so "price" is 2.
        assertEquals(2, file.findColumn("TRADE", "price"));
        // The record type stays in the returned row as its first field.
        assertArrayEquals(new String[] { "TRADE", "1", "2.5" }, file.getNextRow());
    }

    @Test
    void headerPrefixFromAString() throws Exception {
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderPrefix("@");

        // The comment line between the header and the data is skipped, and the labelled "Trade"
        // header can be read apart from the unlabelled one.
        ProgressiveParsedFile file = ProgressiveParsedFile.getInstance("@Source: feed\n@Trade: id,price\n@a,b\n# c\n1,2\n", params);

        assertTrue(file.validate());
        assertEquals("feed", file.getFileHeader("Source"));
        assertArrayEquals(new String[] { "id", "price" }, file.getColumnHeaders("Trade"));
        assertArrayEquals(new String[] { "a", "b" }, file.getColumnHeaders());
        assertEquals("1,2", file.getNextRowAsCsv());
        assertNull(file.getNextRow());

        // Two unlabelled header rows are rejected on creation, as in ParsedFile.
        assertThrows(IOException.class, () -> ProgressiveParsedFile.getInstance("@a,b\n@c,d\n1,2\n", params));

        ParsedFileParameters longPrefix = new ParsedFileParameters();
        longPrefix.setHeaderPrefix("@@");
        assertArrayEquals(new String[] { "name", "value" }, ProgressiveParsedFile.getInstance("@@name,value\na,1\n", longPrefix).getColumnHeaders());
    }

    @Test
    void blankLineHeaderReadsTheSameFromAFileAndAString(@TempDir Path dir) throws Exception {
        String text = "#note\nid,price\n\n1,2.5\n2,3\n";
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderSeparatedByBlankLine(true);

        ProgressiveParsedFile fromFile = ProgressiveParsedFile.getInstance(write(dir, text), params);
        ProgressiveParsedFile fromString = ProgressiveParsedFile.getInstance(new StringReader(text), params);

        for (ProgressiveParsedFile file : new ProgressiveParsedFile[] { fromFile, fromString }) {
            assertEquals(1, file.getNumHeaderRows());
            assertArrayEquals(new String[] { "id", "price" }, file.getColumnHeaders());
            assertEquals("1,2.5", file.getNextRowAsCsv());
            assertEquals("2,3", file.getNextRowAsCsv());
            assertNull(file.getNextRow());
            // Closed in the loop, so the Reader-based instance is closed as well.
            file.close();
        }
    }

    @Test
    void skippedLinesAreNotCountedAsBlankLineHeaderRows() throws Exception {
        ProgressiveParsedFile file = ProgressiveParsedFile.getInstance(ParsedFileTest.REPORT, ParsedFileTest.blankLineAfterSkippedTitle());

        assertArrayEquals(new String[] { "account", "instrument", "qty" }, file.getColumnHeaders());
        assertArrayEquals(new String[] { "ACC-01", "XS0001", "1200" }, file.getNextRow());
    }

    @Test
    void otherSeparatorsThanSpaceKeepEmptyFields() throws Exception {
        // A tab separator, unlike a space, does not merge runs of separators.
        ParsedFileParameters params = new ParsedFileParameters('\t', '#');
        params.setHeaderRowsQty(1);

        ProgressiveParsedFile file = ProgressiveParsedFile.getInstance("account\tbook\tinstrument\tqty\nACC-01\tRATES\tXS0001\t1200\nACC-02\t\tXS0002\t800\n", params);

        assertArrayEquals(new String[] { "ACC-01", "RATES", "XS0001", "1200" }, file.getNextRow());
        // Two tabs in a row leave the empty book field in place as "" instead of shifting the
        // later fields left.
        assertArrayEquals(new String[] { "ACC-02", "", "XS0002", "800" }, file.getNextRow());
    }

    @Test
    void noHeaderAndEmptyInput() throws Exception {
        // With no header mode the first line is already a data row.
        ProgressiveParsedFile file = ProgressiveParsedFile.getInstance("1,2\n", new ParsedFileParameters());
        assertFalse(file.validate());
        assertArrayEquals(new String[] { "1", "2" }, file.getNextRow());

        assertThrows(IOException.class, () -> ProgressiveParsedFile.getInstance("# nothing\n", new ParsedFileParameters()));
        // Asking for three header rows from a one-line input throws IllegalArgumentException,
        // unlike the IOException for input that has no rows at all.
        assertThrows(IllegalArgumentException.class, () -> ProgressiveParsedFile.getInstance("a,b\n", ParsedFileTest.rows(3)));
    }
}
