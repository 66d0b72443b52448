/*
 * Lets callers switch a server's throttling on or off and supply its throttle settings.
 */
package com.xk72.proxy.routing;

import com.xk72.proxy.ProxyEventListeners;
import com.xk72.throttle.ThrottleSettings2;

public interface ThrottleControl extends ProxyEventListeners {

    public void setThrottleSettings(ThrottleSettings2 throttleSettings);

    public void setThrottling(boolean throttling);

    public boolean isThrottling();

}
