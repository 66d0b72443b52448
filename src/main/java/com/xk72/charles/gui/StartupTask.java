/*
 * Wraps Main.doStartup with the given context and list as a Runnable, so startup can be handed to
 * a thread or queue. The raw list is passed through untouched.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;

import java.util.List;

class StartupTask implements Runnable {
    final CharlesContext context;
    final List list;
    final Main main;

    StartupTask (Main main, CharlesContext context, List list) {
        this.main = main;
        this.context = context;
        this.list = list;
    }

    @Override
    public void run () {
        main.doStartup(context, list);
    }
}
