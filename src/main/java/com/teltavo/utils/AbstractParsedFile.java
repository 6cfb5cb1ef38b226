package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * Provides column based access to the fields of an import file. Understands both tagged and tabular
 * files. Understands the ability to have multiple header rows. Provides access to headers via column
 * index (0-based).
 * 
 */
public abstract class AbstractParsedFile implements IParsedFile
{
    /**
     * Returned by getFilename while no name is set, so error messages show this marker instead of
     * "null" for the file.
     */
    public static final String UNSET_FILENAME = "__UNSET__";

    public static final char WHITE_SPACE_DELIMITER = ' ';

    public static final char DEFAULT_QUOTE_CHARACTER = '\"';

    /**
     * Well known key used by derived classes to identify headers that should be indexed to the "normal" columns
     * for the file.
     */
    protected final static String DEFAULT_COLUMN_HEADER_KEY = "Columns";

    /**
     * NumberFormat instances are not thread-safe, so each thread gets its own. getInstance uses
     * the JVM's default locale. Where the decimal separator is a comma, "1,5" parses as 1.5. In an
     * English locale the comma groups digits and "1,5" reads as 15.
     */
    private static final ThreadLocal<NumberFormat> NUMBER_FORMATTER = new ThreadLocal<NumberFormat>()
    {
        @Override
        protected NumberFormat initialValue()
        {
            return NumberFormat.getInstance();
        }
    };

    protected final Reader input;


    /**
     * Indicates the number of header rows present.
     */
    protected int numHeaderRows;

    /**
     * Indicates the number of data columns present.
     */
    protected int numDataColumns;

    /**
     * Indicates the number of header columns present.
     */
    protected int numHeaderColumns;

    /**
     * Indicates if the first field in the row contains the "identifier" or "key".
     */
    protected final boolean useFirstFieldInHeaderAsKey;

    /**
     * True only when built with a header prefix. In that mode getColumnHeaders() reads the
     * "Columns" key rather than the numbered header rows.
     */
    protected final boolean headerPrefixSpecified;
    protected final String headerPrefix;

    protected final char sep;

    protected final int linesToSkip;

    protected final Character comment;

    protected String filename;

    /**
     * Indicates the number of "virtual" header rows that were added to the data set.
     */
    protected int numInjectedHeaderRows;

    /**
     * Key is the Header name, value is the value.
     */
    private final Map<String, String> fileHeaders = Maps.newLinkedHashMap();

    /**
     * Stores the header name and column headers for each column.
     */
    private final Map<String, String[]> columnHeaders = Maps.newLinkedHashMap();

    /**
     * Tabular mode: the caller states how many header rows there are. headerRowsQty is unboxed
     * here, so null throws NullPointerException.
     */
    protected AbstractParsedFile(Reader input,
                                 char sep,
                                 Character commentChar,
                                 int linesToSkip,
                                 Integer headerRowsQty,
                                 boolean useFirstFieldInHeaderAsKey)
    {
        this.headerPrefixSpecified = false;
        this.headerPrefix = null;
        this.useFirstFieldInHeaderAsKey = useFirstFieldInHeaderAsKey;
        this.sep = sep;
        this.linesToSkip = linesToSkip;
        this.comment = commentChar;

        this.numHeaderRows = headerRowsQty;
        this.input = input;
    }

    /**
     * Prefix mode: header lines are recognised by headerPrefix rather than counted in advance, and
     * the first field is never used as a key.
     */
    protected AbstractParsedFile(Reader input,
                                 char sep,
                                 Character commentChar,
                                 int linesToSkip,
                                 String headerPrefix)
    {
        this.headerPrefixSpecified = true;
        this.headerPrefix = headerPrefix;
        this.useFirstFieldInHeaderAsKey = false;
        this.sep = sep;
        this.linesToSkip = linesToSkip;
        this.comment = commentChar;

        // -1 marks the header row count as not supplied. getNumHeaderRows returns -1 unless the
        // field is later assigned.
        this.numHeaderRows = -1;
        this.input = input;
    }

