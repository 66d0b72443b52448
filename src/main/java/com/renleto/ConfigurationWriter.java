/*
 * Adapts a configuration object to the file write callback, serializing it as XML to whatever file
 * the caller supplies; saveConfiguration hands it to the atomic write helper.
 */
package com.renleto;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.util.FileWriteAction;
import com.xk72.util.XmlUtils;

import java.io.File;
import java.io.IOException;

class ConfigurationWriter implements FileWriteAction {
    final CharlesConfiguration configuration;

    ConfigurationWriter(CharlesConfiguration model) {
        this.configuration = model;
    }

    @Override
    public void writeTo(File file) throws IOException {
        XmlUtils.writeToFile(file, configuration);
    }
}
