/*
 * Exercises file lookup and path helpers. FileFinder expands ${date(...)} patterns, FileHelper
 * reports file status, creates directories, splits path prefixes and formats timestamp suffixes,
 * and IOHelper scans directories and builds file lists from wildcards. The touch helper creates an
 * empty file under the temporary directory, together with its parent directories.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

    @TempDir
    Path dir;

    private File touch(String relative) throws IOException {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.createFile(file).toFile();
    }

    @Test
    void findFilesResolvesDatesAndWildcards() throws Exception {
        File first = touch("20200101/a.txt");
        File second = touch("20200102/b.txt");
        touch("20200102/c.csv");
        touch("20200105/d.txt");

        // The date pattern is expanded for each day from 1 to 3 January. The 5 January directory
        // falls outside the range, c.csv fails the *.txt wildcard, and the day with no directory
        // adds nothing.
        Set<File> found = FileFinder.findFiles(dir + "/${date(yyyyMMdd)}/*.txt", new LocalDate(2020, 1, 1),
                                               new LocalDate(2020, 1, 3));

        assertEquals(ImmutableSet.of(first, second), found);
    }

    @Test
    void fileHelperStatusAndDirectories() throws Exception {
        File file = touch("plain.txt");
        assertEquals(FileStatus.READABLE, FileHelper.getFileStatus(file.getPath()));
        assertEquals(FileStatus.NON_EXISTENT, FileHelper.getFileStatus(dir + "/missing"));

        // An existing directory passes, and missing nested directories are created. A regular file
        // fails. With a date pattern, only the part before the pattern is created, and the literal
        // ${date(yyyy)} directory never appears.
        assertTrue(FileHelper.validateOrCreateWritableDirectory(dir.toString()));
        assertTrue(FileHelper.validateOrCreateWritableDirectory(dir + "/new/nested"));
        assertTrue(new File(dir.toFile(), "new/nested").isDirectory());
        assertFalse(FileHelper.validateOrCreateWritableDirectory(file.getPath()));
        assertTrue(FileHelper.validateOrCreateWritableDirectory(dir + "/dated/${date(yyyy)}/x"));
        assertTrue(new File(dir.toFile(), "dated").isDirectory());
        assertFalse(new File(dir.toFile(), "dated/${date(yyyy)}").exists());

        // The path is cut before its first date-pattern part, and a path without one is returned
        // unchanged.
        assertEquals(new File("/a/b"), FileHelper.cleanDatePattern(new File("/a/b/${date(yyyy)}/c")));
        assertEquals(new File("/a/b"), FileHelper.cleanDatePattern(new File("/a/b")));
        // Checked only off Windows, where getUNCpath is expected to trim and return the path and a
        // drive letter maps to null.
        if (!System.getProperty("os.name").contains("Win")) {
            assertEquals("/x/y", FileHelper.getUNCpath("  /x/y "));
            assertNull(FileHelper.getMappedPath("Z:"));
        }
        // The suffix uses 24-hour time with h, m and s markers, so midnight shows as 00h. Its
        // length is fixed at 20 characters: 10 for the date, 1 for the underscore and 9 for the
        // time.
        assertEquals("2020-01-02_13h04m05s", FileHelper.getDateTimeForNameSuffix(new DateTime(2020, 1, 2, 13, 4, 5)));
        assertEquals(20, FileHelper.getDateTimeNowForNameSuffix().length());
        assertEquals("2020-01-02_00h04m05s", FileHelper.getDateTimeForNameSuffix(new DateTime(2020, 1, 2, 0, 4, 5)));
    }

    @Test
    void fileHelperPrefixes() {
        // Drive letters, drive-relative paths, UNC server and share, // roots, ~ and ~user are all
        // recognised, and the home forms are normalised to a trailing forward slash. A relative
        // path or an empty path gives "". A colon without a drive letter, a digit drive, three
        // leading slashes and null all give null.
        assertEquals("C:\\", FileHelper.getPrefix("C:\\data"));
        assertEquals("c:", FileHelper.getPrefix("c:data"));
        assertEquals("\\\\srv\\share\\", FileHelper.getPrefix("\\\\srv\\share\\x"));
        assertEquals("\\\\srv\\share\\", FileHelper.getPrefix("\\\\srv\\share"));
        assertEquals("\\\\srv\\", FileHelper.getPrefix("\\\\srv\\"));
        assertEquals("//srv/", FileHelper.getPrefix("//srv/share/x"));
        assertEquals("~/", FileHelper.getPrefix("~"));
        assertEquals("~user/", FileHelper.getPrefix("~user\\"));
        assertEquals("~user/", FileHelper.getPrefix("~user/docs"));
        assertEquals("/", FileHelper.getPrefix("/"));
        assertEquals("/", FileHelper.getPrefix("/tmp/x"));
        assertEquals("", FileHelper.getPrefix("a/b"));
        assertEquals("", FileHelper.getPrefix(""));
        assertNull(FileHelper.getPrefix(":x"));
        assertNull(FileHelper.getPrefix("1:x"));
        assertNull(FileHelper.getPrefix("///x"));
        assertNull(FileHelper.getPrefix(null));
    }

    @Test
    void ioHelperScansAndCreatesFiles() throws Exception {
        File a = touch("in/a.csv");
        File b = touch("in/b.csv");
        File sub = touch("in/sub/c.csv");
        touch("in/d.txt");

        // Results are relative to the base directory and use the platform separator, and **
        // descends into subdirectories.
        assertEquals(new TreeSet<>(Arrays.asList("a.csv", "b.csv", "sub" + File.separator + "c.csv")),
                     new TreeSet<>(IOHelper.pathDirectoryScanner(dir + "/in", "**/*.csv")));
        // A wildcard in the name matches in that directory only, so sub/c.csv is left out. From a
        // set, the order of the set is kept. A file: URI gives an empty list, a missing directory
        // or a trailing separator raises FileNotFoundException, and an empty string raises
        // IllegalArgumentException.
        assertEquals(ImmutableSet.of(a, b), ImmutableSet.copyOf(IOHelper.createFiles(dir + "/in/*.csv")));
        List<File> fromSet = IOHelper.createFiles(Sets.newLinkedHashSet(Arrays.asList(a.getPath(), dir + "/in/sub/*.csv")));
        assertEquals(Arrays.asList(a, sub), fromSet);
        assertTrue(IOHelper.createFiles(a.toURI().toString()).isEmpty());
        assertThrows(FileNotFoundException.class, () -> IOHelper.createFiles(dir + "/none/*.csv"));
        assertThrows(FileNotFoundException.class, () -> IOHelper.createFiles(dir + "/in/"));
        assertThrows(IllegalArgumentException.class, () -> IOHelper.createFiles(""));
        // Relative to the working directory, which is the project's
        assertEquals(Arrays.asList("pom.xml"), Lists.transform(IOHelper.createFiles("pom.*"), File::getName));

        // createFile accepts either a path or a file: URI. A missing file or an empty string
        // raises FileNotFoundException.
        assertEquals(a, IOHelper.createFile(a.getPath()));
        assertEquals(a, IOHelper.createFile(a.toURI().toString()));
        assertThrows(FileNotFoundException.class, () -> IOHelper.createFile(dir + "/in/none.csv"));
        assertThrows(FileNotFoundException.class, () -> IOHelper.createFile(""));

        // The directories are dropped and the name is cut at its first dot, so report.v2.csv gives
        // report. A name without a dot gives null.
        assertEquals("report", IOHelper.getPrefixName(File.separator + "data" + File.separator + "report.v2.csv"));
        assertNull(IOHelper.getPrefixName("noextension"));
    }
}
