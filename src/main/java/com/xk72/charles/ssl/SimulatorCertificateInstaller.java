/*
 * Adds the application's root certificate to iOS Simulators by running a bundled shell script,
 * passing it five arguments taken from the certificate's fingerprints. The fingerprints are
 * computed first. The script under the charles.home Resources directory is then checked for
 * existence and execute permission, and run to completion. The result is reported to the user from
 * the script's exit code.
 */
package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.xk72.io.StreamDrainer;

import java.io.IOException;
import java.io.File;
import java.util.logging.Logger;

public class SimulatorCertificateInstaller {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.ssl.InstallCertificateInIOSSimulators");

	public static void installCertificate() {
		CertificateFingerprints certificateFingerprints;
		try {
			// Any failure in getting the root certificate or computing its fingerprints is shown
			// as an error, and the method stops before looking for the script.
			certificateFingerprints = new CertificateInspector().withCertificate(CharlesContext.getInstance().getSSLManager().getRootCertificate()).computeFingerprints();
		} catch (Exception e) {
			CharlesContext.getInstance().error("Cannot find Charles Root Certificate: " + e.getMessage());
			return;
		}
		File shellScript = new File(System.getProperty("charles.home") + "/Resources/install-charles-ca-cert-for-iphone-simulator.sh");
		// The script must exist and be executable; otherwise the path is logged and the user sees
		// an error.
		if (!shellScript.exists() || !shellScript.canExecute()) {
			logger.warning("Script not found or not executable: " + shellScript.getAbsolutePath());
			CharlesContext.getInstance().error("Cannot find the required script.");
			return;
		}

		try {
			String[] command = {
				shellScript.getAbsolutePath(),
				certificateFingerprints.firstScriptArgument(),
				certificateFingerprints.secondScriptArgument(),
				certificateFingerprints.thirdScriptArgument(),
				certificateFingerprints.fourthScriptArgument(),
				certificateFingerprints.fifthScriptArgument()
			};
			Process process = Runtime.getRuntime().exec(command);
			// Both output streams are handed to the drainer before waiting, so the script's output
			// is consumed.
			StreamDrainer.drain(process.getInputStream());
			StreamDrainer.drain(process.getErrorStream());
			final int result = process.waitFor();
			process.destroy();

			// Only exit code 0 counts as success.
			if (result == 0) {
				CharlesContext.getInstance().info("The Charles Root Certificate has been added to your iOS Simulators. You can now use Charles SSL Proxying from the Simulator.\n\nIf Simulator traffic doesn’t appear in Charles, please try running Charles before you run the Simulator.");
			} else {
				CharlesContext.getInstance().error("The Charles Root Certificate could not be installed.");
			}
		} catch (IOException | InterruptedException e) {
			CharlesContext.getInstance().error(e);
		}
	}
}
