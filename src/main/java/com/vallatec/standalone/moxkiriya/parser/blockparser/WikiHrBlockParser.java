/*
 * Renders a line of exactly four dashes as an hr tag; isBlockEnd is always true, so the body
 * parser ends this block after the line's first parse.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

public class WikiHrBlockParser extends WikiBlockParserBase {
	private static final String START_TAG = "<hr>";
	private static final String END_TAG = "";

	private final static  String NOTATION_REGEX_LINEHEAD = "^----";
	private static final String NOTATION_REGEX_LINETAIL = "$";
	public final static String NOTATION_REGEX = new StringBuilder(NOTATION_REGEX_LINEHEAD).append(NOTATION_REGEX_LINETAIL).toString();	// ex. "^----"

	public WikiHrBlockParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		buf.append(START_TAG);
		// Removing the dashes leaves an empty string for parse.
		return line.replaceFirst(NOTATION_REGEX_LINEHEAD, "");
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		buf.append(END_TAG);
		return "";
	}

	@Override
	public boolean isBlockEnd() {
		return true;
	}
}
