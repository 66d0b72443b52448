package com.xk72.charles.gui.transaction.viewers;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.SortableModel;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.gui.settings.ImportExportPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ObjectUtils;

/**
 * Settings panel for viewer content type mappings
 */
public class TransactionViewerContentTypeManager$SettingsPanel extends EnabledToolSettingsPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration>
    implements ImportExportPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration> {

  private final TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel tableModel;

  /**
   * Default constructor
   */
  public TransactionViewerContentTypeManager$SettingsPanel() {
    super(
        TransactionViewerContentTypeManager.getDefaultName(),
        CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.blurb")
    );
    setHelp(ctx.getBundle().getString("tools.ViewerContentType.help"));
    tableModel = new TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel(this);

    UpDownTablePanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> tablePanel = new UpDownTablePanel<>(
        new SortableModel(tableModel),
        new ColumnWidthsCustomizer(this)
    );
    tablePanel.setRowEditor(new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(this));
    tablePanel.addTo(this);
    pMode.setContent(tablePanel);
  }

  @Override protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getConfiguration() {
    return TransactionViewerContentTypeManager.getOrCreateConfiguration();
  }

  @Override protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration newConfiguration() {
    return new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
  }

  /**
   * The table rows become the given configuration's mapping list.
   */
  @Override protected void populate(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
    configuration.setMappings(tableModel.getRows());
  }

  /**
   * Notifies listeners on the shared stored configuration rather than on a panel-local one, so
   * open viewers see the change.
   */
  @Override protected void configurationUpdated() {
    TransactionViewerContentTypeManager.getOrCreateConfiguration().fireUpdated();
  }

  @Override protected void importConfiguration(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
    // Imported mappings are cloned, so editing the table does not touch the objects held by the
    // imported configuration.
    tableModel.setRows(ObjectUtils.cloneAll(configuration.getMappings()));
  }
}
