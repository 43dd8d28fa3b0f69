/*
 * Shared string constants: punctuation, an empty string, and HTML fragments that render a
 * superscript 2 or 3 when parsed.
 */
package ru.fenriria.v2f.utils;

public class Strings {

	public static final String EMPTY = "";

	public static final String POW_3 = "<sup><small>3</small></sup>";

	public static final String POW_2 = "<sup><small>2</small></sup>";

	public static final String QUOTE = "'";

	public static final String SPACE = " ";

	public static final String COMMA = ",";

	public static final String SEMICOLON = ";";

}
