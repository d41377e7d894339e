/*
 * Wraps text set off by ''' in a span with id bold. matches decides whether the token is present.
 * deleteWikiToken strips the tokens from the text. startElementProcess and endElementProcess write
 * the opening and closing span. getStartPattern and getEndPattern return the regexes used to find
 * the token.
 */
package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 太字パーサ
 *
 */
public class WikiBoldInlineParser extends WikiInlineParserBase {
	
    // Wiki文法ALT表記
    public static final String WIKI_TOKEN = "'''";
    
    // Wiki文法判定用開始終了パターン
    public static final String PATTERN_START = WIKI_TOKEN + "[^\']";
    public static final String PATTERN_END = "[^\']" + WIKI_TOKEN;
    public static final String PATTERN_ITALIC_END = "[^\']''";

	
	// span要素
	private static final String START_TAG = "<span id=\"bold\">\n";
	private static final String END_TAG = "</span>\n";
	
	/**
	 * コンストラクタ
	 * 
	 * @param wikiEngine Wikiエンジン
	 */
	public WikiBoldInlineParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}
	

	/**
	 * Wiki文法ALTで始まっているかチェックする
	 * 
	 * @param line 対象文字列
	 * @return Wiki文法ALTの開始パターンを含むか否か
	 */
	public static boolean matches(String line) {

		// Only the start pattern is searched, so an unclosed token still matches; for example
		// "a'''b" gives true.
		boolean isMatch = false;

		// 開始パターンのチェック
		Pattern startPattern = Pattern.compile(PATTERN_START);
		Matcher startMatcher;
		startMatcher = startPattern.matcher(line);

		// 開始パターンが存在する場合
		if (startMatcher.find()) {
			isMatch = true;
		}

		return isMatch;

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
		
		// 最初のWIKI表記を削除
		String deleteTop = line.replaceFirst(WIKI_TOKEN, "");
		
		// WIKI表記が残っている場合は、右から1つ目のWIKI表記以降を削除
		String deleteToken = deleteTop;
		// With no second token, everything after the first is kept. For example, '''bold'''
		// becomes bold, and '''bold also becomes bold.
		if (deleteToken.contains(WIKI_TOKEN)) {
			deleteToken = deleteToken.substring(0, deleteToken.lastIndexOf(WIKI_TOKEN));
		}
		
		return deleteToken;
		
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
