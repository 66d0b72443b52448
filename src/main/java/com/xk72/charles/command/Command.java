package com.xk72.charles.command;

import com.renleto.CharlesContext;

/**
 * A command given on the command line. It runs once the context is initialised, without starting
 * the proxy.
 */
public abstract class Command {

    protected CharlesContext context;

    /**
     * Must be called before run, which reads the context.
     */
    public void configure(CharlesContext context) {
        this.context = context;
    }

    public abstract void run();
}
