/*
 * Opens a directory chooser that starts at the path in the mirror panel's text field. Only when
 * the user approves a choice is the chosen directory's absolute path written back to that field.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

class MirrorBrowseListener implements ActionListener {

	final MirrorTool.MySettingsPanel panel;

	MirrorBrowseListener(MirrorTool.MySettingsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		JFileChooser chooser = new JFileChooser(panel.tfPath.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int selected = chooser.showOpenDialog(panel);
		if (selected == JFileChooser.APPROVE_OPTION) {
			this.panel.tfPath.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}
}