    /**
     * A null file counts as invalid instead of throwing.
     */
    public static boolean validate(AbstractParsedFile pf)
    {
        if (pf == null)
        {
            return false;
        }
        return pf.validate();
    }

    public abstract boolean validate();

    public abstract int getNumDataColumns() throws IOException;

    /**
     * Returns the index of the column <i>colName</i> among the column headers stored under <i>recordType</i>.
     * When {@link #useFirstFieldInHeaderAsKey} is <code>true</code> the index is shifted by one to account for
     * the key column.
     * 
     * @param recordType Key of the column headers to search in.
     * @param colName Name of the column to search for. The comparison is case-sensitive.
     * @return the index of <i>colName</i>, or -1 if not found.
     */
    public final int findColumn(String recordType, String colName)
    {
        // Stays -1 when recordType is unknown or colName is absent. Once a header array exists,
        // colName must be non-null.
        int result = -1;

        String[] columnNames = columnHeaders.get(recordType);
        if (columnNames != null)
        {
            for (int i = 0; i < columnNames.length; i++)
            {
                if (colName.equals(columnNames[i]))
                {
                    result = i;
                    break;
                }
            }
        }

        // The shift skips the key field, and a miss stays -1 in either mode. Example: headers
        // ["A","B"] with colName "B" give 1, or 2 in key mode. "C" gives -1.
        if (useFirstFieldInHeaderAsKey && result != -1)
        {
            result++;
        }

        return result;
    }

    /**
     * Returns an array containing the column headers for the specified header row. May be <code>null</code> if
     * no column headers were found.
     */
    public String[] getColumnHeaders(String headerName)
    {
        return columnHeaders.get(headerName);
    }

