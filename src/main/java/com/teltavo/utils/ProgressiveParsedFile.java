package com.teltavo.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A Data Staging File type that is designed to support progress throughout processing.
 * Only containing a single method that give the original starting line number for the row returned.
 * To support the original progressive processes only. Index based Processes do not care. This is to be phased out
 * in favor the more robust ParsedFile
 */
public final class ProgressiveParsedFile extends AbstractParsedFile {

   private static final Logger LOG = Logger.getLogger(ProgressiveParsedFile.class);

   private CSVReader csvReader;
   private int currentLineNumber;
   private boolean valid = false;

   private boolean hasDataRows = false;

   private final ParseStyle parseStyle;
   private static enum ParseStyle {
      UsingHeaderRowQty { @Override public void enumSwitch(ParseStyleSwitch switcher) throws IOException {
         switcher.parseUsingHeaderRowQty();
      } },
      UsingHeaderRowPrefix { @Override public void enumSwitch(ParseStyleSwitch switcher) throws IOException {
         switcher.parseUsingHeaderRowPrefix();
      } };
      public abstract void enumSwitch(ParseStyleSwitch switcher) throws IOException;
   }

   private boolean nextLineIsFirstDataLine                = false;
   private String [ ] firstDataLine                         = null;


   private ProgressiveParsedFile(Reader input,
                               char sep,
                               Character commentChar,
                               final int linesToSkip,
                               final Integer headerRowsQty,
                               final boolean useFirstFieldInHeaderAsKey) throws IOException {
      // The reader is wrapped before the base class sees it, only when the separator is a space.
      super(sep == ' ' ? new WhitespaceCondensingFilterReader(input, true) : input, sep, commentChar, linesToSkip, headerRowsQty, useFirstFieldInHeaderAsKey);
      this.parseStyle = ParseStyle.UsingHeaderRowQty;
   }

   private ProgressiveParsedFile(Reader input,
                                 char sep,
                                 Character commentChar,
                                 final int linesToSkip,
                                 final String headerPrefix) {
      super(sep == ' ' ? new WhitespaceCondensingFilterReader(input, true) : input, sep, commentChar, linesToSkip, headerPrefix);
      this.parseStyle = ParseStyle.UsingHeaderRowPrefix;
   }

   public static ProgressiveParsedFile getInstance(Reader input, ParsedFileParameters params) throws IOException {
      ProgressiveParsedFile pf = null;

      final char separator = params.getSep();
      // The char default '\0' means the separator was never set.
      Preconditions.checkArgument('\0' != separator, "Separator character must be defined.");
      
      Character commentChar = params.getCommentCharacter();
      
      // The checks run in this order, so a set prefix wins over a row count, which wins over the
      // blank-line mode. With none set, the file is read as having no header.
      if (params.getHeaderPrefix() != null) {
         LOG.debug("Creating ParsedFile using headerPrefix path");
         pf = new ProgressiveParsedFile(input, separator, commentChar, params.getLinesToSkip(), params.getHeaderPrefix());
      } else if (params.getHeaderRowsQty() != null) {
         LOG.debug("Creating ParsedFile using headerRowsQty path");
         pf = new ProgressiveParsedFile(input, separator, commentChar, params.getLinesToSkip(), params.getHeaderRowsQty(), params.isUseFirstFieldInHeaderAsRecordType());
      } else if (params.isHeaderSeparatedByBlankLine()) {
         //Pre-parse the header to count its rows, then continue on the header-row-qty path. The input is held in
         //memory first, so that it can be reset after the pre-parse whatever reader it came from.
         LOG.debug("Creating ParsedFile using headerSeparatedByBlankLine path (which in turn uses headerRowsQty path after pre-parsing)");
         final Reader resettableInput;
         try (Reader original = input) {
            resettableInput = new StringReader(IOUtils.toString(original));
         }
         final CountedHeaderRowInfo hri = countHeaderRowsWhenFollowedByBlankLine(resettableInput, commentChar, separator, params.getLinesToSkip());
         // Comment lines are skipped when rows are read later, so they must not count toward the
         // header size. Example: five lines before the blank line, two of them comments, gives
         // three header rows.
         final int headerLength = hri.headerLines - hri.headerCommentLines;
         pf = new ProgressiveParsedFile(resettableInput, separator, commentChar, params.getLinesToSkip(), headerLength, params.isUseFirstFieldInHeaderAsRecordType());
      } else {
         LOG.debug("Creating ParsedFile using zero header rows, because neither headerPrefix, nor headerRowsQty present (no header)");
         pf = new ProgressiveParsedFile(input, separator, commentChar, params.getLinesToSkip(), 0, false);
      }

      pf.initialize();
      return pf;
   }

