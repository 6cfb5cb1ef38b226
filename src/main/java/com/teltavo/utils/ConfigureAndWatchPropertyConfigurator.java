package com.teltavo.utils;

import java.net.URL;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Property configurator that, instead of configuring once from the given URL, configures log4j from the file
 * behind that URL and keeps watching the file for changes.
 */
public class ConfigureAndWatchPropertyConfigurator extends PropertyConfigurator {

	@Override
	public void doConfigure(URL url, LoggerRepository repository) {
		// Drops the leading "file:" scheme, so only file URLs give a usable path.
		String filePath = url.toString().substring(5, url.toString().length());
		System.out.println("WARNING: configure and watching file: " + filePath);
		// Rechecks every 5000 ms; the repository argument is unused.
		PropertyConfigurator.configureAndWatch(filePath, 5 * 1000);
	}
}