    /**
     * Returns the column headers stored under the "Columns" key when a header prefix was specified, otherwise
     * the column headers of all header rows joined together.
     * 
     * @return The column headers.
     */
    public final String[] getColumnHeaders()
    {
        // Rejected in key mode, as the check message states, because this method reads only the
        // "Columns" keys.
        Preconditions.checkState(!useFirstFieldInHeaderAsKey,
                                 "Cannot invoke getColumnHeaders when using "
                                         + "firstFieldInHeaderAsKey (getColumnHeaders relies on \""
                                         + DEFAULT_COLUMN_HEADER_KEY + "\" header key)");
        if (headerPrefixSpecified)
        {
            return columnHeaders.get(DEFAULT_COLUMN_HEADER_KEY);
        }
        // Rows are concatenated in row order, and a row with no stored entry is skipped. Example:
        // "Columns_0" = [a, b] and "Columns_1" = [c] give [a, b, c].
        List<String> result = new ArrayList<String>(numHeaderRows);
        for (int i = 0; i < numHeaderRows; i++)
        {
            String[] columnHeader = getColumnHeaders(i);
            if (columnHeader != null)
            {
                result.addAll(Arrays.asList(columnHeader));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns an array of column names for the provided <i>rowNum</i>.
     * 
     * @param rowNum The zero based header row to get columns for.
     * @return An array of column names for the provided <i>rowNum</i> or <code>null</code> if no header
     *         columns were found for the specified header row.
     */
    public final String[] getColumnHeaders(Integer rowNum)
    {
        Preconditions.checkState(!useFirstFieldInHeaderAsKey,
                                 "Cannot invoke getColumns(int col) when "
                                         + "using firstFieldInHeaderAsKey.");
        // Row keys are "Columns_" plus the zero-based row number, e.g. "Columns_0", "Columns_1".
        return columnHeaders.get(DEFAULT_COLUMN_HEADER_KEY + "_" + rowNum);
    }

    /**
     * Returns an unmodifiable view of the column header names.
     */
    public final Set<String> getColumnHeaderNames()
    {
        return Collections.unmodifiableSet(columnHeaders.keySet());
    }

    /**
     * Parses input given as a string to a Double. A <code>null</code> <i>value</i> yields <code>null</code>. If
     * <i>value</i> cannot be parsed and <i>allowNulls</i> is <code>false</code>, then
     * <code>ParserException</code> is thrown.
     * 
     * @param value the number to parse
     * @param allowNulls <code>true</code> if we can propagate null, <code>false</code> if nulls are not allowed
     *            and <code>ParserException</code> will be thrown.
     * @param colNum the column number of <i>value</i> (used for logging, tracing and exception purposes)
     * @param originalLineNum index of the line from which <i>value</i> is parsed - used for error reporting
     * @param filename name of the input file used for error reporting
     * @return the parsed value, using the locale of the machine running the process, or <code>null</code>.
     * @throws ParserException If <i>value</i> cannot be parsed and <i>allowNulls</i> is <code>false</code>.
     */
    public static Double getValueAsDouble(String value,
                                          boolean allowNulls,
                                          int colNum,
                                          int originalLineNum,
                                          String filename) throws ParserException
    {
        Double doubleValue = null;
        if (value != null)
        {
            try
            {
                // Lower-case "e" is upper-cased because the formatter recognises "E" as the
                // exponent marker: "1.5e3" becomes "1.5E3" and parses as 1500. parse reads the
                // longest valid prefix and ignores the rest, so "12abc" yields 12.0 rather than an
                // error.
                doubleValue = (NUMBER_FORMATTER.get().parse(value.replaceAll("e",
                                                                             "E"))).doubleValue();
            }
            catch (ParseException e)
            {
                // With allowNulls true, a value that does not parse is returned as null, the same
                // as a null input.
                if (!allowNulls)
                {
                    throw new ParserException(getParserExceptionMessage(colNum,
                                                                        originalLineNum,
                                                                        value,
                                                                        Double.class.getName(),
                                                                        filename),
                                              e);
                }
            }
            catch (NullPointerException e)
            {
                if (!allowNulls)
                {
                    throw new ParserException(getParserExceptionMessage(colNum,
                                                                        originalLineNum,
                                                                        value,
                                                                        Double.class.getName(),
                                                                        filename),
                                              e);
                }
            }
        }
        return doubleValue;
    }

    /**
     * Parses input given as a string to a Integer using the {@link NUMBER_FORMATTER}. A <code>null</code>
     * <i>value</i> yields <code>null</code>. If <i>value</i> cannot be parsed and <i>allowNulls</i> is
     * <code>false</code>, then <code>ParserException</code> is thrown.
     * 
     * @param value the number to parse
     * @param allowNulls <code>true</code> if we can propagate null, <code>false</code> if nulls are not allowed
     *            and <code>ParserException</code> will be thrown.
     * @param colNum the column number of <i>value</i> (used for logging, tracing and exception purposes)
     * @param originalLineNum index of the line from which <i>value</i> is parsed - used for error reporting
     * @param filename name of the input file used for error reporting
     * @return the integer value of <i>value</i> using {@link NUMBER_FORMATTER}.
     * @throws ParserException If <i>value</i> cannot be parsed and <i>allowNulls</i> is <code>false</code>.
     */
    public static Integer getValueAsInteger(String value,
                                            boolean allowNulls,
                                            int colNum,
                                            int originalLineNum,
                                            String filename) throws ParserException
    {
        Integer integerValue = null;
        if (value != null)
        {
            try
            {
                // There is no exponent rewrite here, and intValue truncates. "12.7" gives 12, and
                // "1e3" stops at the "e" and gives 1.
                integerValue = NUMBER_FORMATTER.get().parse(value).intValue();
            }
            catch (ParseException e)
            {
                if (!allowNulls)
                {
                    throw new ParserException(getParserExceptionMessage(colNum,
                                                                        originalLineNum,
                                                                        value,
                                                                        Integer.class.getName(),
                                                                        filename),
                                              e);
                }
            }
            catch (NullPointerException e)
            {
                if (!allowNulls)
                {
                    throw new ParserException(getParserExceptionMessage(colNum,
                                                                        originalLineNum,
                                                                        value,
                                                                        Double.class.getName(),
                                                                        filename),
                                              e);
                }
            }
        }
        return integerValue;
    }

    /**
     * Parses input given as a string to a Joda LocalDate, allowing nulls based on the <i>allowNulls</i>
     * attribute.
     * 
     * @param value the date to parse
     * @param allowNulls <code>true</code> if we can propagate null, <code>false</code> if nulls are not allowed
     *            and <code>ParserException</code> will be thrown.
     * @param colNum the column number of <i>value</i> (used for logging, tracing and exception purposes)
     * @param originalLineNum index of the line from which <i>value</i> is parsed - used for error reporting
     * @param filename name of the input file used for error reporting
     * @return the parsed date, or <code>null</code>.
     * @throws ParserException If no date could be obtained from <i>value</i> and <i>allowNulls</i> is
     *             <code>false</code>.
     */
    public static LocalDate getValueAsLocalDate(String value,
                                                boolean allowNulls,
                                                int colNum,
                                                int originalLineNum,
                                                String filename) throws ParserException
    {
        LocalDate dateValue = null;

        if (value != null)
        {
            dateValue = DateHelper.parseAsLocalDate(value);
        }
        // A null input and an unparseable date both reach this point as null, so allowNulls alone
        // decides whether either is an error.
        if ((dateValue == null) && !allowNulls)
        {
            throw new ParserException(getParserExceptionMessage(colNum,
                                                                originalLineNum,
                                                                value,
                                                                LocalDate.class.getName(),
                                                                filename));
        }
        return dateValue;
    }

    /**
     * Returns the number of header rows present in the data set.
     * 
     * @return the number of header rows present in the data set
     */
    public final int getNumHeaderRows()
    {
        return numHeaderRows;
    }

    protected final String baseToString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Filename:\"").append(getFilename()).append("\"").append(" header_rows:")
          .append(getNumHeaderRows());
        return sb.toString();
    }

    /**
     * Trailing blank headers are dropped, but never below numColumns entries. Re-adding a key
     * replaces its array but keeps the key's first position in iteration order.
     */
    protected void addToColumnHeadersValues(String key, String[] values, int numColumns)
    {
        columnHeaders.put(key, removeTrailing(values, numColumns));
    }

    protected void addAllToColumnHeadersValues(Map<String, String[]> headers, int numColumns)
    {

        for (Map.Entry<String, String[]> entry : headers.entrySet())
        {
            addToColumnHeadersValues(entry.getKey(), entry.getValue(), numColumns);
        }
    }

    protected int getColumnHeadersSize()
    {
        return columnHeaders == null ? 0 : columnHeaders.size();
    }

    protected int getFileHeadersSize()
    {
        return fileHeaders == null ? 0 : fileHeaders.size();
    }

    /**
     * A repeated key overwrites the value but keeps its first position in iteration order.
     */
    protected void addToFileHeadersValues(String key, String values)
    {
        fileHeaders.put(key, values);
    }

    protected void addAllToFileHeadersValues(Map<String, String> headers)
    {
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            addToFileHeadersValues(entry.getKey(), entry.getValue());
        }
    }

