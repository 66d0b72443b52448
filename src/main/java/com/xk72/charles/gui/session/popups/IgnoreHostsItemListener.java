/*
 * Adds or removes the popup menu's locations in the recording configuration's ignore-hosts pattern
 * list when a checkable menu item changes state. The menu supplies the locations through
 * getIgnoreKey and reports through isIgnored whether they are currently ignored. The pattern list
 * is fetched from the global context on each event, so it is never held here between events.
 */
package com.xk72.charles.gui.session.popups;

import com.renleto.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class IgnoreHostsItemListener implements ItemListener {
    final AbstractModelNodePopupMenu menu;

    IgnoreHostsItemListener(AbstractModelNodePopupMenu menu) {
        this.menu = menu;
    }

    public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            LocationPatternConfiguration ignoreHosts = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
            for (Location location : menu.getIgnoreKey()) {
                final DefaultLocationMatch locationMatcher = new DefaultLocationMatch(location);
                // A location that already has a pattern is skipped, so selecting twice adds no
                // second entry for it.
                if (!ignoreHosts.containsLocationPattern(locationMatcher)) {
                    // drop a disabled copy of the pattern before adding it enabled
                    locationMatcher.setEnabled(false);
                    // The matcher is disabled while removing so that the disabled entry for this
                    // location is the one dropped. It is then re-enabled before the add.
                    ignoreHosts.removeLocationPattern(locationMatcher);
                    locationMatcher.setEnabled(true);
                    ignoreHosts.addLocationPattern(locationMatcher);
                }
            }
        } else if (menu.isIgnored()) {
            LocationPatternConfiguration ignoreHosts = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
            for (Location location : menu.getIgnoreKey()) {
                final DefaultLocationMatch locationMatcher = new DefaultLocationMatch(location);
                // remove every enabled and disabled entry for this location
                while (ignoreHosts.getLocationPatterns().remove(locationMatcher)) ;
                // Flipping the flag lets the second loop catch the disabled entries that the first
                // loop's matcher did not equal.
                locationMatcher.setEnabled(false);
                while (ignoreHosts.getLocationPatterns().remove(locationMatcher)) ;
            }
        }
    }
}
