/*
 * Wraps text between -- tokens in a span with id linethrough. matches requires an opening --
 * followed by a non-dash, and after it a non-dash followed by --. deleteWikiToken then strips the
 * outer tokens, and the start and end methods wrap the text in the span.
 */
package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取り消し線パーサ
 *
 */
public class WikiLineThroughInlineParser extends WikiInlineParserBase {
	
	// Wiki文法ALT表記
	public static final String WIKI_TOKEN = "--";
	
	// Wiki文法判定用開始終了パターン
	public static final String PATTERN_START = WIKI_TOKEN + "[^-]";
	public static final String PATTERN_END = "[^-]" + WIKI_TOKEN;


	// Wiki文法文字列の変換後のテキスト
	private static final String START_TAG = "<span id=\"linethrough\">\n";
	private static final String END_TAG = "</span>\n";

	
	/**
	 * コンストラクタ
	 * 
	 * @param wikiEngine
	 *            Wikiエンジン
	 */
	public WikiLineThroughInlineParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}


	/**
	 * Wiki文法ALTで始まり、終わっているかチェックする
	 * 
	 * @param line 対象文字列
	 * @return Wiki文法ALTで始まり終わっているか否か
	 */
	public static boolean matches(String line) {

		// For example, "a --x-- b" finds --x at 2 and then x-- in the rest, so it is true. "--x"
		// alone has no closing token and is false.
		boolean result = false;

		// 開始パターンのチェック
		Pattern startPattern = Pattern.compile(PATTERN_START);
		Matcher startMatcher;
		startMatcher = startPattern.matcher(line);

		// 開始パターンが存在する場合
		if (startMatcher.find()) {

			// 開始パターンが存在する位置移行の文字列を取り出す
			int startIndex = startMatcher.start();
			String subline = line.substring(startIndex);

			// 終了パターンのチェック
			Pattern endPattern = Pattern.compile(PATTERN_END);
			Matcher endMatcher = endPattern.matcher(subline);
			if (endMatcher.find()) {
				result = true;
			}
		}
		
		return result;
		
	}
	
	
	/**
	 * Expects a line that passed matches: --gone-- loses its first -- and then the last -- and
	 * what follows, giving gone.
	 */
	@Override
	public String deleteWikiToken(String line) {
		
		// 最初のWIKI表記を削除
		String deleteTop = line.replaceFirst(WIKI_TOKEN, "");
		
		// 右から1つ目のWIKI表記以降を削除
		String deleteToken = deleteTop.substring(0, deleteTop.lastIndexOf(WIKI_TOKEN));
		
		return deleteToken;
		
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
	public String getStartPattern() {
		return PATTERN_START;
	}


	@Override
	public String getEndPattern() {
		return PATTERN_END;
	}

	
}
