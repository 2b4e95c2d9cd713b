/*
 * Holds shared constants. MainActivity uses this table to turn a saved language index into a
 * Locale.
 */
package com.ixlelix.dendenmushicallerid.lite;

public class Constants {

	/**
	 * Language codes in the order of R.array.languages_array; the saved "lang" pref indexes both.
	 */
	public static final String[] LANGUAGES_CODES = { "en", "es" };
}
