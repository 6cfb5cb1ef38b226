package com.teltavo.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class contains utility methods around CSV files.
 * 
 * 
 */
public final class CsvUtils {

	/**
	 * Patterns hold no state, so each use takes its own matcher and threads can read at once.
	 */
	static final Pattern INTEGER_PATTERN = Pattern.compile("(-)?(\\d)+");
	static final Pattern DOUBLE_PATTERN = Pattern.compile("(-)?(\\d)+\\.(\\d)*");

	private CsvUtils() {
		// no operation
	}

	/**
	 * Reads in CSV data with the given reader and returns the row data as a list of Object arrays.
	 * 
	 * @param inputReader
	 * @param separatorChar
	 * @param quoteChar
	 * @param commentChar
	 * @param doTypeConversions
	 * @return
	 * @throws IOException
	 */
	public static List<Object[]> readCsvAsListOfObjectArrays(Reader inputReader, char separatorChar, char quoteChar, char commentChar, boolean doTypeConversions)
			throws IOException {
		List<Object[]> rows = new ArrayList<Object[]>();
		List<Object> rowData = new ArrayList<Object>();
		// The last argument is the number of leading lines to skip, here none. Closing the
		// CSVReader also closes inputReader.
		try (CSVReader reader = new CSVReader(inputReader, separatorChar, quoteChar, 0);) {
			String[] currentLine = null;
			// Read all lines from the CSV file
			while ((currentLine = reader.readNext()) != null) {
				// Look for any rows that have no data or that begin with the comment character.
				if (currentLine.length == 0 ||
						(currentLine.length == 1 && currentLine[0].trim().isEmpty()) ||
						(currentLine[0].length() > 0 && currentLine[0].charAt(0) == commentChar)) {
					// Skip if it's a comment or empty line
					continue;
				}
				// rowData is reused, but toArray copies it, so each stored row stays independent.
				rowData.clear();
				// Convert all of the values into appropriate objects if needed.
				for (int i = 0; i < currentLine.length; i++) {
					String cellValue = currentLine[i].trim();
					rowData.add(convertCellValue(cellValue, doTypeConversions));
				}
				rows.add(rowData.toArray());
			}
		}
		return rows;
	}

	private static Object convertCellValue(String cellValue, boolean doTypeConversions) {
		Object cellObject;
		// Integers are tried first, so "12" becomes an Integer, not a Double. A digit string
		// outside the int range, e.g. 3000000000, becomes a Long, and one outside the long range
		// stays a String.
		if (doTypeConversions && INTEGER_PATTERN.matcher(cellValue).matches()) {
			Long longValue = Longs.tryParse(cellValue);
			if (longValue == null) {
				cellObject = cellValue;
			} else if (longValue.longValue() == longValue.intValue()) {
				cellObject = longValue.intValue();
			} else {
				cellObject = longValue;
			}
		} else if (doTypeConversions && DOUBLE_PATTERN.matcher(cellValue).matches()) {
			cellObject = Double.parseDouble(cellValue);
		} else {
			// Nothing to do if it didn't match any of the above or the caller
			// didn't ask for type conversions.
			cellObject = cellValue;
		}
		return cellObject;
	}

	/**
	 * Reads in CSV data with the given reader and returns the row data as a list of String arrays.
	 * 
	 * @param inputReader
	 * @param separatorChar
	 * @param quoteChar
	 * @param commentChar
	 * @return
	 * @throws IOException
	 */
	public static List<Object[]> readCsvAsListOfStringArrays(Reader inputReader, char separatorChar, char quoteChar, char commentChar) throws IOException {
		// Cells stay trimmed Strings, held in Object arrays.
		return readCsvAsListOfObjectArrays(inputReader, separatorChar, quoteChar, commentChar, false);
	}

	/**
	 * Reads in CSV data with the given reader and returns the row data as a list of String arrays. Uses default
	 * values of comma for the separator char, double quote for the quote char, and # for the comment char.
	 * 
	 * @param inputReader
	 * @return
	 * @throws IOException
	 */
	public static List<Object[]> readCsvAsListOfStringArrays(Reader inputReader) throws IOException {
		return readCsvAsListOfObjectArrays(inputReader, ',', '"', '#', false);
	}
}
