/*
 * Lists saved profile files while leaving out the default profile's file, which getProfiles adds
 * separately by name.
 */
package com.renleto;

import java.io.File;
import java.io.FilenameFilter;

class ProfileFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        // These literals must match the suffix and default name ConfigurationManager uses when
        // naming profile files.
        return name.endsWith(".cfg.xml") && !name.equals("default.cfg.xml");
    }
}
