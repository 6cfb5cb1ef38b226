package com.teltavo.utils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Set;
import java.util.stream.Collectors;

public final class StringHelper
{
    private StringHelper() {}

    public static final int MAX_INCREMENT_AMOUNT = 999;

    /**
     * <p>
     * increment a String numerically. This method takes a given input string and increments it. If it has no numeric ending it will use 001 as the
     * default increment.
     * </p>
     * <p>
     * <code>&quot;abc&quot;</code> incrementStringNumerically -> <code>&quot;abc001&quot;</code>
     * </p>
     * <p>
     * <code>&quot;001&quot;</code> incrementStringNumerically -> <code>&quot;2&quot;</code>
     * </p>
     * <p>
     * <code>&quot;001apple&quot;</code> incrementStringNumerically -> <code>&quot;001apple001&quot;</code>
     * </p>
     * <p>
     * <code>&quot;apple009&quot;</code> incrementStringNumerically -> <code>&quot;apple010&quot;</code>
     * </p>
     *
     * @param in
     * @return
     */
    public static String incrementStringNumerically(final String in)
    {
        Preconditions.checkNotNull(in, "in is required");
        String result = in;
        String numericEnding = getNumericStringEnding(in);
        if (numericEnding == null)
        {
            result += "001";
        }
        else if (numericEnding.equals(in))
        {
            // in is all numeric
            long inLong = Long.parseLong(in);
            // An all-digit input is parsed as a long, so leading zeros are dropped: "001" -> "2",
            // "099" -> "100". An empty string also takes this branch, and Long.parseLong("")
            // throws NumberFormatException. Digits beyond the long range also throw.
            result = String.valueOf(inLong + 1);
        }
        else
        {
            long endLong = Long.parseLong(numericEnding);
            // Mixed names cap at 999: "apple998" -> "apple999", while "apple999" throws.
            if (endLong >= MAX_INCREMENT_AMOUNT)
            {
                throw new IllegalArgumentException("Invalid string amount, cannot increment greater than "
                        + MAX_INCREMENT_AMOUNT
                        + " "
                        + in);
            }
            String numAppendString = null;

            // Pads to three digits: 8 -> "009", 98 -> "099", 99 -> "100". The width of the
            // original ending is not kept: "apple0001" -> "apple002".
            if (endLong <= 8)
            {
                numAppendString = "00" + (endLong + 1);
            }
            else if (endLong <= 98)
            {
                numAppendString = "0" + (endLong + 1);
            }
            else
            {
                numAppendString = String.valueOf(endLong + 1);
            }

            // Everything before the trailing digits, e.g. "apple" from "apple009".
            String preNum = in.substring(0, in.length() - (numericEnding.length()));
            result = preNum + numAppendString;
        }

        return result;
    }

    /**
     * <p>
     * This method parses a given string returning all trailing numeric characters
     * </p>
     * <p>
     * <code>&quot;abc&quot;</code> getNumericStringEnding -> <code>null</code>
     * </p>
     * <p>
     * <code>&quot;001&quot;</code> getNumericStringEnding -> <code>&quot;001&quot;</code>
     * </p>
     * <p>
     * <code>&quot;002apple&quot;</code> getNumericStringEnding -> <code>null</code>
     * </p>
     * <p>
     * <code>&quot;apple1&quot;</code> getNumericStringEnding -> <code>&quot;1&quot;</code>
     * </p>
     * <p>
     * <code>&quot;apple10&quot;</code> getNumericStringEnding -> <code>&quot;10&quot;</code>
     * </p>
     *
     * @param in
     * @return
     */
    public static String getNumericStringEnding(String in)
    {
        Preconditions.checkNotNull(in, "in is required");
        String result = null;

        // An empty string counts as entirely numeric, so "" returns "". This also keeps charAt
        // below from running on an empty string.
        if (isStringEntirelyNumeric(in))
        {
            return in;
        }

        // if last character is not numeric then we know there is no numbers on the end
        if (CharMatcher.DIGIT.negate().matches(in.charAt(in.length() - 1)))
        {
            return result;
        }

        StringBuilder sb = new StringBuilder();

        // Digits are collected from the end backwards and reversed again on return.
        for (int i = in.length() - 1; i > -1; i--)
        {
            if (CharMatcher.DIGIT.matches(in.charAt(i)))
            {
                sb.append(in.charAt(i));
            }
            else
            {
                // once we find the first non numeric character we know there are no more numerics on the end. Break!
                break;
            }
        }

        return new StringBuilder(sb.toString()).reverse().toString();
    }

    /**
     * returns true if a given string is entirely numeric
     *
     * @param in
     * @return
     */
    public static boolean isStringEntirelyNumeric(final String in)
    {
        Preconditions.checkNotNull(in, "in is required");
        boolean entireStringNumeric = true;
        // Guava's DIGIT matches Unicode digits, not only 0-9. There is no early exit, and an empty
        // string yields true.
        for (char c : in.toCharArray())
        {
            if (CharMatcher.DIGIT.negate().matches(c))
            {
                entireStringNumeric = false;
            }
        }

        return entireStringNumeric;
    }

    /**
     * Returns a file name that has been converted to UTF format after having matched against some bad characters. The system
     * is unable to write files with a name that has one of these characters.
     * @param name bad name to check
     * @return a string representing the converted name
     */
    public static String getUTFConvertedFileName(String name)
    {
        // Each listed character becomes the literal text of its code point, e.g. "a/b c" ->
        // "aU+002Fb_c". The mapping cannot be reversed when a name already contains such text or
        // underscores. A null name throws.
        StringBuilder result = new StringBuilder();

        StringCharacterIterator iterator = new StringCharacterIterator(name);
        char character = iterator.first();
        while (character != CharacterIterator.DONE)
        {
            switch (character)
            {
                case '/':
                    result.append("U+002F");
                    break;
                case '<':
                    result.append("U+003C");
                    break;
                case '>':
                    result.append("U+003E");
                    break;
                case ':':
                    result.append("U+003A");
                    break;
                case '\"':
                    result.append("U+0022");
                    break;
                case '\\':
                    result.append("U+005C");
                    break;
                case '|':
                    result.append("U+007C");
                    break;
                case '?':
                    result.append("U+003F");
                    break;
                case '*':
                    result.append("U+002A");
                    break;
                case ' ':
                    result.append("_");
                    break;
                default :
                    result.append(character);
                    break;
            }
            character = iterator.next();
        }

        return result.toString();
    }

    /**
     * Returns a flag indicating if a string is just whitespace
     * @param s string to check
     * @return a flag indicating if a string is just whitespace
     */
    public static boolean isStringJustWhitespace(String s)
    {
        // An empty string returns true. trim also strips control characters below U+0020. Null
        // throws.
        return s.trim().length() == 0;
    }

    /**
     * Transforms all strings to uppercase.
     * @param strings strings to transform
     * @return transformed set
     */
    public static Set<String> toUpperCase(Set<String> strings)
    {
        // Uses the default locale. Strings differing only in case collapse into one element, so
        // the result can be smaller than the input.
        return strings.stream().map(string -> string.toUpperCase()).collect(Collectors.toSet());
    }
}
