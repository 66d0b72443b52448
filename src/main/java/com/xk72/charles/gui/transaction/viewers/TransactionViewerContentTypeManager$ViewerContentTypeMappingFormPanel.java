package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JPanel;

class TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel extends AbstractSettingsFormPanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.ViewerContentTypeMappingFormPanel");

  private final LocationPanel source;
  private final ViewerContentTypeRow requestType;
  private final ViewerContentTypeRow responseType;
  private TransactionViewerContentTypeManager$ViewerContentTypeMapping value;

  /**
   * @param c parent component (optional)
   */
  public TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(Component c) {
    super("Edit Viewer Mapping", c);
    setHelp(ctx.getBundle().getString("tools.ViewerContentType.editor.help"));

    source = new LocationPanel();
    add(source.getPanel());

    String blurb = ctx.getBundle().getString("tools.ViewerContentType.editor.blurb");
    // The blurb is added only when the bundle gives non-empty text.
    if (blurb != null && blurb.length() > 0) {
      add(FormUtils.createBlurb(blurb));
    }
    FormUtils.addSpacing(this);

    final JPanel content = new JPanel(ViewerContentTypeRow.createLayout());
    requestType = new ViewerContentTypeRow("Request type");
    requestType.addRow(content, null);
    responseType = new ViewerContentTypeRow("Response type");
    responseType.addRow(content, "gaptop u");
    add(content);

  }


  /**
   * Keeps a reference to the mapping, and save writes back into this same object, so the caller's
   * mapping is changed in place.
   */
  @Override public void setValue(TransactionViewerContentTypeManager$ViewerContentTypeMapping value) {
    this.value = value;
    source.setLocation(value.getLocation());
    requestType.setConfig(value.getRequestType());
    responseType.setConfig(value.getResponseType());
  }

  @Override public TransactionViewerContentTypeManager$ViewerContentTypeMapping getValue() {
    return value;
  }

  @Override public boolean preSave() throws SettingsException {
    return super.preSave();
  }

  /**
   * Must follow setValue. Overwrites the location and both configs with the field contents and
   * always reports success.
   */
  @Override public boolean save() {
    value.setLocation(source.getLocation());
    value.setRequestType(requestType.getConfig());
    value.setResponseType(responseType.getConfig());
    return true;
  }

}
