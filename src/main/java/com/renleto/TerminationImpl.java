/*
 * Installs one TerminationSignalHandler for SIGTERM and one for SIGINT through sun.misc.Signal,
 * both using the same check. The single try means a failure on TERM also skips INT, and any
 * Throwable, such as an unsupported signal name, is logged as severe rather than thrown.
 */
package com.renleto;

import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Signal;

public class TerminationImpl {
	private static final Logger logger = Logger.getLogger(TerminationImpl.class.getName());
	
	public static void registerTerminateHook(TerminationCheck check) {
		try {
			Signal signal = new Signal("TERM"); 
			new TerminationSignalHandler(check).install(signal);
			
			signal = new Signal("INT");
			new TerminationSignalHandler(check).install(signal);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Failed to install terminate hooks: " + e, e);
		}
	}
}
