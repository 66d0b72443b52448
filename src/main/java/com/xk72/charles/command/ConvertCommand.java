/*
 * Converts one session file into another by loading it through the context's file manager and then
 * saving it to the output file. A wrong argument count, a null session, a false save result or an
 * IOException each print a message and exit with status 1. run reads context, so configure must
 * have been called first.
 */
package com.xk72.charles.command;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

/**
 * Converts a session file to another format: the reader is picked by the input file's extension
 * and the writer by the output file's, as when opening and saving sessions.
 */
public class ConvertCommand extends Command {

    private final String[] args;

    public ConvertCommand(String[] args) {
        this.args = args;
    }

    public static void printUsage() {
        System.out.println("convert <infile> <outfile>");
        System.out.println("  Converts a session file to another format, chosen by the file extensions.");
        System.out.println("  Reads: chls, chlsx, chlsj, har, saz, trace, pcap, and other files as raw responses.");
        System.out.println("  Writes: chls, chlsx, chlsj, har, csv, trace.");
    }

    @Override
    public void run() {
        // Exactly two arguments are needed, the input file first and the output file second.
        if (args.length != 2) {
            printUsage();
            System.exit(1);
        }

        File in = new File(args[0]);
        File out = new File(args[1]);

        try {
            Session session = context.getFileManager().loadSession(in);
            // loadSession can return null without throwing, so that case needs its own message
            // before exiting.
            if (session == null) {
                System.err.println("No session could be read from " + in);
                System.exit(1);
            }
            // A false result from saveSession is reported as an unsupported output type rather
            // than as an I/O failure.
            if (!context.getFileManager().saveSession(session, out)) {
                System.err.println("Unsupported output file type: " + out.getName());
                System.exit(1);
            }
        } catch (IOException e) {
            System.err.println("Failed to convert " + in + " to " + out + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
