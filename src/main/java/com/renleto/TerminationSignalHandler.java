package com.renleto;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * This signal handler wraps the previously installed handler of a signal and
 * only passes the signal on when the termination check permits it.
 */
public class TerminationSignalHandler implements SignalHandler {
    /**
     * Null until install runs; handle needs install to have been called first.
     */
    private SignalHandler previousHandler;
    private final TerminationCheck terminationCheck;
    private int invocationCount;
    private final int maxInvocations;

    /**
     * Creates a new signal handler.
     * @param terminationCheck this check is executed on each signal to determine
     *        if termination can be permitted
     */
    public TerminationSignalHandler(TerminationCheck terminationCheck) {
        this.terminationCheck = terminationCheck;
        // A negative limit means every signal runs the check.
        this.maxInvocations = -1;
    }

    /**
     * Creates a new signal handler.
     * @param terminationCheck this check is executed on each signal to determine
     *        if termination can be permitted
     * @param maxInvocations maximum number of signals to trigger the check instead of
     *        terminating the program immediately
     */
    public TerminationSignalHandler(TerminationCheck terminationCheck, int maxInvocations) {
        this.terminationCheck = terminationCheck;
        this.maxInvocations = maxInvocations;
    }

    /**
     * Installs the signal handler for a signal. The previous signal
     * handler is invoked by this handler to process termination.
     * @param signal the signal to install the signal handler for
     */
    public void install(Signal signal) {
        previousHandler = Signal.handle(signal, this);
    }

    /**
     * This signal handler triggers the termination check. If the termination can
     * be approved the previous signal handler is called to actually terminate
     * the Java runtime.
     * @param signal the signal to handle
     */
    @Override
    public void handle(Signal signal) {
        // With a limit of 2, the first two signals run the check and the third terminates without
        // asking.
        if (maxInvocations < 0 || invocationCount < maxInvocations) {
            invocationCount++;
            try {
                boolean canTerminate = terminationCheck.canTerminate();
                if (canTerminate) {
                    previousHandler.handle(signal);
                }
            } catch(Throwable e) {
                e.printStackTrace();
                previousHandler.handle(signal);
            }
        }
        else {
            previousHandler.handle(signal);
        }
    }
}
