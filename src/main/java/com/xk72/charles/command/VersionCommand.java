/*
 * Prints the context's version name to standard output and returns normally.
 */
package com.xk72.charles.command;

/**
 * Prints the version.
 */
public class VersionCommand extends Command {

    @Override
    public void run() {
        System.out.println(context.getVersionName());
    }
}
