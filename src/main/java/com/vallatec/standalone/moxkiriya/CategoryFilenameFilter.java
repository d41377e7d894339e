/*
 * Filters directory entries, letting through names that are not plain files. A name is rejected
 * when it is a plain file, when its directory holds a Contents.wiki or Summary.wiki file, or when
 * its full path was added through denyListAdd. The checks run in that order, and checking stops at
 * the first rejection.
 */
package com.vallatec.standalone.moxkiriya;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class CategoryFilenameFilter implements FilenameFilter {

    private ArrayList<String> denyList = new ArrayList<String>();

    @Override
    public boolean accept(File dir, String name) {
        boolean isAccept = true;
        String absolutePath = dir.getAbsolutePath() + File.separator + name;
        File absoluteFile = new File(absolutePath);

        isAccept = !(absoluteFile.isFile());
        if (isAccept) {
            File file = new File(absolutePath + File.separator + "Contents.wiki");
            isAccept = !file.exists();
        }
        if (isAccept) {
            File file = new File(absolutePath + File.separator + "Summary.wiki");
            isAccept = !file.exists();
        }
        if (isAccept) {
            // A deny entry matches only when it is built the same way: the directory path, the
            // platform's separator, then the name.
            isAccept = !denyList.contains(absolutePath);
        }
        return isAccept;
    }

    public void denyListAdd(String path) {
        denyList.add(path);
    }

}
