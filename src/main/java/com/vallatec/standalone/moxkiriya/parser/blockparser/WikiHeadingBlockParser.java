/*
 * Renders a one-line heading as an h element, taking its level from the leading '=' run and its
 * title from the text inside.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

/**
 * A heading "== Title ==" of level 2 to 6, as h2 to h6 with the id "Title".
 */
public class WikiHeadingBlockParser extends WikiBlockParserBase {
	/**
	 * Each side has two to six '=', and the two counts may differ; the level comes only from the
	 * leading side.
	 */
	public final static String NOTATION_REGEX = "^={2,6}[^=]+={2,6}$";	// ex. "== Title =="

	final int level_;
	final String title_;
	final String id_;

	public WikiHeadingBlockParser(WikiEngine wikiEngine, String line) {
		super(wikiEngine);
		// For example, "=== Setup ===" gives level 3.
		level_ = countToken(line, '=');
		// The '=' runs at both ends are removed, then the spaces; "=== Setup ===" gives "Setup".
		title_ = line.replaceAll("^=+|=+$", "").trim();
		id_ = title_.replace("\"", "&quot;");
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		buf.append("<h").append(level_).append(" id=\"").append(id_).append("\">");
		return title_;
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		buf.append("</h").append(level_).append(">\n");
		return "";
	}

	@Override
	public boolean isBlockEnd() {
		// A heading is a single line, so its block always ends after that line.
		return true;
	}
}
