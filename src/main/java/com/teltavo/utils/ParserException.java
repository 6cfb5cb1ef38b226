package com.teltavo.utils;

/**
 * Thrown when a value of a parsed file cannot be read or converted.
 */
public class ParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParserException(String message)
    {
        super(message);
    }

    public ParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
