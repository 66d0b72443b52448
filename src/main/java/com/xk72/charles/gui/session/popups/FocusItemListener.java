/*
 * Reacts to the Focus checkbox by adding or removing each selected host's location in the global
 * focus configuration. Each host becomes a Location built from its protocol, host name and actual
 * port, with the last two parts null. After the change the same host list is pushed into the
 * menu's focus manager and the configuration is saved, in that order, so the view filter and the
 * stored settings match.
 */
package com.xk72.charles.gui.session.popups;

import com.renleto.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Host;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FocusItemListener implements ItemListener {
    final Host[] hosts;
    final AbstractModelNodePopupMenu menu;

    FocusItemListener(AbstractModelNodePopupMenu menu, Host[] hosts) {
        this.menu = menu;
        this.hosts = hosts;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        FocusConfiguration focus = CharlesContext.getInstance().getConfiguration().getFocusConfiguration();
        // Ticking adds or re-enables a rule for each host; unticking removes a matching rule for
        // each host.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            for (Host host : hosts) {
                addOrEnableLocation(focus.getHosts(), new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), null, null));
            }
        } else {
            for (Host host : hosts) {
                removeLocation(focus.getHosts(), new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), null, null));
            }
        }
        menu.focusManager.setConfiguration(focus.getHosts());
        CharlesContext.getInstance().saveConfig();
    }

    /**
     * An existing rule is re-enabled only when it is disabled and its location equals this one
     * exactly; in every other case, including no match at all, a new pattern is appended.
     */
    private void addOrEnableLocation(LocationPatternConfiguration effectiveConfiguration, Location location) {
        LocationRule match = LocationMatcher.findMatch(location, effectiveConfiguration.getLocationPatterns(), false);
        if (match == null || match.isEnabled() || match.getLocation() == null || !match.getLocation().equals(location)) {
            effectiveConfiguration.addLocationPattern(new DefaultLocationMatch(location));
        } else {
            match.setEnabled(true);
        }
    }

    /**
     * Removes only the first matching rule found; when none matches, the configuration is left
     * unchanged.
     */
    private void removeLocation(LocationPatternConfiguration effectiveConfiguration, Location location) {
        LocationRule match = LocationMatcher.findMatch(location, effectiveConfiguration.getLocationPatterns());
        if (match != null) {
            effectiveConfiguration.removeLocationPattern(match);
        }
    }
}
