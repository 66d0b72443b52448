/*
 * A FileFilter for listFiles that accepts only the directories MozillaProxySettings recognises as
 * profiles.
 */
package com.xk72.charles.mozilla;

import java.io.File;
import java.io.FileFilter;

class ProfileDirectoryFilter implements FileFilter {

    public boolean accept(final File file) {
        return MozillaProxySettings.isProfileDirectory(file);
    }
}
