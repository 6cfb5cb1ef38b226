/*
 * Tests DataSourceProperties, which holds a database user, password, URL, vendor and schema
 * settings. It checks building from a Configuration or from Properties with Base64-scrambled
 * passwords, generating and parsing PostgreSQL and SQL Server URLs, mapping between vendor and
 * driver, validation, and conversion back to a Configuration.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;

class DataSourcePropertiesTest {

    /**
     * Produces the scrambled form the library decodes: standard Base64 of the UTF-8 bytes. It is
     * package-visible so ConfigurationPasswordDecoderTest can reuse it.
     */
    static String scramble(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void buildFromConfigurationWithPrefixUnscramblesThePassword() {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setProperty("rep.DBUSER", "scott");
        config.setProperty("rep.dbPass", scramble("tiger"));
        config.setProperty("rep.dbUrl", "jdbc:postgresql://dbhost:5432/sales");
        config.setProperty("rep.dbVendor", "PostgreSQL");

        // The prefix "Rep." finds keys written "rep.", and "rep.DBUSER" is read as the user, so
        // the lookup here ignores case. Host, port and database name come from parsing dbUrl. The
        // vendor "PostgreSQL" selects DRIVER_POSTGRES.
        DataSourceProperties dsp = DataSourceProperties.buildFromConfiguration("Rep.", config);

        assertEquals("scott", dsp.getUser());
        assertEquals("tiger", dsp.getPass());
        assertEquals(DataSourceProperties.DRIVER_POSTGRES, dsp.getDriver());
        assertEquals("dbhost", dsp.getHostName());
        assertEquals("5432", dsp.getPort());
        assertEquals("sales", dsp.getDbName());
        assertTrue(DataSourceProperties.validateProps(dsp));
    }

    @Test
    void buildFromPropsWithHostPortAndName() {
        Properties props = new Properties();
        props.setProperty("dbUser", "sa");
        props.setProperty("dbPass", scramble("s3cret"));
        props.setProperty("dbHost", "dbhost");
        props.setProperty("dbPort", "1433");
        props.setProperty("dbName", "sales");
        props.setProperty("dbVendor", "sqlserver");

        // No dbUrl is given, so the URL is built from host, port and name in the SQL Server form,
        // and the schema version table takes its default name.
        DataSourceProperties dsp = DataSourceProperties.buildFromProps(props);

        assertEquals("s3cret", dsp.getPass());
        assertEquals("jdbc:sqlserver://dbhost:1433;database=sales", dsp.getUrl());
        assertEquals(DataSourceProperties.SCHEMA_VERSION_TABLE_NAME, dsp.getSchemaVersionTableName());
    }

    @Test
    void improperlyEncodedPasswordIsRejected() {
        Properties props = new Properties();
        props.setProperty("dbPass", "not base64!");
        // A value that is not Base64 is rejected from either source. The message must name the key
        // as 'dbpass' but must not repeat the bad password text.
        assertThrows(IllegalArgumentException.class, () -> DataSourceProperties.buildFromProps(props));

        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setProperty("dbPass", "not base64!");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                                  () -> DataSourceProperties.buildFromConfiguration(config));
        assertTrue(e.getMessage().contains("'dbpass'"), e.getMessage());
        assertFalse(e.getMessage().contains("not base64!"), e.getMessage());
    }

    @Test
    void urlsAreGeneratedAndParsedForBothVendors() {
        // The vendor name is matched without regard to case, and a driver class name such as
        // DRIVER_SQLSERVER also works. An unknown vendor such as oracle gives a null URL.
        assertEquals("jdbc:postgresql://h:5432/db", DataSourceProperties.generateDbUrl("PostgreSQL", "h", "5432", "db"));
        assertEquals("jdbc:sqlserver://h:1433;database=db",
                     DataSourceProperties.generateDbUrl(DataSourceProperties.DRIVER_SQLSERVER, "h", "1433", "db"));
        assertNull(DataSourceProperties.generateDbUrl("oracle", "h", "1", "db"));

        // The four-argument constructor parses host, port and database name out of a SQL Server
        // URL. A URL in an unrecognised form leaves the host null.
        DataSourceProperties dsp = new DataSourceProperties("u", "p", "jdbc:sqlserver://h:1433;database=db", "sqlserver");
        assertEquals("h", dsp.getHostName());
        assertEquals("1433", dsp.getPort());
        assertEquals("db", dsp.getDbName());
        assertNull(new DataSourceProperties("u", "p", "jdbc:other://x", "postgresql").getHostName());
    }

    @Test
    void driversAndVendorsMapBothWays() {
        // getDbDriver maps a vendor name to its driver without regard to case, and returns any
        // other text unchanged as a driver class name. getDbVendor works the other way, also
        // without regard to case, and returns null for an unknown driver.
        assertEquals(DataSourceProperties.DRIVER_POSTGRES, DataSourceProperties.getDbDriver("POSTGRESQL"));
        assertEquals("my.Driver", DataSourceProperties.getDbDriver("my.Driver"));
        assertEquals("sqlserver", DataSourceProperties.getDbVendor(DataSourceProperties.DRIVER_SQLSERVER.toUpperCase()));
        assertEquals("postgresql", DataSourceProperties.getDbVendor(DataSourceProperties.DRIVER_POSTGRES));
        assertNull(DataSourceProperties.getDbVendor("my.Driver"));
    }

    @Test
    void validationConversionAndReportingSettings() {
        // The six-argument constructor builds the URL from its parts. Validation fails on an empty
        // password, an unknown vendor or null.
        DataSourceProperties dsp = new DataSourceProperties("u", "p", "h", "5432", "db", "postgresql");
        assertTrue(DataSourceProperties.validateProps(dsp));
        assertFalse(DataSourceProperties.validateProps(new DataSourceProperties("u", "", "h", "5432", "db", "postgresql")));
        assertFalse(DataSourceProperties.validateProps(new DataSourceProperties("u", "p", "h", "5432", "db", "oracle")));
        assertFalse(DataSourceProperties.validateProps(null));

        // With a null prefix the keys are dbUser, dbPass, dbUrl and dbVendor. With the prefix "DB"
        // the keys become User and Url, and no dbUser is present. In both cases
        // schemaVersionTableName keeps its full name.
        Configuration config = DataSourceProperties.convertToConfiguration(null, dsp);
        assertEquals("u", config.getString("dbUser"));
        assertEquals("p", config.getString("dbPass"));
        assertEquals("jdbc:postgresql://h:5432/db", config.getString("dbUrl"));
        assertEquals("postgresql", config.getString("dbVendor"));
        assertEquals(DataSourceProperties.SCHEMA_VERSION_TABLE_NAME, config.getString("schemaVersionTableName"));
        Configuration stripped = DataSourceProperties.convertToConfiguration("DB", dsp);
        assertEquals("u", stripped.getString("User"));
        assertEquals("jdbc:postgresql://h:5432/db", stripped.getString("Url"));
        assertEquals(DataSourceProperties.SCHEMA_VERSION_TABLE_NAME, stripped.getString("schemaVersionTableName"));
        assertFalse(stripped.containsKey("dbUser"));

        // Reporting settings replace the schema name and the version table with the reporting
        // constants. The URL is given as-is and equals the one built from host parts above.
        DataSourceProperties report = DataSourceProperties.createReportingDataSourceSettings("u", "p", "jdbc:postgresql://h:5432/db",
                                                                                           "postgresql");
        assertEquals(DataSourceProperties.REPORTING_SCHEMA_NAME, report.getSchemaName());
        assertEquals(DataSourceProperties.REPORTING_SCHEMA_VERSION_TABLE_NAME, report.getSchemaVersionTableName());
        assertEquals(dsp.getUrl(), report.getUrl());
    }
}
