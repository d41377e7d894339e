/*
 * Turns a line that starts with optional spaces or tabs and "* " into an li item. matches tests
 * the start-anchored pattern, deleteWikiToken removes the marker, and the start and end methods
 * write the li tags.
 */
package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 順序なしリストのパーサ
 *
 */
public class WikiUnorderedListItemInlineParser extends WikiInlineParserBase {
	
	
	// Wiki文法ALT表記
	public static final String WIKI_TOKEN = Pattern.quote("* ");
	// Wiki文法判定用開始終了パターン
	public static final String PATTERN_START = "^[ \t]*" + Pattern.quote("*") + " ";
    /**
     * WIKI_TOKEN above is a quoted regex rather than literal text, because * is a quantifier. It
     * works with replaceFirst but not as plain text for contains or indexOf.
     */
    public static final String PATTERN_END = "$";

	// リスト項目li要素
	private static final String START_TAG = "<li>";
	private static final String END_TAG = "</li>\n";

	
	/**
	 * コンストラクタ
	 * 
	 * @param wikiEngine エンジン
	 */
	public WikiUnorderedListItemInlineParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}


	/**
	 * Wiki文法ALTで始まっているかチェックする
	 * 
	 * @param line 対象文字列
	 * @return Wiki文法ALTで始まっているか否か
	 */
	public static boolean matches(String line) {

		// 開始パターンのチェック
		Pattern startPattern = Pattern.compile(PATTERN_START);
		Matcher startMatcher;
		startMatcher = startPattern.matcher(line);

		// 開始パターンが存在する場合
		return startMatcher.find();
		
	}


	@Override
	public void startElementProcess(StringBuffer buf) {
		buf.append(START_TAG);
	}


	@Override
	public void endElementProcess(StringBuffer buf) {
		buf.append(END_TAG);
	}

	
	@Override
	public String deleteWikiToken(String line) {
		// For example, "  * item" gives "  item"; leading whitespace is kept.
		return line.replaceFirst(WIKI_TOKEN, "");
	}


	@Override
	public String getStartPattern() {
		return PATTERN_START;
	}


	@Override
	public String getEndPattern() {
		return PATTERN_END;
	}
	
	
}
