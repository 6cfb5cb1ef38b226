package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;

class DataSourcePropertiesTest {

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

        DataSourceProperties dsp = DataSourceProperties.buildFromProps(props);

        assertEquals("s3cret", dsp.getPass());
        assertEquals("jdbc:sqlserver://dbhost:1433;database=sales", dsp.getUrl());
        assertEquals(DataSourceProperties.SCHEMA_VERSION_TABLE_NAME, dsp.getSchemaVersionTableName());
    }

    @Test
    void improperlyEncodedPasswordIsRejected() {
        Properties props = new Properties();
        props.setProperty("dbPass", "not base64!");
        assertThrows(IllegalArgumentException.class, () -> DataSourceProperties.buildFromProps(props));

        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setProperty("dbPass", "not base64!");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                                  () -> DataSourceProperties.buildFromConfiguration(config));
        assertTrue(e.getMessage().contains("'dbpass'"), e.getMessage());
    }
}
