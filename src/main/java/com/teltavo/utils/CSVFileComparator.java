package com.teltavo.utils;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Parses an expected and an actual CSV file and compares the values, field by field. Accepts a tolerance for
 * numerical comparisons. Keeps track of the first failure, which will be reported in the result message.
 * 
 */
public class CSVFileComparator
{
    private final File expected;
    private final File produced;
    private final double tolerance;
    private final String[] ignoreLinesStartingWith;
    private final char delimiter;

    public CSVFileComparator(String expected,
                             String produced,
                             double tolerance,
                             String[] ignoreLinesStartingWith,
                             char delimiter)
    {
        this(new File(expected), new File(produced), tolerance, ignoreLinesStartingWith, delimiter);
    }

    public CSVFileComparator(File expected,
                             File produced,
                             double tolerance,
                             String[] ignoreLinesStartingWith,
                             char delimiter)
    {
        this.expected = expected;
        this.produced = produced;
        this.tolerance = tolerance;
        this.ignoreLinesStartingWith = ignoreLinesStartingWith;
        this.delimiter = delimiter;
    }

    /**
     * @return null if the files are a match, an error message describing the first difference otherwise
     */
    public String filesAreEqual()
    {
        try
        {
            // An I/O failure is returned as its message, so a non-null result can mean either a
            // difference or a file that could not be read.
            return doFilesAreEqual();
        }
        catch (IOException e)
        {
            return e.getMessage();
        }
    }

    private String doFilesAreEqual() throws IOException
    {
        // Both files are read fully into memory and decoded as UTF-8, whatever the platform
        // charset.
        try (CSVReader expectedIn =
                new CSVReader(new InputStreamReader(new FileInputStream(expected), StandardCharsets.UTF_8),
                              delimiter);
                CSVReader producedIn =
                        new CSVReader(new InputStreamReader(new FileInputStream(produced), StandardCharsets.UTF_8),
                                      delimiter); )
        {
            List<String[]> expectedLines = expectedIn.readAll();
            List<String[]> producedLines = producedIn.readAll();

            // Line counts are compared first because sameLines indexes producedLines by the
            // expected line index and needs the sizes to match.
            String sameSize = sameSizeFiles(expectedLines, producedLines);
            if (sameSize != null)
            {
                return sameSize;
            }
            String compareLines = sameLines(expectedLines, producedLines);

            if (compareLines != null)
            {
                return compareLines;
            }
        }

        return null;
    }

    private String sameSizeFiles(List<String[]> expectedLines,
                                 List<String[]> producedLines)
    {
        if (expectedLines.size() != producedLines.size())
        {
            return "Produced file " + produced.getAbsolutePath()
                    + " had " + producedLines.size()
                    + " lines, fewer than expected, comparing against " + expected.getAbsolutePath();
        }
        return null;
    }

    private String sameLines(List<String[]> expectedLines,
                             List<String[]> producedLines)
    {
        for (int i = 0; i < expectedLines.size(); i++)
        {
            String[] expectedFields = expectedLines.get(i);
            String[] producedFields = producedLines.get(i);

            // Only the expected file's first field decides. The produced line at the same position
            // is skipped whatever it contains, but it still counts toward the line total.
            if (shouldIgnoreThisLine(expectedFields[0]))
            {
                continue;
            }

            if (expectedFields.length != producedFields.length)
            {
                return "Produced file " + produced.getAbsolutePath()
                             + " line number "
                             + (i + 1)
                             + " had fewer fields than expected, comparing against "
                             + expected.getAbsolutePath();
            }

            // Stops at the first differing field, so later differences are not reported.
            for (int f = 0; f < expectedFields.length; f++)
            {
                if (!fieldsAreEqual(expectedFields[f], producedFields[f]))
                {
                    return "Produced file " + produced.getAbsolutePath()
                                 + " line "
                                 + (i + 1)
                                 + " field "
                                 + (f + 1)
                                 + " had a different value ("
                                 + producedFields[f]
                                 + ") than expected ("
                                 + expectedFields[f]
                                 + "), comparing against "
                                 + expected.getAbsolutePath();
                }
            }
        }
        return null;
    }

    private boolean shouldIgnoreThisLine(String field)
    {
        if (ignoreLinesStartingWith == null)
        {
            return false;
        }

        for (int i = 0; i < ignoreLinesStartingWith.length; i++)
        {
            final String ignore = ignoreLinesStartingWith[i];
            if (field.startsWith(ignore))
            {
                return true;
            }
        }
        return false;
    }

    private boolean fieldsAreEqual(String a, String b)
    {
        // A numeric expected field matches only a numeric produced field, and a non-numeric
        // expected field is compared as exact text. Double.parseDouble also accepts "NaN",
        // "Infinity" and surrounding whitespace.
        if (isDouble(a))
        {
            if (isDouble(b))
            {
                return compareDouble(a, b);
            }
            else
            {
                return false;
            }
        }
        return a.equals(b);
    }

    private boolean isDouble(String a)
    {
        try
        {
            Double.parseDouble(a);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    private boolean compareDouble(String pa, String pb)
    {
        final double a = Double.parseDouble(pa);
        final double b = Double.parseDouble(pb);
        // The tolerance is absolute, not relative. The same NaN or infinity on both sides is equal.
        boolean equal = Math.abs(a - b) <= tolerance || Double.compare(a, b) == 0;
        if (equal)
        {
            // That didn't catch any formatting problems like .1111 vs .11110
            // (tolerance will compare them as equal; number of digits
            //  after the decimal point disagree)
            equal = compareDoubleFormatting(pa, pb);
        }
        return equal;
    }

    private boolean compareDoubleFormatting(String pa, String pb)
    {
        // Trimmed so that padding does not shift the decimal point position.
        final String a = pa.trim();
        final String b = pb.trim();

        // Unfortunately we can't just use String.equals because we're doing this
        // whole tolerance thing for a reason.  Our tolerance can't be *too*
        // loose though otherwise .1111 would match .99.
        // So check to see that the decimal points are in the same places.
        // Can either use a BigDecimal somehow or do more string comparison.
        int aDigitsLeft = a.indexOf('.');
        int bDigitsLeft = b.indexOf('.');
        // Compares the index of the point, so the characters before it must have the same count.
        // Example: "01.5" and "1.5" fail here even though their values are equal.
        if (aDigitsLeft != bDigitsLeft)
        {
            return false;
        }

        if (aDigitsLeft == -1)
        {
            // no decimal point at all
            // check lengths
            return a.length() == b.length();
        }

        // Example: "12.50" has 2 digits after the point and "12.5" has 1, so they do not match.
        int aDigitsRight = a.length() - 1 - aDigitsLeft;
        int bDigitsRight = b.length() - 1 - bDigitsLeft;

        return aDigitsRight == bDigitsRight;
    }
}
