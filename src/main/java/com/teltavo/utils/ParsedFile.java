package com.teltavo.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * <p>
 * This utility is intended to support the parsing of delimited values stored in text files. This parser can also
 * handle headers that have the recordType in the first column.
 * </p>
 */
public final class ParsedFile extends AbstractParsedFile {
   private static final Logger      LOG            = Logger.getLogger(ParsedFile.class);

   /**
    * This initializer runs after the superclass constructor returns and before either constructor
    * body. It therefore sees the input, separator, skip count and comment character stored there.
    * An IOException it throws, including the one for input with no usable rows, leaves through the
    * constructor.
    */
   private final List<LineData>     fileContents   = establishFileContents(input);
   /**
    * Declared after fileContents so that it reads the list already built; placed before it, the
    * initializer would dereference a null list.
    */
   private final int                numFileRows    = fileContents.size();
   private final int                numDataRows;

   /**
    * Constructs a <code>ParsedFile</code> object.
    *
    * @param input - reader containing the delimited file contents to be parsed.
    * @param sep - delimiter that separates each value.
    * @param commentChar - character used to identify comments
    * @param linesToSkip - number of lines at the top of the file to skip when parsing
    * @param numHeaderRows - number of header rows in the file
    * @param useFirstFieldInHeaderAsKey - indicates if text in the first field of a header row should be used in place
    *           of "Columns_" as the column header key
    * @throws IOException exception
    */

   private ParsedFile(Reader input, char sep, Character commentChar, int linesToSkip, Integer numHeaderRows, boolean useFirstFieldInHeaderAsKey) throws IOException {
      super(input, sep, commentChar, linesToSkip, numHeaderRows, useFirstFieldInHeaderAsKey);

      // Reads the field set by the superclass constructor, not the parameter of the same name. The
      // loops below use the parameter, which must be non-null.
      numDataRows = numFileRows - this.numHeaderRows;
      this.numDataColumns = establishNumDataColumns();
      this.numHeaderColumns = establishNumHeaderColumns();

      if (useFirstFieldInHeaderAsKey) {
         for (int i = 0; i < numHeaderRows.intValue(); i++) {
            String[] fields = getTrimmedFields(i);
            // The first field becomes the header key and the rest become column names, one fewer
            // than the header width. Example: "TRADE,id,price" with 3 header columns stores ["id",
            // "price"] under "TRADE" with a width of 2.
            addToColumnHeadersValues(fields[0], Arrays.copyOfRange(fields, 1, fields.length), numHeaderColumns - 1);
         }
      } else if (numHeaderRows.intValue() > 0) {
         LOG.debug("Parsing header rows (" + numHeaderRows + ") using DEFAULT_COLUMN_HEADER_KEY \"Columns_"
            + ".\" Use parameter useFirstFieldInHeaderAsKey for non default header column names.");

         for (int i = 0; i < numHeaderRows.intValue(); i++) {
            String[] fields = getTrimmedFields(i);
            // Keys are numbered per header row, "Columns_0", "Columns_1" and so on, and all fields
            // including the first are kept as names.
            addToColumnHeadersValues(DEFAULT_COLUMN_HEADER_KEY + "_" + i, fields, numHeaderColumns);
         }
      }
   }

   /**
    * Builds a file whose header rows are recognised by a leading prefix rather than a fixed count;
    * the header row count is derived from the headers found.
    */
   private ParsedFile(Reader input, char sep, Character commentChar, int linesToSkip, String headerPrefix) throws IOException {
      super(input, sep, commentChar, linesToSkip, headerPrefix);

      this.numHeaderColumns = establishNumHeaderColumns();

      Pair<Map<String, String>, Map<String, String[]>> fileAndColumnHeaders = establishFileAndColumnHeadersUsingPrefix(headerPrefix);
      addAllToFileHeadersValues(fileAndColumnHeaders.getLeft());
      addAllToColumnHeadersValues(fileAndColumnHeaders.getRight(), numHeaderColumns);

      // Counts one header line per map entry, which holds while file header keys and record types
      // are distinct within the header block.
      this.numHeaderRows = getFileHeadersSize() + getColumnHeadersSize();
      this.numDataRows = numFileRows - numHeaderRows;
      // Must follow the assignment of numHeaderRows, since the data column count is read from the
      // row at that index.
      this.numDataColumns = establishNumDataColumns();
   }

