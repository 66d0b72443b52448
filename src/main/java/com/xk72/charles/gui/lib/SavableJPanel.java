package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import com.xk72.util.Strings;

/**
 * A JPanel equipped to handle the common scheme of
 * <p/>
 * 1. keeping track of whether or not anything has changed since the frame was
 * last saved,
 * 2. prompting to save when it is closed.
 */
public abstract class SavableJPanel extends JPanel implements ContentFrame, ActionSwitchable {
  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.SavableJPanel");

  private boolean dirty;
  private Action saveAction;
  private Action closeAction;
  private Action saveAsAction;
  private JFileChooser fileChooser;
  File file;
  private String title;
  private boolean closed;
  private boolean selected;

  /**
   * A JPanel has no close machinery of its own; closing is modelled by setClosed firing a vetoable
   * "closed" change that this listener can refuse.
   */
  public SavableJPanel() {
    setLayout(new BorderLayout());
    addVetoableChangeListener(new PanelCloseVetoListener(this));
  }

  /**
   * Goes through setTitle so listeners receive a "title" change.
   */
  public SavableJPanel(String title) {
    this();
    setTitle(title);
  }

  /**
   * Only non-null actions replace the container's entries; a null leaves whatever the container
   * already held.
   */
  public void switchActions(ActionContainer actionContainer) {
    Action a = getSaveAction();
    if (a != null) {
      actionContainer.getActionHolder("save").setAction(a);
    }
    a = getSaveAsAction();
    if (a != null) {
      actionContainer.getActionHolder("saveas").setAction(a);
    }
    a = getCloseAction();
    if (a != null) {
      actionContainer.getActionHolder("close").setAction(a);
    }
  }

  /**
   * Present a dialog box for a user to select a location to save to. The default
   * implementation shows a file save dialog.
   *
   * @return <code>true</code> if the file was saved
   */
  protected boolean save(boolean savePrompt) {
    // The suggested name is the current file's name without its extension, or null when no file is
    // set yet.
    return FileChooserFactory.showSaveDialog(fileChooser(), getFile() != null ? Strings.stripExtension(getFile().getName()) : null,
        new PanelFileSupport(this, savePrompt));
  }

  protected File approveFile(File file) {
    return file;
  }

  /**
   * Checked when the frame is asked to close. Return true to allow the close.
   */
  protected boolean close() {
    return true;
  }

  /**
   * Called when the frame is asked to close to see whether we should save
   */
  protected boolean isPromptToSave() {
    return true;
  }

  /**
   * A subclass that returns true here should also override setPromptToSave, whose default throws.
   */
  protected boolean showDontShowPrompt() {
    return false;
  }

  protected void setPromptToSave(boolean show) {
    throw new UnsupportedOperationException();
  }

  protected JFileChooser fileChooser() {
    if (fileChooser == null) {
      fileChooser = new JFileChooser();
    }
    return fileChooser;
  }

  /**
   * Unlike the frame version, saving may fail with an IOException.
   */
  protected abstract void saveToFile(File file) throws IOException;

  /**
   * @return true if the state needs saving.
   */
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Should be called by the implementing class when changes are made.
   */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /*
  * Getters and setters
  */

  public Action getSaveAction() {
    return saveAction;
  }

  public void setSaveAction(Action saveAction) {
    this.saveAction = saveAction;
  }

  public Action getCloseAction() {
    return closeAction;
  }

  public void setCloseAction(Action closeAction) {
    this.closeAction = closeAction;
  }

  /**
   * @return Returns the file.
   */
  public File getFile() {
    return file;
  }

  /**
   * @param file The file to set
   */
  public void setFile(File file) {
    this.file = file;
  }

  public Action getSaveAsAction() {
    return saveAsAction;
  }

  public void setSaveAsAction(Action saveAsAction) {
    this.saveAsAction = saveAsAction;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    String oldValue = this.title;
    this.title = title;
    // Component suppresses the event when the old and new titles are equal.
    firePropertyChange("title", oldValue, title);
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * The veto is fired before the field changes, so a PropertyVetoException leaves closed untouched
   * and sends no property change.
   */
  public void setClosed(boolean closed) throws PropertyVetoException {
    boolean oldValue = this.closed;
    fireVetoableChange("closed", oldValue ? Boolean.TRUE : Boolean.FALSE, closed ? Boolean.TRUE : Boolean.FALSE);
    this.closed = closed;
    firePropertyChange("closed", oldValue, closed);
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Same order as setClosed: a veto leaves selected unchanged and fires nothing.
   */
  public void setSelected(boolean selected) throws PropertyVetoException {
    boolean oldValue = this.selected;
    fireVetoableChange("selected", oldValue ? Boolean.TRUE : Boolean.FALSE, selected ? Boolean.TRUE : Boolean.FALSE);
    this.selected = selected;
    firePropertyChange("selected", oldValue, selected);
  }

  public Component getComponent() {
    return this;
  }
}
