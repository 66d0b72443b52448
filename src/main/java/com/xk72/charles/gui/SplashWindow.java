package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.renleto.LicenseState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The start-up window. It shows the start-up status lines, the registration state and, when
 * unregistered, the shareware notice with a countdown that executeDelay waits out.
 */
public class SplashWindow extends JWindow {

    /**
     * Seconds the shareware splash stays up before a view is shown.
     */
    private static final int SHAREWARE_VIEW_DELAY = 10;

    /**
     * A single space instead of empty text keeps each label a line tall while it shows nothing.
     */
    private final JLabel messageLabel = new JLabel(" ", SwingConstants.CENTER);
    private final JLabel countdownLabel = new JLabel(" ", SwingConstants.CENTER);
    private final JLabel statusLabel = new JLabel(" ", SwingConstants.LEFT);
    private final JLabel versionLabel = new JLabel(" ", SwingConstants.CENTER);

    /**
     * Volatile because setDelay and executeDelay can run on different threads.
     */
    private volatile int delay;

    public SplashWindow() {
        this(null);
    }

    public SplashWindow(Window owner) {
        super(owner);

        JPanel panel = new JPanel(new MigLayout("wrap 1, fill, ins 20", "[center, grow, fill]"));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        JLabel titleLabel = new JLabel("Web Debugging Proxy", SwingConstants.CENTER);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 24f));
        panel.add(titleLabel, "gapbottom 4");

        // Shows nothing if the version isn't loaded yet; showStatus calls this again, so it
        // appears with a later status line.
        showVersion();
        panel.add(versionLabel, "gapbottom 16");

        panel.add(messageLabel);
        panel.add(countdownLabel, "gapbottom 16");

        // 90% of the label's default font size, e.g. 13pt becomes 11.7pt.
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, statusLabel.getFont().getSize2D() * 0.9f));
        statusLabel.setForeground(Color.DARK_GRAY);
        // wmin 0 lets a long status line shrink inside the window instead of widening the column.
        panel.add(statusLabel, "growx, wmin 0");

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);

        addMouseListener(new SplashCloseAdapter(this));

        // The size is set before centering, because setLocationRelativeTo uses the current size; a
        // null owner centers on the screen.
        setSize(460, 260);
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the shareware splash over the owner, then runs the task on the event thread once the
     * delay has passed and the splash has closed.
     */
    public static void showSplash(Window owner, Runnable task) {
        SplashWindow splash = new SplashWindow(owner);
        splash.showSharewareStatus();
        // Set before the window appears, so the first countdown text is already in place.
        splash.setDelay(SHAREWARE_VIEW_DELAY);
        splash.setVisible(true);

        Thread thread = new Thread(new SplashDismissTask(splash, task), "Splash");
        // Daemon, so a countdown still running doesn't keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    public void showStatus(String status) {
        statusLabel.setText(status);
        showVersion();
    }

    /**
     * The version is known once the context has loaded it, after the splash is first shown.
     */
    private void showVersion() {
        CharlesContext context = CharlesContext.getInstance();
        if (context != null && context.getVersionName() != null) {
            versionLabel.setText("Version " + context.getVersionName());
        }
    }

    public void showRegistrationStatus() {
        messageLabel.setText("Registered to " + LicenseState.getRegisteredName());
        countdownLabel.setText(" ");
    }

    public void showSharewareStatus() {
        messageLabel.setText("<html><center>This is shareware and is unregistered.<br>If you continue using it you must pay the shareware fee.</center></html>");
    }

    /**
     * Sets the number of seconds that executeDelay waits.
     */
    public void setDelay(int seconds) {
        delay = seconds;
        showCountdown(seconds);
    }

    /**
     * Blocks the calling thread for the delay, counting down on the window; call it off the event
     * thread.
     */
    public void executeDelay() {
        // A delay of 10 shows 10 down to 1, about one second each; zero or less returns at once.
        // An interrupt ends the wait early.
        for (int remaining = delay; remaining > 0; remaining--) {
            showCountdown(remaining);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        showCountdown(0);
    }

    private void showCountdown(final int remaining) {
        // 1 gives "Starting in 1 second", 5 gives "Starting in 5 seconds", and zero or less blanks
        // the line.
        final String text = remaining > 0 ? "Starting in " + remaining + (remaining == 1 ? " second" : " seconds") : " ";
        // Label changes must happen on the event thread; from any other thread they are queued.
        if (SwingUtilities.isEventDispatchThread()) {
            countdownLabel.setText(text);
        } else {
            SwingUtilities.invokeLater(() -> countdownLabel.setText(text));
        }
    }

    public void close() {
        setVisible(false);
        // Dispose releases the window's native resources; hiding alone keeps them.
        dispose();
    }
}
