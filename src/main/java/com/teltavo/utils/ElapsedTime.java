/*
 * Turns the gap between two timestamps, taken as milliseconds, into hours, minutes and seconds
 * text, and converts nanoseconds to milliseconds; a negative gap gives a fixed message instead.
 */
package com.teltavo.utils;

import java.text.MessageFormat;

public final class ElapsedTime
{
    private ElapsedTime()
    {
        
    }
    
    private static final float NANOS_IN_A_MILLI = 1000000f;
    
    public static final String END_BEFORE_START = "unknown - start time occurs after stop time";
    
    private static final String TEMPLATE = "{0} hrs {1} mins {2,number,##.###} secs";

    public static float nanosToMillis(float nanos)
    {
        return nanos / NANOS_IN_A_MILLI;
    }
    
    public static String toString(long start, long stop)
    {
        String elapsedTime = null;

        long diff = stop - start;

        if (diff < 0)
        {
            elapsedTime = END_BEFORE_START;
        }
        else
        {
            // Example: diff 3723500 gives totalSecs 3723.5, hours 1, 123.5 left, mins 2, secs 3.5,
            // so "1 hrs 2 mins 3.5 secs".
            float totalSecs = (float) diff / 1000f;
            int hours = (int) (totalSecs / 3600f);
            float secsLeftAfterHours = (totalSecs % 3600f);
            int mins = (int) (secsLeftAfterHours / 60f);
            float secs = (secsLeftAfterHours % 60f);
            Object[] args = new Object[] { hours, mins, secs };
            elapsedTime = MessageFormat.format(TEMPLATE, args);
        }

        return elapsedTime;
    }
}
