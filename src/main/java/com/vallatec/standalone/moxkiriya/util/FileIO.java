/*
 * Gives buffered readers and writers that decode and encode UTF-8 explicitly, so the wiki's text
 * never depends on the platform's default charset. Each caller owns the stream it gets and must
 * close it.
 */
package com.vallatec.standalone.moxkiriya.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 readers and writers of the wiki's text files.
 */
public class FileIO {
	public static BufferedReader bufferedReader(File file) throws Exception {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
	}

	public static BufferedReader bufferedReader(Reader reader) {
		return new BufferedReader(reader);
	}

	/**
	 * FileOutputStream truncates an existing file, so whatever is written replaces the file's
	 * whole content.
	 */
	public static BufferedWriter bufferedWriter(File file) throws Exception {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}
}
