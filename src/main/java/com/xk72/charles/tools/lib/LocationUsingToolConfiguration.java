/*
 * Lets a tool configuration report the location rules it uses.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;
import com.xk72.net.LocationRule;

import java.util.Collection;

public interface LocationUsingToolConfiguration extends Configuration {

    Collection<? extends LocationRule> getUsedLocations();
}
