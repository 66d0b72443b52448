/*
 * Hosts one recorded session in a panel: a navigator on the left, with a Structure tree tab and a
 * Sequence tab, and a view of the selected nodes on the right. Filter fields feed debounced
 * filters into the navigators' models, and layout settings in the user-interface configuration
 * decide whether the split is horizontal or vertical and whether the sequence navigator is a tree
 * or a table. Actions such as repeat, compose, find and export are installed into a shared action
 * switchboard when the panel becomes active, and each one reads the active navigator's selection
 * only when it fires. The constructors store the session and the focus and highlight managers
 * before init runs, because init registers listeners on them and builds the navigators. Subclasses
 * supply how selected nodes turn into a view frame; setCurrentViewPanel swaps that frame into the
 * right-hand panel.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesContext2;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ActionContainer;
import com.xk72.charles.gui.lib.ActionHolder;
import com.xk72.charles.gui.lib.AquaAppearance;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.navigator.NavigatorTransferHandler;
import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.session.actions.ExportSessionAction;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.session.list.SessionNodeList;
import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.session.popups.TransactionPopupMenu;
import com.xk72.charles.gui.session.tables.SessionSequenceTableController;
import com.xk72.charles.gui.session.tables.TableCellTextSearcher;
import com.xk72.charles.gui.session.trees.ModelNodeTreeView;
import com.xk72.charles.gui.session.trees.SessionSequenceTreeBuilder;
import com.xk72.charles.gui.session.trees.SessionTreeView;
import com.xk72.charles.gui.session.trees.SessionTree;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.frames.ViewFrame;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.model.ContainerNode;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.util.Debouncer;
import com.xk72.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Also acts as the NodeSelector for its own find dialog, so find hits are selected in whichever
 * navigator tab is showing.
 */
abstract public class AbstractSessionFrame extends SavableJPanel implements NodeSelector {

    private static final Logger logger = Logger.getLogger(AbstractSessionFrame.class.getName());

    /**
     * Tab titles double as the values saved under navTabsModeKey; initLayout matches them to
     * restore the last tab.
     */
    private static final String sequenceTabTitle = "Sequence";
    private static final String structureTabTitle = "Structure";

    // remember divider location per orientation
    static final String horizontalDividerKey = "SessionFrame.splitPlane.dividerLocation.horizontal";
    static final String verticalDividerKey = "SessionFrame.splitPlane.dividerLocation.vertical";

    static final String navTabsModeKey = "SessionFrame.navTabs.mode";

    public static final String sequenceFilterRegexKey = "sequence.filterRegex";

    public static final String sequenceMaxTransactionsKey = "sequence.maxTransactions";

    /**
     * Both flags are read from the configuration in createSequencePanel; sequenceFilterRegex also
     * decides whether the structure filter uses a regex.
     */
    boolean autoScrollSequence;
    boolean sequenceFilterRegex;

    protected CharlesContext2 ctx;

    private String name;

    /**
     * The frame shown on the right; null after clearViewer and until a subclass calls
     * setCurrentViewPanel.
     */
    ViewFrame currentViewPanel;

    protected final Session session;

    // modes
    private Navigator<ModelNode> structureNav;
    /**
     * Rebuilt by refreshSequenceNav when the sequence layout setting changes, so code must not
     * hold on to an old instance.
     */
    Navigator<ModelNode> sequenceNav;

    /**
     * switch between sequence and structure views
     */
    JTabbedPane navTabs;

    /**
     * Holds the raw layout value from the configuration (0 for horizontal, anything else for
     * vertical), not a JSplitPane constant.
     */
    private int orientation;

    private JPanel rightPanel;

    /**
     * navigation panel is always present, right-hand is built as required.
     */
    JSplitPane splitPane;

    protected ActionContainer actionSwitchboard;

    final JCheckBox sequenceFocusFilter = new JCheckBox("Focused");
    /**
     * The maximum width is unbounded so the field stretches across the filter bar; the height
     * stays at the normal maximum, and any failure falls back to the default size.
     */
    private final JTextField sequenceKeywordFilter = new JTextField(3) {
        @Override
        public Dimension getMaximumSize() {
            try {
                return new Dimension(Integer.MAX_VALUE, super.getMaximumSize().height);
            } catch (Exception e) {
                return super.getMaximumSize();
            }
        }
    };

    private final JTextArea sequenceHelp = FormUtils.createBlurb("");

    private final JTextField structureFilter = new JTextField();
    private final JTextArea structureHelp = FormUtils.createBlurb("");

    /**
     * cache of selected model nodes, may be null
     */
    ModelNode[] selectedNodes;

    private final LocationPatternManager hostFocusManager;

    private FocusChangeListener focusChangeListener;

    /**
     * Each selection action reads the active navigator's selection when it fires, not when it was
     * installed, so a tab switch in between is honoured.
     */
    private final Action repeatTransactionAction = new AbstractAction("Repeat") {
        public void actionPerformed(ActionEvent e) {
            ModelNode[] nodes = activeNavigator().getSelectedNodes();
            (new RepeatAction(nodes)).actionPerformed(e);
        }
    };

