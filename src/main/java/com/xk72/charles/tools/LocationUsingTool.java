package com.xk72.charles.tools;

import com.xk72.net.Location;

/**
 * A tool that can be given a location from the session popups, e.g. to map it.
 */
public interface LocationUsingTool {

    String getName();

    void useLocation(Location location);

    boolean isUsingLocation(Location location);
}
