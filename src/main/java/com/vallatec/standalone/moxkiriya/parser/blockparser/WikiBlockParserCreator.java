/*
 * Turns each line into the block parser for its kind, trying the kinds in a fixed order with a
 * paragraph as the fallback. It records every heading parser it creates so that getTOC can build a
 * contents list from them afterwards.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.ArrayList;

/**
 * Picks the block parser for a line, and writes the table of contents of the headings it met.
 */
public class WikiBlockParserCreator {
	/**
	 * Lets a nested block make a new parser of its own kind for a deeper level.
	 */
	public interface Creator {
		WikiBlockParser create(WikiEngine wikiEngine);
	}

	private static final String TOC_NOTATION = "{{#TOC}}";

	protected WikiEngine wikiEngine_;
	/**
	 * Headings are kept in the order they were created. getTOC sees only those that went through
	 * create, so it gives a full list only after every line has been passed in.
	 */
	private ArrayList<WikiHeadingBlockParser> headingList_ = new ArrayList<WikiHeadingBlockParser>();

	public WikiBlockParserCreator(WikiEngine wikiEngine) {
		wikiEngine_ = wikiEngine;
	}

	public WikiBlockParser create(String line) {
		WikiBlockParser parser;
		// The first test that matches wins. For example, "== A ==" becomes a heading and is never
		// tested as another kind.
		if (line.matches(WikiHeadingBlockParser.NOTATION_REGEX)) {
			WikiHeadingBlockParser heading = new WikiHeadingBlockParser(wikiEngine_, line);
			headingList_.add(heading);
			parser = heading;
		} else if (line.matches(WikiHrBlockParser.NOTATION_REGEX)) {
			parser = new WikiHrBlockParser(wikiEngine_);
		} else if (line.matches(WikiUnorderedListBlockParser.NOTATION_REGEX)) {
			parser = new WikiUnorderedListBlockParser(wikiEngine_);
		} else if (line.matches(WikiOrderedListBlockParser.NOTATION_REGEX)) {
			parser = new WikiOrderedListBlockParser(wikiEngine_);
		} else if (line.matches(WikiBlockquoteBlockParser.NOTATION_REGEX)) {
			parser = new WikiBlockquoteBlockParser(wikiEngine_);
		} else if (line.matches(WikiTableBlockParser.NOTATION_REGEX)) {
			parser = new WikiTableBlockParser(wikiEngine_);
		} else {
			parser = new WikiParagraphBlockParser(wikiEngine_);
		}
		return parser;
	}

	/**
	 * The table of contents of the headings created so far when the page's first line is
	 * "{{#TOC}}", else "".
	 */
	public String getTOC(String firstLine) {
		// The first line must be exactly "{{#TOC}}", and at least one heading must exist;
		// otherwise the result is "".
		if (!TOC_NOTATION.equals(firstLine) || headingList_.isEmpty()) {
			return "";
		}
		StringBuffer buf = new StringBuffer("<div id=\"toc\">\n<ul>\n");
		for (WikiHeadingBlockParser heading : headingList_) {
			// The class follows the level, so level 3 gives "toclevel3". The href "#id" matches
			// the id that startElementProcess writes on the heading.
			buf.append("<li class=\"toclevel").append(heading.level_).append("\"><a href=\"#")
				.append(heading.id_).append("\">").append(heading.title_).append("</a></li>\n");
		}
		buf.append("</ul>\n</div>\n");
		return buf.toString();
	}
}
