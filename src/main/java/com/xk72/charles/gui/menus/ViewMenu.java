/*
 * Builds the View menu's settings items for highlight, focus, viewer content type mapping and
 * protobuf, each opening a SettingsDialog on the main frame. The four items are created once in
 * the constructor and re-added by reset(), so their listeners and check state survive each
 * rebuild. The add and addSeparator overrides record whether the latest addition was a separator,
 * which callers read through isLastIsSeparator().
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesContext2;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.settings.FocusSettingsPanel;
import com.xk72.charles.gui.settings.HighlightSettingsPanel;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.SettingsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ViewMenu extends SwitchingMenu {

    /**
     * Kept as fields so reset() can put the same instances back rather than build and wire new
     * ones.
     */
    private final JMenuItem highlightSettingsMenuItem;
    private final JMenuItem focusSettingsMenuItem;
    private final JCheckBoxMenuItem viewerSettingsMenuItem;
    private final JMenuItem protobufSettingsMenuItem;
    /**
     * True only when the latest call among the three overrides below was addSeparator. Other JMenu
     * add overloads do not touch it, and removeAll() leaves it unchanged until the next add.
     */
    private boolean lastIsSeparator = false;

    public ViewMenu(String name) {
        super(name);
        highlightSettingsMenuItem = createHighlightSettingsMenuItem();
        focusSettingsMenuItem = createFocusSettingsMenuItem();
        viewerSettingsMenuItem = createViewerSettingsMenuItem();
        protobufSettingsMenuItem = createProtobufSettingsMenuItem();
    }

    /**
     * Removes every item, including any added by other code, then restores the four defaults.
     * Because they go through add(JMenuItem), lastIsSeparator ends up false.
     */
    public void reset() {
        removeAll();
        addDefaultItems();
    }

    /**
     * Adds without clearing first; the four items keep this order in the menu.
     */
    public void addDefaultItems() {
        add(highlightSettingsMenuItem);
        add(focusSettingsMenuItem);
        add(viewerSettingsMenuItem);
        add(protobufSettingsMenuItem);
    }

    /**
     * Clears the flag before delegating, since an action becomes an ordinary item.
     */
    @Override
    public JMenuItem add(Action action) {
        lastIsSeparator = false;
        return super.add(action);
    }

    /**
     * Clears the flag before delegating.
     */
    @Override
    public JMenuItem add(JMenuItem menuItem) {
        lastIsSeparator = false;
        return super.add(menuItem);
    }

    /**
     * Sets the flag before delegating to JMenu.
     */
    @Override
    public void addSeparator() {
        lastIsSeparator = true;
        super.addSeparator();
    }

    public boolean isLastIsSeparator() {
        return lastIsSeparator;
    }

    /**
     * The "settings.focussed.name" bundle entry is the dialog title and, with an ellipsis
     * appended, the item label. The panel is bound to the host focus manager from CharlesContext2.
     */
    private JMenuItem createFocusSettingsMenuItem() {
        final JMenuItem menuItem = new JMenuItem(
            new CharlesShowDialogAction(
                CharlesContext.getInstance().getBundle().getString("settings.focussed.name") + "…"
            ) {
                // Builds a fresh dialog and panel on each call, so no dialog state is kept on the
                // menu item.
                @Override
                public Window createDialog(ActionEvent event) {
                    return new SettingsDialog(
                        CharlesFrame.getMainFrame(),
                        CharlesContext.getInstance().getBundle().getString("settings.focussed.name"),
                        new FocusSettingsPanel(CharlesContext2.getInstance().getHostFocusManager())
                    );
                }
            }
        );
        menuItem.setMnemonic('f');
        // Mnemonic f with Shift plus menu key and O.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        return menuItem;
    }

    /**
     * Same shape as the focus item, using the "settings.highlight.name" bundle entry and a
     * HighlightSettingsPanel with no arguments.
     */
    private JMenuItem createHighlightSettingsMenuItem() {
        final JMenuItem menuItem = new JMenuItem(
            new CharlesShowDialogAction(
                CharlesContext.getInstance().getBundle().getString("settings.highlight.name") + "…"
            ) {
                @Override
                public Window createDialog(ActionEvent actionEvent) {
                    return new SettingsDialog(
                        CharlesFrame.getMainFrame(),
                        CharlesContext.getInstance().getBundle().getString("settings.highlight.name"),
                        new HighlightSettingsPanel()
                    );
                }
            }
        );
        menuItem.setMnemonic('h');
        // Mnemonic h with Shift plus menu key and H.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        return menuItem;
    }

    /**
     * The only checkbox among the four; its check shows whether the content type tool is enabled
     * in the configuration, not whether the dialog is open. The title comes from
     * TransactionViewerContentTypeManager.getDefaultName().
     */
    private JCheckBoxMenuItem createViewerSettingsMenuItem() {
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
            new CharlesShowDialogAction(
                TransactionViewerContentTypeManager.getDefaultName() + "…"
            ) {
                @Override
                public Window createDialog(ActionEvent actionEvent) {
                    return new SettingsDialog(
                            CharlesFrame.getMainFrame(),
                            TransactionViewerContentTypeManager.getDefaultName(),
                            new SettingsPanel()
                    );
                }
            }
        );

        // The same configuration instance provides the initial check state and is given to both
        // listeners below, so the item and the configuration refer to one object.
        final ViewerContentTypeMappingConfiguration configuration = TransactionViewerContentTypeManager.getOrCreateConfiguration();
        menuItem.setSelected(configuration.isToolEnabled());
        menuItem.setMnemonic('v');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        // ContentTypeToolItemListener handles the item's changes, and ToolEnabledSyncListener,
        // registered on the configuration for its property changes, is given the item.
        menuItem.addItemListener(new ContentTypeToolItemListener(this, menuItem, configuration));
        configuration.addPropertyChangeListener(new ToolEnabledSyncListener(this, menuItem));
        
        return menuItem;
    }

    /**
     * The title is a literal rather than a bundle entry, and the dialog receives the panels
     * returned by getPanels() on a new ProtobufSettingsPanel.
     */
    private JMenuItem createProtobufSettingsMenuItem() {
        final JMenuItem menuItem = new JMenuItem(
                new CharlesShowDialogAction(
                        "Protobuf Settings…"
                ) {
                    @Override
                    public Window createDialog(ActionEvent event) {
                        return new SettingsDialog(
                                CharlesFrame.getMainFrame(),
                                "Protobuf Settings",
                                new ProtobufSettingsPanel().getPanels()
                        );
                    }
                }
        );
        // Mnemonic p with Shift plus menu key and B.
        menuItem.setMnemonic('p');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        return menuItem;
    }
}
