package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

/**
 * A line of paragraph text; WikiBodyBlockParser closes the paragraph at an empty line.
 */
public class WikiParagraphBlockParser extends WikiBlockParserBase {
	public WikiParagraphBlockParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		return line;
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		buf.append("\n");
		return "";
	}

	@Override
	public boolean isBlockEnd() {
		// Each line is a block of its own.
		return true;
	}
}
