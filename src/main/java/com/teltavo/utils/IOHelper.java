package com.teltavo.utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Utility methods to assist in IO operations, mostly dealing with files on the
 * local file system.
 */
public final class IOHelper
{
	/**
	 * Private constructor.
	 */
	private IOHelper()
	{
	}

	/**
	 * Helper to resolve the contents of a directory with a wildcard pattern.
	 * 
	 * @param baseDirectory
	 *            The base directory to search
	 * @param includes
	 *            a list of patterns to include in the search
	 * @return a list of concrete paths in the directory
	 */
	public static List<String> pathDirectoryScanner(String baseDirectory, Collection<String> includes)
	{
		// A base directory that does not exist locally is retried in its UNC form.
		String startingDirectory = baseDirectory;
		File dir = new File(startingDirectory);
		if (!dir.exists())
		{
			startingDirectory = FileHelper.getUNCpath(startingDirectory);
		}
		DirectoryScanner ds = new DirectoryScanner();
		// Ant-style patterns are resolved relative to the base directory, where "**" matches any
		// depth of directories.
		ds.setIncludes(includes.toArray(new String[includes.size()]));
		ds.setBasedir(startingDirectory);
		// Matching is case-sensitive even on file systems that ignore case.
		ds.setCaseSensitive(true);
		ds.scan();
		// Only files are returned, not directories, as paths relative to the base directory.
		return Lists.newArrayList(ds.getIncludedFiles());
	}

    /**
	 * Helper to resolve the contents of a directory with a wildcard pattern.
	 * 
	 * @param baseDirectory
	 *            The base directory to search
	 * @param pattern
	 *            a string representation of a wildcard pattern
	 * @return a list of concrete paths in the directory
	 */
    public static List<String> pathDirectoryScanner(String baseDirectory, String pattern)
    {
        return pathDirectoryScanner(baseDirectory, Lists.newArrayList(pattern));
    }

    /**
     * There are situations in which we won't know the number of files that can
     * be found for a path. So, this will try to get a list of files returned
     * from a directory given a path to that directory. The one file extension
     * is required, but any number of base names are allowed. Thus:
     * <ul>
     * <li> Base path: /some/path/to/a/directory/ 
     * <li> Expected File name: Blah1.some.misc.file.extension 
     * <li> Blah2.some.misc.file.extension
     * <li> BlahAny.some.misc.file.extension
     * <li> Is expressed as: /some/path/to/a/directory/*.some.misc.file.extension
     * </ul>
     * Note that the star char (*) is the token used to match any number of
     * files. Paths starting with "file:/" yield an empty list.
     * 
     * @param path
     *            is expected to be the path to the directory as described above
     * @return a list of matching files
     */
    public static List<File> createFiles(String path) throws FileNotFoundException,
        MalformedURLException
    {
        List<File> files = new ArrayList<File>();
        // Null or empty input throws IllegalArgumentException, whereas createFile throws
        // FileNotFoundException for the same input.
        if (null == path || path.equals(""))
        {
            throw new IllegalArgumentException("Input File path cannot be empty");
        }
        // "file:/" URLs are skipped entirely and yield an empty list; they are never passed to
        // createFile.
        if (!path.startsWith("file:/"))
        {
            // '/' takes priority over '\'. A path that mixes the two is split at its last '/'.
            int indexOfLastSlash = path.lastIndexOf('/');
            if (indexOfLastSlash == -1)
            {
                indexOfLastSlash = path.lastIndexOf("\\");
            }
            // A trailing separator means no file name was given.
            if (indexOfLastSlash + 1 == path.length())
            {// if slash is end of the path then there is no file-name given
                throw new FileNotFoundException("File Not found: " + path);
            }
            String filePart = path.substring(indexOfLastSlash + 1);
            // Only the final name part may hold '*'. Wildcards in directory parts are not expanded
            // here. A pattern without any separator is looked up in the working directory.
            if (-1 != filePart.indexOf('*'))
            {
                String dirPath = indexOfLastSlash == -1 ? "." : path.substring(0, indexOfLastSlash);
                File dir = new File(dirPath);
                if (!dir.exists())
                {
                    throw new FileNotFoundException("Directory Not found: " + dirPath);
                }
                // The filter supports '*' and '?' and matches case-sensitively by default.
                FileFilter fileFilter = new WildcardFileFilter(filePart);
                File[] matchedFiles = dir.listFiles(fileFilter);
                // listFiles returns null on an I/O error, which leaves the list empty. The order
                // of the matches is not specified.
                if (matchedFiles != null)
                {
                    files.addAll(Arrays.asList(matchedFiles));
                }
            }
            else
            {
                // A path without a wildcard must exist, or createFile throws
                // FileNotFoundException.
                File file = createFile(path);
                files.add(file);
            }
        }
        return files;
    }

    /**
     * There are situations in which we won't know the number of files that can
     * be found for a set of paths. So, this will try to get a list of files
     * returned from the directories given paths that describe the files. The
     * one file extension is required on each, but any number of base names are
     * allowed. Thus:
     * <ul>
     * <li> Base path: /some/path/to/a/directory/ 
     * <li> Expected File name: Blah1.some.misc.file.extension 
     * <li> Blah2.some.misc.file.extension
     * <li> BlahAny.some.misc.file.extension
     * <li> Is expressed as: /some/path/to/a/directory/*.some.misc.file.extension
     * </ul>
     * Note that the star char (*) is the token used to match any number of
     * files.
     * 
     * @param paths
     *            are expected to be paths as described above
     * @return a list of matching files for all paths
     */
    public static List<File> createFiles(Set<String> paths) throws FileNotFoundException,
        MalformedURLException
    {
        // Results are concatenated in the set's iteration order. The first path that throws aborts
        // the whole call.
        List<File> files = new ArrayList<File>(paths.size());
        for (String path : paths)
        {
            files.addAll(createFiles(path));
        }
        return files;
    }
    
    /** 
     * Creates a file from the given input source path. The input source will either be in "file" URL format or in 
     * a native form which is URL-less like "/tmp/file" on Unix".
     */
    public static File createFile(String inputSource) throws FileNotFoundException, MalformedURLException
    {
        File file = null;
        if (inputSource == null || inputSource.equals(""))
        {
            throw new FileNotFoundException("Input File cannot be empty");
        }        
        else if (inputSource.startsWith("file:/"))
        {
            // A malformed URL throws MalformedURLException. FileUtils.toFile decodes %xx escapes
            // in the path.
            URL url = new URL(inputSource);            
            file = FileUtils.toFile(url);
        }
        else
        {
            String tempFilename = inputSource;
            // On Windows, a path like /C:/dir1/dir2 is confused by the leading path separator,
            // so on Windows systems, we must strip the leading path separator 
            // from the path to create the file.
            if (System.getProperty("os.name").contains("Windows") && tempFilename.charAt(0) == '/')
            {
                tempFilename = tempFilename.substring(1);
            }
            file = new File(tempFilename);
        }
        // Only existence is checked, so a directory is also accepted.
        if(!file.exists())
        {
            throw new FileNotFoundException("File Not found: " + inputSource);
        }
        
        return file;
    }
    

    /**
     *  Gets the file name of the path up to its first dot, or null if the file name has no dot.
     */
    public static String getPrefixName(String path)
    {
        // Splits only on the platform separator. Example: "/data/report.v2.csv" gives "report". A
        // name without a dot gives null.
        String subPath = path.substring(path.lastIndexOf(File.separatorChar) + 1, path.length());
        int indexOf = subPath.indexOf('.');
        if (indexOf == -1)
            return null;
        return subPath.substring(0, indexOf);
    }
}
