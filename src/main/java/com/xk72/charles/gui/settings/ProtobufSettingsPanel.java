/*
 * Provides two protobuf settings pages. RegistryPanel lists the descriptor files loaded into the
 * shared DescriptorRegistry and lets the user add a descriptor file or remove entries.
 * CachingPanel controls whether resolved descriptors are cached and for how long, and shows the
 * message registry's HTTP cache statistics and cached URIs along with a Clear Cache button.
 * Registry edits are applied to the registry as they happen, so RegistryPanel.save stores nothing.
 * CachingPanel keeps its edits in widgets until preSave validates the TTL and save writes it to
 * the configuration.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.RowEditor;
import com.xk72.charles.gui.lib.RowTableModel;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.LoadedDescriptor;
import com.xk72.util.HttpCache;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel {

  /**
   * Each panel is created once per instance. getPanels and getRegistryPanels return fresh arrays
   * that hold the same panel objects.
   */
  private final RegistryPanel registryPanel = new RegistryPanel();
  private final CachingPanel cachingPanel = new CachingPanel();

  public SettingsPanel[] getPanels() {
    return new SettingsPanel[]{registryPanel, cachingPanel};
  }

  public SettingsPanel[] getRegistryPanels() {
    return new SettingsPanel[]{registryPanel};
  }

  /**
   * One-column table over the URIs currently held by the descriptor cache.
   */
  static class CacheLocationsTableModel extends AbstractTableModel {

    private final HttpCache<FileDescriptorSet, DescriptorValidationException> cache;
    private List<URI> cached;

    CacheLocationsTableModel(HttpCache<FileDescriptorSet, DescriptorValidationException> cache) {
      this.cache = cache;
      refresh();
    }

    public void refresh() {
      // Takes a snapshot. The table does not follow later cache changes until refresh is called
      // again.
      cached = cache.getCachedURIs();
      fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Any RuntimeException while reading a row, such as an index past the end of the snapshot,
      // produces an empty cell instead of propagating into the table.
      try {
        URI u = cached.get(rowIndex);
        switch (columnIndex) {
          case 0:
            return u.toString();
          default:
            return null;
        }
      } catch (RuntimeException e) {
        return null;
      }
    }

    @Override
    public int getRowCount() {
      return cached.size();
    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public String getColumnName(int column) {
      return "Currently Cached Resources";
    }
  }

  public static class CachingPanel extends SettingsPanel {

    private final JCheckBox bCacheProtobufDescriptors = new JCheckBox("Cache resolved protobuf descriptors");
    private final JTextField fCacheTTL = new JTextField(7);

    public CachingPanel() {
      super("Cache");

      final ProtobufConfiguration config = ctx.getConfiguration().getProtobufConfiguration();
      bCacheProtobufDescriptors.setSelected(config.isCacheDescriptors());
      // The configuration stores the TTL in milliseconds and the field shows whole seconds. 300000
      // is shown as "300", and integer division drops any remainder, so 1500 is shown as "1".
      fCacheTTL.setText(String.valueOf(config.getHeuristicTTL() / 1000L));

      JPanel panel = new JPanel(FormUtils.createFormLayout());
      panel.add(bCacheProtobufDescriptors, "span, left, gaptop u");

      panel.add(new EnableAwareJLabel("Cache TTL (seconds):", fCacheTTL));
      panel.add(fCacheTTL);
      // The TTL field is editable only while caching is checked.
      linkEnabled(bCacheProtobufDescriptors, fCacheTTL);

      // The statistics below are read once here. After that, only the Clear Cache button refreshes
      // them.
      final HttpCache<FileDescriptorSet, DescriptorValidationException> cache = AbstractProtocolBuffersViewer.getMessageRegistry().getCache();
      final EnableAwareJLabel l1 = new EnableAwareJLabel(cache.getSize() + "", fCacheTTL);
      final EnableAwareJLabel l2 = new EnableAwareJLabel(cache.getHits() + "", fCacheTTL);
      final EnableAwareJLabel l3 = new EnableAwareJLabel(cache.getMisses() + "", fCacheTTL);
      final EnableAwareJLabel l4 = new EnableAwareJLabel(cache.getNotModifieds() + "", fCacheTTL);

      panel.add(new EnableAwareJLabel("Cache size:", fCacheTTL));
      panel.add(l1);
      panel.add(new EnableAwareJLabel("Hits:", fCacheTTL));
      panel.add(l2);
      panel.add(new EnableAwareJLabel("Misses:", fCacheTTL));
      panel.add(l3);
      panel.add(new EnableAwareJLabel("304s:", fCacheTTL));
      panel.add(l4);

      final CacheLocationsTableModel tableModel = new CacheLocationsTableModel(cache);
      final JTable j = new JTable(tableModel);
      j.setRowSorter(new TableRowSorter<>(tableModel));
      // The first toggle on an unsorted column sorts it ascending, so the URIs start out in
      // alphabetical order.
      j.getRowSorter().toggleSortOrder(0);
      TableUtils.configureTable(j);

      panel.add(new JScrollPane(j), "span, grow, pushx, height 200px");

      final JButton button = new JButton("Clear Cache");
      button.addActionListener(new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // After clearing, every statistic label and the URI table are re-read, because nothing
          // else updates them while the panel is open.
          cache.clear();
          l1.setText(cache.getSize() + "");
          l2.setText(cache.getHits() + "");
          l3.setText(cache.getMisses() + "");
          l4.setText(cache.getNotModifieds() + "");
          tableModel.refresh();
        }
      });
      panel.add(button, "span, left, wmin button, gaptop r");

      add(panel);
    }

    /**
     * The component starts enabled only if this panel is enabled and the checkbox is selected.
     * Later checkbox changes are passed to a CachingPanelEnabler registered on the checkbox.
     */
    private void linkEnabled(JCheckBox checkbox, Component slaveComponent) {
      slaveComponent.setEnabled(isEnabled() && checkbox.isSelected());
      checkbox.addChangeListener(new CachingPanelEnabler(this, slaveComponent, checkbox));
    }

    @Override
    public boolean preSave() throws SettingsException {
      String prefName;

      prefName = "Heuristic Cache TTL";
      // A negative TTL is rejected with a SettingsException that names the preference. The
      // superclass check then decides the final result.
      if (prefToInt(prefName, fCacheTTL.getText()) < 0)
        throw new SettingsException(prefName, "Please enter a non-negative number.");

      return super.preSave();
    }

    @Override
    public boolean save() {
      final ProtobufConfiguration config = ctx.getConfiguration().getProtobufConfiguration();
      // Converts seconds back to milliseconds, so "300" becomes 300000. Multiplying by 1000L does
      // the arithmetic in long, so large second counts do not overflow int.
      config.setHeuristicTTL(prefToIntSafe(fCacheTTL.getText()) * 1000L);
      config.setCacheDescriptors(bCacheProtobufDescriptors.isSelected());
      return true;
    }
  }

  public static class RegistryPanel extends SettingsPanel {
    public RegistryPanel() {
      super("Registry");
      setHelp(ctx.getBundle().getString("settings.protobuf.help"));

      RegistryTableModel model = new RegistryTableModel(this);

      ValueBinding<File> registryTable = new ValueBinding<>(model, new NoOpTableConfigurator(this), new TableRowSorter<>(model));
      registryTable.setDescription(ctx.getBundle().getString("settings.protobuf.blurb"));
      // The cast fixes the type of the null argument, so it binds to the RowEditor parameter.
      registryTable.setRowEditor((RowEditor) null);
      registryTable.addTo(this);
    }

    @Override
    public boolean save() {
      return true;
    }

    /**
     * Lists the registry's message types, optionally filtered. setFilter only stores the text:
     * refresh must be called afterwards for the rows to change.
     */
    class MessagesTableModel extends AbstractTableModel {
      private DescriptorRegistry registry = AbstractProtocolBuffersViewer.getRegistry();
      private final List<Descriptors.Descriptor> messages = new ArrayList<>();
      private String filter = null;
      final RegistryPanel panel;

      public MessagesTableModel(RegistryPanel registryPanel) {
        this.panel = registryPanel;
        refresh();
      }

      public void setFilter(String filter) {
        this.filter = filter;
      }

      public void refresh() {
        messages.clear();
        // A null or empty filter shows every message type. Otherwise the match is a case-sensitive
        // substring test on the full name, so "Bar" matches both "pkg.Bar" and "pkg.FooBar".
        if (filter == null || filter.isEmpty()) {
          messages.addAll(registry.getContents().getMessageTypes());
        } else {
          for (Descriptors.Descriptor d : registry.getContents().getMessageTypes())
            if (d.getFullName().contains(filter))
              messages.add(d);
        }
        fireTableDataChanged();
      }

      @Override
      public int getRowCount() {
        return messages.size();
      }

      @Override
      public int getColumnCount() {
        return 1;
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
        return String.class;
      }

      @Override
      public String getColumnName(int column) {
        return "Messages";
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        // Any failed lookup gives an empty cell rather than an exception.
        try {
          Descriptors.Descriptor d = messages.get(rowIndex);
          switch (columnIndex) {
            case 0:
              return d.getFullName();
            default:
              return null;
          }
        } catch (RuntimeException e) {
          return null;
        }
      }
    }

    /**
     * Read-only table over the registry's loaded descriptors. Rows are added by picking a file and
     * removed through the registry.
     */
    static class RegistryTableModel extends AbstractTableModel implements RowTableModel<File> {

      private DescriptorRegistry registry = AbstractProtocolBuffersViewer.getRegistry();
      private LoadedDescriptor[] descriptors;
      final RegistryPanel panel;

      public RegistryTableModel(RegistryPanel registryPanel) {
        this.panel = registryPanel;
        reload();
      }

      /**
       * Uses the same row-count diffing as the profiles table. Going from 4 descriptors to 5
       * updates rows 0 to 3 and inserts row 4.
       */
      private void reload() {
        int rows = descriptors == null ? 0 : descriptors.length;
        descriptors = registry.getContents().getDescriptors();
        int newRows = descriptors.length;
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

      // table model members

      @Override
      public int getColumnCount() {
        return 1;
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
        return String.class;
      }

      @Override
      public String getColumnName(int column) {
        switch (column) {
          case 0:
            return "Descriptor";
        }
        return null;
      }

      @Override
      public int getRowCount() {
        return descriptors.length;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        LoadedDescriptor d = descriptors[rowIndex];
        switch (columnIndex) {
          case 0:
            return d.name;
        }
        return null;
      }

      @Override
      public boolean isCellEditable(int r, int c) {
        // Descriptors can only be added or removed, never edited in place.
        return false;
      }

      // row table model members

      @Override
      public File newRow() {
        // The chooser preselects the "desc" filter but still offers all files. Cancelling returns
        // null, which addRow turns into -1.
        JFileChooser fc = FileChooserFactory.createFileChooser();
        fc.setAcceptAllFileFilterUsed(true);
        CompositeFileFilter fileFilter = new CompositeFileFilter("desc");
        fc.addChoosableFileFilter(fileFilter);
        fc.setFileFilter(fileFilter);
        int i = fc.showOpenDialog(panel);
        if (i == JFileChooser.APPROVE_OPTION)
          return fc.getSelectedFile();
        return null;
      }

      @Override
      public int addRow(File row) {
        if (row == null)
          return -1;
        try {
          // add the descriptor to the registry
          try (InputStream in = new FileInputStream(row)) {
            registry.addDescriptor(row.getName(), in);
          }
          // find the new row and return it
          reload();
          // Looks up the new row by file name and returns the first match. If nothing matches, the
          // method falls through to -1.
          for (int i = 0; i < descriptors.length; i++)
            if (row.getName().equals(descriptors[i].name))
              return i;
        } catch (Exception e) {
          // Any failure, whether reading the file or registering it, is reported to the user, and
          // the method returns -1.
          panel.ctx.error("Error", "Error adding descriptor " + row.getName() +
                                   ".  The most likely reason for this error is that the uploaded " +
                                   "file is not a valid descriptor or is missing required dependencies.  You can " +
                                   "upload any required descriptors first and then retry.", e);
        }
        return -1;
      }

      @Override
      public boolean isRemovable(int row) {
        // Rows 0 and 1 can never be removed. Every later row can.
        return row > 1;
      }

      @Override
      public void removeRows(int[] firstPass, int[] secondPass) {
        // Each removal is attempted separately, so one failing descriptor does not stop the
        // others. reload runs once after all of them.
        for (int r : secondPass) {
          LoadedDescriptor d = descriptors[r];
          try {
            registry.removeDescriptor(d);
          } catch (Exception ex) {
            panel.ctx.error("Error", "Error deleting descriptor " + d.name +
                                     ".  The most likely reason for this error is that the descriptor you " +
                                     "attempted to delete contains definitions required by one of the remaining " +
                                     "descriptors.", ex);
          }
        }
        reload();
      }

      @Override
      public File getRowAt(int row) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setRowAt(int row, File value) {
        throw new UnsupportedOperationException();
      }

      @Override
      public int[] moveRows(int[] rows, int direction) {
        throw new UnsupportedOperationException();
      }

      @Override
      public List<File> getRows() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setRows(List<File> rows) {
        throw new UnsupportedOperationException();
      }
    }
  }
}
