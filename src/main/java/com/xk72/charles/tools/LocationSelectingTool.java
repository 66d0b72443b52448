package com.xk72.charles.tools;

import com.xk72.net.Location;

/**
 * A tool that can be limited to selected locations, chosen from the session popups.
 */
public interface LocationSelectingTool {

    String getName();

    boolean selectLocation(Location location);

    boolean deselectLocation(Location location);

    boolean isSelectedLocation(Location location);

    /**
     * Switches the tool on, limited to the selected locations if it was off.
     */
    void activatePreferSelectedHosts();
}
