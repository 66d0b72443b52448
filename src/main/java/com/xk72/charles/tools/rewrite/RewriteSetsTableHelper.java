/*
 * Adds Import and Export buttons to the sets table's button panel. Export starts disabled and is
 * turned on by ExportButtonSelectionListener when a row is selected. EnabledChangeListener
 * switches both buttons when the table's enabled property changes. Export saves the open set
 * editor, asks for a file and writes the selected sets there.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.RowTableModel;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

class RewriteSetsTableHelper extends ValueBinding<RewriteSet> {
  final RewriteTool$MySettingsPanel settingsPanel;
  final RewriteTool tool;
  
  RewriteSetsTableHelper(RewriteTool$MySettingsPanel settingsPanel, RowTableModel<RewriteSet> model, RewriteTool tool) {
    super(model);
    this.settingsPanel = settingsPanel;
    this.tool = tool;
  }
  
  @Override
  public JPanel createButtonPanel() {
    JPanel panel = super.createButtonPanel();
    
    JButton importButton = new JButton("Import");
    final JButton exportButton = new JButton("Export");
    
    importButton.addActionListener(new ImportRewriteSetsListener(this));
    exportButton.addActionListener(new AbstractAction() {
      private static final long serialVersionUID = 1L;
      public void actionPerformed(ActionEvent e) {
        try {
          // Saves the right-hand editor first so that edits to the shown set are in the set before
          // it is written; a failure is only logged and the export goes on.
          settingsPanel.saveRightPanel();
        }
        catch (SettingsException ex) {
          RewriteTool.logger.log(Level.WARNING, ex.toString(), ex);
        }
        
        int[] selectedRows = getTable().getSelectedRows();
        
        // With no selected row nothing happens, and the file chooser is not shown.
        if(selectedRows.length > 0) {
          
          JFileChooser fileChooser = settingsPanel.tool.createFileChooser();
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          if(fileChooser.showSaveDialog(settingsPanel) == JFileChooser.APPROVE_OPTION) {
            
            RewriteSet[] sets = new RewriteSet[selectedRows.length];
            
            for(int i=0; i<selectedRows.length; i++) {
              sets[i] = getTableModel().getRowAt(selectedRows[i]);
            }

            File file = fileChooser.getSelectedFile();
            // The chooser's xml filter does not add an extension, so one is appended here; for
            // example, "rules" becomes "rules.xml" in the same folder.
            if(!file.getName().endsWith(".xml")) {
              file = new File(file.getParentFile(), file.getName()+".xml");
            }
            settingsPanel.tool.writeSets(sets, file);
          }
        }
      }
    });
    
    // Import follows the table's enabled state at the time the panel is built; later changes come
    // from EnabledChangeListener.
    if(!table.isEnabled()) {
      importButton.setEnabled(false);
    }
    exportButton.setEnabled(false);
    
    panel.add(importButton, "newline,split 2, wmin button");
    panel.add(exportButton, "wmin button");
    
    table.getSelectionModel().addListSelectionListener(new ExportButtonSelectionListener(this, exportButton));
    
    table.addPropertyChangeListener("enabled", new EnabledChangeListener(this, importButton, exportButton));
    
    return panel;
  }
}
