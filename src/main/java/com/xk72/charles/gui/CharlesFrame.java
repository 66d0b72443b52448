/*
 * Builds and runs the application's main Swing window. The constructor publishes the frame as the
 * static instance and makes the action switchboard and the desktop. init then adds menus, toolbar,
 * desktop and status bar, and subscribes listeners that keep the status indicators current. It
 * also restores the saved bounds, shows the window and sets the current session recording, so init
 * must run after construction and before menu-dependent calls such as recreateHelpMenu. Content
 * frames added through addFrame report selection and closing to one shared listener, which goes
 * through setSelectedFrame so the switchboard's actions follow the selected frame.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Rectangle;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.frames.ActiveConnectionsFrame;
import com.xk72.charles.gui.frames.ErrorLogFrame;
import com.xk72.charles.gui.frames.RegisterFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.lib.TabbedDesktopPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.FileMenu;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.menus.ToolsMenu;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.ACLSettingsPanel;
import com.xk72.charles.gui.settings.DNSSettingsPanel;
import com.xk72.charles.gui.settings.ExternalDNSResolverSettingsPanel;
import com.xk72.charles.gui.settings.ExternalProxySettingsPanel;
import com.xk72.charles.gui.settings.PromptsSettingsPanel;
import com.xk72.charles.gui.settings.ProxySettingsPanel;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.RemoteControlSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.settings.SslSettingsGroup;
import com.xk72.charles.gui.settings.UISettingsPanel;
import com.xk72.charles.gui.settings.ViewersSettingsPanel;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.macos.gui.MacOSGUI;
import com.xk72.charles.model.Session;
import com.xk72.charles.win32.gui.Win32HotkeyUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.DefaultEditorKit;

import net.miginfocom.swing.MigLayout;

/**
 * The main window: menu bar, toolbar, a tabbed desktop of content frames (sessions, logs,
 * breakpoints…) and the status bar. There is at most one; it is reached through getInstance.
 */
public class CharlesFrame extends JFrame {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.CharlesFrame");

    /**
     * Set by the constructor and read by the static accessors; volatile makes the assignment
     * visible to other threads.
     */
    private static volatile CharlesFrame instance;

    final CharlesContext ctx;
    final TabbedDesktopPane desktop;
    /**
     * Shared menu actions retargeted to the selected content frame; built in the constructor
     * because init and createEditMenu read it.
     */
    private final ActionSwitchboard actionSwitchboard;
    /**
     * Changed only through setSelectedFrame, which keeps it and the switchboard in step.
     */
    private ContentFrame selectedFrame;
    /**
     * A single listener instance is added to every frame by addFrame and removed again when that
     * frame closes.
     */
    private final SelectedFrameListener selectedFrameListener = new SelectedFrameListener();

    /**
     * Null until init runs; recreateHelpMenu needs both this and helpMenu to be set.
     */
    private JMenuBar menuBar;
    private HelpMenu helpMenu;
    /**
     * Watches the current recording session; swapped in recordingSessionChanged and null when no
     * session records.
     */
    private RecordingLimiter recordingLimiter;
    /**
     * Created once in init and reopened, not recreated, from the Window menu.
     */
    private ErrorLogFrame errorLogFrame;
    private ActiveConnectionsFrame activeConnectionsFrame;

    /**
     * Left part of the status bar; its text is set through status().
     */
    final StatusPanelLabel statusLabel = new StatusPanelLabel(" ", true);
    final StatusPanelLabel memoryIndicatorLabel = new StatusPanelLabel("");
    final StatusPanelLabel recordingIndicatorLabel = new StatusPanelLabel("Recording");
    final StatusPanelLabel throttlingIndicatorLabel = new StatusPanelLabel("Throttling");
    final StatusPanelLabel unstableIndicatorLabel = new StatusPanelLabel("Unstable");
    final StatusPanelLabel webInterfaceIndicatorLabel = new StatusPanelLabel("Web Interface");
    final StatusPanelLabel loggingLevelLabel = new StatusPanelLabel("");

    public final Action newSessionAction = new AbstractAction("New Session") {
        public void actionPerformed(ActionEvent e) {
            ctx.getFileManager().getCurrentSession();
        }
    };

