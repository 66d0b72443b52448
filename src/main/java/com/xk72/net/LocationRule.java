package com.xk72.net;

import com.xk72.charles.lib.Switchable;
import com.xk72.util.Copyable;

/**
 * A rule that applies to the locations matching its location pattern, and can be switched off.
 */
public interface LocationRule extends Switchable, Copyable
{
	Location getLocation();

	/**
	 * Narrowed to LocationRule, so copies need no cast.
	 */
	LocationRule clone();
}
