/*
 * Exercises ParsedFile, which loads delimited text from a Reader, a String or a File under a
 * ParsedFileParameters object, then serves headers, whole columns (raw, regex-replaced, or
 * converted to Double, Integer, LocalDate, Boolean or a set), single rows and original line
 * numbers. Each test builds parameters, calls getInstance and checks what comes back. The cases
 * cover each header mode: a fixed header row count, the first header field as a record type, a
 * header prefix, and a blank line that ends the header. The TABLE, REPORT and parameter helpers
 * are also used by ProgressiveParsedFileTest, so both readers are held to the same fixtures.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParsedFileTest {

    /**
     * The title line is dropped by the skip count in rows, the '#' line is a comment, and what
     * remains is one header row and two data rows; the second data row has an empty flag field and
     * a date without dashes.
     */
    static final String TABLE = "title line to skip\n"
            + "# a comment\n"
            + "id,price,day,flag,tag\n"
            + "1,1.5,2020-01-31,x,a\n"
            + "2,2.25,20200201,,b\n";

    /**
     * Skips exactly one leading line and then treats the given number of following non-comment
     * lines as header rows.
     */
    static ParsedFileParameters rows(int headerRows) {
        ParsedFileParameters params = new ParsedFileParameters();
        params.setLinesToSkip(1);
        params.setHeaderRowsQty(headerRows);
        return params;
    }

    @Test
    void headerRowCountGivesTypedColumnsByIndexAndName() throws Exception {
        ParsedFile file = ParsedFile.getInstance(new StringReader(TABLE), rows(1));

        assertTrue(file.validate());
        assertEquals(1, file.getNumHeaderRows());
        // The comment line is counted neither as a header row nor as a data row.
        assertEquals(2, file.getNumDataRows());
        assertArrayEquals(new String[] { "id", "price", "day", "flag", "tag" }, file.getColumnHeaders());
        assertArrayEquals(new String[] { "1", "2" }, file.getDataColumn(0));
        // Headers taken from a row count are looked up here under the group name "Columns_0",
        // where "price" resolves to index 1.
        assertArrayEquals(new Double[] { 1.5, 2.25 }, file.getDataColumnAsDouble("Columns_0", "price"));
        assertArrayEquals(new Integer[] { 1, 2 }, file.getDataColumnAsInteger(0));
        // Both "2020-01-31" and "20200201" convert, so date conversion accepts more than one
        // pattern.
        assertArrayEquals(new LocalDate[] { new LocalDate(2020, 1, 31), new LocalDate(2020, 2, 1) },
                          file.getDataColumnAsDate(2));
        // Boolean conversion turns "x" into true and the empty field into false.
        assertArrayEquals(new Boolean[] { true, false }, file.getDataColumnAsBoolean(3));
        assertEquals(ImmutableSet.of("a", "b"), file.getDataColumnAsSet("Columns_0", "tag"));
        // getDataRow counts data rows only, while getRow also counts the header row, so getRow(1)
        // is the same row as getDataRow(0).
        assertArrayEquals(new String[] { "2", "1.5", "2020-01-31", "x", "a" }, new String[] {
            file.getDataRow(1)[0], file.getRow(1)[1], file.getDataRow(0)[2], file.getDataRow(0)[3], file.getDataRow(0)[4] });
        // The value 3 matches counting physical lines from zero, skipped and comment lines
        // included: title 0, comment 1, header 2, first data row 3.
        assertEquals(3, file.getDataRowOriginalLineNumber(0).intValue());
        // Uses the same indexing as getRow, so index 1 is the first data row joined back with
        // commas.
        assertEquals("1,1.5,2020-01-31,x,a", file.getRowAsCsv(1));
    }

    @Test
    void regexReplacementAndValidation() throws Exception {
        // The appended row has only two fields, which the irregular-row and replacement checks
        // below rely on.
        ParsedFile file = ParsedFile.getInstance(TABLE + "3,N/A\n", rows(1));

        // The overload replaces cells matching the regex "N/A" with "0", giving "0" for the third
        // data row.
        assertArrayEquals(new String[] { "1.5", "2.25", "0" }, file.getDataColumn(1, "N/A", "0"));
        // Returns the data-row indexes whose cell fails the regex; the third data row, index 2,
        // holds "N/A".
        assertEquals(Collections.singletonList(2), file.validateColumn(1, "\\d+\\.\\d+"));
        // The short row has no cell in column 2, so it fails even ".+".
        assertEquals(Collections.singletonList(2), file.validateColumn(2, ".+"));
        // Reports 3 rather than 2, which matches the getRow indexing where the header row is index
        // 0.
        assertEquals(Collections.singletonList(3), file.findIrregularRows());
    }

    @Test
    void conversionErrorNamesFileLineAndColumn(@TempDir Path dir) throws Exception {
        File input = dir.resolve("data.csv").toFile();
        Files.write(input.toPath(), TABLE.getBytes(StandardCharsets.UTF_8));
        // Loading from a File lets error messages name the file.
        ParsedFile file = ParsedFile.getInstance(input, rows(1));

        // Column 4 holds letters; the message gives only the file name, not the path, with the
        // same line count as getDataRowOriginalLineNumber.
        ParserException e = assertThrows(ParserException.class, () -> file.getDataColumnAsDouble(4));
        assertTrue(e.getMessage().startsWith("In file 'data.csv' line 3, column 4 contained value 'a'"), e.getMessage());
        assertThrows(ParserException.class, () -> file.getDataColumnAsInteger(4));
        assertThrows(ParserException.class, () -> file.getDataColumnAsDate(1));
        e = assertThrows(ParserException.class, () -> file.getDataColumnAsDouble("Columns_0", "tag"));
        assertTrue(e.getMessage().startsWith("No column defined with name: tag"), e.getMessage());
        // With the second argument true, cells that cannot be converted become null instead of
        // raising an exception.
        assertArrayEquals(new Double[] { null, null }, file.getDataColumnAsDouble(4, true));
    }

    @Test
    void firstHeaderFieldAsRecordType() throws Exception {
        // Each header row starts with a record type, TRADE or POS, and so does each data row.
        String text = "TRADE,id,price\nPOS,account\nTRADE,1,2.5\nPOS,acc1\n";
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderRowsQty(2);
        params.setUseFirstFieldInHeaderAsRecordType(true);

        ParsedFile file = ParsedFile.getInstance(text, params);

        assertEquals(ImmutableSet.of("TRADE", "POS"), file.getColumnHeaderNames());
        // A column index applies to every data row whatever its record type: "price" is index 2 in
        // the TRADE header, and the POS row "POS,acc1" has no field there, so it yields null.
        assertArrayEquals(new String[] { "2.5", null }, file.getDataColumn("TRADE", "price"));
        // Likewise "account" is index 1 in the POS header, so the TRADE row contributes its field
        // 1, "1".
        assertArrayEquals(new String[] { "1", "acc1" }, file.getDataColumn("POS", "account"));
        // A name that the given record type's header does not define gives -1 rather than an
        // exception.
        assertEquals(-1, file.findColumn("TRADE", "account"));
        // Without a record type there is no single header row to return once headers are split by
        // type.
        assertThrows(IllegalStateException.class, () -> file.getColumnHeaders());
    }

    @Test
    void headerPrefixGivesFileHeadersAndLabelledAndUnlabelledColumns() throws Exception {
        // Prefixed lines play three roles: "Source: feed one" is a labelled file header, "Trade:
        // id,price" a labelled column header, and "name,value" the one unlabelled column header;
        // the comment line is not counted among the three header rows.
        String text = "# comment\n@Source: feed one\n@Trade: id,price\n@name,value\na,1\nb,x\n";
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderPrefix("@");

        ParsedFile file = ParsedFile.getInstance(text, params);

        assertTrue(file.validate());
        assertEquals("feed one", file.getFileHeader("Source"));
        assertEquals(3, file.getNumHeaderRows());
        assertArrayEquals(new String[] { "name", "value" }, file.getColumnHeaders());
        // The unlabelled header and the "Trade" header both index the same data rows, so "value"
        // and "price" give the same column.
        assertArrayEquals(new String[] { "1", "x" }, file.getDataColumn("value"));
        assertArrayEquals(new String[] { "1", "x" }, file.getDataColumn("Trade", "price"));
        // Replacement also works on a labelled column: "x" matches and becomes "0".
        assertArrayEquals(new String[] { "1", "0" }, file.getDataColumn("Trade", "price", "x", "0"));
        ParserException e = assertThrows(ParserException.class, () -> file.getDataColumnAsDouble("value"));
        assertTrue(e.getMessage().startsWith("No column defined with name: value"), e.getMessage());

        // A second unlabelled header row is rejected while loading, not on first use.
        IOException twice = assertThrows(IOException.class, () -> ParsedFile.getInstance("@a,b\n@c,d\n1,2\n", params));
        assertTrue(twice.getMessage().contains("more than one unlabeled column header row"), twice.getMessage());

        ParsedFileParameters longPrefix = new ParsedFileParameters();
        longPrefix.setHeaderPrefix("@@");
        // A prefix longer than one character is stripped whole from the header line.
        assertArrayEquals(new String[] { "name", "value" }, ParsedFile.getInstance("@@name,value\na,1\n", longPrefix).getColumnHeaders());
    }

    @Test
    void blankLineEndsTheHeader() throws Exception {
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderSeparatedByBlankLine(true);

        // The header ends at the first blank line; the "#note" comment is not a header row.
        ParsedFile file = ParsedFile.getInstance("#note\nid,price\n\n1,2.5\n , \n2,3\n", params);

        assertEquals(1, file.getNumHeaderRows());
        // Only two values come back, so the whitespace-only line " , " between data rows is not
        // kept as a data row.
        assertArrayEquals(new Double[] { 2.5, 3.0 }, file.getDataColumnAsDouble("Columns_0", "price"));
    }

    /**
     * A title line, a ';' separated header, a blank line and two data rows.
     */
    static final String REPORT = "Daily positions report\naccount;instrument;qty\n\nACC-01;XS0001;1200\nACC-02;XS0002;800\n";

    /**
     * Combines the blank-line header mode with a one-line skip, so the header has to start after
     * the skipped title.
     */
    static ParsedFileParameters blankLineAfterSkippedTitle() {
        ParsedFileParameters params = new ParsedFileParameters(';', '#');
        params.setHeaderSeparatedByBlankLine(true);
        params.setLinesToSkip(1);
        return params;
    }

    @Test
    void skippedLinesAreNotCountedAsBlankLineHeaderRows() throws Exception {
        ParsedFile file = ParsedFile.getInstance(REPORT, blankLineAfterSkippedTitle());

        // The skipped title is not taken as a header row, so the headers come from the second
        // line.
        assertArrayEquals(new String[] { "account", "instrument", "qty" }, file.getColumnHeaders());
        assertEquals(2, file.getNumDataRows());
        assertArrayEquals(new String[] { "ACC-01", "XS0001", "1200" }, file.getDataRow(0));
    }

    @Test
    void noHeaderAndWhitespaceSeparator() throws Exception {
        // With default parameters there is no header: validate is false and both lines are data
        // rows.
        ParsedFile plain = ParsedFile.getInstance("1,2\n3,4\n", new ParsedFileParameters());
        assertFalse(plain.validate());
        assertEquals(0, plain.getNumHeaderRows());
        assertArrayEquals(new String[] { "3", "4" }, plain.getDataRow(1));

        // The constructor takes the separator, then the comment character.
        ParsedFileParameters params = new ParsedFileParameters(' ', '#');
        params.setHeaderRowsQty(1);
        // A space separator merges runs of spaces and tabs, so "1 \t 2.5" gives two fields and the
        // "#c" line is skipped.
        ParsedFile spaced = ParsedFile.getInstance("id   price\n#c\n1 \t 2.5\n", params);
        assertEquals(2, spaced.getNumDataColumns());
        assertArrayEquals(new Double[] { 2.5 }, spaced.getDataColumnAsDouble(1));
        assertEquals(Arrays.asList("id", "price"), Arrays.asList(spaced.getColumnHeaders()));
    }

    @Test
    void inputWithoutRowsIsRejected() {
        // Input with only comment and blank lines is rejected as zero length.
        IOException e = assertThrows(IOException.class, () -> ParsedFile.getInstance("# only a comment\n\n", rows(1)));
        assertTrue(e.getMessage().contains("file contents length is zero"), e.getMessage());
    }

    @Test
    void parametersAllowOneHeaderMode() {
        // The header modes exclude one another: once a row count is set, a prefix or the
        // blank-line mode throws IllegalStateException.
        ParsedFileParameters params = new ParsedFileParameters();
        params.setHeaderRowsQty(1);
        assertThrows(IllegalStateException.class, () -> params.setHeaderPrefix("@"));
        assertThrows(IllegalStateException.class, () -> params.setHeaderSeparatedByBlankLine(true));

        ParsedFileParameters prefixed = new ParsedFileParameters();
        // The prefix may not equal the comment character, and once a prefix is set the comment
        // character may not take its value either.
        assertThrows(IllegalArgumentException.class, () -> prefixed.setHeaderPrefix("#"));
        prefixed.setHeaderPrefix("@");
        assertThrows(IllegalArgumentException.class, () -> prefixed.setCommentCharacter('@'));
    }
}