    public String getFileHeader(String headerName)
    {
        return fileHeaders.get(headerName);
    }

    public Set<String> getFileHeaders()
    {
        return Collections.unmodifiableSet(fileHeaders.keySet());
    }

    /**
     * Returns an array of String with trailing null or empty elements removed.
     * 
     * @param values the String[] to remove the last elements from
     * @param minNumberOfElements The minimum number of elements to leave.
     */
    protected String[] removeTrailing(String[] values, int minNumberOfElements)
    {
        // Works on a copy, so the caller's array is left unchanged.
        List<String> retVal = Lists.newArrayList(values);

        int lastElement = retVal.size() - 1;
        // Only trailing null or empty entries are removed, and interior blanks stay. Example:
        // ["a", "", "b", "", null] with minimum 2 gives ["a", "", "b"]; with minimum 4 it gives
        // ["a", "", "b", ""]. A minimum at or above the length returns a full copy.
        while (lastElement >= 0 &&
               Strings.isNullOrEmpty(retVal.get(lastElement)) &&
               retVal.size() > minNumberOfElements)
        {
            retVal.remove(lastElement--);
        }
        return retVal.toArray(new String[retVal.size()]);

    }

    @Override
    public abstract String toString();

    @Override
    public final String getFilename()
    {
        return filename == null ? UNSET_FILENAME : filename;
    }