   /**
    * Specialized factory method for creating instances of the <code>ParsedFile</code>.
    * 
    * @param input - reader containing the delimited file contents to be parsed.
    * @param params - parameter object containing all of the parsing parameters.
    * @return instance of ParsedFile; caller must validate to ensure sure that requirements were met before attempting to
    *         extract data.
    * @throws IOException exception
    */
   public static ParsedFile getInstance( Reader input, ParsedFileParameters params) throws IOException {
      char separator = params.getSep();

      ParsedFile pf = null;
      String trimmedInput = StringUtils.EMPTY;
      // Declaring input as a resource closes the caller's reader when this block ends, even though
      // the read goes through input directly. The whole content is then held in memory as one
      // string.
      try (Reader myInput = input) {
         // An unset separator fails here, before any input is read.
         Preconditions.checkArgument( '\0' != separator, "Separator character must be defined.");
         String inputFile = IOUtils.toString(input);
         // Remove trailing whitespace, including line feeds
         trimmedInput = inputFile.replaceAll( "\\s+$", StringUtils.EMPTY);
      }
      // The parameters are checked in a fixed order: a header prefix wins over an explicit header
      // row count, which wins over blank-line detection. With none of them the file has zero
      // header rows.
      if( params.getHeaderPrefix() != null) {
         LOG.debug("Creating ParsedFile using headerPrefix path");
         // getLinesToSkip is unboxed in every path, so it must be non-null.
         pf = new ParsedFile(new StringReader(trimmedInput), separator, params.getCommentCharacter(), params.getLinesToSkip()
            .intValue(), params.getHeaderPrefix());
      } else if( params.getHeaderRowsQty() != null) {
         LOG.debug("Creating ParsedFile using headerRowsQty path");
         pf = new ParsedFile(new StringReader(trimmedInput), separator, params.getCommentCharacter(), params.getLinesToSkip()
            .intValue(), params.getHeaderRowsQty(), params.isUseFirstFieldInHeaderAsRecordType().booleanValue());
      } else if( params.isHeaderSeparatedByBlankLine()) {
         LOG.debug("Creating ParsedFile using headerSeparatedByBlankLine path (which in turn uses headerRowsQty path after pre-parsing)");
         // Locating each occurrence of a line containing just spaces and separators
         String allLinesContainingJustSpacesAndSeparators = "\n[\\s" + separator + "]*\n";
         // Because \s also matches '\n', a run of several blank lines is consumed as one match,
         // and lines made only of spaces and separators count as blank. Every such line in the
         // input is removed, not only the first; "H\n\nD1\n\nD2" splits into ["H", "D1", "D2"].
         // The separator is inserted into the character class as is.
         String[] parts = trimmedInput.split(allLinesContainingJustSpacesAndSeparators, 0);
         // Only text before the first blank line forms the header. When the input has no blank
         // line at all, every line counts as header and no data rows remain, so validate() returns
         // false.
         String[] header = parts[0].split("\n");
         // Count number of commented rows in localized header, past the lines to skip
         int linesToSkip = params.getLinesToSkip().intValue();
         int headerRowCommentCount = 0;
         for (int i = linesToSkip; i < header.length; i++) {
            String h = header[i];
            if (h != null && h.length() > 0 && params.getCommentCharacter() != null && h.charAt(0) == params.getCommentCharacter().charValue()) {
               headerRowCommentCount++;
            }
         }
         // Fix header so that comment annotation is not included in final count
         String newBuffer = StringUtils.join(parts, "\n");
         // Example: "#note\nA,B\nX,Y" before the first blank line gives 3 lines and 1 comment, so
         // 2 header rows, matching the rows the parser keeps. Skipped lines are not header rows.
         int headerLength = Math.max(0, header.length - linesToSkip) - headerRowCommentCount;
         // The rejoined text no longer holds the blank lines, so original line numbers reported
         // later for this path count lines of the rejoined text, not of the input.
         // isUseFirstFieldInHeaderAsRecordType must be non-null.
         pf = new ParsedFile(new StringReader(newBuffer), separator, params.getCommentCharacter(), params.getLinesToSkip()
            .intValue(), Integer.valueOf(headerLength), params.isUseFirstFieldInHeaderAsRecordType().booleanValue());
      } else {
         LOG.debug("Creating ParsedFile using zero header rows, because neither headerPrefix, nor headerRowsQty present (no header)");
         pf = new ParsedFile(new StringReader(trimmedInput), separator, params.getCommentCharacter(), params.getLinesToSkip()
            .intValue(), Integer.valueOf(0), false);
      }
      return pf;
   }

