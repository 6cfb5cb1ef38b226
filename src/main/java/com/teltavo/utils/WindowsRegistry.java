package com.teltavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.prefs.BackingStoreException;

import org.apache.commons.io.IOUtils;

/**
 * Reads values from the Windows registry through the <code>reg query</code> command.
 */
public final class WindowsRegistry{

	private static final String REG_SZ = "REG_SZ";

	private WindowsRegistry(){
	}

	/**
	 * Reads a REG_SZ value.
	 * 
	 * @param hkey the root key, as the Windows HKEY constant, e.g. -2147483647 for HKEY_CURRENT_USER
	 * @param key the key below the root
	 * @param valueName the name of the value
	 * @return the value
	 * @throws BackingStoreException if the value cannot be read
	 */
	public static String getKeySz(int hkey, String key, String valueName) throws BackingStoreException{
		String root;
		switch(hkey){
		case 0x80000000: root = "HKEY_CLASSES_ROOT"; break;
		case 0x80000001: root = "HKEY_CURRENT_USER"; break;
		case 0x80000002: root = "HKEY_LOCAL_MACHINE"; break;
		case 0x80000003: root = "HKEY_USERS"; break;
		default: throw new BackingStoreException("Unknown registry root key " + hkey);
		}
		try{
			Process process = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName).start();
			String output;
			try(InputStream stream = process.getInputStream()){
				output = IOUtils.toString(stream, Charset.defaultCharset());
			}
			if(process.waitFor() != 0){
				throw new BackingStoreException("reg query failed for " + root + "\\" + key + "\\" + valueName);
			}
			// A value line reads: <name> REG_SZ <value>
			for(String line : output.split("\r?\n")){
				String[] parts = line.trim().split("\\s+" + REG_SZ + "\\s*", 2);
				if(parts.length == 2 && parts[0].equalsIgnoreCase(valueName)){
					return parts[1];
				}
			}
			throw new BackingStoreException("No REG_SZ value " + valueName + " in " + root + "\\" + key);
		}catch(IOException e){
			throw new BackingStoreException(e);
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
			throw new BackingStoreException(e);
		}
	}
}
