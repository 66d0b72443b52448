/*
 * Browse button handler for the map-local form. It opens a chooser that accepts files or
 * directories, titled for picking the mapping root, and on approval puts the selected path into
 * the form's local path field.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

// browse button
class MapLocalBrowseListener implements ActionListener {

    final MapLocalTool$MapLocalFormPanel panel;

    MapLocalBrowseListener(MapLocalTool$MapLocalFormPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser fc = FileChooserFactory.createFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setDialogTitle("Select a file or directory for the root of the mapping");
        fc.setApproveButtonText("Select");
        int r = fc.showOpenDialog(panel);
        if (r == JFileChooser.APPROVE_OPTION) {
            File selected = fc.getSelectedFile();
            // The path is taken as getPath returns it rather than through getAbsolutePath.
            panel.localPath.setText(selected.getPath());
        }
    }

}
