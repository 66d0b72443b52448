/*
 * Provides a filter tool backed by ClientProcessFilter, plus two static helpers that map a client
 * connection to the name of the local process that owns it. Each helper runs an operating-system
 * command and parses its output. getProcessNameForPort runs lsof for one endpoint, while
 * findProcessForConnection runs netstat with owning executables and looks for an exact local and
 * remote pair. Both read stdout to the end, wait for the command to exit, log a non-zero exit
 * status, and return null when nothing matches or anything is thrown.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.io.StreamDrainer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class ClientProcessTool extends AbstractSimpleFilterTool {
	private static final Logger LOG = Logger.getLogger(ClientProcessTool.class.getName());

	public static final int ORDER = 100;

	public ClientProcessTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.ClientProcess.name"));
	}

	@Override
	public KeyStroke getAccelerator() {
		return null;
	}

	@Override
	protected CharlesToolFilter createFilter() {
		return new ClientProcessFilter(this);
	}

	@Override
	protected String getDescription() {
		return this.context.getBundle().getString("tools.ClientProcess.blurb");
	}

	@Override
	protected String getHelp() {
		return context.getBundle().getString("tools.ClientProcess.help");
	}

	/**
	 * Whether the process is looked up as soon as a client connects, rather than on its first
	 * matching request.
	 */
	public boolean isConnectionTrackingEnabled() {
		// Always false here, so the process lookup waits for a matching request.
		return false;
	}

	/**
	 * lsof's -F cn output gives lines prefixed c (command name) and n (network name), and +c 0,
	 * -n, -l and -P keep the full command name and leave hosts, users and ports numeric, so the n
	 * lines can be compared textually with cp.
	 */
	public static String getProcessNameForPort(String cp) {
		String rc = null;
		try {
			long t1 = System.currentTimeMillis();
			Process p = Runtime.getRuntime().exec(new String[] { "lsof", "+c", "0", "-i", "@" + cp, "-n", "-l", "-M", "-P", "-F", "cn" });
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				StreamDrainer.drain(p.getErrorStream());
				String line = br.readLine();
				String command = null;
				while (line != null) {
					if (line.startsWith("c")) {
						command = line.substring(1);
					} else if (line.startsWith("n") && line.indexOf(cp) == 1) {
						rc = command;
						break;
					}
					line = br.readLine();
				}
			}
			try {
				int i = p.waitFor();
				if (i != 0 && LOG.isLoggable(java.util.logging.Level.WARNING)) {
					LOG.warning("ClientExecutableTool: Exit status from lsof was: " + i);
				}
				if (LOG.isLoggable(java.util.logging.Level.FINER)) {
					LOG.finer("Exit status from lsof was: " + i + " took " + (System.currentTimeMillis() - t1) + " ms");
				}
			} catch (InterruptedException e) {
			} finally {
				// Runs in finally so the child is destroyed even when the wait is interrupted.
				p.destroy();
			}
		} catch (Throwable e) {
			LOG.log(java.util.logging.Level.WARNING, e.toString(), e);
			return null;
		}

		return rc;
	}

	/**
	 * netstat -nb prints a five-column row per TCP connection, followed by lines naming the owning
	 * executable up to a blank line; the loop does not stop at a match, so the last matching row
	 * wins.
	 */
	public static String findProcessForConnection(String localEndpoint, String remoteEndpoint) {
		String processName = null;

		try {
			long t1 = System.currentTimeMillis();
			Process process = Runtime.getRuntime().exec(new String[] { "netstat", "-nb", "-p", "TCP" });
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				StreamDrainer.drain(process.getErrorStream());
				String line = reader.readLine();
				while (line != null) {
					StringTokenizer tz = new StringTokenizer(line);
					if (tz.countTokens() == 5) { // local and remote endpoints are the second and third columns
						tz.nextToken();
						String local = tz.nextToken();
						String remote = tz.nextToken();
						tz.nextToken();
						tz.nextToken();
						if (local.equals(localEndpoint) && remote.equals(remoteEndpoint)) {
							StringBuffer buffer = new StringBuffer();
							line = reader.readLine();
							// Joins the owner lines with spaces, so a single line such as
							// [chrome.exe] becomes chrome.exe after the brackets are stripped
							// below.
							while (line != null && line.trim().length() > 0) {
								buffer.append(line);
								buffer.append(" ");
								line = reader.readLine();
							}
							processName = buffer.toString().trim();
							if (processName.startsWith("[") && processName.endsWith("]")) {
								processName = processName.substring(1, processName.length() - 1);
							}
						}
					}
					line = reader.readLine();
				}
			}
			try {
				int i = process.waitFor();
				if (i != 0 && LOG.isLoggable(java.util.logging.Level.WARNING)) {
					LOG.warning("ClientExecutableTool: Exit status from netstat was: " + i);
				}
				if (LOG.isLoggable(java.util.logging.Level.FINER)) {
					LOG.finer("Exit status from netstat was: " + i + " took " + (System.currentTimeMillis() - t1) + " ms");
				}
			} catch (InterruptedException e) {
			}
			process.destroy();
		} catch (Throwable e) {
			LOG.log(java.util.logging.Level.WARNING, e.toString(), e);
			return null;
		}

		return processName;
	}
}
