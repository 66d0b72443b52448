/*
 * Builds and shows dialogs for form components. The OK/Cancel variants wrap a form with
 * MigLayout-tagged buttons, where OK is the default button and Escape closes the dialog. The
 * showDialogAt variants close on Escape or Enter. All of them go through createDialog, which packs
 * the dialog, centres it on a point or on the owner, walks up parent components until that centre
 * lies inside the screen minus a 50-pixel margin, and sets dispose-on-close with the packed size
 * as the minimum.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class DialogUtils {
    /**
     * Overloads fill in null for the focus component and the extra buttons, then delegate to the
     * full version.
     */
    public static JDialog showOkCancelDialog(String title, Component formComponent, ActionListener handler, Component owner) {
        return showOkCancelDialog(title, formComponent, null, handler, owner);
    }

    public static JDialog showOkCancelDialog(String title, Component formComponent, Component defaultFocusComp,
                                             ActionListener handler, Component owner) {
        return showOkCancelDialog(title, formComponent, defaultFocusComp, handler, null, owner);
    }

    public static JDialog showOkCancelDialog(String title, Component formComponent, Component defaultFocusComp,
                                             ActionListener handler, JButton[] extraButtons, Component owner) {
        JPanel panel = new JPanel();
        panel.setLayout(FormUtils.createDialogLayout());

        JPanel mainPanel = new JPanel(FormUtils.createContentLayout());
        mainPanel.add(formComponent, "push");
        panel.add(mainPanel, "push, grow");

        // MigLayout tags let the layout place the left, cancel and ok buttons in the platform's
        // usual button order.
        JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));

        if (extraButtons != null) {
            for (JButton button : extraButtons) {
                buttonPanel.add(button, "tag left");
            }
        }

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setRequestFocusEnabled(true);
        // The split keeps Cancel and OK together in one cell.
        buttonPanel.add(cancelButton, "tag cancel,split");

        JButton okButton = new JButton("OK");
        okButton.setRequestFocusEnabled(true);
        buttonPanel.add(okButton, "tag ok");

        panel.add(buttonPanel);

        // A null location makes createDialog centre the dialog on the owner.
        JDialog dialog = createDialog(title, panel, owner, null);

        // Pressing Enter activates OK, unless the focused component handles Enter itself.
        dialog.getRootPane().setDefaultButton(okButton);

        cancelButton.addActionListener(new CancelButtonListener(dialog));
        okButton.addActionListener(new OkButtonListener(handler, dialog));

        bindEscapeKey(dialog);

        if (defaultFocusComp != null) {
            defaultFocusComp.requestFocusInWindow();
        }

        dialog.setVisible(true);

        return dialog;
    }

    public static PackAwareJDialog showDialogAt(Component component, Component owner, Point location) {
        return showDialogAt(null, component, owner, location);
    }

    public static PackAwareJDialog showDialogAt(String title, Component component, Component owner, Point location) {
        PackAwareJDialog dialog = createDialog(title, component, owner, location);
        bindEscapeAndEnterKeys(dialog);
        dialog.setVisible(true);
        return dialog;
    }

    private static PackAwareJDialog createDialog(String title, Component component, Component owner, Point location) {
        // With no owner, the application's main frame is used as the parent window.
        Window window = owner != null ? SwingUtilities.getWindowAncestor(owner) : CharlesFrame.getMainFrame();

        Frame frame = null;
        // Only a Frame can be the parent, so an owner inside a non-Frame window gives a parentless
        // dialog.
        if ((window != null) && (window instanceof Frame)) {
            frame = (Frame) window;
        }

        PackAwareJDialog dialog = new PackAwareJDialog(frame, title, true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(component, BorderLayout.CENTER);

        // The dialog is packed first because the centring below needs its final width and height.
        dialog.pack();

        Point point = location;
        if ((point == null) && (owner != null)) {
            // The centre of the owner, in the owner's own coordinates.
            point = new Point(owner.getWidth() / 2, owner.getHeight() / 2);
        }

        if (point != null) {
            Point calcLocation = new Point(point);
            if (owner != null) {
                SwingUtilities.convertPointToScreen(calcLocation, owner);
            }

            // Shifts the point by half the dialog's size so that the dialog is centred on it. For
            // example, a point at (400,300) and a 200x100 dialog give a top-left corner of
            // (300,250).
            calcLocation.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));

            Rectangle screenBounds = CharlesFrame.getScreenBounds();

            // walk up the parents until the centred dialog lies within the screen bounds
            Component checkComponent = owner != null ? owner.getParent() : null;
            // Only the top-left corner is tested. If it falls outside the inset screen, the dialog
            // is re-centred on the next ancestor up, until one fits or the ancestors run out.
            while (((checkComponent != null) && !insetRectangle(screenBounds, 50, 50, 50, 50).contains(calcLocation))) {
                point = new Point(checkComponent.getWidth() / 2, checkComponent.getHeight() / 2);
                SwingUtilities.convertPointToScreen(point, checkComponent);
                point.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));

                calcLocation = point;
                checkComponent = checkComponent.getParent();
            }

            // If no candidate fits, no location is set and the dialog keeps its default position.
            if (insetRectangle(screenBounds, 50, 50, 50, 50).contains(calcLocation)) {
                dialog.setLocation(calcLocation);
            }
        }

        // Runs after pack, so the minimum size becomes the packed size.
        disposeOnClose(dialog);

        return dialog;
    }

    /**
     * For example, screen bounds (0,0,1920,1080) inset by 50 on each side give (50,50,1820,980).
     */
    private static Rectangle insetRectangle(Rectangle rect, int top, int right, int bottom, int left) {
        return new Rectangle(rect.x + left, rect.y + top,
                rect.width - left - right,
                rect.height - top - bottom);
    }


    public static void disposeOnClose(JDialog dialog) {
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        fixMinimumSize(dialog);
    }

    public static void fixMinimumSize(JDialog dialog) {
        // Uses the current size, so it must be called after the dialog is packed or sized.
        dialog.setMinimumSize(dialog.getSize());
    }

    public static void bindDisposeKeys(KeyStroke[] keys, final JDialog dialog) {
        for (KeyStroke key : keys) {
            // Every key maps to one shared "dispose" action name. Binding to
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work from any focused child.
            dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "dispose");
        }

        dialog.getRootPane().getActionMap().put("dispose",
                new DisposeDialogAction(dialog));
    }

    public static void bindEscapeKey(JDialog dialog) {
        bindDisposeKeys(new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
        }, dialog);
    }

    /**
     * Enter also closes the dialog, which suits dialogs built by showDialogAt that have no OK
     * button.
     */
    public static void bindEscapeAndEnterKeys(JDialog dialog) {
        bindDisposeKeys(new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
        }, dialog);
    }
}
