package com.xk72.charles.gui.transaction.viewers;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.Consumer;

/**
 * Saves a mapping
 */
class MappingSaveCallback implements Consumer<TransactionViewerContentTypeManager.ViewerContentTypeMapping> {

  final boolean clearExisting;
  final TransactionViewerContentTypeManager manager;

  MappingSaveCallback(TransactionViewerContentTypeManager manager, boolean clearExisting) {
    this.manager = manager;
    this.clearExisting = clearExisting;
  }

  @Override
  public void accept(TransactionViewerContentTypeManager.ViewerContentTypeMapping m) {
    final TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration = manager.configuration;
    // Every save from the location editor enables this mapping and, below, the tool itself, then
    // notifies listeners and persists the config.
    m.setEnabled(true);
    // a newly created mapping is added to the configuration
    if (clearExisting) {
      // clearExisting is true only for a mapping that useLocation just built. An existing mapping
      // is already in the list and is not added twice.
      configuration.getMappings().add(m);
    }
    if (!configuration.isToolEnabled()) {
      configuration.setToolEnabled(true);
    }
    configuration.fireUpdated();
    CharlesContext.getInstance().saveConfig();
  }
}
