/*
 * Deprecated class whose only member, a private method, returns a new
 * LocationPatternConfiguration.
 */
package com.xk72.charles.lib;

import com.xk72.charles.config.LocationPatternConfiguration;

@Deprecated
public class LegacyLocationFactory
{
    private Object newLocationPatternConfig() {
        return new LocationPatternConfiguration();
    }
}
