/*
 * Sets up the Swing look and feel and provides helpers that style components to match it.
 * applyFont runs the main setup in two steps. configureLookAndFeel swaps the system look and feel
 * for a replacement, installs it, copies its defaults into UIManager and, on macOS, tunes the
 * MigLayout gaps. applyEditorFont then writes the text fonts, colours and cell borders into those
 * defaults. Most other helpers branch on isAqua or isQuaqua, which compare the installed
 * look-and-feel class name, so they only take effect once that setup has run. The resolve and
 * legacy-name methods share the static appleLafUsed flag, and the font helpers read the user's
 * display font and size from the configuration in CharlesContext.
 */
package com.xk72.charles.gui.lib;

import com.jgoodies.looks.HeaderStyle;
import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.wrapping.XMLEditorKit;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.lib.Version;

import de.sciss.syntaxpane.DefaultSyntaxKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

public class UIUtils {

	private static final Logger LOG = Logger.getLogger(UIUtils.class.getCanonicalName());

	/**
	 * System look-and-feel class names that resolveLookAndFeel maps to replacements and
	 * getLegacyLookAndFeelName maps back to.
	 */
	public static final String JGOODIES_WINDOWS_LAF = "com.jgoodies.looks.windows.WindowsLookAndFeel";
	public static final String SUN_WINDOWS_LAF = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	public static final String APPLE_OLD_AQUA_LAF = "apple.laf.AquaLookAndFeel";
	public static final String APPLE_AQUA_LAF = "com.apple.laf.AquaLookAndFeel";

	static {
		// Runs once when the class is loaded, so the syntax kit is set up before any editor pane
		// built through these helpers is configured. A headless start has no keyboard for it.
		if (!GraphicsEnvironment.isHeadless()) {
			DefaultSyntaxKit.initKit();
		}
	}

