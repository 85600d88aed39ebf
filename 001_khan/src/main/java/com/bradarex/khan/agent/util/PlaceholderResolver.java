/*
 * Expands the first ${NAME} or ${NAME:argument} placeholder in a string, keeping the text before
 * "${" and after the first "}". RANDOM, IPADDR, HOSTNAME and INSTANCEID are built-in names, and
 * any other name is looked up as a JVM system property. When no argument is given, defaultValue
 * takes its place. Any exception returns the quote-stripped input.
 */
package com.bradarex.khan.agent.util;

public class PlaceholderResolver {

	public static boolean isPlaceholder(String propertyValue) {
		try {
			if(StringUtils.isEmptyString(propertyValue)) {
				return false;
			}
			// Both markers are searched for anywhere in the text, not in order, so "}${" also
			// counts.
			if(!propertyValue.contains("${")) {
				return false;
			}
			if(!propertyValue.contains("}")) {
				return false;
			}
			return true;
		} catch(Exception ignore) {
			return false;
		}
	}

	public static String getProperty(String url, String defaultValue) {
		return getProperty(url, defaultValue, null);
	}
	
	public static String getProperty(String url, String defaultValue, String host) {
		try {
			String replacedUrl = url;
			String realValue = "";
			if(url != null) {
				url = url.replaceAll("\"", "");
			}
			replacedUrl = url;
			if(StringUtils.isEmptyString(url)) {
				return url;
			} else {
				if(url.contains("${")) {
					if(url.contains("}")) {
						String replaceString = url.substring(0, url.indexOf("${"));
						String tailString = url.substring(url.indexOf("}") + 1);

						String phString = url.trim();
						phString = phString.substring(phString.indexOf("${")+2, phString.indexOf("}"));

						String phKey = phString;

						// placeholder form: ${NAME} or ${NAME:argument}
						if(phString.contains(":")) {
							// The split is at the first colon, so ${HOSTNAME:-:2} gives the name
							// HOSTNAME and the argument "-:2".
							phKey = phString.substring(phString.indexOf(":") + 1);
							phString = phString.substring(0, phString.indexOf(":"));
						} else {
							phKey = defaultValue;
						}

						if("RANDOM".equals(phString)) {
							int length = 8;

							try {
								// The length is clamped to 1..20, and text that is not a number
								// keeps the length at 8.
								length = Integer.parseInt(phKey);
								if(length <= 0) {
									length = 1;
								} else if(length > 20) {
									length = 20;
								}
							} catch(Exception ignore) {

							}

							RandomStringGenerator generator = new RandomStringGenerator(length);
							phKey = generator.generate();

							replacedUrl = replaceString + phKey + tailString;
						} else if("IPADDR".equals(phString)) {
							int firstOctet = 3;

							try {
								firstOctet = Integer.parseInt(phKey);
								if(firstOctet <= 0) {
									firstOctet = 1;
								} else if(firstOctet > 4) {
									firstOctet = 4;
								}
							} catch(Exception ignore) {

							}

							String delimiter = ".";

							String[] octets = host.split("\\" + delimiter);

							replacedUrl = replaceString;	
							for(int i=firstOctet-1;i<4;i++) {
								replacedUrl += octets[i];

								if(i < 3) {
									replacedUrl += "-";
								}
							}

							replacedUrl += tailString;
						} else if("HOSTNAME".equals(phString)) {

							replacedUrl = replaceString;
							final String SEPARATOR = ":";

							String[] details = null;

							if(phKey.contains(SEPARATOR)) {
								details = phKey.split(SEPARATOR);
							}

							if(details != null && details.length == 2) {
								String delimiter = details[0];
								int partIndex = -1;

								try {
									partIndex = Integer.parseInt(details[1]);

									partIndex = partIndex - 1;
								} catch(NumberFormatException ignore) {

								}

								// The delimiter is treated as a regular expression by
								// String.split. With "-:1", the host name web-01 gives "web". A
								// missing or out-of-range part index adds nothing.
								String[] hostNameParts = HostInfo.getHostName().split(delimiter);

								if(hostNameParts != null && partIndex >= 0 && hostNameParts.length > partIndex) {
									replacedUrl += hostNameParts[partIndex];
								}
							}

							replacedUrl += tailString;
						} else if("INSTANCEID".equals(phString)) {
							replacedUrl = replaceString + phKey + tailString;
						} else {
							// For ${user.home}, the system property's value is used. When that
							// value is empty per isEmptyString, the argument or defaultValue is
							// used instead.
							realValue = System.getProperty(phString);

							if(StringUtils.isEmptyString(realValue)) {
								realValue = phKey;
							}

							replacedUrl = replaceString + realValue + tailString;
						} 
					}
				}
			}

			return replacedUrl;
		} catch(Exception e) {
			e.printStackTrace();
			return url;
		}
	}
}
