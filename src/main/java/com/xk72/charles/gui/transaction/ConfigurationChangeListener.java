/*
 * Listens for changes to the viewer content-type configuration and shows the panel's current
 * transaction again with the same flags. This recomputes which viewer tabs appear and which one is
 * selected.
 */
package com.xk72.charles.gui.transaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/*
 * Shows the transaction again when the transaction viewer
 * configuration changes.
 */
class ConfigurationChangeListener implements PropertyChangeListener {

    final TabbedViewerPanel panel;
    
    ConfigurationChangeListener(TabbedViewerPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (panel.transaction != null) {
            // showTransaction throws ViewChangeFailedException when the current viewer refuses to
            // be released. The exception is swallowed here, so that panel keeps its present view.
            try {
                panel.showTransaction(panel.transaction, panel.flags);
            }
            catch (ViewChangeFailedException ignored) {
            }
        }
    
    }
}
