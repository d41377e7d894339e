/*
 * Converts the lines from a "{|" line to a "|}" line into a table wrapped in a div. The opening
 * line may carry a "#name" or ".name" selector, which becomes an id or class attribute. Cell lines
 * go to a row parser that creator_ always builds, and its output collects in rowBuf_. A "|-" line,
 * or the end of the table, flushes rowBuf_ into a tr element. Text after "|}" is returned by
 * endElementProcess to be parsed further.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class WikiTableBlockParser extends WikiBlockParserBase {
	private static final String START_TAG = "<div><table";
	private static final String END_TAG = "</table></div>\n";

	private final static  String NOTATION_REGEX_LINEHEAD = "^[ \t]*".concat(Pattern.quote("{|"));
	private static final String NOTATION_REGEX_LINETAIL = "^[ \t]*".concat(Pattern.quote("|}"));
	public final static String NOTATION_REGEX = NOTATION_REGEX_LINEHEAD.concat(".*");	// ex. "^{|"

	private static final LinkedHashMap<String, String> selectorMap_ = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("#", "id=");
			put(".", "class=");
		}
	};

	private StringBuffer rowBuf_;

	final private WikiBlockParserCreator creator_ = new WikiBlockParserCreator(wikiEngine_) {
		@Override
		public WikiBlockParser create(String line) {
			return new WikiTableRowBlockParser(WikiTableBlockParser.this.wikiEngine_);
		}
	};

	public WikiTableBlockParser(WikiEngine wikiEngine) {
		super(wikiEngine);
		super.status_ = WikiBlockParser.Status.INIT;
	}

	@Override
	public String startElementProcess(String line, StringBuffer buf) {
		buf.append(START_TAG);
		// For example, "{| .wide" leaves ".wide", which matches the "." key and writes
		// class="wide"; style text without a leading "#" or "." adds no attribute.
		String style = line.replaceFirst(NOTATION_REGEX_LINEHEAD, "").trim();
		String selector = "";

		if (!style.isEmpty()) {
			// Insertion order means "#" is tested before ".", and the first match wins.
			for (String key : selectorMap_.keySet()) {
				if (style.startsWith(key)) {
					selector = selectorMap_.get(key);
					style = style.substring(style.indexOf(key)+key.length());
					break;
				}
			}
			if (!selector.isEmpty()) {
				buf.append(" ");
				buf.append(selector);
				buf.append(new StringBuilder("\"").append(style.replace("\"", "&quot;")).append("\"").toString());
			}
		}
		buf.append(">\n");

		return "";
	}

	@Override
	public String parse(String line, StringBuffer buf) throws Exception {
		// NOTATION_REGEX_LINETAIL already starts with ^, so this matches a line whose first
		// non-blank characters are "|}"; anything after them is kept in remain_.
		if (line.matches(NOTATION_REGEX_LINETAIL+".*")) {
			super.isBlockEnd_ = true;
			super.remain_ = line.replaceFirst(NOTATION_REGEX_LINETAIL, "");
			line = "";
		} else {
			if (rowBuf_ == null) {
				rowBuf_ = new StringBuffer();
			}
			// The first call receives the empty text left by startElementProcess and only moves
			// the status to OPEN.
			if (status_ == WikiBlockParser.Status.INIT) {
				status_ = WikiBlockParser.Status.OPEN;
			} else if (status_ == WikiBlockParser.Status.OPEN && !line.startsWith("|-")) {
				startDaughterParse(creator_, line);
				line = daughterParser_.startElementProcess(line, rowBuf_);
			} else if (status_ == WikiBlockParser.Status.NESTING) {
				line = daughterParser_.parse(line, rowBuf_);
				// The row ends at the next "|" or "!" line, and its end step hands that line back,
				// so it returns here to start the next cell or, for "|-", to close the row.
				if (daughterParser_.isBlockEnd()) {
					line = daughterParser_.endElementProcess(line, rowBuf_);
					status_ = WikiBlockParser.Status.OPEN;
				}
			}
		}

		if (line.startsWith("|-")) {
			flushRowBuf(buf);
			line = "";
		}
		return line;
	}

	@Override
	public String endElementProcess(String line, StringBuffer buf) {
		// A cell still open is closed into rowBuf_ before the final flush, so its contents stay
		// inside the last tr.
		if (status_ == WikiBlockParser.Status.NESTING) {
			daughterParser_.endElementProcess(line, rowBuf_);
			status_ = WikiBlockParser.Status.OPEN;
		}
		flushRowBuf(buf);
		buf.append(END_TAG);
		buf.append("\n");

		return remain_;
	}

	private void flushRowBuf(StringBuffer buf) {
		// An empty or absent row writes nothing; after a flush rowBuf_ is null, and the next parse
		// creates a new one.
		if (rowBuf_ != null && rowBuf_.length()>0) {
			buf.append("<tr>\n");
			buf.append(rowBuf_);
			buf.append("</tr>\n");
			rowBuf_ = null;
		}
	}
}
