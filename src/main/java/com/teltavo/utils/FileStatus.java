package com.teltavo.utils;

/**
 * This enumerates the various statuses associated with a file and its accessibility.
 */
public enum FileStatus
{
    /**
     * The file exists and is readable.
     */
    READABLE,

    /**
     * The file exists and is non-readable.
     */
    NON_READABLE,

    /**
     * The file does not exist.
     */
    NON_EXISTENT;
}