    public final void setFilename(String filename)
    {
        this.filename = filename;
    }

    /**
     * Determines whether or not <i>line</i> represents a comment line, meaning that it should be skipped. Is
     * considered a comment line if non-null, has a non-empty first element and it's a <code>comment</code>
     * character.
     * 
     * @return <code>true</code> if the input <i>line</i> is considered a comment line; <code>false</code>
     *         otherwise.
     */
    protected static boolean isCommentLine(String[] line, Character comment)
    {
        if (line != null && line.length >= 1)
        {
            return isCommentLine(line[0], comment);
        }
        return false;
    }

    protected static boolean isCommentLine(String line, Character comment)
    {
        // Only the very first character is compared, so whitespace before the comment character
        // makes it a data line. A null comment character means no line is a comment.
        if (line != null && line.length() >= 1)
        {
            String firstElement = line.substring(0, 1);
            return comment != null &&
                   !Strings.isNullOrEmpty(firstElement) &&
                   firstElement.charAt(0) == comment;
        }
        return false;
    }

    protected static boolean isHeaderPrefixLine(String line, String prefix)
    {
        if (line == null)
        {
            return false;
        }

        // prefix must be non-null, since startsWith(null) throws NullPointerException. The match
        // is case-sensitive and anchored at position 0.
        return line.startsWith(prefix);
    }

    protected static boolean isHeaderPrefixLine(String[] line, String prefix)
    {
        if (line != null && line.length >= 1)
        {
            return isHeaderPrefixLine(line[0], prefix);
        }
        return false;
    }

    /**
     * Returns true if the provided array is null or contains only empty strings.
     */
    protected static boolean isEmptyLine(String[] line)
    {
        if (line == null)
        {
            return true;
        }
        // Only empty strings are removed. A null or whitespace-only field remains, so [null] or ["
        // "] is not an empty line, while an empty array is.
        List<String> cleanList = new ArrayList<String>(Arrays.asList(line));
        cleanList.removeAll(Arrays.asList(""));
        return cleanList.toString().equals("[]");

    }

    /**
     * Trims in place, and every element must be non-null.
     */
    protected static void trimFields(String[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = fields[i].trim();
        }
    }

    protected static String getUndefinedColumnMessage(String colName, String fileName)
    {
        return "No column defined with name: " + colName + " (or column was not parseable for data type) in file:" + fileName + ".";
    }

    /**
     * Return a detailed parser exception message, for detailing a conversion type issue where a the input value
     * could not be interpreted as the specified type.
     * 
     * @param colNum The column of the failure.
     * @param rowNum The row of the failure.
     * @param stringValue The string value of the row.
     * @param type The desired data type.
     * @param fileName The input file containing the failure.
     * @return the message
     */
    protected static String getParserExceptionMessage(int colNum,
                                                      int rowNum,
                                                      String stringValue,
                                                      String type,
                                                      String fileName)
    {
        return "In file '" + fileName + "' line " + rowNum + ", column " + colNum +
               " contained value '" + stringValue + "' that could not be transformed to type '" + type +
               "'. This could indicate a computational or file format issue.";
    }

    /**
     * Pairs the split fields with their original line number. toString renders 7 and [a, b] as "7:
     * a|b".
     */
    static final class LineData
    {

        String[] data;
        int originalLineNumber;

        public LineData(String[] lineData, int originalLineNumber)
        {
            data = lineData;
            this.originalLineNumber = originalLineNumber;
        }

        @Override
        public String toString()
        {
            return originalLineNumber + ": " + StringUtils.join(data, "|");
        }
    }
}