   private static CountedHeaderRowInfo countHeaderRowsWhenFollowedByBlankLine(Reader input, Character comment, final char separator, final int linesToSkip) throws IOException {
      final CountedHeaderRowInfo headerInfo = new CountedHeaderRowInfo();
      // A line holding only whitespace and separators counts as blank, for example ",, ,". The
      // blank line itself is not counted, nor are the lines to skip.
      final Pattern blankLine = Pattern.compile("[\\s " + separator + "]*");
      LineIterator lit = null;
      try {
         lit = IOUtils.lineIterator(input);
         int lineNumber = 0;
         while (lit.hasNext()) {
            final String line = lit.nextLine();
            if (lineNumber++ < linesToSkip) {
               continue;
            }
            if (blankLine.matcher(line).matches()) {
               return headerInfo;
            }
            headerInfo.headerLines ++;
            if (isCommentLine(line, comment)) {
               headerInfo.headerCommentLines ++;
            }
         }
         return headerInfo;
      } finally {
         //Back to the start, so that the header rows are read again
         input.reset();
      }
   }
   

   public static ProgressiveParsedFile getInstance(File input, ParsedFileParameters params) throws IOException {
      final Reader reader = new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8);
      final ProgressiveParsedFile pf;
      try {
         pf = getInstance(reader, params);
      } catch (IOException | RuntimeException e) {
         // The file is closed here only when it could not be opened as a parsed file.
         reader.close();
         throw e;
      }
      pf.filename = input.getName();
      return pf;
   }

   public static ProgressiveParsedFile getInstance(String input, ParsedFileParameters params) throws IOException {
      return getInstance(new StringReader(input), params);
   }

   protected void initialize() throws IOException {
      // CSVReader skips linesToSkip lines itself, so the counter starts past them.
      currentLineNumber = linesToSkip;
      csvReader = new CSVReader(input, sep, DEFAULT_QUOTE_CHARACTER, linesToSkip);
      establishFileAndColumnHeaders();
      // Recomputed from what was actually parsed. The prefix path does not know its header size in
      // advance.
      numHeaderRows = getFileHeadersSize() + getColumnHeadersSize();
      establishWhetherAnyDataExistsAndNumDataColumns();
      // A file with headers but no data, or data but no headers, still loads. validate() reports
      // true only when both exist.
      if (!hasHeaders() && !hasData()) {
         throw new IOException("Error:file \"" + getFilename() + "\" has no headers and no data, or could not understand the format.");
      }
   }

   private void establishWhetherAnyDataExistsAndNumDataColumns() throws IOException {

      // actually calling getNextRealLine so we can unread the line --- a little cumbersome but works
      boolean hasData  = false;
      int number = 0;
      final String [ ] firstLineOfData = getNextRealLine();
      if (firstLineOfData != null) {
         number = firstLineOfData.length;
         if (number > 0) {
            hasData = true;
         }
         // The first data row was consumed to measure it, so it is pushed back to be returned by
         // the first getNextRow().
         unreadFirstDataLine(firstLineOfData);
      }
      numDataColumns   = number;
      hasDataRows      = hasData;
      valid            = hasHeaders() && hasData();
   }

   private boolean hasHeaders( ) {
      int totalHeaderRows = 0;
      totalHeaderRows += getFileHeaders().size();
      totalHeaderRows += getColumnHeadersSize();
      return totalHeaderRows > 0;
   }

   private boolean hasData( ) {
      return hasDataRows;
   }

   protected void establishFileAndColumnHeaders() throws IOException {
      parseStyle.enumSwitch(new ParseStyleSwitch() {
         @Override
         public void parseUsingHeaderRowQty() throws IOException {
            establishFileAndColumnHeadersUsingHeaderRowQty();
         }
         @Override
         public void parseUsingHeaderRowPrefix() throws IOException {
            establishFileAndColumnHeadersUsingPrefix();
         }
      });
   }

   private void establishFileAndColumnHeadersUsingHeaderRowQty() throws IOException {
      String [ ] fields            = null;
      int headerLineNum   = 0;
      // Header widths are accumulated from zero for this file.
      numHeaderColumns    = 0;

      if ( useFirstFieldInHeaderAsKey ) {  
         LOG.debug("Parsing header rows using first field in header as key with " + numHeaderRows + " header rows.");
         for (; headerLineNum < numHeaderRows; headerLineNum++) {
            fields = getNextRealLine();
            if (fields == null) {
               // Running out of lines before the expected header count is a format error, not an
               // empty header.
               throw new IllegalArgumentException("Unable to parse file \"" + getFilename() + "\". We expected " + numHeaderRows + " header rows, but encountered the end of the file before that many were read.");
            }
            trimFields(fields);
            // The first field becomes the header key and the remaining fields its values.
            addToColumnHeadersValues(fields[0], Arrays.copyOfRange(fields, 1, fields.length), numHeaderColumns);
         }
      } else {
         LOG.debug("Parsing header rows using DEFAULT_COLUMN_HEADER_KEY \"Columns_.\" with " + numHeaderRows + " header rows. Use parameter useFirstFieldInHeaderAsKey for non default header column names.");
         for (; headerLineNum < numHeaderRows; headerLineNum++) {
            fields = getNextRealLine();
            if (fields == null) {
               throw new IllegalArgumentException("Unable to parse file \"" + getFilename() + "\". We expected " + numHeaderRows + " header rows, but encountered the end of the file before that many were read.");
            }
            trimFields(fields);
            // Keys are numbered by header row, for example "Columns_0", "Columns_1".
            addToColumnHeadersValues(DEFAULT_COLUMN_HEADER_KEY + "_" + headerLineNum, fields, numHeaderColumns);
         }
      }      


      nextLineIsFirstDataLine = true;
   }

   private void establishFileAndColumnHeadersUsingPrefix() throws IOException {
      boolean alreadyHandledUnlabeledColumnHeaders = false;
      String [ ] fields;

      // The logic below is as follows:
      // Get the next line that is neither empty nor a comment.
      // Then see if the line starts with the header prefix and if so process it, otherwise, we have hit the first data row.
      // If we have hit the first data row, unread that first row so that it can be returned as part of the first call to getNextRow.
      while (true) {
         fields = getNextRealLine();
         if (fields == null) {
            // Reaching the end while still in the header leaves nothing to push back.
            nextLineIsFirstDataLine = true;
            return;
         }
         if (!isHeaderPrefixLine(fields, headerPrefix)) {
            break;
         }
         // More than one field, and the first field is not just the bare prefix: a column header
         // row. Otherwise the row is a file header.
         if (fields.length != 1 && (fields[0] == null || !fields[0].equals(headerPrefix))) {
            // column header row
            int pos = fields[0].indexOf(':');
            String recordType;
            // No colon in the first element: treat it as an unlabeled column header row.
            if (pos == -1) {
               // Only one unlabeled column header row is allowed, since each would use the same
               // "Columns" key.
               if (alreadyHandledUnlabeledColumnHeaders) {
                  throw new IOException("Cannot process file (" + getFilename() + ") because it contain more than one unlabeled column header row.");
               }
               recordType = DEFAULT_COLUMN_HEADER_KEY;
               // The substring below then drops just the prefix.
               pos = headerPrefix.length() - 1;
               alreadyHandledUnlabeledColumnHeaders = true;
            } else {
               // Example with prefix "@@": ["@@Trade: Id","Price"] gives record type "Trade" and
               // first column "Id".
               recordType = fields[0].substring(headerPrefix.length(), pos).trim();
            }

            fields[0] = fields[0].substring(pos + 1).trim();
            trimFields(fields);
            addToColumnHeadersValues(recordType, fields, numHeaderColumns);
            continue;
         }
         // file header row: "<prefix><recordType>:<value>"
         String joined = StringUtils.join(fields, null);
         int pos = joined.indexOf(':');
         String recordType = joined.substring(headerPrefix.length(), pos).trim();
         String value = joined.substring(pos + 1).trim();
         addToFileHeadersValues(recordType, value);
      }

      // The first non-header line is data; pushing it back keeps it from being lost.
      unreadFirstDataLine(fields);
      nextLineIsFirstDataLine = true;
   }


   @Override
   public boolean validate() {
      return valid;
   }

   @Override
   public int getNumDataColumns() throws IOException {
      return numDataColumns;
   }

   /**
    * Returns a single row of content (not limited to data).
    */
   public String[] getNextRow() throws IOException {
      return getNextRealLine();
   }

   public String getNextRowAsCsv() throws IOException {
      final String [ ] nextRow = getNextRow();
      String nextRowAsString = null;

      if (nextRow != null) {
         // Fields are joined with the separator and no quoting.
         nextRowAsString = StringUtils.join(nextRow, sep);
      }
      return nextRowAsString;
   }

   public Integer getCurrentRowOriginalLineNumber() {
      // currentLineNumber counts every record read, including skipped and header lines. Example:
      // skip 2, 3 header rows, first data row read: 6 - 3 = 3.
      return currentLineNumber - getNumHeaderRows();
   }

   public int getDataRowOriginalLineNumber(final int originalLineNumber){
      return originalLineNumber + getNumHeaderRows();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.baseToString());
      return sb.toString();
   }

   public void close() {
      try {
         // Close failures are logged, not thrown.
         csvReader.close();
      } catch (IOException ioe) {
         LOG.error("Exception occurred closing input file \"" + getFilename() + "\"", ioe);
      }
   }


   /**
    * Used for brief return of counts when doing a pre-parse of the header.
    */
   private static class CountedHeaderRowInfo {
      int headerCommentLines = 0;
      int headerLines = 0;
   }

   /**
    * Returns one non-empty row of data
    */
   private String[] getNextRealLine() throws IOException {
      String[] line = getNextLine();
      while ((line != null) && (isCommentLine(line, comment) || isEmptyLine(line))) {
         LOG.debug("Skipped line " + currentLineNumber + " because it was empty or was a comment.");
         line = getNextLine();
      }
      // The first real line after the header sets the data column count, or 0 at end of file. This
      // happens once only.
      if (nextLineIsFirstDataLine) {
         if (line == null) {
            numDataColumns = 0;
         } else {
            numDataColumns = line.length;
         }
         nextLineIsFirstDataLine = false;
      }
      return line;
   }

   /**
    * Returns a single physical line of data
    */
   private String[] getNextLine() throws IOException {
      String[] line = null;
      // A pushed-back line was already counted when first read, so it does not advance
      // currentLineNumber.
      if (firstDataLine != null) {
         line = firstDataLine;
         firstDataLine = null;
      } else {
         line = csvReader.readNext();
         if (line != null) {
            currentLineNumber++;
         }
      }
      trimLine(line);
      return line;
   }

   private void trimLine(String[] line) {
      if (line != null) {
         for (int i = 0; i < line.length; i++) {
            // Trims in place, so callers receive the trimmed array.
            line[i] = line[i].trim();
         }
      }
   }

   private void unreadFirstDataLine(final String [] putBack) {
      Preconditions.checkState(firstDataLine == null, "Cannot put back multiple lines");
      // Only one line can be buffered. A copy is stored so later in-place edits to the caller's
      // array do not change it.
      firstDataLine = Arrays.copyOf(putBack, putBack.length);
   }

   private interface ParseStyleSwitch {
      void parseUsingHeaderRowQty() throws IOException;
      void parseUsingHeaderRowPrefix() throws IOException;
   }
}
