/*
 * Builds the File menu for the main frame. It wraps Action objects held elsewhere in menu items:
 * some on the frame, some on the frame's action switchboard, and some on the GUI file manager
 * taken from the shared context. Each item then gets a mnemonic, and most get a keyboard
 * accelerator built on the toolkit's platform menu-shortcut modifier. Separators split the items
 * into groups, and a Quit group is added last only when the macOS integration reports itself
 * unavailable.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.renleto.CharlesGUIFileManager;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSManager;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class FileMenu extends JMenu {
  
  public FileMenu(String name, final CharlesFrame frame) {
    super(name);
    
    // JMenu.add(Action) creates an item configured from the action, so its label and enabled state
    // follow that action; the returned item is kept only to set its mnemonic and accelerator.
    JMenuItem newSessionItem = add(frame.newSessionAction);
    newSessionItem.setMnemonic('n');
    newSessionItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

    // The cast requires the context's file manager to be the GUI variant; any other implementation
    // throws ClassCastException while the menu is being built.
    CharlesGUIFileManager fileManager = (CharlesGUIFileManager)CharlesContext.getInstance().getFileManager();
    JMenuItem openItem = add(fileManager.openAction);
    openItem.setMnemonic('o');
    openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    addSeparator();
    
    JMenuItem clearItem = add(frame.getActionSwitchboard().clearAction);
    clearItem.setMnemonic('c');
    // Clear pairs the shortcut modifier with Backspace rather than a letter key.
    clearItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

    JMenuItem closeItem = add(frame.getActionSwitchboard().closeAction);
    closeItem.setMnemonic('l');
    closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    
    addSeparator();

    JMenuItem saveItem = add(frame.getActionSwitchboard().saveAction);
    saveItem.setMnemonic('s');
    saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

    JMenuItem saveAsItem = add(frame.getActionSwitchboard().saveAsAction);
    saveAsItem.setMnemonic('a');
    // Adding Shift to the shortcut modifier keeps Save As on the S key without clashing with
    // Save's plain shortcut-S.
    saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_MASK));

    addSeparator();
    
    // Import and Export get mnemonics but no accelerators.
    JMenuItem importItem = add(fileManager.importAction); 
    importItem.setMnemonic('i');
    
    JMenuItem exportItem = add(frame.getActionSwitchboard().exportAction);
    exportItem.setMnemonic('x');

    // With macOS integration available, no Quit item is added here; otherwise Quit ends the menu
    // after its own separator.
    if (!MacOSManager.isMacOSAvailable()) {
      addSeparator();
      JMenuItem quitItem = add(frame.quitAction);
      quitItem.setMnemonic('q');
      quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    }
  }
  
}
