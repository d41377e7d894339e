package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the inline parsers: renders the first mark of a text and parses the text around it again.
 */
public abstract class WikiInlineParserBase implements WikiInlineParser {
	protected WikiEngine wikiEngine_;

	public WikiInlineParserBase(WikiEngine wikiEngine) {
		wikiEngine_ = wikiEngine;
	}

	/**
	 * Renders a text whose closed mark devideLine finds, as WikiInlineParserCreator picks it.
	 */
	@Override
	public String parse(String line) {
		// Only for a text whose mark devideLine finds; WikiInlineParserCreator picks the parser
		// so.
		String[] parts = devideLine(line);
		// The text before and after the mark is parsed again, so marks there render too; this ends
		// when the default parser is picked.
		StringBuffer buf = new StringBuffer(parseText(parts[0]));
		String textNode = deleteWikiToken(parts[1]);
		startElementProcess(buf);
		textNodeProcess(buf, textNode);
		endElementProcess(buf);
		buf.append(parseText(parts[2]));
		return buf.toString();
	}

	/**
	 * The text before the mark, the mark from its start to its end pattern, and the rest; null
	 * when the mark is not closed.
	 */
	@Override
	public String[] devideLine(String line) {
		Matcher startMatcher = Pattern.compile(getStartPattern()).matcher(line);
		if (!startMatcher.find()) {
			return null;
		}
		// The end pattern may share the character that closes the start pattern, as in "'''b'''".
		Matcher endMatcher = Pattern.compile(getEndPattern()).matcher(line);
		// For "a '''b''' c" the start pattern ends at 5, so the end is searched from 4.
		if (!endMatcher.find(startMatcher.end() - 1)) {
			return null;
		}
		// The three parts joined give the line back.
		return new String[] {
			line.substring(0, startMatcher.start()),
			line.substring(startMatcher.start(), endMatcher.end()),
			line.substring(endMatcher.end())
		};
	}

	public void textNodeProcess(StringBuffer buf, String textNode) {
		buf.append(parseText(textNode));
	}

	protected String parseText(String text) {
		return new WikiInlineParserCreator(wikiEngine_).create(text).parse(text);
	}

	public abstract void startElementProcess(StringBuffer buf);

	public abstract void endElementProcess(StringBuffer buf);

	public abstract String deleteWikiToken(String line);

	public abstract String getStartPattern();

	public abstract String getEndPattern();
}
