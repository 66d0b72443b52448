/*
 * A Swing file chooser filter that always lets directories through, so the user can navigate, and
 * decides each file by the extensions it holds. Extensions are stored in lower case, and each file
 * name is lower-cased before comparison. getDescription joins the optional description with a
 * parenthesised list of the extensions unless that list is switched off or empty.
 */
package com.xk72.charles.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files ending in any of its extensions, ignoring case.
 */
public class CompositeFileFilter extends FileFilter {

    private final List<String> extensions = new ArrayList<String>();
    private String description;
    private boolean includeExtensionsInDescription = true;

    public CompositeFileFilter() {
    }

    public CompositeFileFilter(String extension) {
        addExtension(extension);
    }

    public CompositeFileFilter(String extension, String description) {
        addExtension(extension);
        setDescription(description);
    }

    public void addExtension(String extension) {
        // The root locale avoids locale-specific case rules, such as the Turkish dotless i, that
        // would make stored extensions differ from lower-cased file names.
        extensions.add(extension.toLowerCase(Locale.ROOT));
    }

    public void addExtensions(Collection<String> extensions) {
        for (String extension : extensions) {
            addExtension(extension);
        }
    }

    /**
     * Returns the live list, so additions through it take effect in accept and getDescription.
     */
    public List<String> getExtensions() {
        return extensions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIncludeExtensionsInDescription(boolean includeExtensionsInDescription) {
        this.includeExtensionsInDescription = includeExtensionsInDescription;
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            // The dot is added here, so extensions are stored without one. For example, "har"
            // matches "Trace.HAR" but not "archar".
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        // For example, description "HTTP Archive" with extensions har and json gives "HTTP Archive
        // (*.har, *.json)". With no description it gives "(*.har, *.json)", and with neither part
        // it gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (description != null) {
            sb.append(description);
        }
        if (includeExtensionsInDescription && !extensions.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('(');
            for (int i = 0; i < extensions.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("*.").append(extensions.get(i));
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
