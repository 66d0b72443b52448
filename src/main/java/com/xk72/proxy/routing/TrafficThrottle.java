package com.xk72.proxy.routing;

import com.xk72.throttle.strategy.ThresholdThrottle;

/**
 * @see com.xk72.throttle.strategy.ThresholdThrottle
 */
public class TrafficThrottle extends ThresholdThrottle {

}
