/*
 * Stand-in for Apache commons-i18n (not served in the form the server calls): the registry of
 * message providers, with the lookups the server uses.
 */
package org.apache.commons.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageManager {

	private static final Map<String, XMLMessageProvider> providers = new ConcurrentHashMap<>();

	public static void addMessageProvider(String providerId, XMLMessageProvider provider) {
		providers.put(providerId, provider);
	}

	/**
	 * The entries of a message from one provider, as a map from entry key to text.
	 */
	public static Map<String, String> getEntries(String providerId, String id, Locale locale) {
		XMLMessageProvider provider = providers.get(providerId);
		Map<String, String> entries = provider == null ? null : provider.getEntries(id, locale);
		if (entries == null) {
			throw new IllegalArgumentException("No message with id=" + id + " in provider=" + providerId);
		}
		return entries;
	}

	/**
	 * The text of one entry, with {0}-style places filled from the arguments.
	 */
	public static String getText(String providerId, String id, String entry, Object[] arguments, Locale locale) {
		return format(getEntries(providerId, id, locale).get(entry), id, entry, arguments, locale);
	}

	/**
	 * Like the other getText, searching every provider for the message.
	 */
	public static String getText(String id, String entry, Object[] arguments, Locale locale) {
		for (XMLMessageProvider provider : providers.values()) {
			Map<String, String> entries = provider.getEntries(id, locale);
			if (entries != null) {
				return format(entries.get(entry), id, entry, arguments, locale);
			}
		}
		throw new IllegalArgumentException("No message with id=" + id);
	}

	private static String format(String text, String id, String entry, Object[] arguments, Locale locale) {
		if (text == null) {
			throw new IllegalArgumentException("No entry=" + entry + " in message with id=" + id);
		}
		return arguments == null ? text : new MessageFormat(text, locale).format(arguments);
	}
}
