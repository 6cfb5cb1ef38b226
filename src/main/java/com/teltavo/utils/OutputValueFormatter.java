package com.teltavo.utils;

import com.google.common.base.Preconditions;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple class that knows how to take some input value, and appropriately format it to the provided dynamic format. <br>
 * The various method throw {@link RuntimeException}s if the inputs are inconsistent. <br>
 * The formatter will round out special considerations for {@link DynamicFormatType}.{@link DynamicFormatType#ConstrainedScientificNotation}    
 * 
 */

public final class OutputValueFormatter
{
    public static final int NOT_APPLICABLE = 0;

    private static final int MANTISSA = 0;

    private static final int EXPONENT = 1;

    public enum DynamicFormatType
    {
        ConstrainedString(false)
        {
            @Override
            public void validateSizeInfo(DynamicFormatSizeInfo dfsi)
            {
                commonValidation(dfsi);
                Preconditions.checkArgument(dfsi.precision == 0, "ConstrainedStrings cannot have a precision > 0");
            }
        },
        ConstrainedFloatingPoint(true)
        {
            @Override
            public void validateSizeInfo(DynamicFormatSizeInfo dfsi)
            {
                commonValidation(dfsi);
                commonNumericValidation(dfsi);
            }
        },
        ConstrainedScientificNotation(true)
        {
            @Override
            public void validateSizeInfo(DynamicFormatSizeInfo dfsi)
            {
                commonValidation(dfsi);
                Preconditions.checkArgument(dfsi.width == 0, "ConstrainedScientificNotation cannot have a width > 0");
            }
        },
        IntegerNotation(true)
        {
            @Override
            public void validateSizeInfo(DynamicFormatSizeInfo dfsi)
            {
                // Since we are formatting for integer notation, then this will round to the nearest whole number
                // We don't check the width or precision
            }
        };

        boolean numeric;

        private DynamicFormatType(boolean numeric)
        {
            this.numeric = numeric;
        }

        /**
         * Each enum should have slightly different rules concerning the presence or absence of a width and/or a precision
         * 
         * @param dfsi The size information to validate
         * @throws IllegalArgumentException If the size information is not consistent with the enum
         */
        public abstract void validateSizeInfo(DynamicFormatSizeInfo dfsi);

        public boolean isNumeric()
        {
            return numeric;
        }

        /**
         * Checks for non-negative width and precision, and that at least one of the width or precision is positive
         * 
         * @param dfsi the width and precision
         * @throws IllegalArgumentException If the width and precision are not valid numbers
         */
        private static void commonValidation(DynamicFormatSizeInfo dfsi)
        {
            Preconditions.checkArgument(dfsi.width >= 0, "width must be at least 0");
            Preconditions.checkArgument(dfsi.precision >= 0, "precision must be at least 0");
            Preconditions.checkArgument(dfsi.width > 0 || dfsi.precision > 0, "Either width or precision must be > 0");
        }

        /**
         * Checks for a mutually inclusive relationship between the width and precision values. If the width is > 0, the precision must also be > 0
         * 
         * @param dfsi the width and precision
         * @throws IllegalArgumentException If there is a mutually inclusive dependency between 2 fields
         */
        private static void commonNumericValidation(DynamicFormatSizeInfo dfsi)
        {
            if (dfsi.width > 0 && dfsi.precision == 0)
            {
                throw new IllegalArgumentException("Constrained numeric formats that have a width must also have a precision");
            }
        }
    }

    public static class DynamicFormat
    {
        private final DynamicFormatType formatType;

        private final DynamicFormatSizeInfo formatSizeInfo;

        /**
         * Construct a DynamicFormat object. Validates that the input provided for the width, precision and {@link DynamicFormatType} are consistent with each other.
         * 
         * @param pdft An {@link DynamicFormatType} for the object
         * @param width Value for the width
         * @param precision Value for the precision
         * @throws IllegalArgumentException If the provided width and/or precision are invalid for the given {@link DynamicFormatType}
         * @throws NullPointerException If the formatType is null
         */
        public DynamicFormat(DynamicFormatType pdft, int width, int precision)
        {
            Preconditions.checkNotNull(pdft, "pdft cannot be null");
            DynamicFormatSizeInfo dfsi = new DynamicFormatSizeInfo(width, precision);
            pdft.validateSizeInfo(dfsi);

            this.formatType = pdft;
            this.formatSizeInfo = dfsi;
        }

        public DynamicFormatType getFormatType()
        {
            return formatType;
        }

        @Override
        public String toString()
        {
            return "Type:" + formatType.name() + " " + formatSizeInfo;
        }
    }

    /**
     * Convenience class to pair the width and precision together
     * 
     */
    private static class DynamicFormatSizeInfo
    {
        int width;

        int precision;

        /**
         * Simple constructor to simply pair the values of a width and precision together
         * 
         * @param pwidth The width
         * @param pprecision The precision
         */
        DynamicFormatSizeInfo(int pwidth, int pprecision)
        {
            width = pwidth;
            precision = pprecision;
        }

        @Override
        public String toString()
        {
            return String.format("width:%d precision:%d", width, precision);
        }
    }

    // No instantiations
    private OutputValueFormatter()
    {
    }

    /**
     * <ul>
     * <li>ConstrainedString - truncates the string to width number of characters</li>
     * <li>ConstrainedFloatingPoint    - if precision is not 0, the decimal places are rounded to precision number of digits. If width is not zero, the beginning of the number is left padded 
     *                                   with spaces until the string is width length.</li>
     * <li>ConstrainedScientificNotation - if precision is not 0, the value is rounded to precision number of significant digits. Widths are not supported</li>
     * <li>IntegerNotation             - The number is rounded to the nearest whole number. Eg. 3.54 => 4, -103.59 => -104</li>
     * </ul>
     * 
     * @param value The value to convert, may be null (null is returned)
     * @param df The DynamicFormat carrying the formatting information
     * @return The formatted value as a string
     * @throws NullPointerException If df is null and value is not null
     */
    public static String formatValue(Object value, DynamicFormat df)
    {
        // Just return if null so that people don't have to write if (value != null) formatValue..
        if (value == null)
        {
            return null;
        }
        String formatString = getDynamicFormatString(df.formatType, df.formatSizeInfo);
        String formattedValue = String.format(Locale.ENGLISH, formatString, value);
        
        if (df.formatType == DynamicFormatType.ConstrainedScientificNotation)
        {
        	// round scientific notation values so that they are not superfluously padded with unnecessary zeros
        	formattedValue = removeTrailingZerosForScientificNotation(formattedValue);
        }
        else
        {
	        // Only try to remove replace all trailing zeros if we're not returning a string value
	        if (!(value instanceof String) && df.formatType != DynamicFormatType.IntegerNotation)
	        {
	            formattedValue = removeTrailingZeros(formattedValue);
	        }
	        // Padded back to the width that the removed zeros took
	        if (df.formatType == DynamicFormatType.ConstrainedFloatingPoint)
	        {
	            formattedValue = StringUtils.leftPad(formattedValue, df.formatSizeInfo.width);
	        }
        }

        return formattedValue;
    }
    
    private static String removeTrailingZerosForScientificNotation(String value)
    {
    	String[] mantissaAndExponent = splitScientificNotation(value);
    	
    	if(noExponent(mantissaAndExponent))
    	{
    		String number = mantissaAndExponent[MANTISSA];
    		
    		if(isDecimalNumber(number))
    		{
    			return removeTrailingZeros(number);
    		}
    		return number;
    	}
    	
		return removeTrailingZeros(mantissaAndExponent[MANTISSA]) + "E" + mantissaAndExponent[EXPONENT];
    }

	private static boolean isDecimalNumber(String number)
	{
		return !StringUtils.isNumeric(number);
	}

	private static String[] splitScientificNotation(String formattedValue)
	{
		return formattedValue.split("E");
	}

	private static boolean noExponent(String[] mantissaAndExponent)
	{
		return mantissaAndExponent.length == 1;
	}

	private static String removeTrailingZeros(String value)
	{
		// Without a decimal point the trailing zeros are significant
		if (value.indexOf('.') < 0)
		{
			return value;
		}
		char[] chars = value.toCharArray();
		int index = value.length() - 1;
        while ((index >= 0) && (chars[index] == '0'))
        {
        	index--;
        }
        
        if (chars[index] == '.')
        {
            --index;
        }
        if (index == value.length() - 1)
        {
            // No changes to the string value
            return value;
        }
        else
        {
            return value.substring(0, index + 1);
        }
	}
    

    /**
     * Private method to help encapsulate if the instance variables are reallocated
     * 
     * @return the Java format string
     */
    private static String getDynamicFormatString(DynamicFormatType dft, DynamicFormatSizeInfo dfsi)
    {
        return createDynamicFormatString(dft, dfsi);
    }

    /**
     * Creates a dynamic Java format string for the given {@link DynamicFormatType}
     * 
     * @param dft The format type for which we want to create a Java format string
     * @param dfsi The width for the output and the precision (if applicable)
     * @return A Java format string
     */
    private static String createDynamicFormatString(DynamicFormatType dft, DynamicFormatSizeInfo dfsi)
    {
        StringBuilder formatString = new StringBuilder();
        switch (dft)
        {
            case ConstrainedString:
                // Format the string to the given width
                formatString.append("%." + dfsi.width + 's');
                break;
            case ConstrainedFloatingPoint:
                formatString.append("%"); //$NON-NLS-1$
                if (dfsi.width > 0)
                {
                    formatString.append(dfsi.width);
                }

                formatString.append('.');

                if (dfsi.precision > 0)
                {
                    formatString.append(dfsi.precision);
                }

                formatString.append('f');
                break;
            case ConstrainedScientificNotation:
                formatString.append("%.");

                if (dfsi.precision > 0)
                {
                    formatString.append(Integer.toString(dfsi.precision));
                }

                formatString.append("G");
                break;
            case IntegerNotation:
                formatString.append("%.0f");
                break;
            default:
                break;
        }
        return formatString.toString();
    }
}
