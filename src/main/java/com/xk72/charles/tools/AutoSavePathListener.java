/*
 * Lets the user pick a directory for the auto-save path: on action it opens a directories-only
 * chooser that starts at the path field's current text, and on approval writes the chosen absolute
 * path back into that field.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

// choose path dialog
class AutoSavePathListener implements ActionListener {

    final AutoSaveTool.MySettingsPanel panel;

    final AutoSaveTool tool;

    AutoSavePathListener(AutoSaveTool.MySettingsPanel panel, AutoSaveTool tool) {
        this.panel = panel;
        this.tool = tool;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser fc = new JFileChooser(panel.tfPath.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int r = fc.showOpenDialog(panel);
        if (r == JFileChooser.APPROVE_OPTION)
            panel.tfPath.setText(fc.getSelectedFile().getAbsolutePath());
    }

}
