package com.xk72.charles.gui.lib;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * MigLayout layouts and text components shared by the forms, settings panels and dialogs.
 */
public class FormUtils {

	/**
	 * A two column form: labels on the left, fields filling the rest of the row.
	 */
	public static MigLayout createFormLayout() {
		return createFormLayout(null);
	}

	/**
	 * A two column form with extra layout constraints, e.g. "ins 0".
	 */
	public static MigLayout createFormLayout(String layoutConstraints) {
		// Example: createFormLayout("ins 0") gives "wrap 2,fillx,hidemode 3,ins 0". Hidden
		// components take no space.
		return new MigLayout(join("wrap 2,fillx,hidemode 3", layoutConstraints), "[right][fill,grow]");
	}

	/**
	 * A single column layout; fillX and fillY make the column and rows take the free space.
	 */
	public static MigLayout createLayout(String layoutConstraints, String columnConstraints, boolean fillX, boolean fillY) {
		String lc = "wrap 1" + (fillX ? ",fillx" : "") + (fillY ? ",filly" : "");
		// Explicit column constraints win. Otherwise the column grows only when fillX is set.
		String cc = columnConstraints != null ? columnConstraints : (fillX ? "[fill,grow]" : "[]");
		return new MigLayout(join(lc, layoutConstraints), cc);
	}

	/**
	 * A panel of full width sections, one per row.
	 */
	public static MigLayout createPanelLayout() {
		return new MigLayout("wrap 1,fill,hidemode 3", "[fill,grow]");
	}

	/**
	 * A panel of sections, one per row, at least width logical pixels wide.
	 */
	public static MigLayout createPanelLayout(int width) {
		return new MigLayout("wrap 1,fill,hidemode 3", "[" + width + "lp,fill,grow]");
	}

	/**
	 * The content pane of a dialog: one column with dialog insets.
	 */
	public static MigLayout createDialogLayout() {
		return new MigLayout("wrap 1,fill,ins dialog", "[fill,grow]");
	}

	/**
	 * The content inside a dialog or panel: one column and no insets.
	 */
	public static MigLayout createContentLayout() {
		return new MigLayout("wrap 1,fill,ins 0", "[fill,grow]");
	}

	/**
	 * Components side by side in one row.
	 */
	public static MigLayout createRowLayout() {
		return new MigLayout("ins 0,hidemode 3");
	}

	/**
	 * A panel above its buttons.
	 */
	public static MigLayout getButtonPanelLayout() {
		return new MigLayout("wrap 1,fill,ins 0", "[]");
	}

	/**
	 * Null or empty extra constraints leave the base unchanged, so no trailing comma is added.
	 */
	private static String join(String constraints, String more) {
		return more != null && more.length() > 0 ? constraints + "," + more : constraints;
	}

	/**
	 * Read-only text in the label font that wraps at the width it is given.
	 */
	public static JTextArea createBlurb(String text) {
		JTextArea area = new JTextArea(text);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		// Kept out of focus traversal so the blurb acts as a label, not a field.
		area.setFocusable(false);
		// Shows the parent's background instead of the text area's own.
		area.setOpaque(false);
		area.setBorder(BorderFactory.createEmptyBorder());
		// The label font and colours make the blurb look like the labels around it, not like
		// editable text.
		area.setFont(UIManager.getFont("Label.font"));
		area.setForeground(UIManager.getColor("Label.foreground"));
		area.setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
		return area;
	}

	/**
	 * A blurb in a smaller font, for help under a field.
	 */
	public static JTextArea createHelpLabel(String text) {
		JTextArea area = createBlurb(text);
		Font font = area.getFont();
		if (font != null) {
			// Two points smaller than the label font, e.g. 13 becomes 11. A null font leaves the
			// size as it is.
			area.setFont(font.deriveFont(font.getSize2D() - 2));
		}
		return area;
	}

	/**
	 * A blurb wrapped at a fixed width in pixels.
	 */
	public static JTextArea createWrappingLabel(String text, int width) {
		JTextArea area = createBlurb(text);
		// Sizing to the width first makes the text wrap there, so the preferred height counts the
		// wrapped lines. The large height leaves the height unconstrained.
		area.setSize(width, Short.MAX_VALUE);
		area.setPreferredSize(new Dimension(width, area.getPreferredSize().height));
		return area;
	}

	public static JLabel createSectionLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	public static JLabel createLabel(String text) {
		return new JLabel(text);
	}

	public static Border createTitledBorder(String title) {
		return BorderFactory.createTitledBorder(title);
	}

	/**
	 * Puts a titled border round the component, or changes the title of the one it has.
	 */
	public static void setTitledBorder(JComponent component, String title) {
		// An existing titled border keeps its other settings. Changing the title does not redraw
		// by itself, hence the repaint.
		if (component.getBorder() instanceof TitledBorder) {
			((TitledBorder) component.getBorder()).setTitle(title);
			component.repaint();
		} else {
			component.setBorder(createTitledBorder(title));
		}
	}

	public static void addSeparator(Container container) {
		// Spans the whole row, with an unrelated gap above and below.
		container.add(new JSeparator(), "span,growx,gaptop u,gapbottom u");
	}

	public static void addSpacing(Container container) {
		// An empty label fixed at one unrelated gap high.
		container.add(new JLabel(), "span,height u!");
	}

	/**
	 * Lets the form show the background of whatever it is placed in, such as a tab.
	 */
	public static void finishForm(JComponent form) {
		form.setOpaque(false);
	}
}
