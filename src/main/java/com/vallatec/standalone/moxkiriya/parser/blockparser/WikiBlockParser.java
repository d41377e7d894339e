/*
 * Contract for the block parsers: the start, per-line parse and end steps write HTML into a buffer
 * and return the text still left to process.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

public interface WikiBlockParser {
	static enum Status { INIT, OPEN, NESTING, CLOSE }

	String startElementProcess(String line, StringBuffer buf);
	public String parse(String line, StringBuffer buf) throws Exception;
	String endElementProcess(String line, StringBuffer buf);
	public String daughterElementCloseHelper(String line);
	public boolean isBlockEnd();
	public int getCount();
}
