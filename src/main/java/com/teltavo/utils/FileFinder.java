package com.teltavo.utils;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.joda.time.LocalDate;

/**
 * Finds files matching a path that may contain date patterns and wildcards.
 */
public final class FileFinder 
{
	
	/**
	 * Private constructor.
	 */
    private FileFinder()
    {            
    }

	/**
     * Given an absolute path this method will find the matching files by resolving
     * date interpolation for every day between the start and end dates and then resolving wildcards.
     * 
     * For example:
     * 
     * Input: /foo/bar/${date(...)}/this.txt
     * 
     * Output: /foo/bar/&lt;resolved date&gt;/this.txt for each day in the range
     * 
     * Paths that do not exist locally are translated to their UNC form.
     * For example:
     * 
     * Input: &lt;directory&gt;/*\*
     * 
     * Output: [&lt;directory&gt;\somefile.txt, &lt;directory&gt;\somefile.xlsx]
     * 
     * @param absolutePath The absolute path.
     * @param startDate The first date to consider, or null for 1970-01-01
     * @param endDate The last date to consider, or null for today
     * @return the sorted set of matching files
     */
    public static NavigableSet<File> findFiles(final String absolutePath, final LocalDate startDate, final LocalDate endDate)
    {
        // Splits off the root prefix (drive, UNC share, leading separator or "~/"), so only the
        // relative remainder is date-resolved and used as scanner patterns. The path must have a
        // prefix getPrefix accepts; a null prefix makes the length call throw
        // NullPointerException.
        String basePath = FileHelper.getPrefix(absolutePath);
        String datePatternPath = absolutePath.substring(basePath.length());
        
        Collection<String> interpolatedPaths = resolveDateInterpolation(datePatternPath, startDate, endDate);
        
        // The TreeSet sorts by File path order and drops duplicate files.
        return new TreeSet<File>(resolveWildCardPath(basePath, interpolatedPaths)); 
    }

    /**
     * Resolve a path which matches a particular set of wildcards.
     * 
     * @param baseDir The base directory to begin searching
     * @param includes The wildcard patterns to match
     * @return a list of matching files
     */
    private static List<File> resolveWildCardPath(String baseDir, Collection<String> includes)
    {
        List<String> paths = IOHelper.pathDirectoryScanner(baseDir, includes);
        List<File> result = new ArrayList<File>();
        for (String relativePath : paths)
        {
            // baseDir is the prefix itself, so plain concatenation rebuilds the full path from the
            // scanner's relative result.
            String filepath = baseDir + relativePath;
            File file = new File(filepath);
            if (!file.exists())
            {
                // Falls back to the UNC form of the path, matching the translation
                // pathDirectoryScanner applies to a missing base directory.
                filepath = FileHelper.getUNCpath(filepath);
                file = new File(filepath);        
            }
            result.add(file);
        }
        return result;
    }
    
    /**
     * Resolves the date in the input path. If no date is present in the input path, then return a set with a single element
     * (the input path).
     * 
     * @param datePatternPath The path containing a date pattern
     * @param startDate The first date to consider, or null for 1970-01-01
     * @param endDate The maximum end-date to consider, or null for today
     * @return a collection of resolved paths where dates have been substituted
     */
    private static Collection<String> resolveDateInterpolation(String datePatternPath, LocalDate startDate, LocalDate endDate)    
    {
        if (!StringInterpolator.isDateInterpolated(datePatternPath))
        {
            // Without a date token, the path passes through as the only pattern.
            return Sets.newHashSet(datePatternPath);
        }

        Collection<String> concretePaths = Sets.newHashSet();
        
        LocalDate fromDate = startDate == null ? new LocalDate(1970, 1, 1) : startDate;
        LocalDate toDate = endDate == null ? new LocalDate() : endDate;

        // Both ends are inclusive, with one resolved path per day. With the defaults this covers
        // every day from 1970 to today, over 19,000 iterations. A start after the end yields an
        // empty set. Days that resolve to the same text are kept only once.
        for (LocalDate date = fromDate; date.isBefore(toDate) || date.isEqual(toDate); date = date.plusDays(1))
        {
            concretePaths.add(StringInterpolator.resolve(datePatternPath, date));
        }
        
        return concretePaths;
    }    
}
