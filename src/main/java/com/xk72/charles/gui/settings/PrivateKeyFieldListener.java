/*
 * Re-checks the PEM import panel's private key each time the watched text changes, so the check
 * follows every edit rather than only the final value.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.StringCallbackAdapter;

class PrivateKeyFieldListener extends StringCallbackAdapter {
    final ImportCertificateHelper.ImportPemPanel pemPanel;

    PrivateKeyFieldListener(final ImportCertificateHelper.ImportPemPanel pemPanel) {
        super();
        this.pemPanel = pemPanel;
    }

    @Override
    public void onTextChanged(final String value) {
        pemPanel.checkPrivateKey();
    }
}
