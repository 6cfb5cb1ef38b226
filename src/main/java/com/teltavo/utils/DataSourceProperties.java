/*
 * Holds the settings for one database connection as an immutable, serializable value: user,
 * password, JDBC driver class, URL and schema names. A vendor name such as postgresql or sqlserver
 * is turned into a driver class. The driver selects a URL template whose ${dbHost}, ${dbPort} and
 * ${dbName} placeholders are filled in, and a given URL is matched against the same template to
 * recover host, port and name. Factory methods read the same keys case-insensitively from a
 * Commons Configuration or a Properties object, and check that the password is encoded before
 * unscrambling it. convertToConfiguration writes the values back out as keys.
 */
package com.teltavo.utils;

import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds set of properties needs to set up connection to database
 * 
 */
public class DataSourceProperties implements Serializable {

    /** config properties for database schema name */
    @Deprecated
    public static final String SCHEMANAME = "schemaName";

    /** default schema version table name */
    @Deprecated
    public static final String SCHEMA_VERSION_TABLE_NAME = "schema_version";

    /** SQL Server */
    public static final String DRIVER_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    public static final String VENDOR_SQLSERVER = "sqlserver";

    /** PostgreSQL */
    public static final String DRIVER_POSTGRES = "org.postgresql.Driver";
    public static final String VENDOR_POSTGRES = "postgresql";

    /** config properties for schema version table name */
    @Deprecated
    private static final String SCHEMATABLENAME = "schemaVersionTableName";
    private static final long serialVersionUID = 8929164213088965503L;
    /**
     * Maps each known driver class name to its JDBC URL template; the template is used both to
     * build a URL and, turned into a regex, to parse one. Keys are exact class names, so lookups
     * need the driver, not the vendor.
     */
    private static final Map<String, String> DRIVER_CLASS_MAP = Maps.newHashMap();
    /**
     * Maps lowercase vendor names to driver class names; getDbDriver lowercases its argument
     * before looking it up here.
     */
    private static final Map<String, String> VENDOR_DRIVER_MAP = Maps.newHashMap();


    @Deprecated
    public static final String REPORTING_SCHEMA_NAME = "ax_reports";

    @Deprecated
    public static final String REPORTING_SCHEMA_VERSION_TABLE_NAME = "schema_version_report";

    static {
        // that is how JDBC driver is determined
        DRIVER_CLASS_MAP.put(DRIVER_SQLSERVER, "jdbc:sqlserver://${dbHost}:${dbPort};database=${dbName}");
        DRIVER_CLASS_MAP.put(DRIVER_POSTGRES, "jdbc:postgresql://${dbHost}:${dbPort}/${dbName}");
        // commonly used vendor to driver
        VENDOR_DRIVER_MAP.put(VENDOR_POSTGRES, DRIVER_POSTGRES);
        VENDOR_DRIVER_MAP.put(VENDOR_SQLSERVER, DRIVER_SQLSERVER);
    }
    private final String user;
    private final String pass;
    private final String url;
    private final String driver;
    /**
     * Host, port and database name stay null when built from a URL that does not fit the driver's
     * template, or whose driver has no template.
     */
    private final String hostName;
    private final String port;
    private final String dbName;
    private final String schemaName;
    /**
     * Never null or empty after construction, since every constructor path falls back to
     * schema_version.
     */
    private final String schemaVersionTableName;

    /**
     * Create an instance with passed in parameters and the default schema version table name.
     */
    public DataSourceProperties(String dbUser, String dbPass, String dbHostName, String dbPort, String dbName, String dbVendor) {
        // Delegates with a null schema name and the default version table, whereas the short
        // URL-based constructor passes an empty schema name.
        this(dbUser, dbPass, dbHostName, dbPort, dbName, dbVendor, null, SCHEMA_VERSION_TABLE_NAME);
    }


