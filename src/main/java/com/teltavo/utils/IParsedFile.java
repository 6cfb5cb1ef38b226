/*
 * Declares one accessor that returns a file name as a string.
 */
package com.teltavo.utils;

public interface IParsedFile {
	String getFilename();
}
