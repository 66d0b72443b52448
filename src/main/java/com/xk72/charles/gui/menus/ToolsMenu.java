/*
 * Builds the Tools menu from the context's user tool list, then adds a separator and three fixed
 * settings items: import/export, profiles and publish gist. A null list entry becomes a separator.
 * A GUI tool that supports activation becomes a checkbox item, and any other GUI tool becomes a
 * plain item driven by its action. Tools that are not GUI tools get no entry.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ToolsMenu extends JMenu {

    public ToolsMenu(String name, CharlesFrame charlesFrame) {
        super(name);

        final CharlesContext context = CharlesContext.getInstance();

        for (CharlesTool tool : context.getUserTools()) {
            if (tool == null)
                addSeparator();
            else if (tool instanceof CharlesGUITool) {
                final CharlesGUITool guiTool = (CharlesGUITool) tool;
                if (guiTool.isSupportsActivate())
                    add(new ToolCheckBoxMenuItem(guiTool, true));
                else {
                    final JMenuItem menuItem = new JMenuItem(guiTool.getAction());
                    final KeyStroke accelerator = guiTool.getAccelerator();
                    // A JMenuItem built from an action already takes that action's accelerator;
                    // setting only a non-null one keeps that value rather than clearing it.
                    if (accelerator != null)
                        menuItem.setAccelerator(accelerator);
                    add(menuItem);
                }
            }
        }

        // Added even when the tool list is empty, so the fixed items always sit below a separator.
        addSeparator();
        add(createImportExportMenuItem(charlesFrame));
        add(createProfilesMenuItem(charlesFrame));
        add(createPublishGistMenuItem(charlesFrame));
    }

    /**
     * Mnemonic g; the label is passed to the action, and the item takes its text from it.
     */
    private JMenuItem createPublishGistMenuItem(CharlesFrame charlesFrame) {
        final PublishGistSettingsAction action = new PublishGistSettingsAction(this, "Publish Gist Settings…", charlesFrame);
        final JMenuItem menuItem = new JMenuItem(action);
        menuItem.setMnemonic('g');
        return menuItem;
    }

    private JMenuItem createImportExportMenuItem(CharlesFrame charlesFrame) {
        final ImportExportSettingsAction action = new ImportExportSettingsAction(this, "Import/Export Settings…", charlesFrame);
        final JMenuItem menuItem = new JMenuItem(action);
        menuItem.setMnemonic('x');
        return menuItem;
    }
    
    /**
     * Mnemonic n; the label here uses three dots rather than the ellipsis character used by the
     * other two items.
     */
    private JMenuItem createProfilesMenuItem(CharlesFrame charlesFrame) {
        final ProfilesAction action = new ProfilesAction(this, "Profiles...", charlesFrame);
        final JMenuItem menuItem = new JMenuItem(action);
        menuItem.setMnemonic('n');
        return menuItem;
    }
}
