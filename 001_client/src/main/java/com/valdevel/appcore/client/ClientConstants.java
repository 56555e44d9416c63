package com.valdevel.appcore.client;

/**
 * Icon glyphs as HTML numeric character references, set as HTML.
 */
public interface ClientConstants {
	String APP_ICON = "&#x2630;";
	String SEARCH_ICON = "&#x2315;";
	String BACK_ICON = "&#x2190;";
	String CLOSE_ICON = "&#x2715;";
	String UNDOCK_ICON = "&#x2197;";
}
