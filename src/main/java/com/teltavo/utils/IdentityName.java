package com.teltavo.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The name of an entity with an optional prefix. The raw name is the prefix, {@link Constants#PREFIX_DELIMITER}
 * and the name, or the name alone when there is no prefix.
 */
public final class IdentityName {

	private final String prefix;
	private final String name;

	/**
	 * Splits a raw name at its first delimiter; a raw name without one has no prefix.
	 */
	public IdentityName(String rawName) {
		int index = rawName.indexOf(Constants.PREFIX_DELIMITER);
		if (index < 0) {
			this.prefix = null;
			this.name = rawName;
		} else {
			this.prefix = rawName.substring(0, index);
			this.name = rawName.substring(index + Constants.PREFIX_DELIMITER.length());
		}
	}

	/**
	 * A name that already starts with the prefix and delimiter is not prefixed again.
	 */
	public IdentityName(String prefix, String name) {
		this.prefix = prefix;
		String prefixWithDelimiter = prefix + Constants.PREFIX_DELIMITER;
		if (StringUtils.isNotEmpty(prefix) && name.startsWith(prefixWithDelimiter)) {
			this.name = name.substring(prefixWithDelimiter.length());
		} else {
			this.name = name;
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}

	public String getRawName() {
		return StringUtils.isEmpty(prefix) ? name : prefix + Constants.PREFIX_DELIMITER + name;
	}
}