    /**
     * Create an instance with passed in parameters.
     */
    public DataSourceProperties(String dbUser, String dbPass, String dbHostName, String dbPort, String dbName,
                                String dbVendor, String schemaCfgProperty, String schemaTableCfgProperty) {
        // The driver is resolved first because the URL is built from it; passing the driver back
        // into generateDbUrl works because getDbDriver returns an unrecognised name, such as a
        // driver class, unchanged.
        this.driver = DataSourceProperties.getDbDriver(dbVendor);
        this.url = DataSourceProperties.generateDbUrl(this.driver, dbHostName, dbPort, dbName);
        this.user = dbUser;
        this.pass = dbPass;
        this.hostName = dbHostName;
        this.port = dbPort;
        this.dbName = dbName;
        this.schemaName = schemaCfgProperty;
        // A null or empty table name falls back to schema_version.
        if (Strings.isNullOrEmpty(schemaTableCfgProperty)) {
            this.schemaVersionTableName = SCHEMA_VERSION_TABLE_NAME;
        } else {
            this.schemaVersionTableName = schemaTableCfgProperty;
        }
    }

    /**
     * Create an instance with passed in parameters.
     */
    public DataSourceProperties(String dbUser, String dbPass, String dbUrl, String dbVendor) {
        // Uses an empty schema name and the default version table.
        this(dbUser, dbPass, dbUrl, dbVendor, Pair.of("", SCHEMA_VERSION_TABLE_NAME));
    }

    /**
     * Create an instance with passed in parameters.
     */
    public DataSourceProperties(String dbUser, String dbPass, String dbUrl, String dbVendor,
                                Pair<String, String> schemaProps) {
        this.driver = DataSourceProperties.getDbDriver(dbVendor);
        this.url = dbUrl;
        this.user = dbUser;
        this.pass = dbPass;
        // A null pair is rejected with IllegalArgumentException; the right side falls back to
        // schema_version when it is null or empty.
        Preconditions.checkArgument(schemaProps != null, "schema info must not be null");
        this.schemaName = schemaProps.getLeft();
        if (Strings.isNullOrEmpty(schemaProps.getRight())) {
            this.schemaVersionTableName = SCHEMA_VERSION_TABLE_NAME;
        } else {
            this.schemaVersionTableName = schemaProps.getRight();
        }
        // derive host, port, name out of url
        String urlParam = DRIVER_CLASS_MAP.get(this.driver);
        // An unknown driver has no template and a null URL has nothing to parse; in either case
        // host, port and name stay null.
        if (urlParam != null && dbUrl != null) {
            String patternStr = urlParam.replaceAll("\\$\\{\\w+\\}", "(\\.*)");
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(dbUrl);
            // then host,port,dbName is group(1)-(3), respectively
            if (matcher.find()) {
                this.hostName = matcher.group(1);
                this.port = matcher.group(2);
                this.dbName = matcher.group(3);
            } else {
                this.hostName = null;
                this.port = null;
                this.dbName = null;
            }
        } else {
            this.hostName = null;
            this.port = null;
            this.dbName = null;
        }
    }


    /**
     * @return the database user
     */
    public String getUser() {
        return this.user;
    }


    /**
     * @return the database password
     */
    public String getPass() {
        return this.pass;
    }


    /**
     * @return the database url
     */
    public String getUrl() {
        return this.url;
    }


    /**
     * @return the database driver
     */
    public String getDriver() {
        return this.driver;
    }


    /**
     * @return the host name (if any)
     */
    public String getHostName() {
        return this.hostName;
    }


    /**
     * @return the port (if any)
     */
    public String getPort() {
        return this.port;
    }


    /**
     * @return the database name (if any)
     */
    public String getDbName() {
        return this.dbName;
    }


    /**
     * @return the schema name
     */
    public String getSchemaName() {
        return this.schemaName;
    }


    /**
     * @return the schema version table cfg property
     */
    public String getSchemaVersionTableName() {
        return this.schemaVersionTableName;
    }


