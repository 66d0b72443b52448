/*
 * Extends the shared context with Swing behaviour. startUp shows a splash window and configure
 * closes it. Highlight and focus managers are created before tools load and are kept current by
 * configuration listeners. Error, info, option and status messages are routed to dialogs or the
 * status bar. Each of these is handed to a small Runnable task that reads back into this object.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesGUIFileManager;
import com.renleto.CharlesContext;
import com.renleto.SessionStore;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.HighlightManager;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.gui.ssl.CertificateStorePasswordProviderWithGUI;
import com.xk72.charles.gui.ssl.PKCS12CertificateLoaderWithGUI;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class CharlesContext2 extends CharlesContext {

	private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.CharlesGUIContext");

	SplashWindow splash;
	HighlightManager categoryHandler;
	LocationPatternManager focusHandler;
	/**
	 * Serialises options calls, so only one option-dialog request is in progress at a time and
	 * each request gets its own answer array.
	 */
	private final Object lock = new Object();

	/**
	 * Casts the base class's shared instance, so this throws ClassCastException unless that
	 * instance was created as a CharlesContext2.
	 */
	public static CharlesContext2 getInstance() {
		return (CharlesContext2)instance;
	}

	void startUp() {
		UIUtils.runOnEventThread(new SplashCreator(this));
	}

	/**
	 * SplashCloser reads splash when it runs, so the splash created by startUp must exist by then.
	 */
	void configure() {
		SwingUtilities.invokeLater(new SplashCloser(this));
	}

	SplashWindow getSplashWindow() {
		return splash;
	}

	@Override
	protected void beforeToolLoad() {
		super.beforeToolLoad();

		CharlesConfiguration configuration = getConfiguration();

		// Each manager is loaded from the current configuration before its listener is added, so
		// it starts correct and later replacements of that property reach it.
		categoryHandler = new HighlightManager();
		categoryHandler.setConfiguration(configuration.getCategoryConfiguration());
		configuration.addPropertyChangeListener("categoryConfiguration", new CategoryConfigurationListener(this));

		focusHandler = new LocationPatternManager();
		focusHandler.setConfiguration(configuration.getFocusConfiguration().getHosts());
		configuration.addPropertyChangeListener("focusConfiguration", new FocusHostsListener(this));
	}

	@Override
	protected void initSsl() {
		createSslManager(new CertificateStorePasswordProviderWithGUI(), new PKCS12CertificateLoaderWithGUI());
	}

	@Override
	public void activate() {
		try {
			// If there is no frame, the failure is logged and otherwise ignored.
			CharlesFrame.getFrame().bringToFront();
		} catch (NoCharlesFrameException e) {
			LOG.warning("No CharlesFrame found in activate()");
		}
	}

	@Override
	public void error(final String title, final String explanation, final Throwable t) {
		UIUtils.runOnEventThread(new ErrorDialogTask(this, explanation, t, title));
	}

	@Override
	public void info(final String title, final String message) {
		UIUtils.runOnEventThread(new MessageDialogTask(this, message, title));
	}

	@Override
	public void status(String text) {
		super.status(text);
		// status also forwards the text here, so status messages reach the frame's status label as
		// well as the base class.
		trace(text);
	}

	@Override
	public void trace(String message) {
		SwingUtilities.invokeLater(new StatusTask(this, message));
	}

	@Override
	public int options(final String title, final String explanation, final String msg, final int optionType, final String[] options, final String defaultOption) {
		synchronized (lock) {
			// The task writes the chosen option into this one-element array; ans[0] stays 0 unless
			// the task has written it by the time runOnEventThread returns.
			final int[] ans = new int[1];
			UIUtils.runOnEventThread(new OptionDialogTask(this, msg, ans, explanation, title, optionType, options, defaultOption));
			return ans[0];
		}
	}

	public HighlightManager getHighlightManager() {
		return categoryHandler;
	}

	public LocationPatternManager getHostFocusManager() {
		return focusHandler;
	}

	@Override
	protected SessionStore createFileManager() {
		return new CharlesGUIFileManager();
	}
}
