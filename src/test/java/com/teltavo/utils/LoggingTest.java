/*
 * Tests that ConfigureAndWatchPropertyConfigurator applies a log4j properties file and later picks
 * up changes to it. It also tests that LogHelper counts log4j as configured once the root logger
 * has an appender.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.helpers.OptionConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    @Test
    void configuratorClassFollowsTheFileAndItsChanges(@TempDir Path dir) throws Exception {
        File file = dir.resolve("log4j.properties").toFile();
        Files.write(file.toPath(), "log4j.logger.watched.test=WARN\n".getBytes(StandardCharsets.UTF_8));
        Logger logger = Logger.getLogger("watched.test");

        // What log4j does for -Dlog4j.configuratorClass=... -Dlog4j.configuration=file:...
        OptionConverter.selectAndConfigure(file.toURI().toURL(), ConfigureAndWatchPropertyConfigurator.class.getName(),
                                           LogManager.getLoggerRepository());
        // The WARN level set in the file has been applied to the named logger.
        assertEquals(Level.WARN, logger.getLevel());

        Files.write(file.toPath(), "log4j.logger.watched.test=DEBUG\n".getBytes(StandardCharsets.UTF_8));
        // The modification time is moved a minute ahead so the rewrite counts as newer even with
        // coarse file timestamps. The new level is then awaited by polling every 200 ms for up to
        // 20 seconds, since the reload does not happen at once.
        assertTrue(file.setLastModified(System.currentTimeMillis() + 60000));
        long deadline = System.currentTimeMillis() + 20000;
        while (logger.getLevel() != Level.DEBUG && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(Level.DEBUG, logger.getLevel());
    }

    @Test
    void loggerIsConfiguredOnceTheRootHasAnAppender() {
        Logger root = Logger.getRootLogger();
        // All appenders are removed first so the result does not depend on earlier configuration,
        // and they are removed again at the end.
        root.removeAllAppenders();
        assertFalse(LogHelper.isLoggerAlreadyConfigured());
        root.addAppender(new ConsoleAppender(new SimpleLayout()));
        assertTrue(LogHelper.isLoggerAlreadyConfigured());
        root.removeAllAppenders();
    }
}
