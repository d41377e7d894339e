/*
 * Turns lines that begin with '>' into a blockquote in which each line becomes a div, and starts a
 * nested blockquote parser for each extra '>'. parse consumes every matching line in full. The
 * first line without a leading marker ends the block and is stored, and endElementProcess returns
 * it so the body parser can parse it next.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

public class WikiBlockquoteBlockParser extends WikiBlockParserBase {
	private static final String START_TAG = "<blockquote";
	private static final String END_TAG = "</blockquote>\n";

	private final static  String NOTATION_REGEX_LINEHEAD = "^>";
	private static final String NOTATION_REGEX_LINETAIL = "";
	/**
	 * At least one character must follow the '>', so a bare ">" line ends the quote.
	 */
	public final static String NOTATION_REGEX = new StringBuilder(NOTATION_REGEX_LINEHEAD).append("..*").toString();	// ex. ">xxxxx"

	private boolean isBlockEnd_ = false;
	private String remain_;

	public WikiBlockquoteBlockParser(WikiEngine wikiEngine) {
		this(wikiEngine, WikiBlockParser.Status.INIT);
	}

	/**
	 * This constructor is used by daughter parser creator only.
	 * @param status	OPEN
	 */
	public WikiBlockquoteBlockParser(WikiEngine wikiEngine, WikiBlockParser.Status status) {
		super(wikiEngine);
		status_ = status;
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		status_ = WikiBlockParser.Status.OPEN;
		buf.append("<blockquote class=\"quotation\">");
		return line;
	}

	//	TODO このロジックだと intent を挟む blockquote が perse できない
	@Override
	public String parse(String line, StringBuffer buf) throws Exception {
		if (line.matches(NOTATION_REGEX)) {
			String token = line.substring(line.indexOf(">"));
			int countToken = countToken(token, '>');
			// With more than one counted marker, for example ">>x", the text after the first '>'
			// goes to the daughter, which strips one more level in the same way.
			if (countToken>1) {
				String daughterPart = token.substring(1);
				// A daughter is created only while the status is OPEN; otherwise the existing
				// daughter receives the line.
				if (status_ == WikiBlockParser.Status.OPEN) {
					startDaughterParse(new WikiBlockParserCreator.Creator() {
						@Override
						public WikiBlockquoteBlockParser create(WikiEngine wikiEngine) {
							return new WikiBlockquoteBlockParser(wikiEngine, WikiBlockParser.Status.OPEN);
						}
					});
					daughterParser_.startElementProcess(daughterPart, buf);
				}
				daughterParser_.parse(daughterPart, buf);
			} else {
				// Back at a single marker, the open nested quote is closed and dropped, so that
				// this line's div lands after the nested quote.
				if (status_ == WikiBlockParser.Status.NESTING) {
					daughterParser_.endElementProcess(line, buf);
					daughterParser_ = null;
					status_ = WikiBlockParser.Status.OPEN;
				}
				buf.append("<div>");
				// substring(countToken) drops the markers before the rest is passed to the base
				// class's parse.
				super.parse(token.substring(countToken), buf);
				buf.append("</div>\n");
				remain_ = "";
			}
		} else {
			// A non-matching line is not consumed: it is stored whole and returned by
			// endElementProcess.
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
		buf.append("</blockquote>\n\n");
		return remain_;
	}

	@Override
	public boolean isBlockEnd() {
		return isBlockEnd_;
	}
}
