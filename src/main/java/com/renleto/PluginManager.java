/*
 * Builds one class loader over the jar files in a plugins folder relative to the working directory
 * and caches it statically. Tool providers are then discovered through that loader with the
 * service provider mechanism and collected into a list. When the folder is absent no loader is
 * created, the cache stays null, and every later call checks the folder again.
 */
package com.renleto;

import com.xk72.charles.lib.ServiceProviders;
import com.xk72.charles.tools.CharlesToolProvider;
import com.xk72.util.ListUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginManager {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.PluginManager");
    private static final String PLUGINS_DIRECTORY = "plugins";
    private static ClassLoader pluginClassLoader;

    @SuppressWarnings("unchecked")
    public static List<CharlesToolProvider> loadToolProviders() {
        // Null means no plugins folder, so an empty list is returned without scanning.
        ClassLoader pluginClassLoader = getPluginClassLoader();
        if (pluginClassLoader == null) {
            return ListUtils.emptyList();
        } else {
            Iterator<CharlesToolProvider> iterator = ServiceProviders.loadProviders(
                    CharlesToolProvider.class, new ClassLoader[]{pluginClassLoader});
            List<CharlesToolProvider> list = new ArrayList<CharlesToolProvider>();
            // Drains the lazy iterator so every provider is instantiated before returning.
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
            return list;
        }
    }

    public static ClassLoader getPluginClassLoader() {
        if (pluginClassLoader == null) {
            File plugins = new File(PLUGINS_DIRECTORY);
            if (plugins.exists()) {
                // JarFileFilter keeps only ".jar" names, so other files in the folder are ignored.
                File[] jars = plugins.listFiles(new JarFileFilter());
                URL[] jarURLs = new URL[jars.length];
                for (int i = 0; i < jars.length; i++) {
                    try {
                        jarURLs[i] = jars[i].toURI().toURL();
                    } catch (MalformedURLException e) {
                        // The failed entry stays null in the URL array; other jars are still
                        // added.
                        logger.log(Level.WARNING, e.toString(), e);
                    }
                }
                // Created with the default parent, so plugin classes also see the application's
                // own classes.
                pluginClassLoader = new URLClassLoader(jarURLs);
            }
        }
        return pluginClassLoader;
    }

}