   public static ParsedFile getInstance( File input, ParsedFileParameters params) throws IOException {
      // Input files are always decoded as UTF-8. The stream is closed by the Reader overload once
      // its content has been read.
      Reader reader = new InputStreamReader( new FileInputStream( input), StandardCharsets.UTF_8);      
      ParsedFile pf = getInstance(reader, params);
      // The file name is assigned only after parsing finishes, so messages built during
      // construction, such as the unlabeled header error, cannot include it.
      pf.filename = input.getName();
      return pf;
   }

   public static ParsedFile getInstance( String input, ParsedFileParameters params) throws IOException {
      return getInstance( new StringReader( input), params);
   }

   /**
    * Check that the file has at least one header row and at least one data row.
    *
    * @return boolean indicating whether the file is in a basic format for parsing data values.
    */
   @Override
   public boolean validate() {
      boolean result = false;

      // A file without header rows never validates, so files built through the zero-header path
      // report false even when they hold data.
      if (getNumFileRows() > 0 && getNumHeaderRows() > 0 && getNumDataRows() > 0) {
         result = true;
      }

      return result;
   }

   // The Methods for Operating on the Parsed File

   /**
    * Returns all of the values in a row as an array of strings.
    *
    * @param rowNum - row number such that 0 returns the first parsed row of the file (header rows included), 1 - the
    *           second row, etc.
    * @return String[] - array of strings
    */
   public String[] getRow(int rowNum) {
      // Returns the stored array itself rather than a copy, trimmed in place, so changes by the
      // caller alter later reads of the same row.
      String[] row = fileContents.get(rowNum).data;
      AbstractParsedFile.trimFields(row);
      return row;
   }

   public Integer getRowOriginalLineNumber( int rowNum) {
      // The stored number differs by parser. The delimited reader counts records from one,
      // starting after the skipped lines. The whitespace reader counts physical lines from zero,
      // including the skipped ones.
      return fileContents.get( rowNum).originalLineNumber - numInjectedHeaderRows;
   }

   public Integer getDataRowOriginalLineNumber( int dataRowNum) {
      // Data row 0 maps to file row numHeaderRows, the first row after the header block.
      return getRowOriginalLineNumber( dataRowNum + numHeaderRows);
   }

   public String getRowAsCsv(int rowNum) {
      String[] row = fileContents.get(rowNum).data;
      AbstractParsedFile.trimFields(row);
      // Fields are joined without quoting, so a field that contains the separator cannot be told
      // apart from two fields in the result.
      return StringUtils.join(row, sep);
   }

