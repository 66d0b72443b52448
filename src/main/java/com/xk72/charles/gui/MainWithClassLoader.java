/*
 * Launches the GUI Main class by name through the class loader supplied by ClassLauncher, passing
 * the command-line arguments unchanged.
 */
package com.xk72.charles.gui;

import com.xk72.lib.ClassLauncher;

public class MainWithClassLoader {
    public static void main(String[] m) throws Throwable {

        ClassLauncher.runMain("com.xk72.charles.gui.Main", m, ClassLauncher.getLoader());
    }
}
