package com.oe.common.bundles;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Just a tiny utility wrapper to make it easier invoking Resource Bundles. Have
 * a text.properties file in your resources folder.
 */
public class Res {

	/**
	 * The bundle is loaded once, with the default locale at class load. A later Locale change is
	 * not picked up.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.oe.common.bundles.text", Locale.getDefault());

	public static String getOrDefault(String key, String def) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return def;
		}
	}

	/**
	 * Unlike getOrDefault, this throws MissingResourceException for an unknown key.
	 */
	public static final String get(String key) {
		return bundle.getString(key);
	}

	/**
	 * @return the underlying resource bundle
	 */
	public static ResourceBundle getBundle() {
		return bundle;
	}

}