    /**
     * The label is chosen once, when the frame is built, from whether macOS support is available.
     */
    public final Action quitAction = new AbstractAction(MacOSManager.isMacOSAvailable() ? "Quit" : "Exit") {
        public void actionPerformed(ActionEvent e) {
            ctx.exit(0, false);
        }
    };

    public final Action aboutCharlesAction = new AbstractAction("About") {
        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(CharlesFrame.this, "Web Debugging Proxy\nVersion " + ctx.getVersionName(), "About", JOptionPane.INFORMATION_MESSAGE);
        }
    };

    public final Action registerAction = new AbstractAction("Register…") {
        public void actionPerformed(ActionEvent e) {
            new RegisterFrame(CharlesFrame.this).setVisible(true);
        }
    };

    /**
     * Each settings action supplies its panels through createPanels, which SettingsDialogAction
     * calls on every click.
     */
    public final Action preferencesAction = new SettingsDialogAction("Preferences…", "Preferences") {
        SettingsPanel[] createPanels() {
            return new SettingsPanel[] { new UISettingsPanel(), new ViewersSettingsPanel(), new PromptsSettingsPanel() };
        }
    };

    public final Action proxySettingsAction = new SettingsDialogAction("Proxy Settings…", "Proxy Settings") {
        SettingsPanel[] createPanels() {
            return new ProxySettingsPanel().getPanels();
        }
    };

    public final Action recordingSettingsAction = new SettingsDialogAction("Recording Settings…", "Recording Settings") {
        SettingsPanel[] createPanels() {
            return new RecordingSettingsPanel().getPanels();
        }
    };

    public final Action sslSettingsAction = new SettingsDialogAction("SSL Proxying Settings…", "SSL Proxying Settings") {
        SettingsPanel[] createPanels() {
            return new SslSettingsGroup().getPanels();
        }
    };

    public final Action dnsSettingsAction = new SettingsDialogAction("DNS Settings…", "DNS Settings") {
        SettingsPanel[] createPanels() {
            return new SettingsPanel[] { new DNSSettingsPanel() };
        }
    };

    public final Action accessControlSettingsAction = new SettingsDialogAction("Access Control Settings…", "Access Control Settings") {
        SettingsPanel[] createPanels() {
            return new SettingsPanel[] { new ACLSettingsPanel() };
        }
    };

    public final Action externalProxySettingsAction = new SettingsDialogAction("External Proxy Settings…", "External Proxy Settings") {
        SettingsPanel[] createPanels() {
            return new SettingsPanel[] { new ExternalProxySettingsPanel() };
        }
    };

    public final Action externalDnsResolverSettingsAction = new SettingsDialogAction("External DNS Resolver Settings…", "External DNS Resolver Settings") {
        SettingsPanel[] createPanels() {
            return new SettingsPanel[] { new ExternalDNSResolverSettingsPanel() };
        }
    };

    public final Action remoteControlSettingsAction = new SettingsDialogAction("Web Interface Settings…", "Web Interface Settings") {
        SettingsPanel[] createPanels() {
            return new SettingsPanel[] { new RemoteControlSettingsPanel() };
        }
    };

    public CharlesFrame(CharlesContext ctx) {
        super("Web Debugging Proxy");
        this.ctx = ctx;
        // The instance is published before init runs, so getInstance can return a frame whose
        // contents are not built yet.
        instance = this;

        actionSwitchboard = new ActionSwitchboard(this);
        desktop = new TabbedDesktopPane();

        // Closing the window asks the context to exit, which asks the content frames first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new FrameWindowListener(this));
    }

    /**
     * The main frame, or null when there is none (headless, or before the frame is made).
     */
    public static CharlesFrame getInstance() {
        return instance;
    }

    /**
     * The main frame for use as a dialog owner; null when there is none.
     */
    public static Frame getMainFrame() {
        return instance;
    }

    /**
     * The main frame, for callers that must know when there is none.
     */
    public static CharlesFrame getFrame() throws NoCharlesFrameException {
        // Reads the volatile field once, so the null check and the return see the same value.
        CharlesFrame frame = instance;
        if (frame == null) {
            throw new NoCharlesFrameException();
        }
        return frame;
    }

    /**
     * The usable bounds of the screen that shows the main frame, or of the default screen.
     */
    public static java.awt.Rectangle getScreenBounds() {
        // Uses the main frame's screen when there is a frame with a configuration; otherwise it
        // uses the default screen.
        GraphicsConfiguration gc = instance != null ? instance.getGraphicsConfiguration() : null;
        if (gc == null) {
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        }
        java.awt.Rectangle bounds = gc.getBounds();
        java.awt.Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Subtracts the screen insets: a 1920x1080 screen at 0,0 with a 40-pixel bottom inset
        // gives 0,0,1920,1040.
        return new java.awt.Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }

    /**
     * Builds the window's contents, hooks it to the context and shows it.
     */
    public void init() {
        UserInterfaceConfiguration uiConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        StartupConfiguration startupConfiguration = ctx.getConfiguration().getStartupConfiguration();

        // The error log collects standard output and error from now on, shown or not.
        errorLogFrame = new ErrorLogFrame();
        errorLogFrame.attachToStdOutAndErr();
        activeConnectionsFrame = new ActiveConnectionsFrame();
        // Registered here, whether or not the frame is ever shown.
        ctx.getProxyManager().addProxyListener(activeConnectionsFrame.getListener());

        menuBar = new JMenuBar();
        menuBar.add(new FileMenu("File", this));
        menuBar.add(createEditMenu());
        menuBar.add(actionSwitchboard.viewMenu);
        menuBar.add(new ProxyMenu("Proxy", this));
        menuBar.add(new ToolsMenu("Tools", this));
        menuBar.add(createWindowMenu());
        helpMenu = new HelpMenu("Help", this);
        menuBar.add(helpMenu);
        // The menu bar and every menu, including the switchboard's View menu, get the same UIUtils
        // setup; recreateHelpMenu repeats it for its replacement menu.
        UIUtils.configureMenuBar(menuBar);
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            UIUtils.configureMenu(menuBar.getMenu(i));
        }
        setJMenuBar(menuBar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new ToolBarFactory().createToolBar(this), BorderLayout.NORTH);
        getContentPane().add(desktop, BorderLayout.CENTER);
        // createStatusBar reads the current proxy and configuration state for each indicator's
        // initial visibility; the listeners below keep it in step afterwards.
        getContentPane().add(createStatusBar(), BorderLayout.SOUTH);

        // status bar indicators follow the proxy, the configuration and the logging level
        ctx.getProxyManager().addPropertyChangeListener(new ConnectionStatusListener(this));
        ctx.getProxyManager().addProxyListener(new TraceProxyAdapter(this));
        ctx.getConfiguration().getRemoteControlConfiguration().addPropertyChangeListener("enabled", new WebInterfaceIndicatorListener(this));
        uiConfiguration.addPropertyChangeListener("showMemoryUsage", new MemoryIndicatorListener(this));
        uiConfiguration.addPropertyChangeListener("alwaysOnTop", new AlwaysOnTopListener(this));
        uiConfiguration.addPropertyChangeListener("showTrayIcon", new TrayMinimiseListener(this));
        ctx.getConfiguration().addPropertyChangeListener("userInterfaceConfiguration", new FrameRefreshListener(this));
        startupConfiguration.addPropertyChangeListener("loggingLevel", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateLoggingLevelLabel();
            }
        });

        ctx.addListener(new FrameCloseHandler(this));
        ctx.getFileManager().addListener(new SessionFrameFactory(this));

        setAlwaysOnTop(uiConfiguration.isAlwaysOnTop());

        // Saved bounds are used only with a positive width and height; otherwise the window takes
        // the middle three quarters of the screen. For example, a 1600x1000 screen at 0,0 gives x
        // 200, y 125, 1200 by 750.
        Rectangle bounds = startupConfiguration.getMainWindow();
        if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0) {
            setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        } else {
            java.awt.Rectangle screen = getScreenBounds();
            setBounds(screen.x + screen.width / 8, screen.y + screen.height / 8, screen.width * 3 / 4, screen.height * 3 / 4);
        }
        // Maximising comes after setBounds, so the window has those bounds when it leaves the
        // maximised state.
        if (startupConfiguration.isMaximised()) {
            setExtendedState(Frame.MAXIMIZED_BOTH);
        }

        // On macOS the platform manager is cast to its GUI subtype, which installs its handlers on
        // this frame.
        if (MacOSManager.isMacOSAvailable()) {
            ((MacOSGUI) MacOSManager.getInstance()).installHandlers(this);
        }
        Win32HotkeyUtils.initHotkeys();

        setVisible(true);

        // The notifier is installed only when the tray icon setting is on at this point; later
        // changes go to TrayMinimiseListener.
        if (uiConfiguration.isShowTrayIcon()) {
            Notifier.install(this);
        }

        // the first session, recording from the start
        Session session = ctx.getFileManager().getCurrentSession();
        ctx.getProxyManager().setRecordingSession(session);
    }

    private JPanel createStatusBar() {
        // The layout uses 2- and 6-pixel insets and 4-pixel gaps, and hidemode 3 so hidden
        // indicators take no space; the first column grows and fills, and the other six take their
        // preferred width.
        JPanel statusBar = new JPanel(new MigLayout("ins 2 6 2 6, gap 4, hidemode 3", "[grow,fill][][][][][][]"));
        // wmin 0 lets the status text shrink instead of pushing the indicators off the bar.
        statusBar.add(statusLabel, "wmin 0");
        UserInterfaceConfiguration uiConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        loggingLevelLabel.setEtched(true);
        loggingLevelLabel.setProminent(true);
        loggingLevelLabel.setToolTipText("Double-click to reset the logging level");
        loggingLevelLabel.addMouseListener(new LoggingLevelClickListener(this));
        // Sets text and visibility from the current level before the label is added.
        updateLoggingLevelLabel();
        statusBar.add(loggingLevelLabel);

        webInterfaceIndicatorLabel.setEtched(true);
        webInterfaceIndicatorLabel.setVisible(ctx.getConfiguration().getRemoteControlConfiguration().isEnabled());
        statusBar.add(webInterfaceIndicatorLabel);

        unstableIndicatorLabel.setEtched(true);
        unstableIndicatorLabel.setProminent(true);
        unstableIndicatorLabel.setVisible(false);
        statusBar.add(unstableIndicatorLabel);

        throttlingIndicatorLabel.setEtched(true);
        throttlingIndicatorLabel.setAlt(true);
        throttlingIndicatorLabel.setVisible(ctx.getProxyManager().isThrottling());
        statusBar.add(throttlingIndicatorLabel);

        recordingIndicatorLabel.setEtched(true);
        recordingIndicatorLabel.setVisible(ctx.getProxyManager().getRecordingSession() != null);
        statusBar.add(recordingIndicatorLabel);

        memoryIndicatorLabel.setEtched(true);
        memoryIndicatorLabel.setToolTipText("Click to collect garbage");
        memoryIndicatorLabel.addMouseListener(new GcClickListener(this));
        memoryIndicatorLabel.setVisible(uiConfiguration.isShowMemoryUsage());
        statusBar.add(memoryIndicatorLabel);
        updateMemoryIndicator();
        // Fires on the event thread every five seconds; updateMemoryIndicator returns at once
        // while the label is hidden.
        new Timer(5000, e -> updateMemoryIndicator()).start();

        return statusBar;
    }

    /**
     * Shows used and total heap in whole megabytes, truncated: 157,286,400 bytes used of
     * 268,435,456 total reads "150 / 256 MB".
     */
    private void updateMemoryIndicator() {
        if (!memoryIndicatorLabel.isVisible()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long used = total - runtime.freeMemory();
        memoryIndicatorLabel.setText((used / (1024 * 1024)) + " / " + (total / (1024 * 1024)) + " MB");
    }

    /**
     * A null level hides the label; any other level shows "Logging: " followed by the level's
     * name.
     */
    private void updateLoggingLevelLabel() {
        Level level = ctx.getConfiguration().getStartupConfiguration().getLoggingLevel();
        if (level != null) {
            loggingLevelLabel.setText("Logging: " + level.getName());
            loggingLevelLabel.setVisible(true);
        } else {
            loggingLevelLabel.setVisible(false);
        }
    }

    private JMenu createEditMenu() {
        JMenu menu = new JMenu("Edit");
        // The platform's menu shortcut modifier: Command on macOS, Control elsewhere.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // DefaultEditorKit's actions act on the focused text component; their built-in names are
        // internal identifiers, so each item gets a readable label.
        JMenuItem item = menu.add(new DefaultEditorKit.CutAction());
        item.setText("Cut");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask));
        item = menu.add(new DefaultEditorKit.CopyAction());
        item.setText("Copy");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask));
        item = menu.add(new DefaultEditorKit.PasteAction());
        item.setText("Paste");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask));
        menu.addSeparator();

        item = menu.add(actionSwitchboard.findAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, mask));
        item = menu.add(actionSwitchboard.findNextAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, mask));
        item = menu.add(actionSwitchboard.findPreviousAction);
        // Find Previous uses Find Next's key with Shift added.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, mask | InputEvent.SHIFT_DOWN_MASK));

        // Preferences are added to this menu only when macOS support is not available.
        if (!MacOSManager.isMacOSAvailable()) {
            menu.addSeparator();
            menu.add(preferencesAction);
        }
        return menu;
    }

    /**
     * The Window menu lists the open content frames each time it is opened, after the fixed
     * Active Connections and Error Log items.
     */
    private JMenu createWindowMenu() {
        final JMenu menu = new JMenu("Window");
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // The menu is rebuilt each time it opens, so it lists the frames open at that
                // moment; removeAll stops items from piling up.
                menu.removeAll();
                menu.add(new AbstractAction("Active Connections") {
                    public void actionPerformed(ActionEvent e) {
                        showActiveConnections();
                    }
                });
                menu.add(new AbstractAction("Error Log") {
                    public void actionPerformed(ActionEvent e) {
                        showErrorLog();
                    }
                });
                List<ContentFrame> frames = desktop.getContentFrames();
                // The separator appears only when there is at least one content frame to list.
                if (!frames.isEmpty()) {
                    menu.addSeparator();
                }
                // Each action holds its own frame, which bringToFront selects when the item is
                // chosen.
                for (final ContentFrame frame : frames) {
                    menu.add(new AbstractAction(frame.getTitle()) {
                        public void actionPerformed(ActionEvent e) {
                            bringToFront(frame);
                        }
                    });
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    /**
     * Shows the Active Connections frame, which has followed the proxy's connections since start
     * so that it knows the connections that end while it is shown.
     */
    private void showActiveConnections() {
        // A closed frame is off the desktop, so its closed flag is cleared and it is added again
        // through addFrame; a veto is only logged and the frame is added anyway. A frame still
        // open is just selected.
        if (!desktop.getContentFrames().contains(activeConnectionsFrame)) {
            try {
                activeConnectionsFrame.setClosed(false);
            } catch (PropertyVetoException e) {
                LOG.fine("Reopening vetoed: " + e.getMessage());
            }
            addFrame(activeConnectionsFrame);
        } else {
            bringToFront(activeConnectionsFrame);
        }
    }

    /**
     * Shows the error log, which has been collecting standard output and error since start.
     */
    private void showErrorLog() {
        // Follows the same reopen-or-select steps as showActiveConnections.
        if (!desktop.getContentFrames().contains(errorLogFrame)) {
            try {
                errorLogFrame.setClosed(false);
            } catch (PropertyVetoException e) {
                LOG.fine("Reopening vetoed: " + e.getMessage());
            }
            addFrame(errorLogFrame);
        } else {
            bringToFront(errorLogFrame);
        }
    }

    public ActionSwitchboard getActionSwitchboard() {
        return actionSwitchboard;
    }

    public ContentFrame getSelectedFrame() {
        return selectedFrame;
    }

    /**
     * Adds a content frame to the desktop and selects it.
     */
    public void addFrame(ContentFrame frame) {
        // Listeners are added before the frame is added and selected, so the selection made by
        // bringToFront reaches setSelectedFrame.
        frame.addPropertyChangeListener("selected", selectedFrameListener);
        frame.addPropertyChangeListener("closed", selectedFrameListener);
        desktop.addFrame(frame);
        bringToFront(frame);
    }

    /**
     * The open session frame showing the given session, or null.
     */
    public SessionFrame findSessionFrame(Session session) {
        for (ContentFrame frame : desktop.getContentFrames()) {
            // Matches by identity, not equals, and returns the first match.
            if (frame instanceof SessionFrame && ((SessionFrame) frame).getSession() == session) {
                return (SessionFrame) frame;
            }
        }
        return null;
    }

    /**
     * Shows the window if it is hidden and clears only the ICONIFIED bit, so any maximised state
     * is kept: ICONIFIED|MAXIMIZED_BOTH (7) becomes MAXIMIZED_BOTH (6).
     */
    public void bringToFront() {
        if (!isVisible()) {
            setVisible(true);
        }
        if ((getExtendedState() & Frame.ICONIFIED) != 0) {
            setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        }
        toFront();
        requestFocus();
    }

    /**
     * A vetoed selection is logged at fine level and otherwise ignored; the caller gets no error.
     */
    public void bringToFront(ContentFrame frame) {
        try {
            frame.setSelected(true);
        } catch (PropertyVetoException e) {
            LOG.fine("Selection vetoed: " + e.getMessage());
        }
    }

    public void status(String text) {
        // Passes the text to a StatusLabelUpdater run through UIUtils.runOnEventThread rather than
        // setting the label directly.
        UIUtils.runOnEventThread(new StatusLabelUpdater(this, text));
    }

    public void refresh() {
        // Revalidates the whole root pane so layout is redone, then repaints.
        getRootPane().revalidate();
        repaint();
    }

    /**
     * Marks the session frames that start and stop recording, and keeps the recording session
     * within the configured transaction limit.
     */
    public void recordingSessionChanged(Session newSession, Session oldSession) {
        // The old limiter is disabled before a new one is made, so one limiter at most is active;
        // with a null new session none is left.
        if (recordingLimiter != null) {
            recordingLimiter.disable();
            recordingLimiter = null;
        }
        if (newSession != null) {
            recordingLimiter = new RecordingLimiter(newSession);
        }

        // Both the frame that stopped recording and the one that started refresh their names;
        // either session may be null or have no open frame.
        SessionFrame oldFrame = oldSession != null ? findSessionFrame(oldSession) : null;
        if (oldFrame != null) {
            oldFrame.updateName();
        }
        SessionFrame newFrame = newSession != null ? findSessionFrame(newSession) : null;
        if (newFrame != null) {
            newFrame.updateName();
        }
    }

    /**
     * Replaces the Help menu, whose items depend on the registration state.
     */
    public void recreateHelpMenu() {
        // Keeps the old position so the new Help menu goes back into the same slot; this needs
        // init to have run.
        int index = menuBar.getComponentIndex(helpMenu);
        menuBar.remove(helpMenu);
        helpMenu = new HelpMenu("Help", this);
        // Configured the same way as the menus built in init.
        UIUtils.configureMenu(helpMenu);
        menuBar.add(helpMenu, index);
        menuBar.revalidate();
        menuBar.repaint();
    }

    /**
     * Tracks the selected content frame: the switchboard's actions follow it, and "selectedFrame"
     * is fired.
     */
    private void setSelectedFrame(ContentFrame frame) {
        ContentFrame oldFrame = selectedFrame;
        // If the frame is already the selected one, nothing is reset and no event is fired.
        if (oldFrame == frame) {
            return;
        }
        selectedFrame = frame;
        // The switchboard is cleared before the new frame binds its actions, so none of the
        // previous frame's actions stay bound; a null frame leaves it cleared.
        actionSwitchboard.reset();
        if (frame != null) {
            frame.switchActions(actionSwitchboard);
        }
        // Fired after the field is updated, with the old and new frames.
        firePropertyChange("selectedFrame", oldFrame, frame);
    }

    /**
     * Handles the "selected" and "closed" changes from every frame added through addFrame.
     */
    private class SelectedFrameListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            ContentFrame frame = (ContentFrame) evt.getSource();
            if (evt.getPropertyName().equals("selected")) {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    setSelectedFrame(frame);
                } else if (selectedFrame == frame) {
                    setSelectedFrame(null);
                }
            } else if (evt.getPropertyName().equals("closed") && Boolean.TRUE.equals(evt.getNewValue())) {
                // Both registrations are removed on close, so a frame reopened through addFrame
                // gets them once more rather than twice.
                frame.removePropertyChangeListener("selected", this);
                frame.removePropertyChangeListener("closed", this);
                if (selectedFrame == frame) {
                    setSelectedFrame(null);
                }
            }
        }
    }

    /**
     * Opens a settings dialog over the main frame with freshly made panels.
     */
    abstract class SettingsDialogAction extends AbstractAction {
        /**
         * The dialog title is kept apart from the menu name, which carries an ellipsis.
         */
        private final String title;

        SettingsDialogAction(String name, String title) {
            super(name);
            this.title = title;
        }

        abstract SettingsPanel[] createPanels();

        public void actionPerformed(ActionEvent e) {
            new SettingsDialog(CharlesFrame.this, title, createPanels()).setVisible(true);
        }
    }
}
