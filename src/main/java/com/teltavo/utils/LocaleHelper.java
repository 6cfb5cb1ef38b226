package com.teltavo.utils;

import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;

/**
 * A helper class to work with locale information.
 */
public final class LocaleHelper{
	
	private static final Logger LOG = Logger.getLogger(LocaleHelper.class);

	private static final String DEFAULT_DELIMITER = ",";

	/**
	 * Private constructor.
	 */
	private LocaleHelper(){
	}
	

	/**
	 * Gets the system list separator, from the "listSeparator" system property if set, otherwise from the
	 * registry on a windows-based system.
	 * 
	 * @return a character that represents the system list separator
	 */
	public static char getSystemListSeparator(){
		
		// The property overrides the registry, and only its first character is used. An empty
		// value throws StringIndexOutOfBoundsException.
		String result = System.getProperty("listSeparator");
		if(result != null){
			return result.charAt(0);
		}
		
		String osString = System.getProperty("os.name");

		if(osString.startsWith("Windows")){
			try{
				// -2147483647 is the HKEY_CURRENT_USER root key
				String delimiter = WindowsRegistry.getKeySz(-2147483647, "Control Panel\\International", "sList");
				// Only the first character of the registry value is used.
				return delimiter.charAt(0);
			}catch(BackingStoreException e){
				// A registry read failure is logged, and the method falls through to ",".
				LOG.error("An exception happened while trying to read registry: HKEY_CURRENT_USER\\Control Panel\\International\\sList", e);
			}
		}
		//Else return the default delimiter
		return DEFAULT_DELIMITER.charAt(0);
	}


}
