package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.SortedSet;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Utility class containing miscellaneous methods for dealing with {@link LocalDate} objects.
 *
 */
public final class DateHelper 
{
    // Standard date and time format, used for name suffixes.
    public static final DateTimeFormatter TELTAVO_DATETIME_FORMAT = DateTimeFormat.forPattern("YYYY-MM-dd_HH'h'mm'm'ss's'");

    // Standard date format.
    public static final DateTimeFormatter TELTAVO_LOCALDATE_FORMAT = DateTimeFormat.forPattern("YYYY-MM-dd");

    // Various patterns for dates.
    public static final String[] DATE_PATTERNS = { 
        "yyyy-MM-dd", 
        "yyyy.MM.dd", 
        "yyyyMMdd",
        "MMM d, yyyy",
        "MM/dd/yyyy" };

    
    /**
     * Constructor.
     */
    private DateHelper()
    {
    }
    
    /**
     * Returns a string of supported date formats.
     * 
     * @return string of supported date formats
     */
    public static String getSupportedDateFormats()
    {
        // Assumes DATE_PATTERNS holds at least one entry, since index 0 is read before the loop;
        // the result lists the patterns in array order, comma-separated.
        StringBuffer sb = new StringBuffer();
        sb.append(DATE_PATTERNS[0]);
        for (int i = 1; i < DATE_PATTERNS.length; i++)
        {
            sb.append(", " + DATE_PATTERNS[i]);
        }
        return sb.toString();
    }
    
    /**
     * Obtain the closest day before the given date that is not a weekend. This method will not process holidays.
     * 
     * <p>
     * The following algorithm is used:
     * <ol>
     * <li>Set the date parameter to one day prior</li>
     * <li>If that day is a Saturday, then return Friday.</li>
     * <li>Else if that day is a Sunday, then return Friday.</li>
     * <li>Else return the day before the in parameter date.</li>
     * </ol>
     * </p>
     * 
     * @param in An input date
     * @return the previous day that is not a weekend
     */
    public static LocalDate getClosestPreviousWeekday(LocalDate in)
    {
        Preconditions.checkNotNull(in, "in cannot be null");

        // The input day itself is never returned, even when it is a weekday; the result is always
        // at least one day earlier.
        LocalDate prevDay = in.minusDays(1);

        // If the day of the week is Saturday, then use Friday
        if (prevDay.getDayOfWeek() == DateTimeConstants.SATURDAY)
        {
            // A Saturday here means the input was a Sunday, so one more day back gives Friday.
            return prevDay.minusDays(1);
        }
        else
        {
            // If the day of the week is Sunday, then go back two days.
            if (prevDay.getDayOfWeek() == DateTimeConstants.SUNDAY)
            {
                // A Sunday here means the input was a Monday, so the result lands three days
                // before the input, on Friday.
                return prevDay.minusDays(2);
            }
            else
            {
                // Any other day can be used.
                return prevDay;
            }
        }
    }

    /**
     * Parse out a local date from a string. This method will accept several date formats. Also, special strings that will
     * be replaced are "TODAY", "YESTERDAY".
     * 
     * <p>
     * The formats are as follows:
     * <ul>
     * <li>yyyy-MM-dd</li>
     * <li>yyyy.MM.dd</li>
     * <li>yyyyMMdd</li>
     * <li>MMM d, yyyy</li>
     * <li>MM/dd/yyyy</li>
     * </ul>
     * 
     * @param input An input string to parse
     * @return a parsed {@link LocalDate}, or null if none could be found
     */
    public static LocalDate parseAsLocalDate(final String input)
    {
        LocalDate result = null;
        
        // Determine if the user has entered TODAY
        if ("today".equalsIgnoreCase(input))
        {
            // Keywords match case-insensitively and use the current date in the default time zone.
            return new LocalDate();
        }
        
        // Determine if the user has entered YESTERDAY
        if ("yesterday".equalsIgnoreCase(input))
        {
            return new LocalDate().minusDays(1);
        }
        
        // A null input is not caught by the keyword checks, because equalsIgnoreCase(null) is
        // false, so it reaches parseLocalDate and fails its null check with NullPointerException.
        result = parseLocalDate(input, DATE_PATTERNS);
        
        return result;
    }

    /**
     * A private, common method for parsing a local date from a string, given a list of parse pattern strings.
     * 
     * @param str A string represent the date
     * @param parsePatterns a list of patterns that {@link DateTimeFormat} can use
     * @return a {@link LocalDate} object, or null if date was not parsed
     */
    private static LocalDate parseLocalDate(String str, String[] parsePatterns)
    {
        Preconditions.checkNotNull(str, "Date string cannot be null");
        Preconditions.checkNotNull(parsePatterns, "Date parse patterns cannot be null");
        
        List<DateTimeParser> parsers = Lists.newArrayList();
        
        for(String datePattern : parsePatterns)
        {
            parsers.add(DateTimeFormat.forPattern(datePattern).getParser());
        }
        
        // With a null printer the formatter can only parse. It accepts a string that matches any
        // one of the supplied patterns.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, parsers.toArray(new DateTimeParser[parsers.size()])).toFormatter();
        
        try
        {
            // The whole string must be consumed, so trailing text after a valid date makes the
            // parse fail.
            return formatter.parseLocalDate(str);
        }
        catch(IllegalArgumentException ex)
        {
            // Unparseable input becomes null rather than an exception, so callers must check for
            // null.
            return null;
        }
    }
    
    /**
     * Determine if the inner dates are encompassed in the outer dates.
     * <p>
     * The following algorithm is used:
     * <ol>
     * <li>Check that inner is not null and not empty.
     * <li>Check that outer is not null and not empty.
     * <li>Compare the lower inner bound to the lower outer bound; if not before it, we're good.
     * <li>Compare the upper inner bound to the upper outer bound; if not after it, we're good.
     * </ol>
     * 
     * @param innerDates The inner {@link SortedSet} of {@link LocalDate}'s
     * @param outerDates The outer {@link SortedSet} of {@link LocalDate}'s
     * @return True if the inner dates are encompassed by the outer dates, otherwise false
     */
    public static boolean datesAreEncompassed(final SortedSet<LocalDate> innerDates, final SortedSet<LocalDate> outerDates)
    {
        // Only the first and last elements of each set are compared, relying on their sort order.
        // Gaps in the outer set are not checked: inner {Jan 5} inside outer {Jan 1, Jan 10} counts
        // as encompassed. A null or empty set on either side gives false.
        boolean encompassed = false;

        // Check that the inner is not empty
        if (innerDates != null && !innerDates.isEmpty())
        {
            // Get the bounds of the inner
            LocalDate innerFirst = innerDates.first();
            LocalDate innerLast = innerDates.last();
            
            // Check that the outer is not empty
            if (outerDates != null && !outerDates.isEmpty())
            {
                // Get the bounds of the outer
                LocalDate outerFirst = outerDates.first();
                LocalDate outerLast = outerDates.last();
                
                // Check that inner is encompassed by outer.
                if (innerFirst.compareTo(outerFirst) >= 0 && innerLast.compareTo(outerLast) <= 0)
                {
                    encompassed = true;
                }
            }            
        }
        
        return encompassed;
    }  
}
