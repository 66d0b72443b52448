package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.ValueBinding;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A settings panel holding a tool's enable checkbox and, in selected-hosts
 * mode, an extra checkbox for selected hosts/locations only vs. all.
 */
public class ToolModePanel implements ChangeListener {

    // modes
    /**
     * Simple mode, just the tool-enable checkbox
     *
     * @see #ToolModePanel(String, int)
     */
    public static final int MODE_SIMPLE = 1;
    /**
     * Hosts-enabled mode, with a checkbox to restrict to "selected hosts".
     *
     * @see #ToolModePanel(String, int)
     */
    public static final int MODE_SELECTED_HOSTS = 2;

    /**
     * @see #MODE_SIMPLE
     */
    public static final int PANEL_STYLE_SIMPLE = MODE_SIMPLE;
    /**
     * @see #MODE_SELECTED_HOSTS
     */
    public static final int PANEL_STYLE_SELECTED = MODE_SELECTED_HOSTS;

    /**
     * Mode value meaning no mode.
     */
    public static final int MODE_NONE = 0;

    /**
     * The JComponent that holds all the various container components.
     */
    protected JPanel panel;

    /**
     * Panel styles
     *
     * @see #ToolModePanel(String, int)
     */
    final int mode;

    /**
     * The "on"/"off" switch.
     */
    private final JCheckBox enableBox;

    /**
     * Only shown when mode is {@link #PANEL_STYLE_SELECTED}
     */
    private final JCheckBox selectedOnlyBox;

    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param title       the name of the product/feature/tool shown in the checkbox
     * @param panelStyles {@link #MODE_SIMPLE}, or {@link #MODE_SELECTED_HOSTS}
     * @see #ToolModePanel(String, int, String)
     */
    public ToolModePanel(String title, final int panelStyles) {
        // Uses "locations" as the noun in the "Only for selected" label.
        this(title, panelStyles, "locations");
    }

    /**
     * A panel for describing and enabling this tool
     *
     * @param title       the name of the product/feature/tool shown in the checkbox
     * @param panelStyles {@link #MODE_SIMPLE}, or {@link #MODE_SELECTED_HOSTS}
     */
    public ToolModePanel(String title, final int panelStyles, String itemsName) {
        mode = panelStyles;
        enableBox = new JCheckBox("Enable " + title);
        // Always created, even in simple mode where it is never added to the panel.
        selectedOnlyBox = new JCheckBox("Only for selected " + itemsName);

        panel = new JPanel();

        // For any other mode, including MODE_NONE, the panel stays empty and no listeners are
        // attached.
        if (panelStyles == MODE_SIMPLE || panelStyles == MODE_SELECTED_HOSTS) {
            if (panelStyles == MODE_SELECTED_HOSTS) {
                panel.setLayout(FormUtils.createLayout(null, null, true, false));
                panel.add(enableBox);
                panel.add(selectedOnlyBox, "gap indent");
                enableBox.addChangeListener(this);
                selectedOnlyBox.addChangeListener(this);
            } else {
                panel.setLayout(FormUtils.createLayout(null, null, true, false));
                panel.add(enableBox);
                enableBox.addChangeListener(this);
            }
        }
    }

    public JComponent getPanel() {
        return panel;
    }

    /**
     * Forwards the checkbox change to this panel's own listeners.
     */
    public void stateChanged(ChangeEvent e) {
        fireStateChanged();
    }

    public boolean isToolEnabled() {
        return enableBox.isSelected();
    }

    public void setToolEnabled(boolean enabled) {
        enableBox.setSelected(enabled);
        // Fires on purpose so the bound components update after a programmatic change.
        fireStateChanged();
    }

    /**
     * @return true if the "for selected only" checkbox is checked.
     * @see #MODE_SELECTED_HOSTS
     */
    public boolean isSelectedOnly() {
        return selectedOnlyBox.isSelected();
    }

    /**
     * @see #MODE_SELECTED_HOSTS
     */
    public void setSelectedOnly(boolean sel) {
        // Fires no event, so bound components update only on the next enable-box change; set this
        // before setToolEnabled.
        selectedOnlyBox.setSelected(sel);
    }

    private void fireStateChanged() {
        // The "selected only" box can be changed only while the tool is enabled.
        selectedOnlyBox.setEnabled(enableBox.isSelected());
        ChangeEvent ev = new ChangeEvent(this);
        ChangeListener[] listeners1 = listeners.getListeners(ChangeListener.class);
        for (ChangeListener listener : listeners1) {
            listener.stateChanged(ev);
        }
    }

    public void setEnableBoxEnabled(boolean b) {
        enableBox.setEnabled(b);
    }

    /**
     * Set the border for the whole panel.
     */
    public void setBorder(final Border b) {
        panel.setBorder(b);
    }

    /**
     * Listeners added here are notified when the enable state of the panel
     * changes.
     */
    public synchronized void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public synchronized void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    /**
     * Configures this ToolModePanel to coordinate the enabled state of the
     * binding, considering the selected-only checkbox as well.
     *
     * @see #bindEnabledFor(com.xk72.charles.gui.lib.ValueBinding, boolean)
     */
    public void bindEnabled(final ValueBinding<?> b) {
        bindEnabledFor(b, true);
    }

    /**
     * Configures this ToolModePanel to coordinate the enabled state of the
     * binding.
     *
     * @param selectedOnly true if the binding should consider selected-ness as well
     *                     as enabled-ness, false if the binding should only be affected by the enabled
     *                     checkbox
     */
    public void bindEnabledFor(final ValueBinding<?> b, final boolean selectedOnly) {
        // Enabled when the tool is on and, for MODE_SELECTED_HOSTS with selectedOnly true,
        // "selected only" is also checked; e.g. tool on but that box off disables it.
        b.setBindingEnabled(isToolEnabled() && (!selectedOnly || mode != MODE_SELECTED_HOSTS || isSelectedOnly()));
        // The listener is never removed, so the binding stays tied to this panel.
        addChangeListener(new ToolModeEnabledListener(this, b, selectedOnly));
    }

    /**
     * Configures this ToolModePanel to coordinate the enabled state of the
     * component.
     *
     * @param selectedOnly true if the component should consider selected-ness as well
     *                     as enabled-ness, false if the component should only be affected by the
     *                     enabled checkbox
     * @see #bindEnabledFor
     */
    public void bindComponentEnabled(final Component c, boolean selectedOnly) {
        c.setEnabled(isEnabledFor(selectedOnly));
        addChangeListener(new ToolModeComponentListener(this, c, selectedOnly));
    }

    boolean isEnabledFor(final boolean selectedOnly) {
        return isToolEnabled() && (!selectedOnly || mode != MODE_SELECTED_HOSTS || isSelectedOnly());
    }
}
