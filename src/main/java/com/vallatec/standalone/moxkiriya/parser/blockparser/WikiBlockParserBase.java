package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;
import com.vallatec.standalone.moxkiriya.parser.inlineparser.WikiInlineParserCreator;

/**
 * Base of the block parsers: renders a line of text with the inline parsers and holds the
 * parser of a nested block.
 */
public abstract class WikiBlockParserBase implements WikiBlockParser {
	protected WikiEngine wikiEngine_;
	/**
	 * Goes from INIT to OPEN at the block's start, and to NESTING while a daughter parser takes
	 * the lines.
	 */
	protected WikiBlockParser.Status status_ = WikiBlockParser.Status.INIT;
	protected WikiBlockParser daughterParser_;
	protected boolean isBlockEnd_ = false;
	/**
	 * A line read past the end of the block, which endElementProcess hands back so it is parsed
	 * again.
	 */
	protected String remain_ = "";

	public WikiBlockParserBase(WikiEngine wikiEngine) {
		wikiEngine_ = wikiEngine;
	}

	/**
	 * How many c the token starts with: 2 for ">>x" and '>'.
	 */
	protected int countToken(String token, char c) {
		int count = 0;
		// An empty token gives 0.
		while (count < token.length() && token.charAt(count) == c) {
			count++;
		}
		return count;
	}

	protected void startDaughterParse(WikiBlockParserCreator.Creator creator) {
		daughterParser_ = creator.create(wikiEngine_);
		status_ = WikiBlockParser.Status.NESTING;
	}

	protected void startDaughterParse(WikiBlockParserCreator creator, String line) {
		// Here the creator picks the daughter's kind from the line.
		daughterParser_ = creator.create(line);
		status_ = WikiBlockParser.Status.NESTING;
	}

	@Override
	public String parse(String line, StringBuffer buf) throws Exception {
		// Renders the whole line inline; "" means no line is left over.
		buf.append(new WikiInlineParserCreator(wikiEngine_).create(line).parse(line));
		return "";
	}

	@Override
	public boolean isBlockEnd() {
		return isBlockEnd_;
	}

	@Override
	public String daughterElementCloseHelper(String line) {
		return line;
	}

	@Override
	public int getCount() {
		return 0;
	}
}
