/*
 * Turns lines that start with "*" markers followed by a space into an unordered list wrapped in a
 * div, and starts a nested list parser for each extra "*". parse consumes every matching line. The
 * first line that does not match ends the list and is returned by endElementProcess to be parsed
 * again.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.regex.Pattern;

public class WikiUnorderedListBlockParser extends WikiBlockParserBase {
	private static final String START_TAG = "<div><ul>\n";
	private static final String END_TAG = "</ul></div>\n";

	/**
	 * "** b" matches, but "*b" and "* " do not, because at least one space and then a non-star
	 * character must follow the stars.
	 */
	private final static  String NOTATION_REGEX_LINEHEAD = "^[ \t]*".concat(Pattern.quote("*")).concat("+ +[^*]");
	private static final String NOTATION_REGEX_LINETAIL = "";
	public final static String NOTATION_REGEX = new StringBuilder(NOTATION_REGEX_LINEHEAD).append(".*").toString();	// ex. "* xxxxx"

	private boolean isBlockEnd_ = false;
	private String remain_;

	public WikiUnorderedListBlockParser(WikiEngine wikiEngine) {
		this(wikiEngine, WikiBlockParser.Status.INIT);
	}

	/**
	 * This constructor is used by daughter parser creator only.
	 * @param status	OPEN
	 */
	public WikiUnorderedListBlockParser(WikiEngine wikiEngine, WikiBlockParser.Status status) {
		super(wikiEngine);
		status_ = status;
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		status_ = WikiBlockParser.Status.OPEN;
		buf.append(START_TAG);
		return line;
	}

	@Override
	public String parse(String line, StringBuffer buf) throws Exception {
		if (line.matches(NOTATION_REGEX)) {
			// The token starts at the first "*", which drops any leading blanks; a nested parser
			// gets the token minus one "*", so "** b" passes "* b" down.
			String token = line.substring(line.indexOf("*"));
			int countToken = countToken(token, '*');
			if (countToken>1) {
				String daughterPart = token.substring(1);
				if (status_ == WikiBlockParser.Status.OPEN) {
					startDaughterParse(new WikiBlockParserCreator.Creator() {
						@Override
						public WikiUnorderedListBlockParser create(WikiEngine wikiEngine) {
							return new WikiUnorderedListBlockParser(wikiEngine, WikiBlockParser.Status.OPEN);
						}
					});
					daughterParser_.startElementProcess(daughterPart, buf);
				}
				daughterParser_.parse(daughterPart, buf);
			} else {
				// Returning to a single level closes and drops the nested list before this item is
				// written.
				if (status_ == WikiBlockParser.Status.NESTING) {
					daughterParser_.endElementProcess(line, buf);
					daughterParser_ = null;
					status_ = WikiBlockParser.Status.OPEN;
				}
				// Unlike the blockquote parser, this passes the whole line, "*" marker included,
				// to the base parse.
				super.parse(line, buf);
				remain_ = "";
			}
		} else {
			// A non-matching line is not consumed: it is stored and returned by endElementProcess.
			isBlockEnd_ = true;
			remain_ = line;
		}
		return "";
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		if (status_ == WikiBlockParser.Status.NESTING) {
			daughterParser_.endElementProcess(line, buf);
		}
		buf.append(END_TAG);
		buf.append("\n");
		return remain_;
	}

	@Override
	public boolean isBlockEnd() {
		return isBlockEnd_;
	}
}
