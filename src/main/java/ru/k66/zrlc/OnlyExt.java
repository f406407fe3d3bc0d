/*
 * File filter accepting names that end in a dot plus the given extension.
 */
package ru.k66.zrlc;

import java.io.File;
import java.io.FilenameFilter;

public class OnlyExt implements FilenameFilter {
String ext;

public OnlyExt(String extension){
    ext="."+extension;
}

@Override
public boolean accept(File dir, String name) {
    return name.endsWith(ext);
}
}
