package com.vallatec.standalone.moxkiriya.parser.inlineparser;

/**
 * 行内のWiki文法を解析するインターフェース
 */
public interface WikiInlineParser {

    /**
     * 1行をパースする
     * 
     * @param line 1行
     * @return 解析結果
     */
    public String parse(String line);

    /**
     * 1行分の文字列を分割する
     * 
     * @param line 文字列
     * @return 文字列の配列
     */
    public String[] devideLine(String line);
	
}
