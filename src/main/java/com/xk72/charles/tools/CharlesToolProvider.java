package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.CharlesTool;

import java.util.List;

/**
 * Service interface for plugins: a plugin jar names its providers in
 * META-INF/services/com.xk72.charles.tools.CharlesToolProvider. A null entry in the list is a
 * separator.
 */
public interface CharlesToolProvider {

    List<CharlesTool> getTools();
}
