package com.teltavo.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Utility class containing miscellaneous methods for dealing with files.
 */
public final class FileHelper
{
    /**
     * cleanDatePattern matches this token only when a path separator directly precedes it.
     */
    private static final String DATE_PATTERN = "${date(";

    private static final char WINDOWS_SEPARATOR = '\\';

    private static final char UNIX_SEPARATOR = '/';

    /**
     * Filled once by getDriveMap under the class lock and never rebuilt afterwards, so drives
     * mapped after the first call are not seen.
     */
    private static Map<String, String> driveMap = null;

    /**
     * Private constructor.
     */
    private FileHelper()
    {            
    }

    /**
     * Resolve an absolute path to an enumeration represent the file status.
     * 
     * @param filePath a file path
     * @return an appropriate {@link FileStatus}
     */
    public static FileStatus getFileStatus(String filePath)
    {
        Preconditions.checkNotNull(filePath, "filePath cannot be null");
        
        FileStatus result = null;
        File f = new File(filePath);

        // The UNC retry is attempted only on Windows.
        if (!f.exists() && isWindows())
        {
            f = new File(getUNCpath(filePath));
        }
    
        if (f.exists() && f.canRead())
        {
            result = FileStatus.READABLE;
        }
        else if (f.exists() && !f.canRead())
        {
            result = FileStatus.NON_READABLE;
        }
        else
        {
            result = FileStatus.NON_EXISTENT;
        }

        return result;
    }

    /**
     * Resolve an absolute path; if the path starts with a mapped network drive, then that drive is translated to its UNC path.
     * 
     * @param absolutePath The absolute path to check
     * 
     * @return the trimmed absolute path if its drive is not mapped; otherwise, the path with the drive replaced by its UNC path
     */
    public static String getUNCpath(String absolutePath) 
    {
        // Surrounding whitespace is trimmed even when no mapping applies.
        String filePath = absolutePath.trim();
        
        getDriveMap();
        
        // The first two characters are the lookup key. Example: "z:\data" gives key "Z:" and
        // becomes the mapped remote path followed by "\data". The map is always empty off Windows,
        // so the path comes back only trimmed.
        if (filePath.length() >= 2 && !driveMap.isEmpty())
        {
            String drive = filePath.substring(0, 2).toUpperCase();
            String path = filePath.substring(2);
            if (driveMap.get(drive) != null) 
            {
                filePath = driveMap.get(drive) + path;
            }
        }
        
        return filePath;
    }

    /**
     * Gets the UNC path for the provided drive.  If the drive is 
     * not already mapped, null is returned.
     * 
     * @param driveLetter The abbreviated drive letter to find
     * @return the mapped path or null if not found
     */
    public static String getMappedPath(String driveLetter)
    {
    	getDriveMap();
    	// Keys include the colon, so the argument must have the form "Z:". A null argument throws
    	// NullPointerException.
    	return driveMap.get(driveLetter.toUpperCase());
    }
    
