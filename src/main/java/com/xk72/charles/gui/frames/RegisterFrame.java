/*
 * A modal dialog that asks for a registered name and a license key, laid out by MigLayout in a
 * label column and a growing field column. Cancel and Register share the last row. The button
 * logic lives in RegisterCancelListener and RegisterSubmitListener, which receive the dialog, and
 * the two text fields are package-visible. Enter presses Register as the default button, and
 * Escape clicks Cancel.
 */
package com.xk72.charles.gui.frames;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class RegisterFrame extends JDialog
{
  final JTextField tName;
  final JTextField tSerial;
  private final JButton bRegister;
  private final JButton bCancel;

  public RegisterFrame(Frame owner)
  {
    super(owner, true);
    setTitle("Register Charles");

    tName = new JTextField(20);
    tSerial = new JTextField(20);

    bRegister = new JButton("Register");
    bCancel = new JButton("Cancel");

    Container contentPane = getContentPane();
    contentPane.setLayout(new MigLayout("wrap,fill", "[label][fill,grow]"));
    contentPane.add(new JLabel("Registered Name:"));
    contentPane.add(tName);
    contentPane.add(new JLabel("License Key:"));
    contentPane.add(tSerial);
    // MigLayout's cancel and ok tags let it order the two buttons by the platform's button
    // convention.
    contentPane.add(bCancel, "tag cancel,split 2,span,center");
    contentPane.add(bRegister, "tag ok");

    bCancel.addActionListener(new RegisterCancelListener(this));
    bRegister.addActionListener(new RegisterSubmitListener(this));

    pack();

    // Places the dialog 20 pixels right of and below the owner's corner. With no owner it keeps
    // the default location.
    if (owner != null)
    {
      Point location = new Point(owner.getLocation());
      location.translate(20, 20);
      setLocation(location);
    }

    getRootPane().setDefaultButton(bRegister);
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        // doClick makes Escape run the same listeners as pressing Cancel.
        bCancel.doClick();
      }
    });
  }

  /**
   * Shows the dialog on its own with no owner frame.
   */
  public static void main(String[] args)
  {
    new RegisterFrame(null).setVisible(true);
  }
}