	/**
	 * Replaces every UIManager default whose value is a FontUIResource with the one given font;
	 * plain Font values and non-font entries are left as they are.
	 */
	public static void setAllFonts(FontUIResource font) {

		Enumeration keys = UIManager.getDefaults().keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource)
				UIManager.put(key, font);
		}

	}

	/**
	 * Multiplies the size of each FontUIResource default, keeping family and style. deriveFont
	 * takes a float, so 13pt at scale 1.5 becomes 19.5pt, and the result is re-wrapped as a
	 * FontUIResource.
	 */
	public static void scaleFonts(float scale) {

		Enumeration keys = UIManager.getDefaults().keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				FontUIResource f = ((FontUIResource) value);
				float size = f.getSize2D();
				Font newFont = f.deriveFont(size * scale);
				UIManager.put(key, new FontUIResource(newFont));
			}
		}

	}

	/**
	 * Sets the same absolute size on every FontUIResource default while keeping each one's family
	 * and style.
	 */
	public static void setFontSizes(float size) {

		Enumeration keys = UIManager.getDefaults().keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				FontUIResource f = ((FontUIResource) value);
				Font newFont = f.deriveFont(size);
				UIManager.put(key, new FontUIResource(newFont));
			}
		}

	}

	/**
	 * The look and feel must be installed first: configureLookAndFeel copies its defaults into
	 * UIManager, and that copy would overwrite any editor fonts put before it.
	 */
	public static void applyFont(String name, Integer size) {
		configureLookAndFeel();
		applyEditorFont(name, size);
	}

	public static void applyEditorFont(String name, Integer size) {

		// A null name or "Default" uses the Label.font family in plain style (0) for all three
		// text keys, with the size taken from the argument or else from the label font.
		if (name == null || name.equals("Default")) {
			// Find the label font size
			Font defaultFont = UIManager.getDefaults().getFont("Label.font");
			if (size == null)
				size = defaultFont.getSize();
			FontUIResource newFont = new FontUIResource(defaultFont.getName(), 0, size);
			UIManager.put("TextArea.font", newFont);
			UIManager.put("TextPane.font", newFont);
			UIManager.put("EditorPane.font", newFont);
		} else {
			// Find the text area font
			Font defaultFont = UIManager.getDefaults().getFont("TextArea.font");
			// In this branch TextArea.font only supplies style and size and is itself left
			// unchanged; if the look and feel has none, the font is plain at DEFAULT_FONT_SIZE
			// (11).
			if (defaultFont != null) {
				if (size == null) {
					size = defaultFont.getSize();
				}
				UIManager.put("TextPane.font", new FontUIResource(name, defaultFont.getStyle(), size));
				UIManager.put("EditorPane.font", new FontUIResource(name,  defaultFont.getStyle(), size));
			} else {
				if (size == null) {
					size = DEFAULT_FONT_SIZE;
				}
				UIManager.put("TextPane.font", new FontUIResource(name, 0, size));
				UIManager.put("EditorPane.font", new FontUIResource(name, 0, size));
			}
		}

		// Runs only under the Violet Aqua look and feel; on OS 10.11 or later, Helvetica Neue
		// defaults are swapped for the system font.
		if (UIManager.getLookAndFeel().getClass().getName().equals(VIOLET_AQUA_LAF_NAME)) {
			if ( osVersion.isAtLeast("10.11")) {
				fixSystemFonts();
			}

			// Force grayish color to foreground in tables
			UIManager.put("Table.foreground", new ColorUIResource(39, 39, 39));
			UIManager.put("TableHeader.foreground", new ColorUIResource(39, 39, 39));
			UIManager.put("Tree.foreground", new ColorUIResource(39, 39, 39));
		}

		// Makes inactive text areas paint with the same background as active ones.
		UIManager.put("TextArea.inactiveBackground", UIManager.getDefaults().get("TextArea.background"));

		// Don't use narrow buttons
		UIManager.put("jgoodies.useNarrowButtons", Boolean.FALSE);

		// Derive an empty cell border from the table header cell border
		deriveEmptyBorder("TableHeader.cellBorder", "Table.cellNoFocusBorder");

		// Force the focus border to inherit size without any special drawing
		setEmptyBorderFrom("Table.cellNoFocusBorder", "Table.focusCellHighlightBorder");
		setEmptyBorderFrom("Table.cellNoFocusBorder", "Table.focusSelectedCellHighlightBorder");
		UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);

	}

	/**
	 * Walks a copy of the key set so that the puts made by replaceSystemFont don't change the
	 * collection being iterated. It matches keys such as "Label.font" or "Menu.acceleratorFont".
	 */
	private static void fixSystemFonts() {

		for (Object key: new HashSet<Object>(UIManager.getDefaults().keySet())) {
			if (key instanceof String) {
				String s = (String) key;
				if (s.endsWith("font") || s.endsWith("Font")) {
					replaceSystemFont((String) key);
				}
			}
		}

	}

	/**
	 * Only fonts whose family resolves to Helvetica Neue are touched. A 13pt font is rebuilt as
	 * ".System.13" in plain style, and that font is stored only if the platform reports that same
	 * family name back; otherwise the original stays.
	 */
	private static void replaceSystemFont(String key) {

		Font font = UIManager.getFont(key);
		String resolvedFamilyName = font.getFamily();

		if ("Helvetica Neue".equals(resolvedFamilyName)) {
			FontUIResource replaceFont = new FontUIResource(".System." + font.getSize(), 0, font.getSize());
			if (replaceFont.getFamily().equals(".System." + font.getSize())) {
				UIManager.getDefaults().put(key, replaceFont);
			}
		}

	}

	/**
	 * Measures the source border's insets on a throwaway JLabel, because getBorderInsets needs a
	 * component. For example, insets (2,4,2,8) have their right inset clamped to the left one and
	 * become EmptyBorder(2,4,2,4).
	 */
	private static void deriveEmptyBorder(String toInsetsFrom, String toDeriveInto) {

		// Only do this if not already set
		if ((Border) UIManager.getDefaults().get(toDeriveInto) != null)
			return;

		Border border;
		if ((border = (Border) UIManager.getDefaults().get(toInsetsFrom)) != null) {
			Insets insets = border.getBorderInsets(new JLabel());

			// Keep the right inset no larger than the left one
			if (insets.right > insets.left) {
				insets.right = insets.left;
			}

			UIManager.put(toDeriveInto, new EmptyBorder(insets));
		}

	}

	/**
	 * Unlike deriveEmptyBorder, this overwrites the target even if it is already set and copies
	 * the insets unchanged. It does nothing when the source key is absent.
	 */
	private static void setEmptyBorderFrom(String toInsetsFrom, String toDeriveInto) {

		Border border;
		if ((border = (Border) UIManager.getDefaults().get(toInsetsFrom)) != null) {
			UIManager.put(toDeriveInto, new EmptyBorder(border.getBorderInsets(new JLabel())));
		}

	}

	private static void configureLookAndFeel() {

		// The system look-and-feel name is mapped to a replacement; if the replacement class can't
		// be found, the system one is installed instead.
		String currentName = UIManager.getSystemLookAndFeelClassName();
		String usingLookAndFeel = resolveLookAndFeel(currentName);

		// Hide the caret in non-editable text components
		System.setProperty("Quaqua.showNonEditableCaret", "false");

		try {

			// Only a missing class triggers the fallback. Any other failure, including one from
			// the fallback itself, is logged as a warning by the outer catch, and the defaults
			// copy is then skipped.
			try {
				UIManager.setLookAndFeel(usingLookAndFeel);
			} catch (ClassNotFoundException e) {
				usingLookAndFeel = currentName;
				UIManager.setLookAndFeel(usingLookAndFeel);
			}

			UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
			// Copies the installed look and feel's defaults into the UIManager defaults,
			// overriding values put earlier under the same keys.
			UIManager.getDefaults().putAll(uiDefaults);
		} catch (Exception e) {
			LOG.log(Level.WARNING, e.toString(), e);
		}

		// The guard keeps the whole key set from being walked unless FINER logging is on.
		if (LOG.isLoggable(Level.FINER)) {
			LOG.finer("Current UIDefaults: ");
			for (Object o : UIManager.getDefaults().keySet()) {
				LOG.finer(String.valueOf(o));
			}
		}

		if (MacOSManager.isMacOSAvailable()) {

			// Tighten the layout gaps and insets for Quaqua; remove visual padding for Violet Aqua

			if (usingLookAndFeel.equals(QUAQUA_LAF_NAME)) {
				// Under Quaqua, the horizontal gaps shrink by 3 and the vertical gaps by 6, each
				// in its own unit, and all four panel insets shrink by 3; for example, a related
				// gap of 10 becomes 7 horizontally and 4 vertically.
				PlatformDefaults.setRelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("related"), -3f), offsetUnitValue(PlatformDefaults.getUnitValueY("related"), -6f));
				PlatformDefaults.setUnrelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("unrelated"), -3f), offsetUnitValue(PlatformDefaults.getUnitValueY("unrelated"), -6f));
				PlatformDefaults.setGridCellGap(offsetUnitValue(PlatformDefaults.getGridGapX().getPreferred(), -3f), offsetUnitValue(PlatformDefaults.getGridGapY().getPreferred(), -6f));
				PlatformDefaults.setPanelInsets(offsetUnitValue(PlatformDefaults.getPanelInsets(0), -3f), offsetUnitValue(PlatformDefaults.getPanelInsets(1), -3f), offsetUnitValue(PlatformDefaults.getPanelInsets(2), -3f), offsetUnitValue(PlatformDefaults.getPanelInsets(3), -3f));
			} else if (VIOLET_AQUA_LAF_NAME.equals(usingLookAndFeel)) {
				// Under Violet Aqua, the visual padding is zeroed for text fields, combo boxes
				// (plain and editable) and check boxes.
				PlatformDefaults.setDefaultVisualPadding("TextField." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
				PlatformDefaults.setDefaultVisualPadding("ComboBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
				PlatformDefaults.setDefaultVisualPadding("ComboBox.editable." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
				PlatformDefaults.setDefaultVisualPadding("CheckBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
			}

			// This and the button order apply on macOS whatever look and feel was chosen.
			PlatformDefaults.setDefaultVisualPadding("TabbedPane." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});

			// Custom button order for button bars
			PlatformDefaults.setButtonOrder("L_he+U+NYBXCOA_IR");

		}

	}

	/**
	 * Builds a new UnitValue with the offset added and the same unit and constraint string,
	 * leaving the source unchanged.
	 */
	private static UnitValue offsetUnitValue(UnitValue source, float by) {
		return new UnitValue(source.getValue() + by, source.getUnit(), source.getConstraintString());
	}

	/**
	 * Returns a MigLayout insets string: fixed small insets under Violet Aqua, otherwise the
	 * platform's "panel" insets.
	 */
	public static String getPanelLayout() {
		return isAqua() ? "1lp 1lp 2lp 1lp" : "panel";
	}

	private static String resolveLookAndFeel(String currentName) {

		String usingLookAndFeel;

		// The checks run in order, so Java 1.8+ on OS 10.10+ picks Violet Aqua before the Java 1.4
		// Quaqua test is reached. For example, the newer Apple class on Java 1.8 with OS 10.9
		// resolves to Quaqua and sets appleLafUsed.
		if (currentName.equals(APPLE_OLD_AQUA_LAF) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
			usingLookAndFeel = VIOLET_AQUA_LAF_NAME;
		} else if (currentName.equals(APPLE_AQUA_LAF) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
			appleLafUsed = true;
			usingLookAndFeel = VIOLET_AQUA_LAF_NAME;
		} else if (currentName.equals(APPLE_OLD_AQUA_LAF) && javaVersion.isAtLeast("1.4")) {
			usingLookAndFeel = QUAQUA_LAF_NAME;
		} else if (currentName.equals(APPLE_AQUA_LAF) && javaVersion.isAtLeast("1.4")) {
			appleLafUsed = true;
			usingLookAndFeel = QUAQUA_LAF_NAME;
		} else if (currentName.equals(SUN_WINDOWS_LAF) && javaVersion.isAtLeast("1.4")) {
			// The Windows system look and feel becomes the JGoodies one; any other name passes
			// through unchanged.
			usingLookAndFeel = JGOODIES_WINDOWS_LAF;
		} else {
			usingLookAndFeel = currentName;
		}

		return usingLookAndFeel;

	}

	public static String getLegacyLookAndFeelName(String lafName) {

		// Maps a replacement name back to a system class name. Violet Aqua always maps to the old
		// Apple name, while Quaqua uses appleLafUsed to pick between the two Apple names.
		if (lafName.equals(VIOLET_AQUA_LAF_NAME)) {
			return APPLE_OLD_AQUA_LAF;
		} else if (lafName.equals(QUAQUA_LAF_NAME)) {
			return appleLafUsed ? APPLE_AQUA_LAF : APPLE_OLD_AQUA_LAF;
		} else if (lafName.equals(JGOODIES_WINDOWS_LAF)) {
			return SUN_WINDOWS_LAF;
		} else {
			return lafName;
		}

	}

	public static void configureTextComponent(JTextComponent component) {
		// Forces a margin on all text areas/panes
		component.getDocument().putProperty("tabSize", 4);
		component.setFont(getConfiguredFont("TextArea"));
		// The top margin is 2 and the left, bottom and right margins are 5.
		component.setMargin(new Insets(2, 5, 5, 5));

		// Ensures the background color is applied to the whole component
		component.setOpaque(true);
	}

	/**
	 * Sets only margin and opacity; unlike configureTextComponent, it leaves font and tab size
	 * untouched.
	 */
	public static void configurePlainTextComponent(JTextComponent component) {
		// Forces a margin on all text areas/panes
		component.setMargin(new Insets(5, 5, 5, 5));
		component.setOpaque(true);
	}

	public static void configureXmlEditor(JEditorPane textPane, boolean wrapping) {

		XMLEditorKit xmlEditorKit = new XMLEditorKit();
		// Wrapping is on only when both the caller and the user's line-wrap setting allow it.
		xmlEditorKit.setLineWrappingEnabled(wrapping && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isLineWrap());
		textPane.setEditorKit(xmlEditorKit);
		// setEditorKit installs a fresh document from the kit, so the tab size is set afterwards;
		// set before, it would be lost.
		textPane.getDocument().putProperty("tabSize", 2);

		applyXmlStyles(xmlEditorKit, textPane);

		// Styles are applied once now and again on each appearance change, so switching between
		// dark and light recolours open editors.
		AquaAppearance.addAppearanceListener(textPane, ev -> applyXmlStyles(xmlEditorKit, textPane));

	}

	private static void applyXmlStyles(XMLEditorKit xmlEditorKit, JEditorPane pane) {
		// The dark palette uses lighter variants of the light palette's colours so they stay
		// readable on a dark background.
		if (AquaAppearance.isDark(pane)) {
			xmlEditorKit.setStyle("element-name", new Color(103, 167, 167), 0);
			xmlEditorKit.setStyle("element-value", Color.white, 0);
			xmlEditorKit.setStyle("element-prefix", new Color(103, 167, 167), 0);

			xmlEditorKit.setStyle("attribute-name", new Color(167, 40, 167), 0);
			xmlEditorKit.setStyle("attribute-value", new Color(82, 40, 255), 0);
			xmlEditorKit.setStyle("attribute-prefix", new Color(167, 40, 167), 0);

			xmlEditorKit.setStyle("namespace-name", new Color(142, 142, 142), 0);
			xmlEditorKit.setStyle("namespace-value", new Color(40, 91, 91), 0);
			xmlEditorKit.setStyle("namespace-prefix", new Color(40, 142, 142), 0);

			xmlEditorKit.setStyle("Entity", new Color(168, 168, 168), 0);
			xmlEditorKit.setStyle("Comment", new Color(40, 40, 255), 0);
			xmlEditorKit.setStyle("Special", new Color(104, 104, 104), 0);
		} else {
			xmlEditorKit.setStyle("element-name", new Color(63, 127, 127), 0);
			xmlEditorKit.setStyle("element-value", Color.black, 0);
			xmlEditorKit.setStyle("element-prefix", new Color(63, 127, 127), 0);

			xmlEditorKit.setStyle("attribute-name", new Color(127, 0, 127), 0);
			xmlEditorKit.setStyle("attribute-value", new Color(42, 0, 255), 0);
			xmlEditorKit.setStyle("attribute-prefix", new Color(127, 0, 127), 0);

			xmlEditorKit.setStyle("namespace-name", new Color(102, 102, 102), 0);
			xmlEditorKit.setStyle("namespace-value", new Color(0, 51, 51), 0);
			xmlEditorKit.setStyle("namespace-prefix", new Color(0, 102, 102), 0);

			xmlEditorKit.setStyle("Entity", Color.GRAY, 0);
			xmlEditorKit.setStyle("Comment", Color.BLUE, 0);
			xmlEditorKit.setStyle("Special", Color.DARK_GRAY, 0);
		}
	}

	public static void configurePaneContentType(JEditorPane x, String type) {
		x.getDocument().putProperty("tabSize", 2);
		x.setContentType(type);
		// This client property makes the pane render with the font set on the next line rather
		// than the content type's styling.
		x.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		x.setFont(getMonospacedFont());
		x.setComponentPopupMenu(null);
	}

	public static void updateLineWrap(JEditorPane contentPanel, boolean lineWrap) {
		// The cast requires that the pane was set up by configureXmlEditor.
		XMLEditorKit editorKit = ((XMLEditorKit) contentPanel.getEditorKit());
		boolean newState = lineWrap && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isLineWrap();
		// The kit is changed and the UI rebuilt only when the effective state differs from the
		// current one, so repeated calls with the same setting cost nothing.
		if (newState != editorKit.isLineWrapping()) {
			editorKit.setLineWrappingEnabled(newState);
			contentPanel.updateUI();
		}
	}

	/**
	 * Returns the configured display font, falling back to the look and feel's font for the given key.
	 */
	public static Font getConfiguredFont(String suffix) {

		// The suffix picks the look-and-feel key, for example "Tree" reads "Tree.font". With the
		// display font set to a named family, a plain 12pt TextArea.font and a configured size of
		// 14, the result is that family, plain, 14pt.
		UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		Font systemFont = UIManager.getFont(suffix + ".font");

		String resolvedFontName;
		int style;
		int size;

		if (userInterfaceConfiguration.getDisplayFont() == null || userInterfaceConfiguration.getDisplayFont().equals("Default")) {

			if (systemFont != null) {

				resolvedFontName = systemFont.getFamily();
				style = systemFont.getStyle();
				size = systemFont.getSize();

			} else {

				// With no configured family and no look-and-feel font, it falls back to plain
				// "Sans-serif" at 11pt.
				resolvedFontName = "Sans-serif";
				style = Font.PLAIN;
				size = DEFAULT_FONT_SIZE;

			}

		} else {

			resolvedFontName = userInterfaceConfiguration.getDisplayFont();
			if (systemFont != null) {
				style = systemFont.getStyle();
				size = systemFont.getSize();
			} else {
				style = Font.PLAIN;
				size = DEFAULT_FONT_SIZE;
			}

		}

		// A configured size overrides the size from either branch.
		if (userInterfaceConfiguration.getDisplayFontSize() != null)
			size = userInterfaceConfiguration.getDisplayFontSize();

		return new FontUIResource(resolvedFontName, style, size);

	}

	/**
	 * Returns the monospaced code font at the configured size.
	 */
	public static Font getMonospacedFont() {

		// Ignores the configured display font name and uses only its size; without one it gives
		// plain logical Monospaced at 11pt.
		String fontName = "Monospaced";
		int style = 0;
		int size = 11;

		UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		if (userInterfaceConfiguration.getDisplayFontSize() != null)
			size = userInterfaceConfiguration.getDisplayFontSize();
		return new FontUIResource(fontName, style, size);

	}

	public static int getLineHeight(JComponent component, Font font) {
		// FontMetrics height is ascent plus descent plus leading, so it gives the minimum row
		// height that fits the font.
		return component.getFontMetrics(font).getHeight();
	}

	public static boolean isQuaqua() {
		// Compares against the installed class, so this is true only after configureLookAndFeel
		// has actually set Quaqua.
		return QUAQUA_LAF_NAME.equals(UIManager.getLookAndFeel().getClass().getName());
	}

	public static boolean isAqua() {
		return VIOLET_AQUA_LAF_NAME.equals(UIManager.getLookAndFeel().getClass().getName());
	}

	public static Color lighten(Color c, float factor) {

		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		// Components are divided by the factor, and min keeps very dark components from staying
		// near zero. With factor 0.8, min is (int)(1/0.2) = 5, black becomes (5,5,5), and
		// (3,100,0) becomes (6,125,0); a component that is exactly 0 stays 0 unless all three are
		// 0.
		int min = (int) (1.0 / (1.0 - factor));

		// If the color is equal to black, then bump up to min brightness
		if (r == 0 && g == 0 && b == 0) {
			return new Color(min, min, min);
		}

		if (r > 0 && r < min)
			r = min;
		if (g > 0 && g < min)
			g = min;
		if (b > 0 && b < min)
			b = min;

		return new Color(Math.min((int) (r / factor), 255), Math.min((int) (g / factor), 255), Math.min((int) (b / factor), 255));

	}

	public static Color darken(Color c, float factor) {
		// Multiplies each component by the factor, so with 0.5, (200,100,0) becomes (100,50,0).
		return new Color(Math.max((int) (c.getRed() * factor), 0), Math.max((int) (c.getGreen() * factor), 0), Math.max((int) (c.getBlue() * factor), 0));
	}

	public static void runOnEventThread(Runnable runnable) {
		// Runs inline on the event thread, since invokeAndWait throws when called from that
		// thread. Otherwise it blocks until the runnable finishes and rethrows any failure wrapped
		// in a RuntimeException.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void installContainerListener(Container container) {

		// Each call under Violet Aqua adds a new listener, so calling twice on one container
		// installs two.
		if (isAqua()) {
			OpaqueComponentFixer fixer = new OpaqueComponentFixer();
			container.addContainerListener(fixer);
		}

	}

	public static Rectangle adjustBoundsForTitle(Rectangle bounds) {
		if (isAqua()) {
			// Under Violet Aqua the height grows by 22; otherwise the same Rectangle instance is
			// returned, not a copy.
			return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height + 22);
		} else {
			return bounds;
		}
	}

	public static void configureTable(JTable table) {
		// Every look and feel except Quaqua stretches the table to fill the viewport.
		if (!isQuaqua())
			table.setFillsViewportHeight(true);
	}

	public static void setGroupBoxTitle(JPanel component, String title) {
		// Violet Aqua draws the group box title from client properties; other look and feels get a
		// TitledBorder.
		if (isAqua()) {
			component.putClientProperty("JPanel.style", "groupBox");
			component.putClientProperty("Aqua.groupBoxTitle", title);
		} else {
			component.setBorder(new TitledBorder(title));
		}
	}

	public static void configureScopeBarTabs(JTabbedPane toolBarTabs) {
		if (isAqua()) {
			toolBarTabs.setUI((TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(toolBarTabs));
			toolBarTabs.setOpaque(true);
			toolBarTabs.putClientProperty("Charles.opaque", true);
		}
	}

	public static void configureAttachedTabs(JTabbedPane toolBarTabs) {
		if (isAqua()) {
			toolBarTabs.setUI((TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(toolBarTabs));
			toolBarTabs.setOpaque(true);
			toolBarTabs.putClientProperty("Charles.opaque", true);
			toolBarTabs.putClientProperty("ScopeBar.tabStyle", "attached");
		}

		// These Quaqua properties are set for every look and feel, not only under Aqua.
		toolBarTabs.putClientProperty("Quaqua.Component.visualMargin", new Insets(-2, -2, 6, -2));
		toolBarTabs.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
	}

	public static void removeScrollBorder(JScrollPane scrollPane) {
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
	}

	public static void configureDividerSize(JSplitPane jSplitPane) {
		// Thin split panes horizontally
		if (isAqua() && jSplitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT)
			jSplitPane.setDividerSize(1);
		else
			jSplitPane.setDividerSize(2);
	}

	/**
	 * Prints one line per component, depth first, for example "  #0 JLabel "Name" @ 0x0 80x16
	 * EmptyBorder(0,0,0,0)"; the root line has no index.
	 */
	public static void dumpComponent(Component component) {
		dumpComponentWithOptions(component, null);
	}

	public static void dumpComponentWithOptions(Component component, FlagHolder includePrefSize) {
		dumpComponentAt(component, includePrefSize, 0, -1);
	}

	/**
	 * A null FlagHolder or one with enabled false omits the min/pref/max sizes.
	 */
	public static void dumpComponentAt(Component component, FlagHolder includePrefSize, int level, int index) {

		String indent = indent(level);

		StringBuilder s = new StringBuilder();
		s.append(indent);
		if (index != -1)
			s.append("#" + index + " ");
		s.append(component.getClass().getSimpleName());
		if (component.getName() != null) {
			s.append(" \"" + component.getName() + "\"");
		} else if (component instanceof JLabel) {
			s.append(" \"" + ((JLabel) component).getText() + "\"");
		}

		Rectangle bounds = component.getBounds();
		s.append(" @ " + bounds.x + "x" + bounds.y + " " + bounds.width + "x" + bounds.height);

		if (includePrefSize != null && includePrefSize.enabled) {
			Dimension min = component.getMinimumSize();
			Dimension max = component.getMaximumSize();
			Dimension pref = component.getPreferredSize();
			s.append(" min " + min.width + "x" + min.height + " pref " + pref.width + "x" + pref.height + " max " + max.width + "x" + max.height);
		}

		Border border = component instanceof JComponent ? ((JComponent) component).getBorder() : null;
		if (border != null) {
			s.append(" " + border.getClass().getSimpleName());
			Insets insets = border.getBorderInsets(component);
			if (insets != null) {
				s.append("(" + insets.top + "," + insets.left + "," + insets.bottom + "," + insets.right + ")");
			}
		}

		System.out.println(s.toString());

		if (component instanceof Container) {
			Component[] components = ((Container) component).getComponents();
			for (int i = 0; i < components.length; i++) {
				// Each child is printed one level deeper with its position in the parent's
				// component array.
				dumpComponentAt(components[i], includePrefSize, level + 1, i);
			}
		}

	}

	/**
	 * Two spaces per level, so level 3 gives six spaces.
	 */
	public static String indent(int level) {
		StringBuilder s = new StringBuilder();
		for (int i=0; i<level*2; i++) {
			s.append(' ');
		}
		return s.toString();
	}

	public static void configureFramesTabs(JTabbedPane toolBarTabs) {
		if (isAqua()) {
			toolBarTabs.setUI((TabbedPaneUI) FramesTabbedPaneUI.createUI(toolBarTabs));
		}
	}

	public static void applyDesktopHints(Graphics2D graphics) {
		Map<RenderingHints.Key, Object> desktopHints = getDesktopHints();
		// The desktop property is null where the platform supplies no font hints, and then the
		// graphics are left unchanged.
		if (desktopHints == null) {
			return;
		}
		Set<RenderingHints.Key> keys = desktopHints.keySet();
		for (RenderingHints.Key key : keys) {
			graphics.setRenderingHint(key, desktopHints.get(key));
		}
	}

	public static Map<RenderingHints.Key, Object> getDesktopHints() {
		return (Map<RenderingHints.Key, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	}

	public static void enableLcdText(JComponent component) {
		setLcdTextRendering(component, true);
	}

	public static void setLcdTextRendering(JComponent component, Boolean b) {
		// Stores the flag as a client property on the component; enableLcdText sets it to true.
		component.putClientProperty("xk72.canRenderLCDText", b);
	}


	public static boolean isFrameActive(JComponent someComponent) {
		// A null component, a missing property or any value other than Boolean.FALSE counts as
		// active.
		if (someComponent == null)
			return true;
		Object value = someComponent.getClientProperty("Frame.active");
		if (Boolean.FALSE.equals(value)) {
			return false;
		} else {
			return true;
		}
	}

	public static void refreshComponent(Component component) {
		// Re-applies the UI delegates to the whole tree first, then lays it out again and
		// repaints, for example after a look-and-feel change.
		updateUITree(component);
		component.invalidate();
		component.validate();
		component.repaint();
	}

	private static void updateUITree(Component component) {
		Component[] children = null;
		if (component instanceof JMenu) {
			// A JMenu's items live in its popup rather than among its container children, so
			// getMenuComponents is used to reach them.
			children = ((JMenu) component).getMenuComponents();
		} else if (component instanceof Container) {
			children = ((Container) component).getComponents();
		}
		if (children != null) {
			for (Component child : children) {
				updateUITree(child);
			}
		}
		// Children are updated before their parent.
		if (component instanceof JComponent)
			((JComponent) component).updateUI();
	}

	public static void configureTree(JTree tree) {
		configureTreeWithOptions(tree, EnumSet.noneOf(TreeOptions.class));
	}

	public static void configureTreeWithOptions(JTree tree, EnumSet<TreeOptions> options) {

		// Tree connecting lines are always turned off; the configured font is applied only with
		// the CustomFont option.
		tree.putClientProperty("JTree.lineStyle", "None");
		if (options.contains(TreeOptions.CustomFont)) {
			Font font = getConfiguredFont("Tree");
			tree.setFont(font);
			tree.setRowHeight(Math.max(tree.getRowHeight(), getLineHeight(tree, font))); // Row must fit the font's line height
		}

	}

	public static void configureTreeTable(JTreeTable treeTable) {
		JTree tree = treeTable.getTree();
		configureTree(tree);
		// Besides the tree styling, the tree table gets a mouse listener that handles popups for
		// the tree.
		treeTable.addMouseListener(new TreeTablePopupListener(tree, treeTable));
	}

	/**
	 * Adds a menu item for the action, with the given text, accelerator (a KeyStroke description,
	 * or null) and mnemonic (a key code, or 0).
	 */
	public static JMenuItem addAction(JPopupMenu menu, String name, Action action, String accelerator, int mnemonic) {
		JMenuItem item = new JMenuItem(action);
		// The text is set after construction to override the name the item takes from the action.
		item.setText(name);
		if (accelerator != null) {
			// KeyStroke.getKeyStroke returns null for a string it can't parse, and
			// setAccelerator(null) leaves the item with no accelerator.
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator));
		}
		if (mnemonic != 0) {
			item.setMnemonic(mnemonic);
		}
		menu.add(item);
		return item;
	}

	public static void configureMenuBar(JMenuBar menuBar) {
		try {
			// The JGoodies class is resolved when this line runs, so catching the error here keeps
			// the menu bar usable without that library.
			menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
		} catch (NoClassDefFoundError e) {
			// JGoodies Looks not available
		}
	}

	public static void configureToolBar(JToolBar toolBar) {
		try {
			toolBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
		} catch (NoClassDefFoundError e) {
			// JGoodies Looks not available
		}
		// Still needs Quaqua title property
		toolBar.putClientProperty("Quaqua.ToolBar.style", "title");
	}

	public static void configureMenu(JMenu menu) {
		menu.putClientProperty("jgoodies.noIcons", Boolean.TRUE);
	}

    public static Font scaleFont(Font font, float currentSize) {
		// System fonts encode their size in the name, so they are rebuilt as ".System.<size>":
		// 13pt scaled by 1.5 rounds to 20 and becomes ".System.20".
		if (font.getFamily().startsWith(".System")) {
			int newSize = Math.round(font.getSize() * currentSize);
    	    if (font instanceof FontUIResource) {
				return new FontUIResource(".System." + newSize, font.getStyle(), newSize);
			} else {
    	    	return new Font(".System." + newSize, font.getStyle(), newSize);
			}
		} else {
    	    if (font instanceof FontUIResource) {
				// FontUIResource results are rounded to a whole point size, while the deriveFont
				// path keeps a fractional size such as 19.5.
				return new FontUIResource(font.getFamily(), font.getStyle(), Math.round(font.getSize() * currentSize));
			} else {
    	    	return font.deriveFont(font.getSize() * currentSize);
			}
		}
    }

	/**
	 * Read once at class load; resolveLookAndFeel and applyEditorFont use them to gate
	 * replacements by Java and OS version.
	 */
	private static final Version javaVersion = Version.currentJavaVersion();
	private static final Version osVersion = Version.currentOsVersion();

	/**
	 * Set to true by resolveLookAndFeel when the newer Apple class name was found, never reset,
	 * and read by getLegacyLookAndFeelName.
	 */
	private static boolean appleLafUsed;

	private static final String VIOLET_AQUA_LAF_NAME = "org.violetlib.aqua.AquaLookAndFeel";
	private static final String QUAQUA_LAF_NAME = "ch.randelshofer.quaqua.QuaquaLookAndFeel";

	/**
	 * Public aliases of the private class names, for code outside this class.
	 */
	public static final String QUAQUA_LAF = QUAQUA_LAF_NAME;
	public static final String VIOLET_AQUA_LAF = VIOLET_AQUA_LAF_NAME;

	/**
	 * Point size used when the look and feel supplies no font to take a size from.
	 */
	private static final int DEFAULT_FONT_SIZE = 11;


}
