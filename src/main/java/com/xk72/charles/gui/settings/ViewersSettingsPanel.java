/*
 * Edits viewer preferences: combined header/body and request/response viewers, the Structure and
 * Sequence view layouts, line numbers and wrapping, and the units used for speed and time. The
 * constructor loads every widget from UserInterfaceConfiguration and lays them out in a
 * three-column MigLayout grid, and save writes all of them back. Layouts are stored as 0 or 1 and
 * units as combo box indices, so widget order and stored numbers must stay aligned.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ViewersSettingsPanel
        extends SettingsPanel {

    private final JCheckBox bShowLineNumbers = new JCheckBox("Show line numbers");
    private final JCheckBox bLineWrap = new JCheckBox("Line wrap");

    /**
     * In both layout pairs, the button stored as 0 is labelled "Tall" and the one stored as 1 is
     * labelled "Wide", whatever the field names suggest.
     */
    private final JRadioButton rSessionNavStructureHorizontal = new JRadioButton(
            "Tall");
    private final JRadioButton rSessionNavStructureVertical = new JRadioButton(
            "Wide");
    private final JRadioButton rSessionNavSequenceVertical = new JRadioButton(
            "Wide");
    private final JCheckBox bCombineHeadersAndBodyViewers = new JCheckBox(
        "Combine header and body viewers");
    private final JCheckBox bCombineRequestAndResponse = new JCheckBox(
            "Combine request and response");
    private final JComboBox<String> cTime, cSpeed;
    private final JRadioButton rSessionNavSequenceHorizontal = new JRadioButton("Tall");

    public ViewersSettingsPanel() {
        super("Viewers");

        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration()
                .getUserInterfaceConfiguration();
        bShowLineNumbers.setSelected(uiConfig.isShowLineNumbers());
        bLineWrap.setSelected(uiConfig.isLineWrap());

        // Each ButtonGroup makes its radio pair mutually exclusive.
        final ButtonGroup gSessionNavStructure = new ButtonGroup();
        gSessionNavStructure.add(rSessionNavStructureHorizontal);
        gSessionNavStructure.add(rSessionNavStructureVertical);
        // A stored layout other than 0 or 1 leaves neither button selected, and save then writes 1
        // because the first button is unselected.
        rSessionNavStructureHorizontal
                .setSelected(uiConfig.getSessionNavStructureLayout() == 0);
        rSessionNavStructureVertical
                .setSelected(uiConfig.getSessionNavStructureLayout() == 1);
        final ButtonGroup gSessionNavSequence = new ButtonGroup();
        gSessionNavSequence.add(rSessionNavSequenceHorizontal);
        gSessionNavSequence.add(rSessionNavSequenceVertical);
        rSessionNavSequenceHorizontal.setSelected(uiConfig.getSessionNavSequenceLayout() == 0);
        rSessionNavSequenceVertical.setSelected(uiConfig.getSessionNavSequenceLayout() == 1);
        bCombineHeadersAndBodyViewers.setSelected(uiConfig.isCombineHeadersAndBody());
        bCombineRequestAndResponse.setSelected(uiConfig.isCombineRequestAndResponse());

        cSpeed = new JComboBox<String>();
        cSpeed.addItem("bytes / second");
        cSpeed.addItem("bits / second");
        // Index 0 is bytes per second and 1 is bits per second; a stored value below -1 or above 1
        // makes setSelectedIndex throw IllegalArgumentException, while -1 clears the selection.
        cSpeed.setSelectedIndex(uiConfig.getUnitsSpeed());
        
        cTime = new JComboBox<String>();
        cTime.addItem("minutes and seconds");
        cTime.addItem("milliseconds");
        // A stored 0 means minutes and seconds, and 1 means milliseconds; the same index bounds
        // apply as for speed.
        cTime.setSelectedIndex(uiConfig.getUnitsTime());

        // The column constraints give a label column, a fill column and a growing fill column, and
        // "wrap" starts a new row after every three cells.
        final JPanel m = new JPanel(new MigLayout("wrap, fillx, ins 0",
                "[label][fill][fill,grow]", "[]u[]"));
        // "skip" leaves the label cell empty and "span" lets the checkbox take the rest of the
        // row.
        m.add(bCombineHeadersAndBodyViewers, "skip, span");
        m.add(bCombineRequestAndResponse, "skip, span");
        m.add(new JLabel("Structure view layout:"));
        // After its label, each radio pair fills the two remaining cells of the row.
        m.add(rSessionNavStructureHorizontal);
        m.add(rSessionNavStructureVertical);
        m.add(new JLabel("Sequence view layout:"));
        m.add(rSessionNavSequenceHorizontal);
        m.add(rSessionNavSequenceVertical);
        FormUtils.addSeparator(m);
        m.add(bShowLineNumbers, "skip, span");
        m.add(bLineWrap, "skip, span");
        FormUtils.addSeparator(m);
        m.add(new JLabel("Speed:"));
        m.add(cSpeed, "span");
        m.add(new JLabel("Time:"));
        m.add(cTime, "span");
        add(m);
    }

    public static void main(final String[] args) {
        new ViewersSettingsPanel().test();
    }

    @Override
    public boolean save() {
        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration()
                .getUserInterfaceConfiguration();
        uiConfig.setShowLineNumbers(bShowLineNumbers.isSelected());
        uiConfig.setLineWrap(bLineWrap.isSelected());
        // Only the first button of each pair is read: selected gives 0, anything else gives 1.
        uiConfig
                .setSessionNavStructureLayout(rSessionNavStructureHorizontal
                        .isSelected() ? 0
                        : 1);
        uiConfig.setSessionNavSequenceLayout(rSessionNavSequenceHorizontal.isSelected() ? 0 : 1);
        uiConfig.setCombineHeadersAndBody(bCombineHeadersAndBodyViewers.isSelected());
        uiConfig.setCombineRequestAndResponse(bCombineRequestAndResponse.isSelected());
        // Indices are saved as they are, so a cleared selection would be stored as -1.
        uiConfig.setUnitsSpeed(cSpeed.getSelectedIndex());
        uiConfig.setUnitsTime(cTime.getSelectedIndex());

        return true;
    }
}
