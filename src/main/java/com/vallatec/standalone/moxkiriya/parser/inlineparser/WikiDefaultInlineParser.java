/*
 * Passes a line through unchanged: parse returns its input, the element methods write nothing,
 * both patterns are empty, and deleteWikiToken returns its argument.
 */
package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.WikiEngine;

/**
 * デフォルトのパーサ
 *
 */
public class WikiDefaultInlineParser extends WikiInlineParserBase {

	/**
	 * コンストラクタ
	 * 
	 * @param wikiEngine Wikiエンジン
	 */
	public WikiDefaultInlineParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}


	/**
	 * Copies the whole line into a buffer and returns it, so the output always equals the input.
	 */
	@Override
	public String parse(String line) {

		// 解析した行を格納するバッファ
	    StringBuffer buf = new StringBuffer();
		
	    // 解析する文字列バッファ
	    String rest = line;
	    
		// 解析した行を返す
	    buf.append(rest);
		return buf.toString();
		
	}
	
	@Override
	public void startElementProcess(StringBuffer buf) {
	}


	@Override
	public void endElementProcess(StringBuffer buf) {
	}

	
	@Override
	public String getStartPattern() {
		return "";
	}


	@Override
	public String getEndPattern() {
		return "";
	}

	
	@Override
	public String deleteWikiToken(String line) {
		return line;
	}

}
