/*
 * Startup entry point that extends the shared launcher and, unless running headless, routes each
 * lifecycle hook to the GUI. In GUI mode it creates a GUI-specific context, starts and configures
 * it, builds and initialises the main frame on the Swing event thread, and shows registration and
 * shareware status. In headless mode every overridden hook except openFiles defers to the
 * superclass. The static helpers and the package-private displayStatus and doStartup let the
 * deferred startup tasks reach the superclass implementations from outside the class.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.UIUtils;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Main runner class for the Charles GUI.
 */
public class Main extends com.renleto.Main {

    /**
     * Display labels for four size options, from smallest to largest.
     */
    public static final String[] SIZE_LABELS = {"Charles Small", "Charles Default", "Charles Medium", "Charles Large"};

    CharlesFrame frame;

    public static void main(String[] m) {
        new Main().run(m);
    }

    /**
     * Headless runs keep the base context, while the GUI gets its own subclass, which the other
     * hooks reach through CharlesContext2.getInstance().
     */
    protected CharlesContext createContext() {
        if (headless) {
            return super.createContext();
        }
        return new CharlesContext2();
    }

    protected void onStartup() {
        if (!headless) CharlesContext2.getInstance().startUp();
        else super.onStartup();
    }

    @Override
    protected void onContextReady(CharlesContext ctx) {
        // Frame creation is handed to the Swing event thread rather than run on the calling
        // thread.
        if (!headless) UIUtils.runOnEventThread(new FrameCreator(this, ctx));
        else super.onContextReady(ctx);
    }

    @Override
    public void applyStartupConfiguration(CharlesContext ctx) {

        if (!headless) {
            CharlesContext2.getInstance().configure();

            // Configuration runs now on the calling thread; frame initialisation is queued with
            // invokeLater so it runs after events already on the queue.
            SwingUtilities.invokeLater(new FrameInitializer(this, ctx));
        } else super.applyStartupConfiguration(ctx);

    }

    @Override
    protected void logRegistration() {
        if (!headless) {
            // The status display is posted to the event thread, then the startup thread pauses for
            // half a second before the base logging runs. An interrupt only ends the pause early.
            UIUtils.runOnEventThread(new RegistrationStatusDisplayer(this));
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
        super.logRegistration();
    }

    @Override
    protected void showSharewareDelay() {
        if (!headless) {
            SplashWindow container = CharlesContext2.getInstance().getSplashWindow();

            UIUtils.runOnEventThread(new SharewareStatusDisplayer(this, container));

            // Runs on the startup thread after the status display has been posted, so startup
            // holds here for whatever delay the splash window imposes.
            container.executeDelay();
        } else super.showSharewareDelay();
    }

    @Override
    public void openFiles(CharlesContext ctx, List<String> fileList) {
        // Always deferred to the event thread, even in headless mode, instead of being handled by
        // the base class directly.
        SwingUtilities.invokeLater(new StartupTask(this, ctx, fileList));
    }

    // Give the startup tasks access to the superclass implementations.
    static void callSuperApplyStartupConfiguration(Main main, CharlesContext ctx) {
        // Reaches the base applyStartupConfiguration through displayStatus, because a static
        // method cannot call super.
        main.displayStatus(ctx);
    }

    static void callSuperOpenFiles(Main main, CharlesContext ctx, List fileList) {
        main.doStartup(ctx, fileList);
    }

    void displayStatus(CharlesContext ctx) {
        // super here bypasses this class's override, so the call does not re-enter the GUI branch.
        super.applyStartupConfiguration(ctx);
    }

    void doStartup(CharlesContext ctx, List fileList) {
        super.openFiles(ctx, fileList);
    }
}