    @Override
    public String toString() {
        // the password is left out so it does not end up in logs
        return new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).setExcludeFieldNames("pass")
                .toString();
    }

    /**
     * Generate a database JDBC url. 
     * 
     * @param vendor vendor or driver
     * @param dbHostName 
     * @param dbPort
     * @param dbName
     * @return
     */
    public static String generateDbUrl(final String vendor, final String dbHostName, 
                                       final String dbPort, final String dbName) {
        // Only non-null parts go into the map, since ImmutableMap rejects null values; a part left
        // out keeps its ${...} placeholder in the result, because StrSubstitutor leaves unresolved
        // variables as they are.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        if (dbHostName != null) {
            builder.put("dbHost", dbHostName);
        }
        if (dbPort != null) {
            builder.put("dbPort", dbPort);
        }
        if (dbName != null) {
            builder.put("dbName", dbName);
        }
        StrSubstitutor sub = new StrSubstitutor(builder.build());
        String urlPattern = DRIVER_CLASS_MAP.get(getDbDriver(vendor));
        return sub.replace(urlPattern);
    }

    /**
     * Map vendor to JDBC driver
     * 
     * @param vendor
     * @return JBDC driver name
     */
    public static String getDbDriver(final String vendor) {
        // The lookup ignores case, so "PostgreSQL" gives org.postgresql.Driver; any other value,
        // including a driver class name, comes back unchanged, and null gives null.
        String lowerVendor = vendor != null ? vendor.toLowerCase() : vendor;
        return VENDOR_DRIVER_MAP.containsKey(lowerVendor) ? VENDOR_DRIVER_MAP.get(lowerVendor) : vendor;
    }

    /**
     * Map JDBC driver to vendor name
     * This is reverse of {@link #getDbDriver(String)}
     * 
     * @param driver
     * @return vendor name
     */
    public static String getDbVendor(final String driver) {
        // Matching ignores case; null, or any driver other than the two known classes, gives null.
        if (driver != null) {
            String lowerDriver = driver.toLowerCase();
            /** SQL Server */
            if (lowerDriver.equalsIgnoreCase(DRIVER_SQLSERVER)) {
                return VENDOR_SQLSERVER;
            }
            /** PostgreSQL */
            if (lowerDriver.equalsIgnoreCase(DRIVER_POSTGRES)) {
                return VENDOR_POSTGRES;
            }
        }
        return null;
    }

    /**
     * Validate configuration properties
     * 
     * @param dsp configuration properties
     */
    public static boolean validateProps(final DataSourceProperties dsp) {
        // Host, port, database name and schema name are not checked, so an instance built from a
        // URL whose parts could not be parsed still passes.
        return dsp != null && !Strings.isNullOrEmpty(dsp.getUser()) && !Strings.isNullOrEmpty(dsp.getPass())
                && !Strings.isNullOrEmpty(dsp.getUrl()) && !Strings.isNullOrEmpty(dsp.getDriver())
                && !Strings.isNullOrEmpty(dsp.getSchemaVersionTableName());
    }

    /**
     * build DataSourceProperties from Configuration 
     * 
     * @param config Configuration
     * @return DataSourceProperties
     */
    public static DataSourceProperties buildFromConfiguration(final Configuration config) {
        return buildFromConfiguration("", config);
    }
    
    /**
     * build DataSourceProperties from Configuration, prefix is added for configuration keys.
     * 
     * @param prefix prefix for configuration keys in config
     * @param config Configuration
     * @return DataSourceProperties
     */
    public static DataSourceProperties buildFromConfiguration(final String prefix, final Configuration config) {
        // The prefix must not be null. The prefix and the keys are both lowercased, so prefix
        // "Main." finds main.dbUser as well as MAIN.DBUSER.
        String lprefix = prefix.toLowerCase();
        Configuration configLowerCase = ConfigurationUtils.convertConfigurationToLowerCaseKeys(config);
        String user = configLowerCase.getString(lprefix + "dbUser".toLowerCase());

        String passwordField = lprefix + "dbPass".toLowerCase();
        String scrambledPassword = configLowerCase.getString(passwordField);
        // The stored value is validated before it is unscrambled. A missing password passes this
        // check, and a badly encoded one throws IllegalArgumentException naming the lowercased
        // key.
        validatePassword(scrambledPassword, passwordField);

        String pass = new DigestUtil().unscrambleString(scrambledPassword);
        String driver = configLowerCase.getString(lprefix + "dbDriver".toLowerCase());
        String vendor = configLowerCase.getString(lprefix + "dbVendor".toLowerCase());
        // Missing schema keys default to an empty schema name and to schema_version.
        String schemaName = configLowerCase.getString(lprefix + SCHEMANAME.toLowerCase(), "");
        String schemaVersionTableName = configLowerCase.getString(lprefix + SCHEMATABLENAME.toLowerCase(), SCHEMA_VERSION_TABLE_NAME);

        // A dbUrl key takes precedence over separate host, port and name keys; in both branches a
        // dbDriver value wins over dbVendor.
        if (configLowerCase.getString(lprefix + "dbUrl".toLowerCase()) != null) {
            String url = configLowerCase.getString(lprefix + "dbUrl".toLowerCase());
            return new DataSourceProperties(user, pass, url, driver != null ? driver : vendor, Pair.of(schemaName,
                    schemaVersionTableName));
        } else {
            // individual host, port, name
            String hostName = configLowerCase.getString(lprefix + "dbHost".toLowerCase());
            String port = configLowerCase.getString(lprefix + "dbPort".toLowerCase());
            String dbName = configLowerCase.getString(lprefix + "dbName".toLowerCase());
            return new DataSourceProperties(user, pass, hostName, port, dbName, driver != null ? driver : vendor, schemaName,
                    schemaVersionTableName);
        }
    }

    /**
     * convert DataSourceProperties into Configuration
     * 
     * @param prefixToStrip prefix to be stripped from configuration keys in DataSourceProperties
     * @param dsp DataSourceProperties
     * @return Configuration
     */
    public static Configuration convertToConfiguration(String prefixToStrip, final DataSourceProperties dsp) {
        String lowerPrefix = prefixToStrip != null ? prefixToStrip.toLowerCase() : null;
        Configuration cfg = new PropertiesConfiguration();
        // user
        setWithPropertyPrefixStripped(cfg, lowerPrefix, "dbUser", dsp.getUser());
        // pass
        setWithPropertyPrefixStripped(cfg, lowerPrefix, "dbPass", dsp.getPass());
        // url
        String url = dsp.getUrl();
        setWithPropertyPrefixStripped(cfg, lowerPrefix, "dbUrl", url);
        // driver
        String driver = dsp.getDriver();
        // The dbVendor key written next is derived from this driver through getDbVendor, so it is
        // null for a driver other than the two known classes.
        setWithPropertyPrefixStripped(cfg, lowerPrefix, "dbDriver", driver);
        // vendor
        setWithPropertyPrefixStripped(cfg, lowerPrefix, "dbVendor",
                getDbVendor(driver));
        // schema name
        setWithPropertyPrefixStripped(cfg, lowerPrefix, SCHEMANAME, dsp.getSchemaName());
        // schema version table name
        setWithPropertyPrefixStripped(cfg, lowerPrefix, SCHEMATABLENAME, dsp.getSchemaVersionTableName());
        return cfg;
    }

    private static void setWithPropertyPrefixStripped(Configuration cfg, String prefix, String name, String value) {
        String fixedName = name;
        // Only a leading prefix is stripped, compared without case against the fixed key names.
        // With prefix "DB", dbUser becomes User, while schemaName, which does not start with it,
        // is kept whole.
        if (prefix != null && name.toLowerCase().startsWith(prefix)) {
            fixedName = name.substring(prefix.length());
        }
        cfg.setProperty(fixedName, value);
    }

    /**
     * Keys are lowercased so lookups ignore case; every key and value must be a String, or the
     * cast throws ClassCastException.
     */
    public static DataSourceProperties buildFromProps(final Properties props) {
        Map<String, String> map = Maps.newHashMap();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            map.put(key.toLowerCase(), value);
        }

        String user = map.get("dbUser".toLowerCase());
        // Validated and unscrambled through parsePassword, whose error message names no field.
        String pass = parsePassword(map.get("dbPass".toLowerCase()));
        String driver = map.get("dbDriver".toLowerCase());
        String vendor = map.get("dbVendor".toLowerCase());

        // The URL branch uses the four-argument constructor, so schema keys are read only when
        // host, port and name are given. With a URL, the schema name is empty and the table is
        // schema_version.
        if (map.get("dbUrl".toLowerCase()) != null) {
            String url = map.get("dbUrl".toLowerCase());
            return new DataSourceProperties(user, pass, url, driver != null ? driver : vendor);
        } else {
            // individual host, port, name
            String hostName = map.get("dbHost".toLowerCase());
            String port = map.get("dbPort".toLowerCase());
            String dbName = map.get("dbName".toLowerCase());
            String schemaName = map.get(SCHEMANAME.toLowerCase());
            String schemaTableName = map.get(SCHEMATABLENAME.toLowerCase());
            return new DataSourceProperties(user, pass, hostName, port, dbName, driver != null ? driver : vendor, schemaName,
                    schemaTableName);
        }
    }

    /**
     * Throws IllegalArgumentException for a non-null value that DigestUtil does not accept as
     * encoded; otherwise returns the unscrambled form.
     */
    public static String parsePassword(String scrambledPassword) {
        validatePassword(scrambledPassword);

        return new DigestUtil().unscrambleString(scrambledPassword);
    }

    private static void validatePassword(String scrambledPassword) {
        validatePassword(scrambledPassword, null);
    }

    /**
     * A null propertiesField selects the generic message; only a non-null password that fails the
     * encoding check throws.
     */
    private static void validatePassword(String scrambledPassword, String propertiesField) {
        String validationErrorMessage = buildValidationErrorMessage(propertiesField);

        if (scrambledPassword != null && !DigestUtil.isValidEncodedPassword(scrambledPassword)) {
            throw new IllegalArgumentException(validationErrorMessage);
        }
    }

    private static String buildValidationErrorMessage(String propertiesField) {
        String message;

        // The password itself is left out of the message, so it cannot reach logs.
        if (propertiesField != null) {
            message = String.format(
                    "The password provided in the field '%s' is not properly encoded."
                    + " Please check your properties file.", propertiesField);
        } else {
            message = "The password is not properly encoded.";
        }

        return message;
    }

    @Override
    public int hashCode() {
        // Host, port and database name are left out here and in equals, which both use the same
        // six fields and so stay consistent. Instances that differ only in those parsed parts
        // compare equal.
        return new HashCodeBuilder().append(driver).append(pass).append(url).append(user).append(schemaName)
                .append(schemaVersionTableName)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DataSourceProperties)) {
            return false;
        }
        DataSourceProperties other = (DataSourceProperties) obj;
        return new EqualsBuilder().append(driver, other.driver).append(pass, other.pass).append(url, other.url)
                .append(user, other.user)
                .append(schemaName, other.schemaName).append(schemaVersionTableName, other.schemaVersionTableName).isEquals();
    }

    /**
     * Helper method for creating instances of DataSourceProperties with the fixed reporting schema settings.
     * @param dbUser
     * @param dbPass
     * @param dbUrl
     * @param dbVendor
     * @return
     */
    public static DataSourceProperties createReportingDataSourceSettings(String dbUser, String dbPass, String dbUrl,
                                                                         String dbVendor) {
        // Uses the fixed reporting schema and version table names; host, port and name are parsed
        // from dbUrl, as in the URL constructor.
        return new DataSourceProperties(dbUser, dbPass, dbUrl, dbVendor, Pair.of(REPORTING_SCHEMA_NAME, REPORTING_SCHEMA_VERSION_TABLE_NAME));
    }
}
