package com.teltavo.utils;

import org.apache.log4j.Logger;

/**
 * Miscellaneous helper methods for logging.
 */
public final class LogHelper{

	/**
	 * Constructor which takes no arguments.
	 */
	private LogHelper(){
	}
	
	/**
	 * Obtains whether or not the root logger has been configured with any appenders. This method
	 * will not provide more detailed information about the state of log4j, only that it has been
	 * previously initialized.
	 * 
	 * @return true if log4j has been initialized using {@code BasicConfigurator} or {@code PropertyConfigurator}
	 */
	public static boolean isLoggerAlreadyConfigured()
	{
		// True as soon as the root logger has any appender, whatever configured it. Appenders on
		// other loggers do not count.
		return Logger.getRootLogger().getAllAppenders().hasMoreElements();
	}	
}
