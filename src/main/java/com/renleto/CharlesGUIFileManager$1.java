package com.renleto;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.lib.DomainListCodec;

import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Open action: shows a chooser over every known format and hands the chosen files to the owner's
 * openFiles.
 */
class CharlesGUIFileManager$1 extends CharlesAction {
    final CharlesGUIFileManager owner;
    
    CharlesGUIFileManager$1(CharlesGUIFileManager owner, String name, String description) {
        this.owner = owner;
        super(name, description);
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        CompositeFileFilter allFilter = new CompositeFileFilter();
        // The combined filter takes the extensions of all ten format filters, so a format added to
        // the owner must be added here and below too.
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
        // Ten formats' extensions would make an unwieldy label, so only the plain description is
        // shown.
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
        // Selecting the combined filter last makes it the default, though it is listed first.
        chooser.setFileFilter(allFilter);
        chooser.setMultiSelectionEnabled(true);
        // Anything but approval (cancel, close, error) leaves the chooser without opening
        // anything.
        if (chooser.showOpenDialog(ActiveWindowFinder.getActiveWindow2()) == JFileChooser.APPROVE_OPTION) {
            try {
                owner.openFiles(chooser.getSelectedFiles());
            } catch (Exception e) {
                // Any failure in opening is printed and shown to the user rather than passed up to
                // the action caller.
                e.printStackTrace();
                ExtendedJOptionPane.showMessageDialog(ActiveWindowFinder.getActiveWindow2(), "Charles could not open this file due to the following error: " + DomainListCodec.getMessage(e), "Open Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
