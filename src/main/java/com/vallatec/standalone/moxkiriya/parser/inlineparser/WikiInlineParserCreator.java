package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.ArrayList;

/**
 * Picks the inline parser for a text: of the parsers whose mark the text holds, the one whose
 * closed mark starts first, so that a link inside bold renders inside the bold.
 */
public class WikiInlineParserCreator {
	private WikiEngine wikiEngine_;

	public WikiInlineParserCreator(WikiEngine wikiEngine) {
		wikiEngine_ = wikiEngine;
	}

	public WikiInlineParser create(String line) {
		// In this order, so that on the same start bold wins over italic ("'''x'''" also holds "''").
		ArrayList<WikiInlineParser> candidates = new ArrayList<WikiInlineParser>();
		if (WikiUnorderedListItemInlineParser.matches(line)) {
			candidates.add(new WikiUnorderedListItemInlineParser(wikiEngine_));
		}
		if (WikiOrderedListItemInlineParser.matches(line)) {
			candidates.add(new WikiOrderedListItemInlineParser(wikiEngine_));
		}
		if (WikiInternalLinkInlineParser.matches(line)) {
			candidates.add(new WikiInternalLinkInlineParser(wikiEngine_));
		}
		if (WikiBoldInlineParser.matches(line)) {
			candidates.add(new WikiBoldInlineParser(wikiEngine_));
		}
		if (WikiItalicInlineParser.matches(line)) {
			candidates.add(new WikiItalicInlineParser(wikiEngine_));
		}
		if (WikiUnderlineInlineParser.matches(line)) {
			candidates.add(new WikiUnderlineInlineParser(wikiEngine_));
		}
		if (WikiLineThroughInlineParser.matches(line)) {
			candidates.add(new WikiLineThroughInlineParser(wikiEngine_));
		}

		// Used when no candidate finds a closed mark.
		WikiInlineParser parser = new WikiDefaultInlineParser(wikiEngine_);
		// Past every possible start, so the first candidate with a closed mark is taken.
		int markStart = line.length();
		for (WikiInlineParser candidate : candidates) {
			String[] parts = candidate.devideLine(line);
			// The marked part and the rest are kept as they are, so they give where the mark starts.
			if (parts != null && line.length() - parts[1].length() - parts[2].length() < markStart) {
				markStart = line.length() - parts[1].length() - parts[2].length();
				parser = candidate;
			}
		}
		return parser;
	}
}