   /**
    * Returns a row of the data portion (data = non-header) of the file as an array of strings. Row 0 is the first line of data.
    *
    * @param rowNum - index of row to return.
    * @return String[] - array of strings.
    */
   public String[] getDataRow(int rowNum) {
      // Same shared, trimmed-in-place array as getRow, with rowNum offset past the header rows.
      String[] row = fileContents.get(rowNum + numHeaderRows).data;
      AbstractParsedFile.trimFields(row);
      return row;
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single string array. Rows whose first
    * field is "#EOF" yield null for every column other than column 0, and rows that are too short to contain the column
    * yield null as well.
    *
    * @param colNum - index of column to return
    * @return String[] - array of strings.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public String[] getDataColumn(int colNum) throws ParserException {
      String[] col = new String[numDataRows];
      for (int i = 0; i < numDataRows; i++) {
         // Rows shorter than colNum + 1 fields, and rows with no fields at all, fall to the
         // handler below and yield null instead of failing the whole column. A negative colNum
         // gives null for every row.
         try {
            AbstractParsedFile.LineData fullString = fileContents.get(i + numHeaderRows);
            String firstColumn = fullString.data[0].trim();
            // A row whose first field is "#EOF" gives null in every other column, but column 0
            // still returns the marker itself.
            if ("#EOF".equals(firstColumn) && colNum != 0) {
               col[i] = null;
            } else {
               col[i] = fullString.data[colNum].trim();
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            LOG.warn("Column data index out of bounds (data not present for column " + colNum + " on line "
               + getDataRowOriginalLineNumber(i) + ") in file:" + getFilename() + " (null value will be used).");
            col[i] = null;
         }
      }
      return col;
   }

   /**
    * Identifies all values that match the specified regular expression, and replaces them with the default value. This
    * method uses getDataColumn( colNum) to return a String[] from which to identify values.
    *
    * @param colNum - column number
    * @param regex - regular expression
    * @param defaultValue - default substitution value
    * @return contents of the requested column, with matching values replaced with the defaultValue.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public String[] getDataColumn( int colNum, String regex, String defaultValue) throws ParserException {
      String[] col = getDataColumn(colNum);
      Pattern pattern = Pattern.compile(regex);
      for (int i = 0; i < col.length; i++) {
         String value = col[i];
         // matches() requires the whole value to match, and nulls are left as null. Example: regex
         // "N/A" with default "0" turns "N/A" into "0" but leaves "N/A x" unchanged.
         if (null != value && pattern.matcher( value).matches()) {
            col[i] = defaultValue;
         }
      }
      return col;
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a Double[]; null values are not
    * allowed. This method uses getDataColumn( colNum) to return a String[] from which to identify values.
    *
    * @param colNum - column number
    * @return Double[] - column converted to doubles
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Double[] getDataColumnAsDouble(int colNum) throws ParserException {
      return getDataColumnAsDouble( colNum, false);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a Double[]. This method uses
    * getDataColumn( colNum) to return a String[] from which to identify values.
    *
    * @param colNum - column number
    * @param allowNulls - flag indicating if nulls are acceptable else throws exception
    * @return Double[] - column converted to doubles
    * @throws ParserException if unable to convert value to Double.
    */
   public Double[] getDataColumnAsDouble(int colNum, boolean allowNulls) throws ParserException {
      String[] col = getDataColumn(colNum);
      Double[] colTyped = new Double[col.length];
      for (int i = 0; i < col.length; i++) {
         String value = col[i];
         // Converts the data index back to a file row index, so conversion errors cite the
         // original line.
         int originalLineNumber = getRowOriginalLineNumber( i + numHeaderRows);
         colTyped[i] = getValueAsDouble( value, allowNulls, colNum, originalLineNumber, getFilename());
      }
      return colTyped;
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as an Integer[]; null values are not
    * allowed. This method uses getDataColumn( colNum) to return a String[] from which to identify values.
    *
    * @param colNum - column number
    * @return Integer[] - column converted to integers
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Integer[] getDataColumnAsInteger(int colNum) throws ParserException {
      return getDataColumnAsInteger( colNum, false);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as an Integer[]. This method uses
    * getDataColumn( colNum) to return a String[] from which to identify values.
    *
    * @param colNum - column number
    * @param allowNulls - flag indicating if nulls are acceptable else throw exception
    * @return Integer[] - column converted to integers
    * @throws ParserException if unable to convert value to Integer.
    */
   public Integer[] getDataColumnAsInteger(int colNum, boolean allowNulls) throws ParserException {
      String[] col = getDataColumn(colNum);
      Integer[] colTyped = new Integer[col.length];
      for (int i = 0; i < col.length; i++) {
         String value = col[i];
         int originalLineNumber = getRowOriginalLineNumber( i + numHeaderRows);
         colTyped[i] = getValueAsInteger( value, allowNulls, colNum, originalLineNumber, getFilename());
      }
      return colTyped;
   }

   /**
    * Parses a specified column of values in a standard way.
    *
    * @param colNum - index of column.
    * @return LocalDate[] - column of data converted to org.joda.time.LocalDate objects
    * @throws ParserException if an exception such as file format exception is thrown.
    */
   public LocalDate[] getDataColumnAsDate(int colNum) throws ParserException {
      return getDataColumnAsDate( colNum, false);
   }

   /**
    * Parses a specified column of values in a standard way.
    *
    * @param colNum - index of column.
    * @param allowNulls - flag indicating if nulls are acceptable else throw exception
    * @return LocalDate[] - column of data converted to org.joda.time.LocalDate objects
    * @throws ParserException if an exception such as file format exception is thrown.
    */
   public LocalDate[] getDataColumnAsDate(int colNum, boolean allowNulls) throws ParserException {
      String[] col = getDataColumn(colNum);
      LocalDate[] colTyped = new LocalDate[col.length];
      for (int i = 0; i < col.length; i++) {
         String value = col[i];
         int originalLineNumber = getRowOriginalLineNumber( i + numHeaderRows);
         colTyped[i] = getValueAsLocalDate( value, allowNulls, colNum, originalLineNumber, getFilename());
      }
      return colTyped;
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a Boolean[]; a value is true when it
    * is non-empty.
    *
    * @param colNum - column <em>number</em>
    * @return Boolean[] - array of Boolean objects
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Boolean[] getDataColumnAsBoolean( int colNum) throws ParserException {
      String[] col = getDataColumn( colNum);
      Boolean[] colTyped = new Boolean[col.length];
      for (int i = 0; i < col.length; i++) {
         String value = col[i];
         // Any non-empty text is true, including "false" or "0"; only null and empty values are
         // false.
         colTyped[i] = value != null && value.length() != 0;
      }
      return colTyped;
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a set of string values .
    * This is useful for applications in which one is checking for the existence of set members.
    *
    * @param colNum - column <em>number</em>
    * @return Set&lt;String&gt; - set of strings
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Set<String> getDataColumnAsSet( int colNum) throws ParserException {
      String[] column = getDataColumn( colNum);
      // Duplicates collapse and row order is lost. A null from a short or "#EOF" row becomes a
      // member of the set.
      return new HashSet<>( Arrays.asList( column));
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single string array, looking the
    * column up by name under the "Columns" header key.
    *
    * @param colName - column <em>name</em>
    * @return String[] - array of data.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public String[] getDataColumn(String colName) throws ParserException {
      // Lookups without a record type search under the "Columns" key, where the prefix path stores
      // its unlabeled column header row. Failures inside findColumn are not rewrapped, because the
      // call sits outside the try.
      int colNum = findColumn( DEFAULT_COLUMN_HEADER_KEY, colName);
      try {
         return getDataColumn( colNum);
      } catch (ParserException e) {
         throw new ParserException( getUndefinedColumnMessage( colName, getFilename()), e);
      }
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single string array, looking the
    * column up by record type and column name.
    *
    * @param recordType - record type
    * @param colName - column <em>name</em>
    * @return String[] - array of data.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public String[] getDataColumn(String recordType, String colName) throws ParserException {
      int colNum = findColumn( recordType, colName);
      return getDataColumn( colNum);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single string array, looking the
    * column up by record type and column name, with values matching the regular expression replaced.
    *
    * @param recordType - record type identifier
    * @param colName - column name
    * @param regex - regular expression
    * @param defaultValue - default substitution value
    * @return String[] - contents of the requested column, with matching values replaced with the defaultValue.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public String[] getDataColumn(String recordType, String colName, String regex, String defaultValue) throws ParserException {
      int colNum = findColumn( recordType, colName);
      return getDataColumn( colNum, regex, defaultValue);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single double array.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>
    * @return Double[] - column of data converted to double objects.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Double[] getDataColumnAsDouble(String recordType, String colName) throws ParserException {
      return getDataColumnAsDouble( recordType, colName, false);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single double array.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>
    * @param allowNulls - flag indicating if nulls are acceptable else throws exception
    * @return Double[] - column of data converted to double objects.
    * @throws ParserException if an exception such as a file format exception is thrown or if null values found.
    */
   public Double[] getDataColumnAsDouble( String recordType, String colName, boolean allowNulls) throws ParserException {
      int colNum = findColumn( recordType, colName);
      try {
         return getDataColumnAsDouble( colNum, allowNulls);
      } catch (ParserException e) {
         throw new ParserException( getUndefinedColumnMessage( colName, getFilename()), e);
      }
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single double array, looking the
    * column up under the "Columns" header key.
    *
    * @param colName - column <em>name</em>
    * @return Double[] - column of data converted to double objects.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Double[] getDataColumnAsDouble( String colName) throws ParserException {
      return getDataColumnAsDouble( DEFAULT_COLUMN_HEADER_KEY, colName, false);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single double array, looking the
    * column up under the "Columns" header key.
    *
    * @param colName - column <em>name</em>
    * @param allowNulls - flag indicating if nulls are acceptable else throws exception
    * @return Double[] - column of data converted to double objects.
    * @throws ParserException if an exception such as a file format exception is thrown or if null values found.
    */
   public Double[] getDataColumnAsDouble(String colName, boolean allowNulls) throws ParserException {
      return getDataColumnAsDouble( DEFAULT_COLUMN_HEADER_KEY, colName, allowNulls);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single integer array.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>.
    * @return Integer[] - column of data converted to integer objects.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Integer[] getDataColumnAsInteger( String recordType, String colName) throws ParserException {
      int colNum = findColumn( recordType, colName);
      return getDataColumnAsInteger( colNum);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single Date array, looking the
    * column up under the "Columns" header key.
    *
    * @param colName - column <em>name</em>.
    * @return LocalDate[] - column of data converted to LocalDate objects.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public LocalDate[] getDataColumnAsDate( String colName) throws ParserException {
      return getDataColumnAsDate( DEFAULT_COLUMN_HEADER_KEY, colName, false);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single Date array.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>.
    * @param allowNulls - flag indicating if nulls are acceptable else throws exception
    * @return LocalDate[] - column of data converted to Date objects.
    * @throws ParserException if an exception such as a file format exception is thrown or if null values found.
    */
   public LocalDate[] getDataColumnAsDate( String recordType, String colName, boolean allowNulls) throws ParserException {
      int colNum = findColumn( recordType, colName);
      try {
         return getDataColumnAsDate( colNum, allowNulls);
      } catch (ParserException e) {
         throw new ParserException( getUndefinedColumnMessage( colName, getFilename()), e);
      }
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single Date array.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>.
    * @return LocalDate[] - column of data converted to Date objects.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public LocalDate[] getDataColumnAsDate( String recordType, String colName) throws ParserException {
      return getDataColumnAsDate( recordType, colName, false);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a single Date array, looking the
    * column up under the "Columns" header key.
    *
    * @param colName - column <em>name</em>.
    * @param allowNulls - flag indicating if nulls are acceptable else throws exception
    * @return LocalDate[] - column of data converted to Date objects.
    * @throws ParserException if an exception such as a file format exception is thrown or if null values found.
    */
   public LocalDate[] getDataColumnAsDate( String colName, boolean allowNulls) throws ParserException {
      return getDataColumnAsDate( DEFAULT_COLUMN_HEADER_KEY, colName, allowNulls);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a Boolean array.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>.
    * @return Boolean[] - array of Booleans.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Boolean[] getDataColumnAsBoolean( String recordType, String colName) throws ParserException {
      int colNum = findColumn( recordType, colName);
      return getDataColumnAsBoolean( colNum);
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a set of string values . This is useful
    * for applications in which one is checking for the existence of set members.
    *
    * @param colName - column <em>name</em>.
    * @return Set&lt;String&gt; - set of strings.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Set<String> getDataColumnAsSet( String colName) throws ParserException {
      int colNum = findColumn( DEFAULT_COLUMN_HEADER_KEY, colName);
      try {
         return getDataColumnAsSet( colNum);
      } catch (ParserException e) {
         throw new ParserException( getUndefinedColumnMessage( colName, getFilename()), e);
      }
   }

   /**
    * Returns a single column of the data portion (data = non-header) of the file as a set of string values . This is useful
    * for applications in which one is checking for the existence of set members.
    *
    * @param recordType - record type.
    * @param colName - column <em>name</em>.
    * @return Set&lt;String&gt; - set of strings.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public Set<String> getDataColumnAsSet( String recordType, String colName) throws ParserException {
      int colNum = findColumn( recordType, colName);
      return getDataColumnAsSet( colNum);
   }

   /**
    * Returns indices of values in the column that do NOT match the regular expression.
    *
    * @param colNum - column index
    * @param regex - regular expression by which to validate the data values.
    * @return List&lt;Integer&gt; - indices of items that do not match the pattern; the indices are reported in the same order
    *         that they occur in the file.
    * @throws ParserException if an exception such as a file format exception is thrown.
    */
   public List<Integer> validateColumn(int colNum, String regex) throws ParserException {
      String[] fields = getDataColumn(colNum);
      Pattern pattern = Pattern.compile(regex);
      List<Integer> result = new ArrayList<>(fields.length);
      for (int i = 0; i < fields.length; i++) {
         String field = fields[i];
         // A null value always counts as a mismatch. The indexes are zero-based data row
         // positions.
         if (field == null || !pattern.matcher(field).matches()) {
            result.add(Integer.valueOf(i));
         }
      }
      return result;
   }

   public List<Integer> findIrregularRows() {
      List<Integer> badRows = new ArrayList<>();
      // The first data row sets the expected width, and reported positions are one-based, unlike
      // the zero-based indexes from validateColumn. With no data rows this call fails with an
      // index error.
      int expectedCols = getDataRow(0).length;
      for (int i = 0; i < numDataRows; i++) {
         if (getDataRow(i).length != expectedCols) {
            badRows.add(Integer.valueOf(i + 1));
         }
      }
      return badRows;
   }

   // MISC GETTERS

   public int getNumFileRows() {
      return numFileRows;
   }

   public int getNumDataRows() {
      return numDataRows;
   }

   // OBJECT METHODS

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append( super.baseToString()).append(" total_rows:")
         .append( getNumFileRows()).append(" data_rows:")
         .append( getNumDataRows());
      return sb.toString();
   }

   /*
    * PRIVATE HELPER METHODS
    */

   private Pair<Map<String, String>, Map<String, String[]>> establishFileAndColumnHeadersUsingPrefix(String headerPrefix) throws IOException {
      Map<String, String> fileHdrs = Maps.newHashMap();
      Map<String, String[]> columnHdrs = Maps.newHashMap();
      boolean alreadyHandledUnlabeledColumnHeaders = false;
      int row = 0;
      // Header rows must form an unbroken block at the top. The scan stops at the first row whose
      // first field lacks the prefix, and every later row is data, even if it carries the prefix.
      while (row < numFileRows && fileContents.get(row).data[0].startsWith(headerPrefix)) {
         String[] fields = fileContents.get(row).data;
         // A row is a file header when the separator produced a single field, or when the first
         // field is exactly the prefix, as in "#,Source: A" with ',' as separator. Otherwise a
         // line like "#Note: a,b" splits into several fields and is read as a column header row
         // with record type "Note".
         if (fields.length == 1 || (fields[0] != null && fields[0].equals(headerPrefix))) {
            /*
             * File header line: <prefix>key: value
             */
            String str = StringUtils.join(fields, null);
            // Joining with a null separator concatenates the fields, so separators inside the
            // value are lost. A file header line must contain ':', because the substring below
            // needs the colon position.
            int pos = str.indexOf(':');
            String recordType = str.substring(headerPrefix.length(), pos).trim();
            String val = str.substring(pos + 1).trim();
            fileHdrs.put(recordType, val);
         } else {
            /*
             * Column header line: <prefix>recordType: name, name, ... (unlabeled rows use the "Columns" key)
             */
            int pos = fields[0].indexOf(':');
            String recordType;
            if (pos == -1) {
               if (alreadyHandledUnlabeledColumnHeaders) {
                  // Only one column header row may go without a label, since each one would be
                  // stored under the same "Columns" key.
                  throw new IOException("Cannot process file (" + getFilename() + ") because it contain more than one unlabeled column header row.");
               }
               recordType = DEFAULT_COLUMN_HEADER_KEY;
               // With no colon, the substring below drops just the prefix, so "#id" becomes "id",
               // and the whole row is filed under "Columns".
               pos = headerPrefix.length() - 1;
               alreadyHandledUnlabeledColumnHeaders = true;
            } else {
               recordType = fields[0].substring(headerPrefix.length(), pos).trim();
            }
            // The array stored in the column header map is the parsed row itself, so rewriting its
            // first field here also changes what getRow returns for this header line. Example with
            // prefix "#": "#Trade: id" keeps "id" as the first name under key "Trade".
            fields[0] = fields[0].substring(pos + 1).trim();
            trimFields(fields);
            columnHdrs.put(recordType, fields);
         }
         row++;
      }
      return Pair.of(fileHdrs, columnHdrs);
   }

   /**
    * Returns each row of the <code>input</code> as an array of fields, skipping empty and comment lines.
    *
    * @param input - reader containing the file contents.
    * @return List of arrays of strings
    * @throws IOException exception
    */
   private List<LineData> establishFileContents(Reader input) throws IOException {
      List<LineData> contents = Lists.newArrayList();
      /*
       * The whitespace separator requires some special handling, and fields are separated by any
       * instances of one or more contiguous whitespace characters.
       */
      if (sep == ' ') {
         contents = parseFileOnWhitespace(input);
      } else {
         /*
          * Handle reading the contents delimited on something other than white space.
          */
         try (CSVReader reader = new CSVReader(input, sep, DEFAULT_QUOTE_CHARACTER, linesToSkip)) {
            String[] currentLine = null;
            int fileLines = 0;
            while ((currentLine = reader.readNext()) != null) {
               // Counts records, not physical lines: a quoted field spanning several lines
               // advances this by one. Lines skipped by the reader are not included.
               fileLines++;
               if (isEmptyLine(currentLine)) {
                  LOG.debug("establishFileContents skipping original file row " + fileLines + " because it is empty");
                  continue;
               }
               if (isCommentLine(currentLine, comment)) {
                  LOG.debug("establishFileContents skipping original file row " + fileLines + " because the first character in it matches the comment character (" + comment
                     + ")");
                  continue;
               }
               contents.add(new LineData(currentLine, fileLines));
            }
         }
      }
      // Reached for empty input and also when every line was blank, a comment or skipped. So
      // getInstance never returns a file with no rows.
      if (contents.isEmpty()) {
         throw new IOException("Error, unable to parse input, file contents length is zero.");
      }
      return contents;
   }

   /**
    * Private helper for parsing space separated data files. Each line is split on runs of whitespace; empty and comment
    * lines are skipped.
    *
    * @param input - reader containing the text of the file.
    * @return List of arrays of strings
    */
   private List<LineData> parseFileOnWhitespace(Reader input) throws IOException {
      final String whitespaceRegex = "[\\s]+";
      List<LineData> rows = Lists.newLinkedList();
      int lineNumber = 0;
      try (BufferedReader br = new BufferedReader( input)) {
         String currentRecord = br.readLine();
         while (currentRecord != null) {
            // Split every line by whitespace and populate columns.
            if (lineNumber >= linesToSkip) {
               // Leading whitespace yields an empty first field, because split keeps an empty
               // leading piece; trailing whitespace adds nothing.
               String[] line = currentRecord.split( whitespaceRegex);
               if (isEmptyLine(line)) {
                  LOG.debug("parseFileOnWhitespace skipping original file row " + lineNumber + " because it is empty");
               } else if (isCommentLine(line, comment)) {
                  LOG.debug("parseFileOnWhitespace skipping original file row " + lineNumber + " because the first character in it matches the comment character (" + comment
                     + ")");
               } else {
                  rows.add(new LineData(line, lineNumber));
               }
            }
            currentRecord = br.readLine();
            lineNumber++;
         }
      }
      return rows;
   }

   protected int establishNumDataColumns() {
      int count = 0;
      // The width is taken from the first data row only, and is 0 rather than an index error when
      // there are no data rows.
      if (numFileRows > numHeaderRows) {
         count = fileContents.get(numHeaderRows).data.length;
      }
      return count;
   }
   
   @Override
   public int getNumDataColumns() {
      return numDataColumns;
   }

   /**
    * @return number of columns presumed to contain data header values.
    */
   public int getNumHeaderColumns() {
      return numHeaderColumns;
   }

   /**
    * Private helper method to determine number of columns containing header data, taken from the first row of the file.
    * 
    * @return number of columns presumed to contain data header values, or 0 when there are no header rows.
    */
   private int establishNumHeaderColumns() {
      // Assume zero columns containing header data...
      int count = 0;
      // Identify columns presumed to contain header values...
      if (numHeaderRows != 0 && fileContents.size() > 0) {
         // Get the first row, which is expected to be one of those containing header-like values.
         String[] firstLine = fileContents.get(0).data;
         count = removeTrailing(firstLine, 0).length; // Use the string[] but with trailing entries removed.
      }
      return count;
   }
   
   private String[] getTrimmedFields( int i) {
      // Trims the stored row in place, so header fields stay trimmed for later getRow calls.
      String[] fields = fileContents.get(i).data;
      AbstractParsedFile.trimFields(fields);
      return fields;
   }
}
