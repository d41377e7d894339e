/*
 * Parses one table cell begun by a line whose first non-blank character is "!" for a header or "|"
 * for data. That marker picks th or td. Text before a second "|" becomes the tag's attributes when
 * it starts with colspan=, rowspan=, scope= or style=. Later lines go to daughter parsers from a
 * creator built in the constructor, and their output collects in rowBuf_. The next line that
 * starts with "|" or "!" ends the cell and is returned to the table parser.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.LinkedHashMap;

public class WikiTableRowBlockParser extends WikiBlockParserBase {
	private static final String START_TH_TAG = "<th";
	private static final String END_TH_TAG = "</th>\n";
	private static final String START_TD_TAG = "<td";
	private static final String END_TD_TAG = "</td>\n";

	private static final String NOTATION_REGEX_LINEHEAD = "^[ \t]*[!|]";
	public final static String NOTATION_REGEX = new StringBuilder(NOTATION_REGEX_LINEHEAD).append(".*").toString();	// ex. "^|"

	static class TagPair {
		String startTag_;
		String endTag_;
		TagPair(String startTag, String endTag) {
			startTag_ = startTag;
			endTag_ = endTag;
		}
	}

	private static final LinkedHashMap<String, TagPair> tagPairHashMap_ = new LinkedHashMap<String, TagPair>() {
		private static final long serialVersionUID = 1L;
		{
			put("!", new TagPair(START_TH_TAG, END_TH_TAG));
			put("|", new TagPair(START_TD_TAG, END_TD_TAG));
		}
	};

	private TagPair tagpair_;

	private static final LinkedHashMap<String, String> selectorMap_ = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("colspan=", "");
			put("rowspan=", "");
			put("scope=", "");
			put("style=", "");
		}
	};

	private WikiBlockParserCreator creator_;
	private StringBuffer rowBuf_;

	public WikiTableRowBlockParser(WikiEngine wikiEngine) {
		this(wikiEngine, WikiBlockParser.Status.INIT);
	}

	/**
	 * This constructor is used by daughter parser creator only.
	 * @param status	OPEN
	 */
	public WikiTableRowBlockParser(WikiEngine wikiEngine, WikiBlockParser.Status status) {
		super(wikiEngine);
		status_ = status;
		creator_ = new WikiBlockParserCreator(wikiEngine);
		rowBuf_ = new StringBuffer("");
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		status_ = WikiBlockParser.Status.OPEN;

		String trimedLine = line.trim();
		// The marker is read after trimming, so indented cell lines are accepted here.
		String firstLetter = trimedLine.substring(0, 1);
		tagpair_ = tagPairHashMap_.get(firstLetter);
		buf.append(new StringBuilder(tagpair_.startTag_).append(" ").toString());
		trimedLine = trimedLine.substring(1);

		StringBuffer cellBuf = new StringBuffer("");
		boolean selectorFound = false;
		// Records the buffer length just after "<td " or "<th ", so that the attributes can be
		// undone.
		int attributeStart = buf.length();
		int count = 0;
		for (; count<trimedLine.length(); count++) {
			char letter = trimedLine.charAt(count);
			if (letter == '|' ) {
				break;
			} else {
				cellBuf.append(letter);
				if (!selectorFound) {
					for (String key : selectorMap_.keySet()) {
						// A key is found only when it is the first text after the marker; once it
						// is found, every following character up to the pipe is copied unchanged,
						// so further attributes pass through as well.
						if (cellBuf.toString().trim().equals(key)) {
							selectorFound = true;
							buf.append(key);
							break;
						}
					}
				} else {
					buf.append(letter);
				}
			}
		}
		// Without a second pipe the text is the cell's content, not its attributes.
		if (selectorFound && count == trimedLine.length()) {
			buf.setLength(attributeStart);
			selectorFound = false;
		}
		buf.append(">\n");

		// For example, "| colspan=2 | x" writes "<td colspan=2 >" and returns " x" as the cell
		// text.
		if (selectorFound) {
			trimedLine = trimedLine.substring(count+1);
		}
		return trimedLine;
	}

	@Override
	public String parse(String line, StringBuffer buf) throws Exception {
		// This check does not trim, so an indented marker line stays inside the cell; a matching
		// line is stored in remain_ and returned by endElementProcess.
		if (line.startsWith("|") || line.startsWith("!")) {
			super.isBlockEnd_ = true;
			super.remain_ = line;
			line = "";
		} else {
			// Outside NESTING, each content line starts a daughter from creator_, and the line is
			// then parsed by that daughter.
			if (status_ != WikiBlockParser.Status.NESTING) {
				startDaughterParse(creator_, line);
				line = daughterParser_.startElementProcess(line, rowBuf_);
			}
			line = daughterParser_.parse(line, rowBuf_);
			// When the daughter's block ends, its leftover text goes back to the caller and the
			// status returns to OPEN for the next content line.
			if (daughterParser_.isBlockEnd()) {
				line = daughterParser_.endElementProcess(line, rowBuf_);
				status_ = WikiBlockParser.Status.OPEN;
			}
		}
		return line;
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		if (status_ == WikiBlockParser.Status.NESTING) {
			daughterParser_.endElementProcess(line, rowBuf_);
			status_ = WikiBlockParser.Status.OPEN;
		}
		// The cell contents are written between the start tag written earlier and the end tag
		// chosen at start.
		flushRowBuf(buf);
		buf.append(tagpair_.endTag_);
		return remain_;
	}

	private void flushRowBuf(StringBuffer buf) {
		if (rowBuf_ != null && rowBuf_.length()>0) {
			buf.append(rowBuf_);
			rowBuf_ = null;
		}
	}
}
