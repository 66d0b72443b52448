/*
 * Accepts files whose names end with ".jar", case-sensitively, for plugin discovery.
 */
package com.renleto;

import java.io.File;
import java.io.FileFilter;

class JarFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return pathname.getName().endsWith(".jar");
    }
}
