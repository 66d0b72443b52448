/*
 * Edits user interface preferences: display font and size, tray icon behaviour, memory usage
 * display, global hotkeys, always-on-top and highlighting in the structure view. The constructor
 * loads the current UserInterfaceConfiguration into the widgets and lays them out, adding some
 * checkboxes only where the platform supports them. save writes every widget back into the same
 * configuration object. It compares the font and size against the stored values first and tells
 * the user a restart is needed when they differ.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UISettingsPanel
        extends SettingsPanel {

    private final JComboBox<Comparable<?>> cFont;
    private final JComboBox<Comparable<?>> cFontSize;
    /**
     * The label depends on whether the macOS manager reports that it is available.
     */
    final JCheckBox bShowTrayIcon = new JCheckBox(com.xk72.charles.macos.MacOSManager.isMacOSAvailable() ? "Show Charles icon in the menu bar" : "Show system tray icon");
    final JCheckBox bMinimiseToTray = new JCheckBox("Minimise to system tray");
    private final JCheckBox bShowMemoryUsage = new JCheckBox("Show memory usage");
    private final JCheckBox bEnableHotkeys = new JCheckBox("Enable global hotkeys");
    private final JCheckBox bAlwaysOnTop = new JCheckBox("Charles window always on top");
    private final JCheckBox bHighlightTreeChanges = new JCheckBox("Highlight changes in the Structure view");


    public UISettingsPanel() {
        super(CharlesContext.getInstance().getBundle()
                .getString("settings.ui.name"));
        setHelp(ctx.getBundle().getString("settings.ui.help"));

        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

        // Font families whose names start with ".System" are removed before the combo box is
        // built.
        final String[] fontFamilies = removeSystemFonts(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        cFont = new JComboBox<Comparable<?>>(fontFamilies);
        // "Default" is inserted at index 0 and selected, so it stays selected when no font is
        // stored or the stored font is not in the list.
        cFont.insertItemAt("Default", 0);
        cFont.setSelectedIndex(0);
        if (uiConfig.getDisplayFont() != null)
            cFont.setSelectedItem(uiConfig.getDisplayFont());

        cFontSize = new JComboBox<Comparable<?>>();
        cFontSize.addItem("Default");
        // Sizes 9 to 24 inclusive are added as Integer objects, and save relies on this to tell a
        // real size apart from "Default".
        for (int i = 9; i <= 24; i++)
            cFontSize.addItem(i);
        // Selection matches by equals, so a stored 12 selects the Integer 12; a size outside 9 to
        // 24 leaves "Default" selected.
        if (uiConfig.getDisplayFontSize() != null)
            cFontSize.setSelectedItem(uiConfig.getDisplayFontSize());

        bShowTrayIcon.setSelected(uiConfig.isShowTrayIcon());
        bMinimiseToTray.setSelected(uiConfig.isMinimiseToTray());
        // Minimise-to-tray starts out editable only when the tray icon box is selected.
        bMinimiseToTray.setEnabled(bShowTrayIcon.isSelected());
        bShowTrayIcon.addChangeListener(new TrayIconChangeListener(this));
        bShowMemoryUsage.setSelected(uiConfig.isShowMemoryUsage());
        bEnableHotkeys.setSelected(uiConfig.isEnableHotkeys());
        bAlwaysOnTop.setSelected(uiConfig.isAlwaysOnTop());
        bHighlightTreeChanges.setSelected(uiConfig.isHighlightTreeChanges());

        final JPanel m = new JPanel(FormUtils.createFormLayout());
        m.add(new JLabel("Display font:"));
        m.add(cFont);
        m.add(new JLabel("Display font size:"));
        m.add(cFontSize);
        FormUtils.addSeparator(m);
        // Options the platform lacks are left out of the layout, but their boxes still hold the
        // loaded values, and save writes them back unchanged.
        if (SystemTray.isSupported())
            m.add(bShowTrayIcon, "skip");
        if (com.xk72.charles.win32.Win32Libraries.isCharlesLibLoaded()) {
            m.add(bMinimiseToTray, "skip");
            m.add(bEnableHotkeys, "skip");
        }
        // Always-on-top is offered only when the reported Java version is 15 or higher.
        if (CharlesContext.getJavaVersion() >= 15) {
            m.add(bAlwaysOnTop, "skip");
        }
        m.add(bHighlightTreeChanges, "skip");
        m.add(bShowMemoryUsage, "skip");
        add(m);
    }

    private String[] removeSystemFonts(String[] fontFamilyName) {
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // cannot remove items; removing through the iterator avoids
        // ConcurrentModificationException.
        List<String> list = new ArrayList<String>(Arrays.asList(fontFamilyName));
        for (Iterator<String> it = list.iterator(); it.hasNext();) {
            if (it.next().startsWith(".System")) {
                // Don't add this
                it.remove();
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static void main(final String[] args) {
        // Entry point that builds the panel and calls test on it.
        new UISettingsPanel().test();
    }

    @Override
    public boolean save() {
        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

        // The combo box always has a selection because "Default" exists, so toString never sees
        // null; "Default" is stored as the string itself.
        final String newFont = cFont.getSelectedItem().toString();
        // Any selection that is not an Integer, which means "Default", is stored as a null size.
        final Integer newFontSize = cFontSize.getSelectedItem() instanceof Integer ? (Integer) cFontSize.getSelectedItem() : null;
        // With Arial at 12 stored and Arial at 12 selected, alreadySet is true; changing only the
        // size to 14 makes it false.
        final boolean alreadySet = equalsOrBothNull(uiConfig.getDisplayFont(), newFont) &&
                equalsOrBothNull(uiConfig.getDisplayFontSize(), newFontSize);

        uiConfig.setDisplayFont(newFont);
        uiConfig.setDisplayFontSize(newFontSize);
        // The new values are stored in either case; the restart notice appears only when the font
        // or the size differs.
        if (!alreadySet) {
            ctx.info("Display Font Changes", "Please restart Charles to complete the application of display font changes.");
        }

        uiConfig.setShowTrayIcon(bShowTrayIcon.isSelected());
        uiConfig.setMinimiseToTray(bMinimiseToTray.isSelected());
        uiConfig.setShowMemoryUsage(bShowMemoryUsage.isSelected());
        uiConfig.setEnableHotkeys(bEnableHotkeys.isSelected());
        uiConfig.setAlwaysOnTop(bAlwaysOnTop.isSelected());
        uiConfig.setHighlightTreeChanges(bHighlightTreeChanges.isSelected());

        return true;
    }

    private boolean equalsOrBothNull(Object a, Object b) {
        // Two nulls count as equal, and a null paired with a non-null value does not.
        return a == b || (a != null && b != null && a.equals(b));
    }
}