    private final Action advancedRepeatTransactionAction = new AbstractAction("Advanced Repeat\u2026") {
        public void actionPerformed(ActionEvent e) {
            ModelNode[] nodes = activeNavigator().getSelectedNodes();
            (new AdvancedRepeatAction(nodes)).actionPerformed(e);
        }
    };

    private final Action composeAction = new AbstractAction("Compose") {
        public void actionPerformed(ActionEvent e) {
            ModelNode[] nodes = activeNavigator().getSelectedNodes();

            // Holding Alt skips the selection entirely and always opens a blank compose.
            boolean newCompose = (e.getModifiers() & ActionEvent.ALT_MASK) != 0;

            boolean performed = false;
            // Every selected Transaction, Path or EditableTransaction gets its own compose; a
            // selection of only hosts, say, leaves performed false and falls through to a blank
            // compose.
            if (!newCompose && nodes != null) {
                boolean parked = false;
                for (ModelNode node : nodes) {
                    if (node instanceof Transaction) {
                        (new TransactionComposeAction((Transaction) node)).actionPerformed(e);
                        performed = true;
                    } else if (node instanceof Path) {
                        (new PathComposeAction((Path) node)).actionPerformed(e);
                        performed = true;
                    } else if (node instanceof EditableTransaction) {
                        // The current view frame is asked to close at most once per invocation,
                        // and only when an editable transaction is in the selection.
                        if (parked == false) {
                            if (currentViewPanel != null) {
                                currentViewPanel.canClose();
                                parked = true;
                            }
                        }
                        (new TransactionComposeAction(((EditableTransaction) node).getTransaction())).actionPerformed(e);
                        performed = true;
                    }
                }
            }

            if (!performed) {
                (new ComposeNewAction(session)).actionPerformed(e);
            }
        }
    };

    private final Action validateTransactionAction = new AbstractAction("Validate") {
        public void actionPerformed(ActionEvent e) {
            ModelNode[] nodes = activeNavigator().getSelectedNodes();
            (new ValidateAction(nodes)).actionPerformed(e);
        }
    };

    private final Action publishTransactionAction = new AbstractAction("Publish Gist") {
        public void actionPerformed(ActionEvent e) {
            ModelNode[] nodes = activeNavigator().getSelectedNodes();
            (new PublishAction(nodes)).actionPerformed(e);
        }
    };

    final AdvancedFindDialog findDialog;

    final HighlightManager highlightManager;

    private final HighlightListener highlightListener = new HighlightRefreshListener(this);

    /**
     * Runs at most once per 400 ms burst of typing; a bad regex shows its message in the red help
     * text instead of changing the filter, and any other failure is logged as well.
     */
    private final Debouncer sequenceFilterDebouncer = new Debouncer(() -> {
        try {
            ((SessionNodeList) sequenceNav.getModel()).setFilter(buildSequenceFilter());

            // clear any filter messages
            sequenceHelp.setVisible(false);
            sequenceHelp.setText(null);
        } catch (PatternSyntaxException pse) {
            sequenceHelp.setText(pse.getMessage());
            sequenceHelp.setVisible(true);
        } catch (Exception e) {
            sequenceHelp.setText(e.getMessage());
            sequenceHelp.setVisible(true);
            logger.log(Level.WARNING, "Failed to execute sequence filter", e);
        }
    }, 400);

    /**
     * Same handling as the sequence debouncer, applied to the structure tree model.
     */
    private final Debouncer structureFilterDebouncer = new Debouncer(() -> {
        try {
            ((ModelNodeTreeView) structureNav.getModel()).setFilter(buildStructureFilter());

            // clear any filter messages
            structureHelp.setVisible(false);
            structureHelp.setText(null);
        } catch (PatternSyntaxException pse) {
            structureHelp.setText(pse.getMessage());
            structureHelp.setVisible(true);
        } catch (Exception e) {
            structureHelp.setText(e.getMessage());
            structureHelp.setVisible(true);
            logger.log(Level.WARNING, "Failed to execute structure filter", e);
        }
    }, 400);

    private final MouseAdapter popupMouseAdapter = new PopupMouseAdapter(this);

    private final KeyAdapter keyAdapter = new DeleteKeyAdapter(this);

    private JScrollPane sequenceNavPanel;

    private final ModelDescendantListener selectionListener = new SelectionModelListener(this);

    /**
     * A null file is rejected at once with a NullPointerException; setFile also derives the
     * panel's name from the file.
     */
    public AbstractSessionFrame(final Session session, final File file) {
        super();

        if (file == null) {
            throw new NullPointerException("File is null");
        }

        this.ctx = CharlesContext2.getInstance();

        this.session = session;

        this.hostFocusManager = ctx.getHostFocusManager();
        // These two managers must be set before init, which registers on the highlight manager and
        // builds the structure tree around the focus manager.
        this.highlightManager = ctx.getHighlightManager();

        setFile(file);

        this.findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);

