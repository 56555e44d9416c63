/*
 * Stand-in for Apache commons-i18n (not served in the form the server calls): reads messages from
 * XML of this form, where the root's default names the locale used when no other one matches:
 *
 * <messages default="en">
 *   <message id="folder">
 *     <locale language="en"><entry key="description">Text with {0}</entry></locale>
 *   </message>
 * </messages>
 */
package org.apache.commons.i18n;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLMessageProvider {

	private final String defaultLocale;
	/** Message id, then locale ("en", "en_US"), then entry key to text. */
	private final Map<String, Map<String, Map<String, String>>> messages = new HashMap<>();

	public XMLMessageProvider(InputStream inputStream) {
		try (InputStream in = inputStream) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			defaultLocale = document.getDocumentElement().getAttribute("default");
			NodeList messageNodes = document.getElementsByTagName("message");
			for (int i = 0; i < messageNodes.getLength(); i++) {
				Element message = (Element) messageNodes.item(i);
				Map<String, Map<String, String>> locales = new HashMap<>();
				NodeList localeNodes = message.getElementsByTagName("locale");
				for (int j = 0; j < localeNodes.getLength(); j++) {
					Element locale = (Element) localeNodes.item(j);
					Map<String, String> entries = new LinkedHashMap<>();
					NodeList entryNodes = locale.getElementsByTagName("entry");
					for (int k = 0; k < entryNodes.getLength(); k++) {
						Element entry = (Element) entryNodes.item(k);
						entries.put(entry.getAttribute("key"), entry.getTextContent().trim());
					}
					String country = locale.getAttribute("country");
					locales.put(locale.getAttribute("language") + (country.isEmpty() ? "" : "_" + country), entries);
				}
				messages.put(message.getAttribute("id"), locales);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable messages", e);
		}
	}

	/**
	 * The entries of the message in the locale, its language or the default, or null when there is no
	 * such message.
	 */
	public Map<String, String> getEntries(String id, Locale locale) {
		Map<String, Map<String, String>> locales = messages.get(id);
		if (locales == null) {
			return null;
		}
		for (String key : new String[] { locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage(), defaultLocale }) {
			if (locales.containsKey(key)) {
				return locales.get(key);
			}
		}
		return null;
	}
}
