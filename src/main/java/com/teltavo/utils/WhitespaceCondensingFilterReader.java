/*
 * Wraps a character stream and reduces each run of spaces, tabs and vertical tabs to its first
 * character, dropping the run entirely when it ends at a line break or at end of stream. Line
 * feed, carriage return and form feed pass through one at a time and are never merged. The
 * single-character read fills a look-ahead list and drains it, and the bulk read is built on that
 * read. With the transpose flag set, a tab or vertical tab that is kept comes out as a space.
 */
package com.teltavo.utils;

import com.google.common.collect.Lists;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

class WhitespaceCondensingFilterReader extends FilterReader
{
    /** {@code U+000A} line feed */
    static final char NL = 0x0A;
    /** {@code U+000D} carriage return */
    static final char CR = 0x0D;
    /** {@code U+000C} form feed */
    static final char FF = 0x0C;

    static final char TAB = 0x09;
    static final char VTAB = 0x0B;
    static final char SP = 0x20;

    /**
     * After a fill this holds at most one whitespace character followed by one non-whitespace
     * character.
     */
    private final List<Integer> lookAhead = Lists.newArrayList();
    private boolean transposeWhitespaceToSpace = false;

    WhitespaceCondensingFilterReader(Reader in)
    {
        super(in);
    }
    
    WhitespaceCondensingFilterReader(Reader in, boolean transpose)
    {
    	 this(in);
    	 transposeWhitespaceToSpace = transpose;
    }
    

    @Override
    public void reset() throws IOException
    {
        // Discards buffered characters so that nothing read before the reset comes back after it.
        lookAhead.clear();
        super.reset();
    }

    @Override
    public int read() throws IOException
    {
        if (lookAhead.size() >= 1)
        {
            return lookAhead.remove(0);
        }

        int ch = super.read();
        while (true)
        {
            if (ch == -1)
            {
                // Whitespace still pending at end of stream is discarded, so "a \t" yields "a" and
                // then -1.
                lookAhead.clear();
                break;
            }
            if (isEndOfLine(ch))
            {
                // Clearing first drops any pending whitespace run, so "a  \n" yields "a" and then
                // the line feed.
                lookAhead.clear();
                lookAhead.add(ch);
                break;
            }
            if (!isWhiteSpace(ch))
            {
                lookAhead.add(ch);
                break;
            }
            // Only the first character of a run is kept, so " \t b" buffers ' ' and then 'b'.
            if (!lastAddedIsWhitespace())
            {
                lookAhead.add(ch);
            }
            ch = super.read();
        }

        if (lookAhead.size() >= 1)
        {        	
            // Only this first buffered character can be whitespace, so transposing here covers
            // every tab that is emitted.
            return transpose(lookAhead.remove(0));
        }
        
        return -1;
    }

    private int transpose(int ch) {
    	if (transposeWhitespaceToSpace &&
    		(ch == TAB || ch == VTAB) 	
    		)
    	{
    		return SP;
    	}
		return ch;
	}

	private boolean lastAddedIsWhitespace()
    {
        if (lookAhead.isEmpty())
        {
            return false;
        }

        int lastChar = lookAhead.get(lookAhead.size() - 1);
        return isWhiteSpace(lastChar);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int numRead;
        for (numRead = 0; numRead < len; numRead++)
        {
            int ch = read();
            if (ch == -1)
                break;
            cbuf[off + numRead] = (char)ch;
        }

        if (numRead == 0)
        {
            return -1;
        }
        return numRead;
    }

    /**
     * Returns true if the character is a common space or tab character. This also includes the ANSI C whitespace character tab
     * for vertical tab.
     *
     * @param ch
     * @return
     */
    private boolean isWhiteSpace(int ch)
    {
        if (ch == SP || ch == TAB || ch == VTAB)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the character is a carriage return, line feed or FormFeed characters.
     *
     * @param ch
     * @return
     */
    private boolean isEndOfLine(int ch)
    {
        if (ch == NL || ch == CR || ch == FF)
        {
            return true;
        }

        return false;
    }
}