        init();
    }

    /**
     * Used for a session with no file yet; the title becomes the name directly and Save will
     * prompt for a location.
     */
    public AbstractSessionFrame(final Session session, final String title) {
        super();

        this.ctx = CharlesContext2.getInstance();

        this.session = session;

        this.hostFocusManager = ctx.getHostFocusManager();
        this.highlightManager = ctx.getHighlightManager();

        setName(title);

        this.findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);

        init();
    }

    /**
     * The find dialog is owned by the main frame, not this panel, so it is disposed explicitly
     * when the panel leaves the hierarchy.
     */
    @Override
    public void removeNotify() {
        findDialog.dispose();
        super.removeNotify();
    }

    protected void init() {
        session.addModelDescendantListener(selectionListener);

        // handle highlights
        highlightManager.addListener(highlightListener);
        // The highlight manager also listens to the session so it sees nodes being added and
        // removed; close undoes this registration.
        session.addModelDescendantListener(ctx.getHighlightManager());

        // Runs the highlight listener once now rather than waiting for the first change event.
        highlightListener.highlightsChanged();

        initLayout();

        // Called after initLayout, so the focus listener registered while building the sequence
        // panel is already in place.
        hostFocusManager.setConfiguration(ctx.getConfiguration().getFocusConfiguration().getHosts());

        setSaveAction(new AbstractAction("Save Session") {
            @Override
            public void actionPerformed(ActionEvent e) {
                save(false);
            }
        });
        setSaveAsAction(new AbstractAction("Save Session\u2026") {
            @Override
            public void actionPerformed(ActionEvent e) {
                save(true);
            }
        });
        setCloseAction(new AbstractAction("Close Session") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // closing goes through the veto listener, which prompts to save and then calls close()
                try {
                    // setClosed goes through the veto mechanism; a vetoed close, such as a
                    // cancelled save prompt, is only logged at fine level.
                    setClosed(true);
                } catch (PropertyVetoException ex) {
                    logger.fine("Close vetoed: " + ex.getMessage());
                }
            }
        });
    }

    @Override
    protected boolean isPromptToSave() {
        return ctx.getConfiguration().getUserInterfaceConfiguration().isPromptToSaveSessions();
    }

    @Override
    protected boolean showDontShowPrompt() {
        return true;
    }

    @Override
    protected void setPromptToSave(boolean showPrompt) {
        ctx.getConfiguration().getUserInterfaceConfiguration().setPromptToSaveSessions(showPrompt);
        ctx.saveConfig();
    }

    @Override
    public Component getInitialFocusComponent() {
        return activeNavigator().getComponent();
    }

    @Override
    protected boolean close() {
        // If this session is the one the proxy records into, recording is detached from it so no
        // further traffic is added to a closed panel.
        Session proxySession = ctx.getProxyManager().getRecordingSession();
        if (proxySession == session) {
            ctx.getProxyManager().setRecordingSession((Session) null);
        }

        highlightManager.removeListener(highlightListener);
        session.removeModelDescendantListener(highlightManager);

        hostFocusManager.removeListener(focusChangeListener);

        return super.close();
    }

    /**
     * Called when this panel becomes the switchboard's target; the switchboard is stored before
     * the menu and selection actions are rebuilt because both read the field.
     */
    @Override
    public void switchActions(final ActionContainer actionSwitchboard) {
        super.switchActions(actionSwitchboard);

        actionSwitchboard.getActionHolder("clear").setAction(new AbstractAction("Clear Session") {
            public void actionPerformed(ActionEvent event) {
                clear();
            }
        });
        // The export action is given the file name without its extension as a suggested name, or
        // null when the session has no file.
        actionSwitchboard.getActionHolder("export").setAction(new ExportSessionAction(session, (getFile() != null ? Strings.stripExtension(getFile().getName()) : null)));

        // Acts as a toggle: invoking Find while the dialog is open hides it.
        actionSwitchboard.getActionHolder("find").setAction(new AbstractAction("Find") {
            public void actionPerformed(ActionEvent e) {
                if (findDialog.isVisible()) {
                    findDialog.setVisible(false);
                } else {
                    findDialog.setVisible(true);
                    findDialog.requestFocus();
                }
            }
        });

        actionSwitchboard.getActionHolder("findNext").setAction(new AbstractAction("Find Next") {
            public void actionPerformed(ActionEvent e) {
                findDialog.findNext();
            }
        });

        actionSwitchboard.getActionHolder("findPrevious").setAction(new AbstractAction("Find Previous") {
            public void actionPerformed(ActionEvent e) {
                findDialog.findPrevious();
            }
        });

        actionSwitchboard.getActionHolder("compose").setAction(composeAction);
        actionSwitchboard.getActionHolder("composeNew").setAction(new ComposeNewAction(session));

        this.actionSwitchboard = actionSwitchboard;

        populateViewMenu();
        switchSelectionActions();
    }

    /**
     * Rebuilds the View menu from scratch; skipped unless this panel is the switchboard's active
     * target, so a background panel cannot overwrite it.
     */
    private void populateViewMenu() {
        if (!actionSwitchboard.isActiveTarget(this)) {
            return;
        }

        ViewMenu viewMenu = (ViewMenu) actionSwitchboard.getMenu("view");

        viewMenu.reset();

        JMenuItem structureItem = viewMenu.add(new AbstractAction("Structure") {
            public void actionPerformed(ActionEvent e) {
                if (structureNav != null) {
                    // Tab indices are fixed by initLayout: 0 is Structure and 1 is Sequence.
                    navTabs.setSelectedIndex(0);
                }
            }
        });
        // Structure is bound to the platform menu-shortcut key plus 9, Sequence to shortcut plus
        // 0.
        structureItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        JMenuItem sequenceItem = viewMenu.add(new AbstractAction("Sequence") {
            public void actionPerformed(ActionEvent e) {
                if (sequenceNav != null) {
                    navTabs.setSelectedIndex(1);
                }
            }
        });
        sequenceItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        viewMenu.addSeparator();

        // The current view frame contributes its own View menu items between the two separators.
        ViewFrame panel = getCurrentViewPanel();
        if (panel != null) {
            panel.switchActions(actionSwitchboard);
        }

        // Avoids two separators in a row when the view frame added nothing.
        if (!viewMenu.isLastIsSeparator()) {
            viewMenu.addSeparator();
        }
        viewMenu.addDefaultItems();
    }

    /**
     * Enables the four selection actions by installing them into their holders, or disables them
     * by installing null; only runs for the active target.
     */
    protected void switchSelectionActions() {
        if (!actionSwitchboard.isActiveTarget(this)) {
            return;
        }

        ActionHolder repeatTransactionHolder = actionSwitchboard.getActionHolder("repeatTransactionAction");
        ActionHolder advancedRepeatTransactionHolder = actionSwitchboard.getActionHolder("advancedRepeatTransactionAction");
        ActionHolder validateTransactionAction = actionSwitchboard.getActionHolder("validateTransactionAction");
        ActionHolder publishTransactionHolder = actionSwitchboard.getActionHolder("publishTransactionAction");

        // enable switches
        boolean hasSelection = (((ModelNode[]) activeNavigator().getSelectedNodes()) != null);

        if (hasSelection) {
            repeatTransactionHolder.setAction(repeatTransactionAction);
            advancedRepeatTransactionHolder.setAction(advancedRepeatTransactionAction);
            validateTransactionAction.setAction(this.validateTransactionAction);
            publishTransactionHolder.setAction(this.publishTransactionAction);
        } else {
            repeatTransactionHolder.setAction(null);
            advancedRepeatTransactionHolder.setAction(null);
            validateTransactionAction.setAction(null);
            publishTransactionHolder.setAction(null);
        }
    }

    /**
     * Dirty state lives on the session, so any change to the session marks this panel for saving.
     */
    @Override
    public boolean isDirty() {
        return session.isDirty();
    }

    @Override
    public void setDirty(final boolean dirty) {
        session.setDirty(dirty);
    }

    /**
     * Set the file associated with this panel. Also sets the title based on this filename.
     *
     * @param file associate this file with the frame
     */
    @Override
    public void setFile(File file) {
        super.setFile(file);

        // The name is the file name up to its last period, for example "capture.chls" gives
        // "capture" and "archive.tar.chls" gives "archive.tar"; a name without a period is used
        // whole.
        if (file != null) {
            String filename = file.getName();

            int lastPeriodIndex = filename.lastIndexOf(".");
            if (lastPeriodIndex != -1) {
                setName(filename.substring(0, lastPeriodIndex));
            } else {
                setName(filename);
            }
        }

        // The save label drops its ellipsis once a file exists because Save then writes without
        // asking.
        if (getSaveAction() != null) {
            getSaveAction().putValue(Action.NAME, (file != null ? "Save Session" : "Save Session\u2026"));
        }
    }

    /**
     * The name is kept in this class's own field rather than Component's, and setting it also
     * updates the title.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        String old = this.name;
        this.name = name;
        // The event fires whenever either value is null or the two differ; the title below is
        // refreshed on every call, which updateName relies on.
        if (old != name || old == null || name == null || !old.equals(name)) {
            firePropertyChange("name", old, name);
        }

        // update title

        setTitleFromName(name);
    }

    protected void setTitleFromName(String name) {
        if (name != null) {
            // A trailing " *" marks the session the proxy is currently recording into.
            setTitle(name + ((ctx.getProxyManager().getRecordingSession() == session) ? " *" : ""));
        } else {
            setTitle(null);
        }
    }

    /**
     * Re-applies the current name so the recording marker in the title is recomputed after
     * recording moves to or from this session.
     */
    public void updateName() {
        setName(name);
    }

    @Override
    protected boolean save(boolean prompt) {
        // Forces the file dialog when there is no file or the file does not end in ".chls", so for
        // example a session opened from "trace.har" is never overwritten in place.
        return super.save(prompt || (getFile() == null) || !getFile().getName().endsWith(".chls"));
    }

    @Override
    protected File approveFile(File f) {
        String filename = f.getName();

        int lastPeriodIndex = filename.lastIndexOf(".");
        // Only a name with no period gets the extension, so "report" becomes "report.chls" while
        // "report.txt" is kept as chosen.
        if (lastPeriodIndex == -1) {
            return new File(f.getParentFile(), filename + ".chls");
        } else {
            return f;
        }
    }

    @Override
    protected JFileChooser fileChooser() {
        JFileChooser fileChooser = FileChooserFactory.createFileChooser();

        CompositeFileFilter filter = new CompositeFileFilter();
        filter.addExtension("chls");
        filter.setDescription("Charles Session File");
        fileChooser.addChoosableFileFilter(filter);

        return fileChooser;
    }

    /**
     * Builds the split pane with the two navigator tabs on the left and the empty view panel on
     * the right, then restores the saved tab and orientation.
     */
    private void initLayout() {
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        // Either layout setting changing refreshes the frame, which may flip the split orientation
        // and rebuild the sequence navigator.
        userInterfaceConfiguration.addPropertyChangeListener("sessionNavSequenceLayout", new FrameRefreshListener(userInterfaceConfiguration, this));
        userInterfaceConfiguration.addPropertyChangeListener("sessionNavStructureLayout", new FrameRefreshListener(userInterfaceConfiguration, this));

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        UIUtils.configureDividerSize(splitPane);
        add(splitPane, BorderLayout.CENTER);

        // start with structure nav

        createStructureNav();
        // Both navigators must exist before the panels are built, since createSequencePanel reads
        // the sequence model.
        createSequenceNav();

        JPanel sequencePanel = createSequencePanel(userInterfaceConfiguration);

        navTabs = new JTabbedPane(JTabbedPane.TOP);
        UIUtils.configureScopeBarTabs(navTabs);

        JPanel structurePanel = createStructurePanel();
        // Insertion order fixes the indices used everywhere: Structure is 0 and Sequence is 1.
        navTabs.add("Structure", structurePanel);
        navTabs.add("Sequence", sequencePanel);
        splitPane.add(navTabs);

        String selected = userInterfaceConfiguration.getStringProperty(navTabsModeKey, null);
        // An unrecognised saved value leaves the first tab, Structure, selected.
        if (selected != null) {
            if (selected.equals(structureTabTitle)) {
                navTabs.setSelectedIndex(0);
            } else if (selected.equals(sequenceTabTitle)) {
                navTabs.setSelectedIndex(1);
            }
        }

        // build right-hand panel

        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        splitPane.add(rightPanel);

        updateOrientation();
        splitPane.validate();

        // Both listeners are added only after the initial orientation and divider location are
        // applied, so those initial changes never reach them.
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new DividerLocationListener(this, userInterfaceConfiguration));

        navTabs.addChangeListener(new NavTabsChangeListener(this, userInterfaceConfiguration));
    }

    /**
     * keep structure nav, recreate sequence nav if layout is incorrect
     */
    private void refreshSequenceNav() {
        boolean refreshSequenceNav = false;
        // Layout 0 means a tree; any other value means a table, and the navigator is rebuilt only
        // when its type no longer matches.
        if (ctx.getConfiguration().getUserInterfaceConfiguration().getSessionNavSequenceLayout() == 0) { // tree
            refreshSequenceNav = (sequenceNav instanceof SessionTreeView) == false;
        } else {
            refreshSequenceNav = (sequenceNav instanceof TableCellTextSearcher) == false;
        }

        if (refreshSequenceNav == true) {
            createSequenceNav();
            // The new navigator replaces the old one inside the existing scroll pane, so the
            // surrounding panel and filter bar stay as they are.
            sequenceNavPanel.setViewportView(sequenceNav.getComponent());
        }
    }

    /**
     * Builds the sequence navigator as a tree or a table according to the layout setting and wires
     * it exactly like the structure navigator.
     */
    private void createSequenceNav() {
        SequenceNodeListener modelNodeNodeListener = new SequenceNodeListener(this);

        if (ctx.getConfiguration().getUserInterfaceConfiguration().getSessionNavSequenceLayout() == 0) { // tree
            SessionSequenceTreeBuilder model = new SessionSequenceTreeBuilder(session, modelNodeNodeListener);
            sequenceNav = new SessionTreeView(model);
        } else {
            SessionSequenceTableController model = new SessionSequenceTableController(session, modelNodeNodeListener);
            sequenceNav = new TableCellTextSearcher(model);
        }

        sequenceNav.addChangeListener(new NavigatorChangeListener(this));
        sequenceNav.addActionListener(new NavigatorActionListener(this));

        // wire components

        JComponent comp = sequenceNav.getComponent();
        comp.addMouseListener(popupMouseAdapter);
        comp.addKeyListener(keyAdapter);
        // The new transfer handler wraps whatever handler the component already had.
        comp.setTransferHandler(new NavigatorTransferHandler(sequenceNav.getComponent().getTransferHandler(), session));

        // apply filters

        SessionNodeList sequenceNodeList = (SessionNodeList) sequenceNav.getModel();
        // The current filter is applied at creation so a navigator rebuilt after a layout change
        // keeps showing the same filtered rows.
        sequenceNodeList.setFilter(buildSequenceFilter());

        // apply listeners

        if (comp instanceof JTable) {
            ((JTable) comp).getColumnModel().addColumnModelListener(new SequenceColumnListener(this, sequenceNodeList));
        }
    }

    /**
     * The structure tree shares the popup and key adapters with the sequence navigator, so both
     * respond to context clicks and the delete key alike.
     */
    private void createStructureNav() {
        structureNav = new SessionTree(
                new ModelNodeTreeView(
                        session,
                        hostFocusManager));
        structureNav.addChangeListener(new NavigatorChangeListener(this));
        structureNav.addActionListener(new NavigatorActionListener(this));
        structureNav.getComponent().addMouseListener(popupMouseAdapter);
        structureNav.getComponent().addKeyListener(keyAdapter);
        structureNav.getComponent().setTransferHandler(new NavigatorTransferHandler(structureNav.getComponent().getTransferHandler(), session));

        // apply filter
        ((ModelNodeTreeView) structureNav.getModel()).setFilter(buildStructureFilter());
    }

    /**
     * Picks the layout of the selected tab, where 0 gives a side-by-side split and any other value
     * a stacked one, and restores that orientation's saved divider, defaulting to 300 horizontal
     * or 200 vertical.
     */
    final void updateOrientation() {
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        int oldOrientation = orientation;
        int newOrientation;
        switch (navTabs.getSelectedIndex()) {
            case 0:
                newOrientation = userInterfaceConfiguration.getSessionNavStructureLayout();
                break;
            case 1:
                newOrientation = userInterfaceConfiguration.getSessionNavSequenceLayout();
                break;
            default:
                newOrientation = 0;
                break;
        }
        splitPane.setOrientation((newOrientation == 0) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);

        if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            int dividerLocation = userInterfaceConfiguration.getIntProperty(verticalDividerKey, 200);
            splitPane.setDividerLocation(dividerLocation);
        } else {
            int dividerLocation = userInterfaceConfiguration.getIntProperty(horizontalDividerKey, 300);
            splitPane.setDividerLocation(dividerLocation);
        }

        // Called here so a change to the sequence layout rebuilds the sequence navigator at the
        // same time as the orientation changes.
        refreshSequenceNav();

        this.orientation = newOrientation;
        // The event carries layout values; for example moving from a tree to a table layout fires
        // 0 to the table's value.
        firePropertyChange("orientation", oldOrientation, newOrientation);
    }

    /**
     * Requires sequenceNav to exist, because the saved row limit is applied to its model; a limit
     * of 0 is the default when none is stored.
     */
    private JPanel createSequencePanel(UserInterfaceConfiguration userInterfaceConfiguration) {
        // apply options

        autoScrollSequence = userInterfaceConfiguration.isAutoScroll();

        sequenceFilterRegex = userInterfaceConfiguration.getBooleanProperty(sequenceFilterRegexKey, false);

        ((SessionNodeList) sequenceNav.getModel()).setLimit(userInterfaceConfiguration.getIntProperty(sequenceMaxTransactionsKey, 0));

        sequenceFocusFilter.setSelected(userInterfaceConfiguration.isSequenceFocused());

        userInterfaceConfiguration.addPropertyChangeListener(new SessionPropertyListener(userInterfaceConfiguration, this));

        JPanel sequencePanel = new JPanel();
        sequencePanel.setLayout(new BorderLayout());

        sequenceNavPanel = new JScrollPane(sequenceNav.getComponent());
        UIUtils.removeScrollBorder(sequenceNavPanel);
        sequencePanel.add(sequenceNavPanel, BorderLayout.CENTER);

        final JPanel filterPanel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        // In a dark appearance the filter bar gets a fixed dark grey opaque background; otherwise
        // it goes transparent and takes the parent's colour.
        AquaAppearance.addAppearanceListener(filterPanel, e -> {
            if (AquaAppearance.isDark(filterPanel)) {
                filterPanel.setBackground(new Color(49, 49, 51));
                filterPanel.setOpaque(true);
            } else {
                filterPanel.setBackground(null);
                filterPanel.setOpaque(false);
            }
        });
        sequenceKeywordFilter.getDocument().addDocumentListener(new SequenceFilterListener(this));
        sequenceFocusFilter.addItemListener(new FocusFilterListener(this, userInterfaceConfiguration));

        // The focus listener is removed again in close, so it is kept in a field.
        focusChangeListener = new FocusChangeListener(this);
        hostFocusManager.addListener(focusChangeListener);

        filterPanel.add(new JLabel("Filter:"));
        filterPanel.add(sequenceKeywordFilter, "push, grow");
        filterPanel.add(sequenceFocusFilter);

        JButton settingsButton = new JButton("Settings");
        settingsButton.addActionListener(new SequenceSettingsListener(this));
        // The help text goes on its own row below the filter controls and stays hidden until a
        // filter error appears.
        filterPanel.add(settingsButton, "wmin button, wrap");

        sequenceHelp.setForeground(Color.red);
        sequenceHelp.setVisible(false);
        filterPanel.add(sequenceHelp, "push, grow");

        sequencePanel.add(filterPanel, BorderLayout.SOUTH);
        return sequencePanel;
    }

    private JPanel createStructurePanel() {
        final JPanel structurePanel = new JPanel();
        structurePanel.setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(structureNav.getComponent());
        UIUtils.removeScrollBorder(scrollPane);
        structurePanel.add(scrollPane, BorderLayout.CENTER);

        structureFilter.getDocument().addDocumentListener(new FilterFieldListener(this));

        final JPanel filterPanel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        AquaAppearance.addAppearanceListener(filterPanel, e -> {
            if (AquaAppearance.isDark(filterPanel)) {
                filterPanel.setBackground(new Color(49, 49, 51));
                filterPanel.setOpaque(true);
            } else {
                filterPanel.setBackground(null);
                filterPanel.setOpaque(false);
            }
        });
        filterPanel.add(new JLabel("Filter:"));
        filterPanel.add(structureFilter, "push, grow, wrap");

        structureHelp.setForeground(Color.red);
        structureHelp.setVisible(false);
        filterPanel.add(structureHelp, "push, grow");

        structurePanel.add(filterPanel, BorderLayout.SOUTH);
        return structurePanel;
    }

    /**
     * Both apply methods only schedule work; the filter changes after the debounce delay, not on
     * return.
     */
    final void applySequenceFilter() {
        sequenceFilterDebouncer.trigger();
    }

    final void applyStructureFilter() {
        structureFilterDebouncer.trigger();
    }

    /**
     * build the sequence filter from the focus and keyword filters, omitting empty ones.
     *
     * @return null for no filter, otherwise a filter
     */
    final NodeFilter buildSequenceFilter() {
        NodeFilter focusFilter = buildFocusFilter();
        NodeFilter keywordFilter = buildKeywordFilter();
        // Empty parts are omitted: with neither part the result is null, meaning no filtering, and
        // with both they are combined so a row must pass each.
        if (focusFilter == null) {
            return keywordFilter;
        } else if (keywordFilter == null) {
            return focusFilter;
        } else {
            return new AndFilter(this, focusFilter, keywordFilter);
        }
    }

    private NodeFilter buildFocusFilter() {
        if (sequenceFocusFilter.isSelected()) {
            // The focus filter is built from the focus manager's current host patterns.
            return new LocationFilter(hostFocusManager);
        }
        return null;
    }

    private NodeFilter buildKeywordFilter() {
        String filterText = sequenceKeywordFilter.getText();
        // Empty text yields no keyword filter rather than one that matches everything.
        if (filterText.length() > 0) {
            if (sequenceFilterRegex) {
                return new NavigatorRegexFilter(sequenceNav, filterText);
            } else {
                return new NavigatorTextFilter(sequenceNav, filterText);
            }
        }
        return null;
    }

    private NodeFilter buildStructureFilter() {
        String text = structureFilter.getText();
        if (text.length() > 0) {
            // The structure filter follows the same regex setting as the sequence keyword filter.
            if (sequenceFilterRegex) {
                return new RegexFilter(this, text);
            } else {
                return new SubstringFilter(this, text);
            }
        }
        return null;
    }

    /**
     * Empties the session itself, not just the view, then resets the right-hand panel.
     */
    public void clear() {
        session.clear();
        clearViewer();
    }

    /**
     * Drops the cached selection and empties the right-hand panel; the old view frame is reset
     * before the field is cleared.
     */
    protected void clearViewer() {
        // allow previously selected nodes to expire again
        if (selectedNodes != null) {
            for (ModelNode modelNode : selectedNodes) {
                modelNode.removeProperty("RecordingLimitListener.DontExpire");
            }
        }
        selectedNodes = null;

        // clear panel
        rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();
        if (currentViewPanel != null) {
            currentViewPanel.reset();
            currentViewPanel = null;
        }
    }

    public ViewFrame getCurrentViewPanel() {
        return currentViewPanel;
    }

    /**
     * Replacing a frame first asks the old one to close; if it refuses, a
     * ViewChangeFailedException is thrown and the old frame stays shown. Setting the same frame
     * again does nothing, and a different frame must be non-null because its component is added.
     */
    public void setCurrentViewPanel(ViewFrame viewFrame) {
        final ViewFrame oldViewFrame = currentViewPanel;
        if (oldViewFrame != viewFrame) {
            if (oldViewFrame != null) {
                if (!oldViewFrame.canClose()) {
                    throw new ViewChangeFailedException();
                }
            }

            currentViewPanel = viewFrame;

            // Runs after the field is updated so the View menu is rebuilt with the new frame's
            // items.
            populateViewMenu();
            rightPanel.removeAll();
            rightPanel.add(viewFrame.getComponent(), BorderLayout.CENTER);
            rightPanel.validate();
            rightPanel.repaint();
        }
    }

    @Override
    protected void saveToFile(File target) throws IOException {
        // Writes the whole session, regardless of any filter applied to the navigators.
        new SessionFileExporter().exportToFile(session, target);
    }

    public Session getSession() {
        return session;
    }

    @Override
    public boolean select(final ModelNode modelNode) {
        return activeNavigator().selectItem(modelNode);
    }

    public boolean select(final ModelNode[] modelNodes) {
        return activeNavigator().selectItems(modelNodes);
    }

    @Override
    public void select(ModelNodeHit hit) {
        select(hit.getNode());
    }

    /**
     * Any index other than 0, including -1 when no tab is selected, resolves to the sequence
     * navigator.
     */
    public Navigator<ModelNode> activeNavigator() {
        if (navTabs.getSelectedIndex() == 0) {
            return structureNav;
        } else {
            return sequenceNav;
        }
    }

    final void toggleNavTab() {
        if (navTabs.getSelectedIndex() == 0) {
            navTabs.setSelectedIndex(1);
        } else {
            navTabs.setSelectedIndex(0);
        }
    }

    /**
     * Returns only the first node of a multiple selection, or null when nothing is selected.
     */
    public ModelNode getSelectedModelNode() {
        ModelNode[] modelNodes = activeNavigator().getSelectedNodes();
        if (modelNodes != null) {
            return modelNodes[0];
        }
        return null;
    }

    /**
     * convert selected modelnode into view
     */
    protected abstract void viewModelNode(ModelNode selectedModelNode);

    /**
     * convert selected modelnodes into view
     */
    protected abstract void viewModelNodes(ModelNode[] selectedModelNode);

    /**
     * show the popup menu for the given nodes, expanding container nodes into their contents first
     */
    protected boolean showPopup(ModelNode[] modelNodes, Navigator<ModelNode> nav, MouseEvent mouseEvent) {
        // Each container node is replaced in place by its contents. For [A, C, B] with C holding x
        // and y, the new array has 3 + 2 - 1 = 4 slots, becomes [A, x, y, B], and the index jumps
        // to y so the loop resumes at B.
        for (int a = 0; a < modelNodes.length; a++) {
            ModelNode node = modelNodes[a];

            if (node instanceof ContainerNode) {
                List<ModelNode> contained = ((ContainerNode) node).getContained();

                ModelNode[] replacedByExtended = new ModelNode[modelNodes.length + contained.size() - 1];
                System.arraycopy(modelNodes, 0, replacedByExtended, 0, a);

                int newPosition = a;
                for (ModelNode embeddedNode : contained) {
                    replacedByExtended[newPosition] = embeddedNode;
                    newPosition += 1;
                }
                System.arraycopy(modelNodes, a + 1, replacedByExtended, newPosition, modelNodes.length - (a + 1));

                modelNodes = replacedByExtended;

                // skip through the new elements
                a += contained.size() - 1;
            }
        }

        // An empty selection counts as handled without showing anything; a single node of an
        // unrecognised type returns false.
        if (modelNodes.length == 0) {
            return true;
        } else if (modelNodes.length == 1) {
            ModelNode modelNode = modelNodes[0];

            if (modelNode instanceof Transaction) {
                TransactionPopupMenu m = new TransactionPopupMenu((Transaction) modelNode, nav, hostFocusManager, findDialog);
                m.show(mouseEvent);
                return true;
            } else if (modelNode instanceof Host) {
                HostPopupMenu m = new HostPopupMenu((Host) modelNode, nav, hostFocusManager, findDialog);
                m.show(mouseEvent);
                return true;
            } else if (modelNode instanceof Path) {
                PathPopupMenu m = new PathPopupMenu((Path) modelNode, nav, hostFocusManager, findDialog);
                m.show(mouseEvent);
                return true;
            } else {
                return false;
            }
        } else {
            // Two or more nodes always get the combined menu, whatever their types.
            MultipleNodePopupMenu m = new MultipleNodePopupMenu(modelNodes, nav, hostFocusManager, findDialog);
            m.show(mouseEvent);
            return true;
        }
    }

    /**
     * Collects the session's top-level hosts that do not match any focus pattern; non-host
     * children are skipped.
     */
    private List<ModelNode> unfocusedHosts() {
        List<ModelNode> hosts = new ArrayList<>();

        for (ModelNode node : session.getChildren()) {
            if (node instanceof Host) {
                if (!hostFocusManager.matchesHost((Host) node)) {
                    hosts.add(node);
                }
            }
        }

        return hosts;
    }

    /**
     * Returns the layout value last applied by updateOrientation, not the split pane's own
     * constant.
     */
    public int getOrientation() {
        return orientation;
    }
}
