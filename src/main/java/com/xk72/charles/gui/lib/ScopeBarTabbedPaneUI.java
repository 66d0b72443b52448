/*
 * Paints a JTabbedPane as a scope bar: no content border, a gradient behind the tabs, and a
 * rounded highlight behind only the selected or hovered tab. installDefaults sets the insets and
 * the colour set. paintTabArea fills the background and calls paintTab for each tab in the clip,
 * which lays out the label, draws any highlight and ends in paintTabLabel. The colour getters
 * consult AquaAppearance.isDark and UIUtils.isFrameActive at every paint. Setting the client
 * property ScopeBar.tabStyle to attached makes highlights reach an edge of the tab area.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ScopeBarTabbedPaneUI extends BasicTabbedPaneUI {
  /**
   * Client property key read by isAttachedTabStyle; only the value ATTACHED_STYLE turns on the
   * stretched highlight.
   */
  public static final String TAB_STYLE_KEY = "ScopeBar.tabStyle";
  public static final String ATTACHED_STYLE = "attached";
  private Color darkTabTextColor;
  private Color lightTabTextColor;
  private Color rolloverTextColor;
  private Color selectedTextColor;
  private Color inactiveTabColor;
  private Color inactiveBorderColor;
  private Color disabledTextColor;
  private Color rolloverTabColor;
  private Color activeTabColor;
  private Color darkActiveTabColor;
  private Color rolloverBackgroundColor;
  private Color gradientStartColor;
  private Color gradientEndColor;
  private Color darkGradientStartColor;
  private Color darkGradientEndColor;
  private final static int defaultBorderWidth = 1;

  /**
   * A new instance per call, since the UI holds the pane it is installed on along with its own
   * colour fields.
   */
  public static ComponentUI createUI(JComponent c) {
    return new ScopeBarTabbedPaneUI();
  }

  /**
   * Opens a demo window with a bottom-placed, opaque, attached-style pane and three tabs whose
   * contents are white, red and transparent.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame("Scope Bar Tabbed Pane UI");
    {
      JTabbedPane p = new JTabbedPane(JTabbedPane.BOTTOM);
      p.putClientProperty(TAB_STYLE_KEY, ATTACHED_STYLE);
      p.setBackground(Color.pink);
      p.setOpaque(true);
      // createUI returns ComponentUI, so the cast is needed for setUI.
      p.setUI((TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(p));

      {
        JPanel p1 = new JPanel();
        p1.setBackground(Color.white);
        p.add("Long Label", p1);
      }
      {
        JPanel p2 = new JPanel();
        p2.setBackground(Color.red);
        p.add("P2", p2);
      }
      {
        JPanel p3 = new JPanel();
        p3.setOpaque(false);
        p.add("P3", p3);
      }

      f.getContentPane().add(p, BorderLayout.CENTER);
    }
    f.setBounds(0, 0, 500, 500);
    f.setVisible(true);
  }

  protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    // suppress border
  }

  /**
   * Replaces the basic painter so only the gradient background and the tabs are drawn; the
   * background is skipped for a non-opaque pane so whatever lies behind it shows through.
   */
  protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
    if (tabPane.isOpaque()) {
      paintTabAreaBackground(g, tabPlacement);
    }

    int tabCount = tabPane.getTabCount();
    Rectangle iconRect = new Rectangle(),
        textRect = new Rectangle();
    Rectangle clipRect = g.getClipBounds();

    // Paint tabRuns of tabs from back to front
    for (int i = runCount - 1; i >= 0; i--) {
      // Each run spans from its start index to one before the next run's start, and when that
      // looked-up start is 0 the run ends at the last tab. Example: 5 tabs, tabRuns {0, 3}: run 1
      // covers 3 to 4, run 0 covers 0 to 2.
      int start = tabRuns[i];
      int next = tabRuns[i == runCount - 1 ? 0 : i + 1];
      int end = next != 0 ? next - 1 : tabCount - 1;
      for (int j = start; j <= end; j++) {
        // Tabs outside the clip are skipped, so a partial repaint touches only the tabs it covers.
        if (rects[j].intersects(clipRect)) {
          paintTab(g, tabPlacement, rects, j, iconRect, textRect);
        }
      }
    }
  }

  /**
   * Fills the tab strip with a gradient whose start colour sits on the side facing the content and
   * whose end colour sits on the outer edge, for each of the four placements.
   */
  private void paintTabAreaBackground(Graphics g, int tabPlacement) {
    int x, y, width, height;
    int w = tabPane.getWidth();
    int h = tabPane.getHeight();
    Insets insets = tabPane.getInsets();

    switch (tabPlacement) {
      case LEFT:
        x = insets.left;
        y = insets.top;
        width = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        height = h;
        ((Graphics2D) g).setPaint(new GradientPaint(x, y, getGradientEndColor(), x + width, y, getGradientStartColor()));
        break;
      case RIGHT:
        x = w - insets.right - calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        y = insets.top;
        width = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        height = h;
        ((Graphics2D) g).setPaint(new GradientPaint(x, y, getGradientStartColor(), x + width, y, getGradientEndColor()));
        break;
      case BOTTOM:
        x = insets.left;
        y = h - insets.bottom - calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        width = w;
        height = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        ((Graphics2D) g).setPaint(new GradientPaint(x, y, getGradientStartColor(), x, y + height, getGradientEndColor()));
        break;
      case TOP:
      default:
        x = insets.left;
        y = insets.top;
        width = w;
        height = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        ((Graphics2D) g).setPaint(new GradientPaint(x, y, getGradientEndColor(), x, y + height, getGradientStartColor()));
    }

    Rectangle clipRect = g.getClipBounds();
    // Fills only the part of the clip inside the tab area. Example: clip x 0 to 60, area starting
    // at 4 and ending at 100: fill from 4 with width 56.
    int clipX = Math.max(clipRect.x, x);
    int clipY = Math.max(clipRect.y, y);

    g.fillRect(clipX, clipY, Math.min(clipRect.x + clipRect.width, x + width) - clipX, Math.min(clipRect.y + clipRect.height, y + height) - clipY);
  }

  protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
    Rectangle tabRect = rects[tabIndex];
    final int selectedIndex = tabPane.getSelectedIndex();
    final boolean isSelected = selectedIndex == tabIndex;
    String title = tabPane.getTitleAt(tabIndex);

    // The derived font is used for both layout and drawing, so the measured text box matches what
    // paintTabLabel draws.
    Font font = deriveTabFont(tabPane.getFont());
    FontMetrics metrics = g.getFontMetrics(font);
    // Fills iconRect and textRect in place; paintTabArea reuses the same two rectangles for every
    // tab.
    layoutLabel(tabPlacement, metrics, tabIndex, title, getIconForTab(tabIndex), tabRect, iconRect, textRect, isSelected);
    // Tabs with a custom tab component are left entirely to that component: no highlight or label
    // is drawn here.
    if (tabPane.getTabComponentAt(tabIndex) == null) {
      String s = title;
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      UIUtils.applyDesktopHints((Graphics2D) g);

      boolean isRollover = getRolloverTab() == tabIndex;
      if (isSelected) {
        g.setColor(getSelectedTabColor());
      }
      else if (isRollover) {
        g.setColor(getRolloverTabColor());
      }

      // A tab that is neither selected nor hovered gets no background, only its label on the
      // gradient. The rounded box is 2 pixels narrower than the tab, leaving a gap between
      // neighbours.
      if (isSelected || isRollover) {
        ((Graphics2D) g).fillRoundRect(
            tabRect.x,
            tabRect.y,
            tabRect.width - 2,
            tabRect.height,
            8,
            8);

        if (isAttachedTabStyle()) {
          // The extra rectangle squares off the rounded corners on one side and joins the
          // highlight to an edge of the tab area.
          Rectangle bits = getTabHighlightBounds(tabRect, tabPlacement);
          if (selectedIndex != -1) {
            g.fillRect(bits.x, bits.y + 1, bits.width, bits.height - 1);
          }
          else {
            g.fillRect(bits.x, bits.y, bits.width, bits.height);
          }
          // For a selected bottom tab, a one-pixel line in the highlight colour runs across the
          // pane's full inner width at the top of the tab area.
          if (isSelected && tabPlacement == BOTTOM) {
            Insets i = tabPane.getInsets();
            g.fillRect(i.left, bits.y, tabPane.getWidth() - (i.right + i.left), 1);
          }
        }

      }
      // Called whether or not a highlight was drawn; paintTabLabel sets its own colour, so the
      // colour left from the highlight does not reach the text.
      paintTabLabel(g, tabPlacement, font, metrics, tabIndex, s, textRect, isSelected, isRollover);
    }
  }

  /**
   * A font whose family starts with '.System' is replaced by its medium-weight
   * variant of the same size.
   */
  private Font deriveTabFont(Font defaultFont) {
    // Example: a 13-point font in a .System family becomes the font named .System.13.Medium at 13
    // points.
    if (defaultFont.getFamily().startsWith(".System")) {
      return new Font(".System." + defaultFont.getSize() + ".Medium", Font.PLAIN, defaultFont.getSize());
    }
    else {
      return defaultFont;
    }
  }

  /**
   * Builds the strip used by the attached style: it runs from an edge of the tab area to 8 pixels
   * into the tab, covering the rounded corners on that side. Example, bottom placement: tab area
   * top at 460 and tab top at 464 give y 460 and height 464 + 8 - 460 = 12.
   */
  private Rectangle getTabHighlightBounds(Rectangle tabBounds, int tabPlacement) {
    int h = tabPane.getHeight();
    Insets insets = tabPane.getInsets();
    Rectangle rv;

    switch (tabPlacement) {
      case LEFT:
        rv = new Rectangle(insets.left, tabBounds.y, tabBounds.x + 8, tabBounds.height);
        break;
      case RIGHT:
        rv = new Rectangle(tabBounds.x + tabBounds.width - 8, tabBounds.y,
            calculateTabAreaWidth(tabPlacement, runCount, maxTabHeight) - insets.right - (tabBounds.x + tabBounds.width - 8), tabBounds.height);
        break;
      case BOTTOM:
        int y = h - insets.bottom - calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        rv = new Rectangle(tabBounds.x, y, tabBounds.width - 2, tabBounds.y + 8 - y);
        break;
      case TOP:
      default:
        rv = new Rectangle(tabBounds.x, tabBounds.y + tabBounds.height - 8, tabBounds.width - 2,
            calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight) - insets.bottom - (tabBounds.y + tabBounds.height - 8));
    }
    return rv;
  }

  /**
   * Bounds of the whole tab strip inside the insets; setRolloverTab repaints this area so the
   * attached strip and the full-width line are redrawn along with the tab.
   */
  private Rectangle getTabAreaBounds(int tabPlacement) {
    int w = tabPane.getWidth();
    int h = tabPane.getHeight();
    Insets insets = tabPane.getInsets();
    Rectangle rv;
    int y;

    switch (tabPlacement) {
      case LEFT:
        rv = new Rectangle(insets.left, insets.top, calculateTabAreaWidth(tabPlacement, runCount, maxTabHeight), h - insets.top - insets.bottom);
        break;
      case RIGHT:
        int wid1 = calculateTabAreaWidth(tabPlacement, runCount, maxTabHeight);
        rv = new Rectangle(w - insets.right - wid1, insets.top, wid1, h - insets.top - insets.bottom);
        break;
      case BOTTOM:
        int hgt = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        y = h - insets.bottom - hgt;
        rv = new Rectangle(insets.left, y, w - insets.right - insets.left, hgt);
        break;
      case TOP:
      default:
        rv = new Rectangle(insets.left, insets.top, w - insets.right - insets.left,
            calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight));
    }
    return rv;
  }

  private boolean isAttachedTabStyle() {
    if (!ATTACHED_STYLE.equals(tabPane.getClientProperty(TAB_STYLE_KEY))) {
      return false;
    }
    // not attached when a transparent tab pane shares the selected component's background
    Component currentTab = tabPane.getSelectedComponent();
    // With no selected component or no background colour to compare, the style stays attached.
    if (currentTab != null && currentTab.getBackground() != null) {
      Color c = currentTab.getBackground();
      if (tabPane.isOpaque() || !c.equals(tabPane.getBackground())) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Zero shifts keep every label in the same place; BasicTabbedPaneUI would otherwise nudge the
   * selected tab's label.
   */
  protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
    return 0;
  }

  protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
    return 0;
  }

  protected void paintTabLabel(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect,
      boolean isSelected, boolean isRollover) {
    g.setFont(font);
    // Disabled tabs are drawn embossed: a brighter copy at the text position and a darker copy one
    // pixel up and left, both from the tab's background colour.
    if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
      Color tabForeground = isSelected ? getSelectedTextColor() : (isRollover ? getRolloverTextColor() : getUnselectedTextColor());
      g.setColor(tabForeground);
      g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
    }
    else {
      g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
      g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
      g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
      g.drawString(title, textRect.x - 1, textRect.y + metrics.getAscent() - 1);
    }
  }

  protected void installDefaults() {
    super.installDefaults();

    tabAreaInsets = new Insets(4, 4, 4, 4);
    tabInsets = new Insets(0, 12, 0, 14);

    // Zero content insets match the suppressed border in paintContentBorder.
    contentBorderInsets = new Insets(0, 0, 0, 0);
    // A negative overlay leaves a 2-pixel gap between tab runs instead of overlapping them.
    tabRunOverlay = -2;

    // Tab colors
    darkTabTextColor = new Color(80, 80, 80);
    lightTabTextColor = new Color(255, 255, 255, 179);

    inactiveTabColor = new Color(162, 162, 162);
    inactiveBorderColor = new Color(162, 162, 162);
    rolloverTextColor = Color.white;
    selectedTextColor = Color.white;
    disabledTextColor = new Color(132, 132, 132);
    activeTabColor = new Color(144, 144, 144);
    darkActiveTabColor = new Color(128, 128, 128);
    rolloverTabColor = new Color(182, 182, 182);
    rolloverBackgroundColor = rolloverTabColor;
    gradientStartColor = new Color(218, 218, 218);
    gradientEndColor = new Color(237, 237, 237);

    darkGradientStartColor = new Color(49, 49, 51);
    darkGradientEndColor = new Color(49, 49, 51);
  }

  protected void setRolloverTab(int index) {
    // The old index is read before the superclass updates it, so a change can be detected.
    int oldIndex = getRolloverTab();
    super.setRolloverTab(index);
    // Only a real change triggers a repaint of the whole tab area, which clears the old highlight
    // and draws the new one.
    if (oldIndex != index) {
      Rectangle repaint = getTabAreaBounds(tabPane.getTabPlacement());
      tabPane.repaint(repaint);
    }
  }

  private Color getRolloverTabColor() {
    return rolloverTabColor;
  }

  /**
   * With UIUtils.isFrameActive true, the colour depends on AquaAppearance.isDark:
   * darkActiveTabColor when dark, activeTabColor otherwise; with it false,
   * rolloverBackgroundColor, which installDefaults sets to the rollover colour.
   */
  private Color getSelectedTabColor() {
    if (isAquaLookAndFeel()) {
      if (isWindowActive()) {
        return darkActiveTabColor;
      }
      else {
        return activeTabColor;
      }
    }
    else {
      return rolloverBackgroundColor;
    }
  }

  /**
   * Picks one of four colours from the two checks: AquaAppearance.isDark chooses the outer branch
   * and UIUtils.isFrameActive the inner one.
   */
  private Color getUnselectedTextColor() {
    if (isWindowActive()) {
      if (isAquaLookAndFeel()) {
        return lightTabTextColor;
      }
      else {
        return inactiveBorderColor;
      }
    }
    else {
      if (isAquaLookAndFeel()) {
        return darkTabTextColor;
      }
      else {
        return inactiveTabColor;
      }
    }
  }

  private Color getRolloverTextColor() {
    return rolloverTextColor;
  }

  /**
   * White text on the highlight only when UIUtils.isFrameActive is true; otherwise
   * disabledTextColor.
   */
  private Color getSelectedTextColor() {
    if (isAquaLookAndFeel()) {
      return selectedTextColor;
    }
    else {
      return disabledTextColor;
    }
  }

  private Color getGradientStartColor() {
    if (isWindowActive()) {
      return darkGradientStartColor;
    }
    else {
      return gradientStartColor;
    }
  }

  private Color getGradientEndColor() {
    if (isWindowActive()) {
      return darkGradientEndColor;
    }
    else {
      return gradientEndColor;
    }
  }

  /**
   * Reports AquaAppearance.isDark for this pane; when true, the gradient getters return the dark
   * pair, and the text colour getters also read it at every paint.
   */
  private boolean isWindowActive() {
    return AquaAppearance.isDark(tabPane);
  }

  /**
   * Reports UIUtils.isFrameActive for this pane; it decides the selected tab and text colours.
   */
  private boolean isAquaLookAndFeel() {
    return UIUtils.isFrameActive((JComponent) tabPane);
  }
}
