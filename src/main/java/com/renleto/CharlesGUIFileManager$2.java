package com.renleto;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.lib.DomainListCodec;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Import action: same chooser as the open action, but the chosen files go to the owner's
 * importFiles.
 */
class CharlesGUIFileManager$2 extends CharlesAction {
    
    final CharlesGUIFileManager owner;
    
    CharlesGUIFileManager$2(CharlesGUIFileManager owner, String name, String description) {
        this.owner = owner;
        super(name, description);
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        CompositeFileFilter allFilter = new CompositeFileFilter();
        // Keep this list of filters in step with the open action, so both dialogs offer the same
        // formats.
        allFilter.addExtensions(owner.firstFormatFilter.getExtensions());
        allFilter.addExtensions(owner.secondFormatFilter.getExtensions());
        allFilter.addExtensions(owner.thirdFormatFilter.getExtensions());
        allFilter.addExtensions(owner.fifthFormatFilter.getExtensions());
        allFilter.addExtensions(owner.fourthFormatFilter.getExtensions());
        allFilter.addExtensions(owner.sixthFormatFilter.getExtensions());
        allFilter.addExtensions(owner.tenthFormatFilter.getExtensions());
        allFilter.addExtensions(owner.seventhFormatFilter.getExtensions());
        allFilter.addExtensions(owner.eighthFormatFilter.getExtensions());
        allFilter.addExtensions(owner.ninthFormatFilter.getExtensions());
        allFilter.setDescription("All Available");
        // The label stays "All Available" without its long list of extensions.
        allFilter.setIncludeExtensionsInDescription(false);
        chooser.addChoosableFileFilter(allFilter);
        chooser.addChoosableFileFilter(owner.firstFormatFilter);
        chooser.addChoosableFileFilter(owner.secondFormatFilter);
        chooser.addChoosableFileFilter(owner.thirdFormatFilter);
        chooser.addChoosableFileFilter(owner.fifthFormatFilter);
        chooser.addChoosableFileFilter(owner.fourthFormatFilter);
        chooser.addChoosableFileFilter(owner.sixthFormatFilter);
        chooser.addChoosableFileFilter(owner.tenthFormatFilter);
        chooser.addChoosableFileFilter(owner.seventhFormatFilter);
        chooser.addChoosableFileFilter(owner.eighthFormatFilter);
        chooser.addChoosableFileFilter(owner.ninthFormatFilter);
        // The combined filter is the one selected when the dialog opens.
        chooser.setFileFilter(allFilter);
        chooser.setMultiSelectionEnabled(true);
        // Only an approved dialog leads to an import; several files may be chosen at once.
        if (chooser.showOpenDialog(ActiveWindowFinder.getActiveWindow2()) == JFileChooser.APPROVE_OPTION) {
            try {
                owner.importFiles(chooser.getSelectedFiles());
            } catch (Exception e) {
                // Failures are logged at WARNING with the stack trace and then reported in a
                // dialog, so the action itself never throws.
                CharlesGUIFileManager.logger.log(Level.WARNING, "Import Failed", e);
                ExtendedJOptionPane.showMessageDialog(ActiveWindowFinder.getActiveWindow2(), DomainListCodec.getMessage(e), "Import Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
