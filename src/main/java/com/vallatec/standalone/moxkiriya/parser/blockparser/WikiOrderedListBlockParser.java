/*
 * Renders consecutive "#" lines as an ordered list. A line with more '#' loses one '#' and goes to
 * a nested parser of the same kind, so the levels recurse. The first non-item line ends the block
 * and is handed back through endElementProcess.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

/**
 * The ol of "# item" lines, with a nested ol for each "##" level.
 */
public class WikiOrderedListBlockParser extends WikiBlockParserBase {
	private static final String START_TAG = "<div><ol>\n";
	private static final String END_TAG = "</ol></div>\n";

	/**
	 * The pattern allows leading spaces or tabs, then one or more '#', at least one space, and a
	 * character other than '#'.
	 */
	public final static String NOTATION_REGEX = "^[ \t]*#+ +[^#].*";	// ex. "# xxxxx"

	public WikiOrderedListBlockParser(WikiEngine wikiEngine) {
		super(wikiEngine);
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
			// Indentation before the first '#' is dropped.
			String token = line.substring(line.indexOf("#"));
			if (countToken(token, '#') > 1) {
				// One '#' is removed so that the nested parser sees one level less; "## b" becomes
				// "# b".
				String daughterPart = token.substring(1);
				// A nested list is opened only for the first deeper line; the deeper lines after
				// it go to the same nested parser.
				if (status_ == WikiBlockParser.Status.OPEN) {
					startDaughterParse(new WikiBlockParserCreator.Creator() {
						@Override
						public WikiOrderedListBlockParser create(WikiEngine wikiEngine) {
							return new WikiOrderedListBlockParser(wikiEngine);
						}
					});
					daughterParser_.startElementProcess(daughterPart, buf);
				}
				daughterParser_.parse(daughterPart, buf);
			} else {
				// Returning to level one closes the nested list before the item is written.
				if (status_ == WikiBlockParser.Status.NESTING) {
					daughterParser_.endElementProcess(line, buf);
					daughterParser_ = null;
					status_ = WikiBlockParser.Status.OPEN;
				}
				super.parse(line, buf);
			}
		} else {
			isBlockEnd_ = true;
			// The line is kept so that the caller can parse it again as the start of the next
			// block.
			remain_ = line;
		}
		return "";
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		// An open nested list is closed first, so the tags nest properly.
		if (status_ == WikiBlockParser.Status.NESTING) {
			daughterParser_.endElementProcess(line, buf);
		}
		buf.append(END_TAG);
		return remain_;
	}
}
