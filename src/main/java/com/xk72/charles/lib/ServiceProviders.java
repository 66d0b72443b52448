/*
 * Finds provider classes listed in META-INF/services files for a given type, builds each through
 * its no-argument constructor, and caches the instances in a static map keyed by service file
 * name. The method is synchronized because that map is shared. The first call for a service fills
 * its entry. Each later call returns an iterator over that same cached list, whatever class
 * loaders it passes, even if the list stayed empty.
 */
package com.xk72.charles.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ServiceProviders
{
    private static final String SERVICES_PREFIX = "META-INF/services/";
    private static HashMap<String, List<?>> providerCache = new HashMap<>();

    public synchronized static <T> Iterator<T> loadProviders(Class<T> rootClass, ClassLoader[] cls) {
        String svcName = SERVICES_PREFIX + rootClass.getName();
        List<?> found = providerCache.get(svcName);
        if (found != null) {
            return (Iterator<T>) found.iterator();
        }
        found = new ArrayList<T>();
        // The list is cached before any lookup, so later calls reuse whatever this call manages to
        // add.
        providerCache.put(svcName, found);

        // search for services declared on the provided classpath.
        // there might be multiple entries
        if (cls == null) cls = new ClassLoader[] { rootClass.getClassLoader() };
        for (ClassLoader cl : cls) {
            try {
                // First try the fully-qualified name of the class
                Enumeration<URL> eFullName = cl.getResources(svcName);
                if (eFullName.hasMoreElements()) {
                    while (eFullName.hasMoreElements()) {
                        try {
                            URL url = eFullName.nextElement();
                            // A resource that can't be opened or read is skipped, and the
                            // remaining URLs are still tried.
                            parseProviderFile(new InputStreamReader(url.openStream(), "UTF-8"), cl, (List<T>)found);
                        } catch (Exception ignored) {
                        }
                    }
                }
                else {
                    InputStream is = cl.getResourceAsStream(svcName);
                    if (is == null) {
                        // Now try the simple name of the class
                        is = cl.getResourceAsStream(svcName.substring(svcName.lastIndexOf('.') + 1));
                    }
                    if (is != null) {
                        parseProviderFile(new InputStreamReader(is, "UTF-8"), cl, (List<T>)found);
                    }
                }
            }
            catch (IOException ioe) {
                ;
            }
        }
        return (Iterator<T>) found.iterator();
    }

    private static <T> void parseProviderFile(Reader source, ClassLoader cl, List<T> result) throws IOException {
        BufferedReader r = new BufferedReader(source);
        String line = r.readLine();
        while (line != null) {
            try {
                // Text from '#' onward is a comment and the rest is trimmed. Each non-blank line
                // names a class loaded through the same class loader, and a line whose class can't
                // be loaded or built is skipped.
                int comment = line.indexOf('#');
                if (comment != -1) {
                    line = line.substring(0, comment);
                }
                line = line.trim();
                if (line.length() > 0) {
                    T instance = (T)cl.loadClass(line).getDeclaredConstructor().newInstance();
                    result.add(instance);
                }
            }
            catch (Exception ignored) {
            }
            line = r.readLine();
        }
    }

}
