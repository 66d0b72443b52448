/*
 * Command-line entry point. run configures logging, parses arguments into flags, a file list or a
 * one-shot command, then creates and initialises the context. With a command it runs it and exits;
 * otherwise it applies the stored registration, records into a fresh session, waits ten seconds
 * when unregistered, starts the context, applies the startup configuration and opens the listed
 * files. Subclasses hook in through createContext, onStartup, onContextReady, logRegistration and
 * showSharewareDelay.
 */
package com.renleto;

import com.xk72.charles.command.Command;
import com.xk72.charles.command.ConvertCommand;
import com.xk72.charles.command.SSLCertificateCommand;
import com.xk72.charles.command.VersionCommand;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main {
   private static final Logger LOG = Logger.getLogger("com.xk72.charles.Main");

   /**
    * Positional arguments gathered by parseArguments; null until it runs.
    */
   private List<String> files;
   protected boolean headless;
   protected boolean throttling;

   /**
    * Set by -version, convert or ssl; when non-null, run executes the command and exits instead of
    * starting the proxy.
    */
   private Command command;

   static final Logger FILE_LOG = Logger.getLogger("com.xk72");

   protected Main() {
   }

   /**
    * Example: ["--headless", "-config", "c.xml", "a.chls", "convert", "x", "y"] sets headless,
    * sets charles.config to c.xml, collects a.chls and builds a ConvertCommand with [x, y]. A
    * plain file name does not end option parsing, but "--" does, after which "-x" is kept as a
    * file. Unknown options and a -config without a value end the process with status 1.
    */
   protected void parseArguments(String[] args) {
      files = new ArrayList<>();

      boolean endOfOptions = false;
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];

         if (arg.startsWith("-") && !endOfOptions) {
            if ("--".equals(arg)) {
               endOfOptions = true;
            } else {
               // tolerate long option names with two dashes
               if (arg.startsWith("--")) {
                  // Removing one dash makes "--config" and "-config" match the same check; "---x"
                  // becomes "--x" and is rejected as unsupported.
                  arg = arg.substring(1);
               }

               if ("-config".equals(arg)) {
                  if (i+1 < args.length) {
                     // The pre-increment consumes the value so it is not collected as a file.
                     System.setProperty("charles.config", args[++i]);
                  } else {
                     System.err.println("Invalid command line arguments: -config must be followed by the path to a config file");
                     System.exit(1);
                  }
               } else if ("-headless".equals(arg)) {
                  headless = true;
               } else if ("-throttling".equals(arg)) {
                  throttling = true;
               } else if ("-version".equals(arg) || "-v".equals(arg)) {
                  headless = true;
                  command = new VersionCommand();
                  // Returning stops parsing, so any later arguments, including file names, are
                  // ignored.
                  return;
               } else if ("-verbose".equals(arg)) {
                  // accepted but ignored
               } else if ("-h".equals(arg) || "-help".equals(arg)) {
                  printUsage();
                  System.exit(0);
               } else {
                  System.err.println("Unsupported command line argument: " + arg);
                  System.err.println("Use --help to view command line options.");
                  System.exit(1);
               }
            }
         } else {
            // track the remaining args for commands and files to open
            if ("convert".equals(arg)) {
               headless = true;
               // Everything after the command word is handed to the command unparsed.
               command = new ConvertCommand(Arrays.copyOfRange(args, i+1, args.length));
               return;
            } else if ("ssl".equals(arg)) {
               headless = true;
               command = new SSLCertificateCommand(Arrays.copyOfRange(args, i+1, args.length));
               return;
            } else {
               files.add(args[i]);
            }
         }
      }
   }

   private void printUsage() {
      System.out.println("Charles Proxy command line interface");
      System.out.println();
      System.out.println("Usage: charles [file]...");
      System.out.println();
      System.out.println("Options");
      System.out.println("-------");
      System.out.println(" --config <path>   The config file to use");
      System.out.println(" --headless        Launch Charles in headless mode");
      System.out.println(" --throttling      Activate throttling");
      System.out.println(" --version         Output the current version");
      System.out.println();
      System.out.println("Commands");
      System.out.println("--------");
      System.out.println();
      ConvertCommand.printUsage();
      System.out.println();
      SSLCertificateCommand.printUsage();
      System.out.println();
   }

   protected CharlesContext createContext() {
      return new CharlesContext();
   }

   public static void main(String[] args) {
      new Main().run(args);
   }

   protected void run(String[] args) {
      configureLogging();
      parseArguments(args);

      // An explicit headless request forces the AWT headless property; otherwise the field takes
      // on whatever the environment reports.
      if (headless) {
         System.setProperty("java.awt.headless", "true");
      } else {
         headless = GraphicsEnvironment.isHeadless();
      }

      CharlesContext context = createContext();

      // only log severe messages while initialising for a command
      Level logLevel = FILE_LOG.getLevel();
      if (command != null) {
         FILE_LOG.setLevel(Level.SEVERE);
      }

      onStartup();

      context.init();

      if (command != null) {
         FILE_LOG.setLevel(logLevel);
         // configure runs before run so the command sees the initialised context.
         command.configure(context);
         command.run();
         // background threads would otherwise keep the JVM running
         System.exit(0);
      }

      RegistrationConfiguration registrationConfiguration = context.getConfiguration().getRegistrationConfiguration();
      String name = registrationConfiguration.getName();
      String key = registrationConfiguration.getKey();
      // Both values must be non-null and non-empty; registering happens before onContextReady and
      // the license check below.
      if (name != null && key != null && name.length() > 0 && key.length() > 0) {
         LicenseState.register(name, key);
      }

      onContextReady(context);

      // An unregistered copy blocks startup in showSharewareDelay before the context starts.
      if (!LicenseState.isRegistered()) {
         showSharewareDelay();
      } else {
         logRegistration();
      }

      context.start();

      applyStartupConfiguration(context);
      // Files are opened only after the context has started and the startup configuration is
      // applied.
      openFiles(context, files);
   }

   /**
    * Opens files passed in on the command line.
    * @param files File names that should be opened in Charles
    */
   public void openFiles(CharlesContext context, List<String> files) {
      // Each file is loaded on its own; an IOException is printed and the loop goes on with the
      // next file, while other exceptions propagate.
      for (String file : files) {
         try {
            context.getFileManager().loadSession(new File(file));
         } catch (IOException e) {
            System.err.println(e);
         }
      }
   }

   protected void configureLogging() {
      // The bundled properties are read only when neither standard java.util.logging system
      // property is set; a missing resource is skipped silently.
      if (System.getProperty("java.util.logging.config.class") == null && System.getProperty("java.util.logging.config.file") == null) {
         try (InputStream ins = ClassLoader.getSystemResourceAsStream("charles-logging.properties")){
            if (ins != null) {
               LogManager.getLogManager().readConfiguration(ins);
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   protected void onStartup() {
   }

   protected void onContextReady(CharlesContext context) {
      // headless: record into the file manager's new session, as the main window does for its first session
      context.getProxyManager().setRecordingSession(context.getFileManager().getCurrentSession());
   }

   /**
    * Applies the stored logging level, keeps it in step with later changes through
    * LogLevelSynchronizer, enables throttling if either the configuration or the -throttling flag
    * asks for it (neither can turn it off), then may check for updates.
    */
   public void applyStartupConfiguration(CharlesContext context) {
      StartupConfiguration startupConfiguration = context.getConfiguration().getStartupConfiguration();
      if (startupConfiguration.getLoggingLevel() != null) {
         FILE_LOG.setLevel(startupConfiguration.getLoggingLevel());
      }
      startupConfiguration.addPropertyChangeListener("loggingLevel", new LogLevelSynchronizer(this));

      if (startupConfiguration.isThrottling() || throttling) {
         context.getProxyManager().setThrottling(true);
      }

      if (startupConfiguration.isCheckUpdates()) {
         checkForUpdates(startupConfiguration);
      }
   }

   private void checkForUpdates(StartupConfiguration startupConfiguration) {
      // 1000 * 60 * 60 * 24 * 4 = 345,600,000 ms, which fits in an int, so the product does not
      // overflow before the subtraction.
      final Date fourDaysAgo = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 4));
      // A null last-check date counts as never checked; the date is updated right after
      // checkForUpdates is called, whatever that call leads to.
      if (startupConfiguration.getLastCheckUpdates() == null || startupConfiguration.getLastCheckUpdates().before(fourDaysAgo)) {
         UpdateChecker.checkForUpdates(false);
         startupConfiguration.setLastCheckUpdates(new Date());
      }
   }

   protected void logRegistration() {
      LOG.info("Registered to: " + LicenseState.getRegisteredName());
   }

   protected void showSharewareDelay() {
      System.err.println("Charles is shareware. If you continue using Charles you must pay the shareware fee.");
      System.err.println("Charles will wait for 10 seconds before starting...");

      try {
         // The delay is in milliseconds; an interrupt ends it early without any message.
         Thread.sleep(10123);
      } catch (InterruptedException e) { }
   }
}
