/*
 * Builds the HTML body of a wiki page that is read line by line. The output is a body element
 * holding the title heading, then a table of contents from the creator, then the parsed blocks.
 * Each line first has its tags escaped, except code and pre tags. It is then fed to block parsers
 * chosen by the creator until no text of it remains. Blocks collect in a paragraph buffer, which
 * is written as a p element when a block ends on an empty source line, and also at the end of
 * input.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.io.BufferedReader;
import java.util.ArrayList;

public class WikiBodyBlockParser {
	enum ParseStatus { INIT, OPEN, CLOSE }
	enum PreprocessStatus { INIT, OPEN, CLOSE }
	private final String START_TAG = "<body>";
	private final String END_TAG = "</body>";
	private String titleHtml_;
	WikiBlockParserCreator blockParserCreator_;
	private String firstLine_ = null;

	/**
	 * Regexes matched against the lowercased tag; a tag that matches one of them is kept as
	 * markup, and every other tag is escaped.
	 */
	private static final  ArrayList<String> acceptElementList_ = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("<code[ \t]*>.*");
			add("<*/[ \t]*code>.*");
			add("<pre[ \t]*>.*");
			add("<*/[ \t]*pre>.*");
		}
	};

	public WikiBodyBlockParser(WikiEngine wikiEngine) {
		blockParserCreator_ = new WikiBlockParserCreator(wikiEngine);
	}

	/**
	 * Must run before parse, because a null titleHtml_ would be appended to the output as the text
	 * "null".
	 */
	public void parsePageTitle(String title) {
		titleHtml_ = new StringBuilder("<h1>").append(title).append("</h1>\n").toString();
	}

	public String parse(BufferedReader reader) throws Exception {
		StringBuffer buf = new StringBuffer();

		startElementProcess(buf);
		buf.append(titleHtml_);
		String bodyBlock = parseCore(reader);
		// getTOC is called only after parseCore, because firstLine_ is set while lines are read;
		// the TOC still lands before the body text.
		buf.append(blockParserCreator_.getTOC(firstLine_));
		buf.append(bodyBlock);
		endElementProcess(buf);

		return buf.toString();
	}

	/**
	 * Copies text outside tags and collects each tag from '<' up to the next '>'. For example,
	 * "a<b>c" becomes "a&lt;b&gt;c", while "<PRE>" is kept because the check uses the lowercased
	 * tag.
	 */
	private String parsePreprocess(String line) {
		StringBuffer buf = new StringBuffer("");
		StringBuffer tagBuf = null;
		char[] lineCharArray = line.toCharArray();
		PreprocessStatus status = PreprocessStatus.INIT;

		for (int count=0; count<lineCharArray.length; count++) {
			if (status == PreprocessStatus.INIT) {
				if (lineCharArray[count] == '<') {
					status = PreprocessStatus.OPEN;
					tagBuf = new StringBuffer();
					tagBuf.append(lineCharArray[count]);
				} else {
					buf.append(lineCharArray[count]);
				}
			} else if (status == PreprocessStatus.OPEN) {
				tagBuf.append(lineCharArray[count]);
				if (lineCharArray[count] == '>') {
					String tag = tagBuf.toString();
					for (String accept : acceptElementList_) {
						if (tag.toLowerCase().matches(accept)) {
							buf.append(tag);
							tagBuf = null;
						}
					}
					// tagBuf is still set only when no pattern matched.
					if (tagBuf != null) {
						buf.append(tag.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						tagBuf = null;
					}
					status = PreprocessStatus.INIT;
				}
			} else {
				buf.append(lineCharArray[count]);
			}
		}
		// A '<' with no closing '>' before the end of the line has only the '<' escaped, so "a<b"
		// becomes "a&lt;b".
		if (status == PreprocessStatus.OPEN) {
			String tag = tagBuf.toString();
			buf.append(tag.replaceAll("<", "&lt;"));
		}
		return buf.toString();
	}

	private String parseCore(BufferedReader reader) throws Exception {
		StringBuffer buf = new StringBuffer("");
		StringBuffer paragraphBuf = null;
		String line = null;
		ParseStatus status = ParseStatus.INIT;
		WikiBlockParser parser = null;

		while((line=reader.readLine()) != null) {
			// The first line is remembered for getTOC, and a first line of exactly {{#TOC}} is
			// left out of the body.
			if (firstLine_ == null) {
				firstLine_ = line;
				if (firstLine_.equals("{{#TOC}}")) {
					continue;
				}
			}

			String processingline = parsePreprocess(line);

			// The loop repeats because a parser can hand back text, such as the line that ended
			// its block, which must then go through a new parser.
			do {
				if (status != ParseStatus.OPEN) {
					status = ParseStatus.OPEN;
					paragraphBuf = new StringBuffer();
				}

				if (parser == null) {
					// The creator picks the parser from the line, and the parser's start step may
					// strip its marker; the hr parser, for example, removes "----".
					parser = blockParserCreator_.create(processingline);
					processingline = parser.startElementProcess(processingline, paragraphBuf);
				}

				processingline = parser.parse(processingline, paragraphBuf);

				if (parser.isBlockEnd()) {
					processingline = parser.endElementProcess(processingline, paragraphBuf);
					parser = null;
					// The original line is tested, so only an empty source line closes the
					// paragraph; otherwise consecutive blocks share one p element.
					if (line.isEmpty()) {
						buf.append("<p>\n");
						buf.append(paragraphBuf+"\n");
						buf.append("</p>\n");
						status = ParseStatus.CLOSE;
						paragraphBuf = null;
					}
				}
			} while (!processingline.isEmpty());
		}

		// At end of input, line is null, so an open parser's end step receives null and its return
		// value is not used.
		if (status == ParseStatus.OPEN) {
			if (parser != null) {
				parser.endElementProcess(line, paragraphBuf);
			}
			buf.append("<p>\n");
			buf.append(paragraphBuf+"\n");
			buf.append("</p>\n");
			status = ParseStatus.CLOSE;
		}
		return buf.toString();
	}

	public void startElementProcess(StringBuffer buf) {
		buf.append(START_TAG);
		buf.append("\n");
	}

	public void endElementProcess(StringBuffer buf) {
		buf.append(END_TAG);
		buf.append("\n");
	}
}
