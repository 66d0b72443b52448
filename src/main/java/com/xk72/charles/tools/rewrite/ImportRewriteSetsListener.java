package com.xk72.charles.tools.rewrite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The Import button of the sets table: reads rewrite sets from an XML file and adds them to the
 * table.
 */
class ImportRewriteSetsListener implements ActionListener {
  final RewriteSetsTableHelper helper;

  ImportRewriteSetsListener(RewriteSetsTableHelper helper) {
    this.helper = helper;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    JFileChooser fileChooser = helper.tool.createFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (fileChooser.showOpenDialog(helper.settingsPanel) == JFileChooser.APPROVE_OPTION) {
      File file = fileChooser.getSelectedFile();
      RewriteSet[] sets = helper.tool.readSets(file);
      if (sets != null) {
        for (RewriteSet set : sets) {
          if (set != null) {
            set.init();
            helper.getTableModel().addRow(set);
          }
        }
      }
    }
  }
}
