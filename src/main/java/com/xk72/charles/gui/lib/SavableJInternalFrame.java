package com.xk72.charles.gui.lib;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;

import com.xk72.util.Strings;

/**
 * A JInternalFrame equipped to handle the common scheme of
 *
 *  1. keeping track of whether or not anything has changed since the frame was
 *     last saved,
 *  2. prompting to save when it is closed.
 */
public abstract class SavableJInternalFrame extends JInternalFrame implements ContentFrame, ActionSwitchable {
  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.SavableJInternalFrame");
  /**
   * Shared by every frame and never reset or wrapped, so each new frame opens further down and to
   * the right; the third frame (count 2) opens at (20, 10).
   */
  private static int cascadeCount;
  private static int cascadeOffsetX = 10;
  private static int cascadeOffsetY = 5;

  private boolean dirty;
  private Action saveAction;
  private Action closeAction;
  private Action saveAsAction;
  private JFileChooser fileChooser;
  File file;

  /**
   * The four true flags make the frame resizable, closable, maximizable and iconifiable.
   */
  public SavableJInternalFrame(String s, File file) {
    super(s, true, true, true, true);
    setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
    // Closing goes through a vetoable "closed" change, so this listener can refuse it before
    // DISPOSE_ON_CLOSE disposes the frame.
    addVetoableChangeListener(new FrameCloseVetoListener(this));
    // Uses the count before incrementing it, so the first frame opens at (0, 0).
    setLocation(cascadeCount * cascadeOffsetX, cascadeCount * cascadeOffsetY);
    cascadeCount++;
    setFile(file);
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
   * @return <code>true</code> if the file was saved
   */
  protected boolean save(boolean savePrompt) {
    // The suggested name is the current file's name without its extension, or null when no file is
    // set yet.
    return FileChooserFactory.showSaveDialog(fileChooser(), getFile()!=null ? Strings.stripExtension(getFile().getName()) : null, new FrameFileSupport(this, savePrompt));
  }

  /**
   * Hook that accepts the chosen file unchanged by default.
   */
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
   * Created on first use and then reused, so the chooser keeps its current directory between
   * saves.
   */
  protected JFileChooser fileChooser() {
    if (fileChooser==null) {
      fileChooser = new JFileChooser();
    }
    return fileChooser;
  }

  protected abstract void saveToFile(File file);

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
    // Only stores the flag; no property change is fired.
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
}
