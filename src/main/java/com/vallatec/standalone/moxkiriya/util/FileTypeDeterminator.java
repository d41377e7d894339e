package com.vallatec.standalone.moxkiriya.util;

import java.util.Arrays;
import java.util.List;

/**
 * Tells a file's type by the extension of its name.
 */
public class FileTypeDeterminator {
	private static final List<String> imageExtensions_ = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "svg");

	public static boolean isImageFile(String name) {
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension, so the
		// contains check below decides. "png" alone is false, and "a.PNG" is true.
		String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		return name.contains(".") && imageExtensions_.contains(extension);
	}
}
