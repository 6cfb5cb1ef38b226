/*
 * Holds the string keys for database, report database, report server, web service and application
 * login settings. Each constant's value is the exact key text, so changing a value stops it
 * matching entries stored under the old text.
 */
package com.teltavo.utils;

public final class ServersPropertiesConstants {
	
    /**
     * Database keys that give a full URL, a driver, a vendor and credentials.
     */
    public static final String DBURL = "dbUrl";    
    public static final String DBDRIVER = "dbDriver";
    public static final String DBVENDOR = "dbVendor";
    public static final String DBUSER = "dbUser";
    public static final String DBPASS = "dbPass";

    /**
     * Keys that give the database location as separate host, port and name parts.
     */
    public static final String DBHOST = "dbHost";    
    public static final String DBPORT = "dbPort";
    public static final String DBNAME = "dbName";
 
    // For accessing the web service   
    public static final String WSHOST = "wsHost";
    public static final String WSPORT = "wsPort";
    public static final String WSCONTEXT = "wsContext";
    /**
     * Unlike its neighbours, this key has no "ws" prefix in its text.
     */
    public static final String WSSSL = "ssl";

    public static final String APP_USER = "appUser";
    public static final String APP_PASSWORD = "appPass";
    
    public static final String REPORTDBHOST = "reportDbHost";
    public static final String REPORTDBPORT = "reportDbPort";    
    public static final String REPORTDBNAME = "reportDbName";

    public static final String REPORTDBVENDOR = "reportDbVendor";
    public static final String REPORTDBUSER = "reportDbUser";
    public static final String REPORTDBPASS = "reportDbPass";

    public static final String REPORTSERVERPROTOCOL = "reportServerProtocol";
    public static final String REPORTSERVERHOST = "reportServerHost";
    public static final String REPORTSERVERPORT = "reportServerPort";
    public static final String REPORTSERVERVIRUTALDIR = "reportServerVirtualDirectory";
    public static final String REPORTSERVERTARGETREPORTFOLDER = "reportServerTargetReportFolder";
    public static final String REPORTSERVERUSER = "reportServerUser";
    public static final String REPORTSERVERPASS = "reportServerPass";
	
	/**
	 * The private constructor keeps this holder of static keys from being instantiated.
	 */
	private ServersPropertiesConstants() {
		// do nothing
	}
}