    /**
     * Responsible for initializing the driveMap variable from "net use" on Windows if it is not yet set.
     */
    private static void getDriveMap()
    {
    	synchronized (FileHelper.class)         
        {
            if (driveMap == null) 
            {
                // The map is assigned before "net use" runs. A failed or empty listing therefore
                // leaves a non-null map, and the command is never run again.
                driveMap = Maps.newHashMap();
                if (isWindows()) 
                {
                    Runtime runTime = Runtime.getRuntime();
                    try 
                    {
                        Process process = runTime.exec("net use");
                        InputStream inStream = process.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inStream, StandardCharsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line = null;
                        String[] components = null;
                        
                        while ((line = bufferedReader.readLine()) != null) 
                        {
                            // Rows whose second column is a drive such as "Z:" are kept, with the
                            // third column taken as its remote path. Rows with fewer than three
                            // columns, such as headers, are skipped.
                            components = line.split("\\s+");
                            if (components.length >= 3) 
                            {
                                if ((components[1].length() == 2) && (components[1].charAt(1) == ':')) 
                                {
                                    driveMap.put(components[1].toUpperCase(), components[2]);
                                }
                            }
                        }
                        
                        bufferedReader.close();
                    } 
                    catch (IOException e) 
                    {
                        // On failure, the map keeps whatever was read before the error.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Gets the current date and time for use in name suffix.  This makes it easier to standardize
     * the name of the suffix throughout the system.
     */
    public static String getDateTimeNowForNameSuffix()
    {
        return DateHelper.TELTAVO_DATETIME_FORMAT.print(DateTime.now());
    }

    /**
     * Gets the specified date and time for use in name suffix.  This makes it easier to standardize
     * the name of the suffix throughout the system.
     */
    public static String getDateTimeForNameSuffix(DateTime dateTime)
    {
        return DateHelper.TELTAVO_DATETIME_FORMAT.print(dateTime);
    }
    
    /**
     * Responsible for validating that a Path is valid and can be written to or creating the directory.
     * 
     * @param filePath the full path to validate
     * @return <code>true</code> if the directory exists or can be created and can be written to, <code>false</code> otherwise
     */
    public static boolean validateOrCreateWritableDirectory(String filePath)
    {
        File f = new File(filePath);
        boolean good = false;
        
        if (f.exists())
        {
            // An existing path that is a plain file, or is not writable, gives false, and nothing
            // is created.
            good = f.isDirectory() && f.canWrite();
        }
        else
        {
        	// Try to get the path if on windows
            if (isWindows())
            {
            	String uncPath = FileHelper.getUNCpath(filePath);
            	f = new File(uncPath);
            }
            if (f.exists())
            {
            	good = f.isDirectory() && f.canWrite();
            }
            else
            {
            	// Do we have a date pattern to resolve.. then need to remove the path after the date stamp.
                File cleanedFile = cleanDatePattern(f);
            	if (cleanedFile.exists())
            	{
            		good = cleanedFile.isDirectory() && cleanedFile.canWrite();
            	}
            	else
            	{
                	// mkdirs also creates missing parents and returns false if any step fails.
                	// Writability is not checked after creation.
                	good = cleanedFile.mkdirs();
            	}
            }
            
        }
        return good;
    }

    /**
     * Gets the base prefix on a filename.  If the filename is absolute the prefix is either a Windows or UNC style
     * prefix: "C:/", "C:", "\\server\share\", "\", "/", or a Unix style prefix "~/".  If the file name is relative the prefix
     * will be empty.
     * 
     * @param filename the filename that needs the prefix extracted 
     * @return the prefix of the filename, or null if it is null or has an invalid prefix
     */
    public static String getPrefix(String filename)
    {
        // Null has no prefix.
        if (filename == null)
        {
            return null;
        }
        
        // Empty string is considered relative.
        if (filename.isEmpty())
        {
            return "";
        }
        
        // The only illegal prefix is the drive sign.
        if (filename.charAt(0) == ':')
        {
            // A leading colon cannot start a drive prefix, so the result is null.
            return null;
        }
        
        // Handled first, so the checks below can read charAt(1) safely.
        if (filename.length() == 1)
        {
            return getPrefixHelperOne(filename);
        }
        
        // Checked before the drive-letter test, so a path starting with "~" is never read as a
        // drive.
        if (filename.charAt(0) == '~')
        {
            return getPrefixHelperUnix(filename);
        }
        
        // The letter is validated in the helper; for example "1:x" gives null.
        if ( filename.length() >= 2 && filename.charAt(1) == ':')
        {
            return getPrefixHelperWindowsDriveLetter(filename);
        }
        
        if (filename.length() >= 2 && isSeparator(filename.charAt(0)) && isSeparator(filename.charAt(1)))
        {
            return getPrefixHelperUNC(filename);
        }
        
        // Example: "/x" and "\x" give "/" and "\" respectively; a path with no prefix, such as
        // "a/b", falls through to "".
        if (isSeparator(filename.charAt(0)))
        {
            return filename.substring(0, 1);
        }
        
        return "";
    }
    
    /**
     * Handles the prefix when the filename is just a single character.
     */
    private static String getPrefixHelperOne(String filename)
    {
        if (filename.length() != 1)
        {
            return null;
        }
        if (filename.charAt(0) == '~')
        {
            return "~/";
        }
            
        if (isSeparator(filename.charAt(0)))
        {
            return filename;
        }
        
        return "";        
    }
    
    /**
     * Handles the prefix when the filename starts with '~'
     */
    private static String getPrefixHelperUnix(String filename)
    {
        if (filename == null || filename.charAt(0) != '~')
        {
            return null;
        }
        // The first separator of either kind after "~" ends the prefix. Example: "~user/docs"
        // gives "~user/", and "~user" gives "~user/".
        int posUnix = filename.indexOf(UNIX_SEPARATOR, 1);
        int posWin = filename.indexOf(WINDOWS_SEPARATOR, 1);
        if (posUnix == -1 && posWin == -1)
        {
            return filename + UNIX_SEPARATOR; 
        }
        posUnix = posUnix == -1 ? posWin : posUnix;
        posWin = posWin == -1? posUnix : posWin;
        // Each -1 was replaced by the other index, so min picks the earliest separator that
        // actually exists.
        int pos = Math.min(posUnix, posWin) + 1;
        if (filename.length() > pos)
        {
            return filename.substring(0, pos);
        }
        else
        {
            // A trailing separator is normalised to '/'. Example: "~user\" gives "~user/".
            return filename.substring(0, pos -1) + UNIX_SEPARATOR;
        }
    }

    /**
     * Handles a prefix which starts with a letter followed by a colon.
     */
    private static String getPrefixHelperWindowsDriveLetter(String filename)
    {
        if (filename == null || filename.length() < 2 || filename.charAt(1) != ':')
        {
            return null;
        }
        
        char driveLetter = Character.toUpperCase(filename.charAt(0)); 
        // Only the letters A to Z count as drives, ignoring case.
        if ((driveLetter < 'A') || (driveLetter > 'Z'))
        {
            return null;
        }
        
        if (filename.length() == 2)
        {
            return filename;
        }
        
        // "C:foo" gives the drive-relative prefix "C:", while "C:\foo" gives "C:\".
        if (filename.length() >= 3 && !isSeparator(filename.charAt(2)))
        {
            return filename.substring(0, 2);
        }
        
        return filename.substring(0, 3);
    }
        
    /**
     * Handles a prefix which starts with two slashes
     */
    private static String getPrefixHelperUNC(String filename)
    {
        if (filename == null)
        {
            return null;
        }
        if (filename.length() >= 2 && isSeparator(filename.charAt(0)) && isSeparator(filename.charAt(1)))
        {
            int posUnix = filename.indexOf(UNIX_SEPARATOR, 2);
            int posWin = filename.indexOf(WINDOWS_SEPARATOR, 2);
            // A missing separator after the server name, or a third separator right after the
            // leading pair, leaves no server name, so the result is null.
            if ((posUnix == -1 && posWin == -1) || (posUnix == 2 || posWin == 2))
            {
                return null;
            }
            
            // In the backslash form the prefix runs through the share. Example: "\\srv\share\x"
            // gives "\\srv\share\". The forward-slash form stops after the server: "//srv/share/x"
            // gives "//srv/".
            if (filename.charAt(0) == WINDOWS_SEPARATOR && filename.charAt(1) == WINDOWS_SEPARATOR && posWin > 0)
            {
                int newPos = filename.indexOf(WINDOWS_SEPARATOR, posWin + 1);
                if (newPos > posWin)
                {
                    posWin = newPos;
                }
                else if (posWin < filename.length() - 1)
                {
                    // No separator follows the share, so the whole name is the prefix and the
                    // separator is appended below. Example: "\\srv\share" gives "\\srv\share\".
                    posWin = filename.length();
                }
            }
            posUnix = posUnix == -1 ? posWin : posUnix;
            posWin = posWin == -1? posUnix : posWin;
            int pos = Math.min(posUnix, posWin) + 1;
            if (filename.length() > pos)
            {
                return filename.substring(0, pos);
            }
            else
            {
                return filename.substring(0, pos -1) + filename.charAt(0);
            }
        }
        return null;
    }
    
    /**
     * Determine if a character is a path separator
     */
    private static boolean isSeparator(char ch)
    {
        return ch == UNIX_SEPARATOR || ch == WINDOWS_SEPARATOR ;
    }
    
    /**
     * Trim off anything in the path when and after the date pattern occurs.  This method
     * uses the separator style of the current operating system.
     * 
     * @param f the file with the date pattern.
     * @return a file without the date pattern in it.  
     */
    public static File cleanDatePattern(File f)
    {
        File file = f;
        String path = f.getPath();
        String datePattern = DATE_PATTERN;
        if (isWindows())
        {
            // File.getPath uses the platform separator, so the token is matched with that
            // separator in front of it.
            datePattern = WINDOWS_SEPARATOR + datePattern;
        }
        else
        {
            datePattern = UNIX_SEPARATOR + datePattern;
        }
        int firstOccurrence = path.indexOf(datePattern);
        if (firstOccurrence > -1)
        {
            // Everything from that separator onward is dropped.
            file = new File(path.substring(0, firstOccurrence));
        }
        return file;
    }
    
    /**
     * Find out if we are using a windows operating system, based on the "os.name" system property.
     * 
     * @return true if this is windows. 
     */
    private static boolean isWindows()
    {
        return System.getProperty("os.name").indexOf("Win") >= 0;
    }
}
