/*
 * A read-only, monospaced text panel that appends timestamped lines to its text area. Its mouse
 * listener, LogPopupListener, gets the startup configuration that the logging-level actions
 * change. attachToStdOutAndErr tees System.out and System.err into the pane through
 * LogOutputStream, while still writing to the original streams. switchActions installs a "clear"
 * action that empties the pane.
 */
package com.xk72.charles.gui.frames;

import com.renleto.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.lib.ActionContainer;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import org.apache.commons.io.output.TeeOutputStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogFrame extends SavableJPanel
{
  public static final Level FINE_LEVEL = Level.FINE;

  /**
   * SimpleDateFormat is not thread-safe. It is used only inside println's synchronized block, so
   * calls from several threads never format at the same time.
   */
  final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  final JTextArea logPane;

  public LogFrame(String panelName)
  {
    super(panelName);
    StartupConfiguration configuration = CharlesContext.getInstance().getConfiguration().getStartupConfiguration();

    logPane = new JTextArea();
    logPane.setEditable(false);
    UIUtils.configureTextComponent(logPane);
    Font font = UIUtils.getMonospacedFont();
    logPane.setFont(font);
    logPane.addMouseListener(new LogPopupListener(this, configuration));

    JScrollPane sp = new JScrollPane(logPane);
    UIUtils.removeScrollBorder(sp);
    add(sp, BorderLayout.CENTER);

    // The close action has an empty body, so closing runs no cleanup of its own.
    setCloseAction(new AbstractAction("Close " + panelName)
    {
      public void actionPerformed(ActionEvent aevent)
      {
      }
    });
  }

  public Component getInitialFocusComponent()
  {
    return logPane;
  }

  public void println(String s)
  {
    synchronized(logPane)
    {
      // Each entry reads as yyyy/MM/dd HH:mm:ss, then a tab, the message and a newline.
      logPane.append(sdf.format(new Date()) + "\t" + s + "\n");
    }
  }

  public void attachToStdOutAndErr()
  {
    // Each call wraps whatever streams are current. A second call would therefore copy every line
    // into the pane twice.
    System.setOut(new PrintStream(new TeeOutputStream(System.out, new LogOutputStream(this))));
    System.setErr(new PrintStream(new TeeOutputStream(System.err, new LogOutputStream(this))));
  }

  protected void saveToFile(File file)
  {
  }

  public void switchActions(ActionContainer actionContainer)
  {
    super.switchActions(actionContainer);
    // Clearing empties only the text area and leaves the teed streams attached.
    actionContainer.getActionHolder("clear").setAction(new AbstractAction("Clear " + getTitle())
    {
      public void actionPerformed(ActionEvent aevent)
      {
        logPane.setText("");
      }
    });
  }
}
