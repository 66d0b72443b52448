/*
 * Shows a resizable dialog that lists the configuration profiles held by the shared context in a
 * table with an "Active" checkbox column and a "Name" column. The table model is handed to a
 * ValueBinding, and through its RowTableModel methods it creates, deletes, restores and renames
 * profiles. Each change goes to the context first. reload() then fetches the profile list and
 * current profile again and fires row events so the view matches the context. Pressing Escape
 * anywhere in the dialog disposes it.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.RowTableModel;
import com.xk72.charles.gui.lib.ValueBinding;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class ProfilesDialog extends PackAwareJDialog {

  /**
   * Shared with the nested table model, which reaches the context through dialog.ctx for every
   * profile operation.
   */
  final CharlesContext ctx = CharlesContext.getInstance();

  public ProfilesDialog(Frame owner, String title) {
    super(owner, title);
    getContentPane().setLayout(FormUtils.createDialogLayout());

    JPanel panel = new JPanel(FormUtils.createPanelLayout());
    getContentPane().add(panel, "push, grow");

    ProfilesTableModel model = new ProfilesTableModel(this);
    ValueBinding<String> binding = new ValueBinding<>(model, new ProfilesTableConfigurer(this), new TableRowSorter<>(model));
    binding.setSelectionMode(1);
    binding.setDescription(
            "Profiles contain a complete copy of all your configuration settings.\n\n" +
            "The currently active profile is updated each time you change your current settings, when " +
            "you change your active profile all your settings are reverted to the state they were in when " +
            "you last used that profile.\n\n" +
            "Be aware that if you import a saved configuration it will overwrite the settings for your current profile.  " +
            "We recommend using import/export to backup or create a snapshot of your current configuration and " +
            "profiles to maintain multiple parallel workspaces.\n"
    );
    binding.addTo(panel);

    // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape close the
    // dialog whichever child currently holds focus.
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });

    setResizable(true);
    // Packing first gives the dialog its final size, so that setLocationRelativeTo can center it
    // correctly over the owner.
    pack();
    setLocationRelativeTo(getOwner());

    binding.activate();
  }

  /**
   * Disposes the dialog rather than hiding it, which releases its native window resources.
   */
  final void close() {
    this.dispose();
  }

  /**
   * Table model over the context's profile names. Its list and current name are snapshots that are
   * only replaced by reload().
   */
  static class ProfilesTableModel extends AbstractTableModel implements RowTableModel<String> {

    final ProfilesDialog dialog;

    /**
     * Stays null until the first reload. reload() treats null as zero previous rows.
     */
    private List<String> profiles = null;
    private String current = null;

    public ProfilesTableModel(ProfilesDialog pd) {
      super();
      this.dialog = pd;
      reload();
    }

    /**
     * Replaces the snapshot and fires events sized by the old and new row counts. For example,
     * going from 3 rows to 2 updates rows 0 to 1 and deletes row 2. Going from 2 rows to 4 updates
     * rows 0 to 1 and inserts rows 2 to 3.
     */
    private void reload() {
      // The old count must be read before the list is replaced, or the events would describe the
      // new list against itself.
      int rows = profiles == null ? 0 : profiles.size();
      profiles = dialog.ctx.getProfiles();
      current = dialog.ctx.getCurrentProfile();
      int newRows = profiles.size();
      if (newRows < rows) {
        fireTableRowsUpdated(0, newRows - 1);
        fireTableRowsDeleted(newRows, rows - 1);
      } else if (newRows > rows) {
        fireTableRowsUpdated(0, rows - 1);
        fireTableRowsInserted(rows, newRows - 1);
      } else {
        fireTableRowsUpdated(0, rows - 1);
      }
    }

    // table members

    public int getColumnCount() {
      return 2;
    }

    /**
     * Reporting Boolean for column 0 makes JTable render and edit the Active cell as a checkbox.
     */
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0)
        return Boolean.class;
      return String.class;
    }

    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "Active";
        case 1:
          return "Name";
      }
      return null;
    }

    public int getRowCount() {
      return profiles.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      String profile = profiles.get(rowIndex);
      switch (columnIndex) {
        case 0:
          // Exactly the rows whose name equals the current profile show as active. The comparison
          // is case-sensitive.
          return profile.equals(current);
        case 1:
          return profile;
      }
      return null;
    }

    /**
     * The Active column is always editable. The Name column is locked for a null entry and for the
     * profile literally named "default".
     */
    public boolean isCellEditable(int r, int c) {
      if (c == 1) {
        // don't allow rename of the default profile
        String name = profiles.get(r);
        if (name == null || "default".equals(name))
          return false;
      }
      return true;
    }

    /**
     * Unchecking a row (FALSE) does nothing, so the only way to switch profiles is to check
     * another one. Failures are reported through the context's error method and leave current
     * unchanged.
     */
    public void setValueAt(Object value, int r, int c) {
      String name = profiles.get(r);

      if (c == 0) { // activating a profile restores its settings
        if (Boolean.TRUE.equals(value)) {
          try {
            dialog.ctx.restoreProfile(name);
            // current is updated only after restoreProfile returns without throwing.
            current = name;
          } catch (Exception ex) {
            dialog.ctx.error("Error", "Error restoring profile " + name, ex);
          }
        }
      } else if (c == 1) { // editing the name renames the profile
        // A null value becomes the text "null" here rather than failing.
        String newName = String.valueOf(value);

        // Committing an unchanged name skips the rename call entirely.
        if (!newName.equals(name)) {
          try {
            dialog.ctx.renameProfile(name, newName);
            // swap out the old profile name for the new profile name and update our active profile
            profiles.set(r, newName);
            current = dialog.ctx.getCurrentProfile();
          } catch (Exception ex) {
            dialog.ctx.error("Error", "Error renaming profile.", ex);
          }

        }
      }
      // Always runs, even after a failure, so the table is rebuilt from whatever state the context
      // actually holds.
      reload();
    }

    // row table model members

    @Override
    public String newRow() {
      String name = "Untitled";
      // if we have Untitled profiles already, increase the counter to the next Untitled #
      int c = 0;
      // Tries "Untitled", then "Untitled 0", "Untitled 1" and so on, asking the context for the
      // current list on every pass. If "Untitled" and "Untitled 0" exist, the result is "Untitled
      // 1".
      while (dialog.ctx.getProfiles().contains(name)) {
        name = "Untitled " + c++;
      }
      return name;
    }

    @Override
    public int addRow(String row) {
      // when we add a row we immediately create a new profile
      try {
        dialog.ctx.createProfile(row);
      } catch (Exception e) {
        dialog.ctx.error("Error", "Error creating profile " + row, e);
      }
      reload();
      return profiles.indexOf(row);
    }

    @Override
    public boolean isRemovable(int row) {
      String name = profiles.get(row);
      return (name != null && !name.equals("default") && !name.equals(current));
    }

    @Override
    public void removeRows(int[] firstPass, int[] secondPass) {
      String msg1 = "Are you sure you want to delete all selected profiles? This action cannot be undone.";
      String msg2 = msg1 +
                    " " +
                    "Note that the default profile and the currently active profile cannot be deleted.";
      String message = firstPass.length == secondPass.length ? msg1 : msg2;

      // 0 is JOptionPane's OK_OPTION, so deletion proceeds only when the user confirms.
      if (0 == ExtendedJOptionPane.showConfirm(dialog, message, "Delete Profiles", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        for (int r : secondPass) {
          // The list is not refetched until after the loop, so each index resolves against the
          // snapshot from the last reload. Each failure is reported on its own and the loop
          // continues with the rest.
          String name = profiles.get(r);
          try {
            dialog.ctx.deleteProfile(name);
          } catch (Exception ex) {
            dialog.ctx.error("Error", "Error deleting profile " + name, ex);
          }
        }
        reload();
      }
    }

    /**
     * These bulk accessors and the row move all throw. Profiles change only through the context,
     * via the methods above.
     */
    @Override
    public String getRowAt(int row) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setRowAt(int row, String value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int[] moveRows(int[] rows, int direction) {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getRows() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setRows(List<String> rows) {
      throw new UnsupportedOperationException();
    }
  }
}
