/*
 * One form row that chooses a viewer content type for a label, with protobuf options that appear
 * only while PROTOBUF is picked. setConfig and getConfig map between the widgets and a
 * ViewerContentTypeConfig, where no selected type stands for no config.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;

import java.awt.LayoutManager;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ViewerContentTypeRow {
  private final String label;
  final JComboBox<TransactionViewer.ViewerContentType> typeCombo;
  final ProtobufOptionsPanel protobufOptions = new ProtobufOptionsPanel();

  public ViewerContentTypeRow(String label) {
    this.label = label;

    // The combo lists a leading null entry before every enum constant. An enum with three
    // constants gives four entries: null, then the three constants in declaration order.
    TransactionViewer.ViewerContentType[] types = new TransactionViewer.ViewerContentType[TransactionViewer.ViewerContentType.values().length + 1];
    types[0] = null; // 'null' is allowed
    System.arraycopy(TransactionViewer.ViewerContentType.values(), 0, types, 1, types.length - 1);
    typeCombo = new JComboBox<>(types);

    // Hidden at the start; ProtobufSelectionListener shows the options when PROTOBUF is selected.
    protobufOptions.setContentVisible(false);

    typeCombo.addItemListener(new ProtobufSelectionListener(this));
  }

  public ProtobufOptionsPanel getProtobufOptions() {
    return protobufOptions;
  }

  public void addRow(JPanel p, String constraints) {
    p.add(new JLabel(label + ":"), constraints);
    p.add(typeCombo);
    protobufOptions.addToPanel(p);
  }

  public void setConfig(ViewerContentTypeConfig cfg) {
    // A null config resets every control: no type, an empty message type, Unknown framing and
    // Binary encoding.
    typeCombo.setSelectedItem(cfg == null  ? null : cfg.getType());
    protobufOptions.setMessageType(cfg == null ? "" : cfg.getProtobufMessageType());
    protobufOptions.setDelimitedMode(cfg == null ? null : cfg.isProtobufDelimited());
    protobufOptions.setJsonSelected(cfg == null ? false : cfg.isJson());
  }

  public ViewerContentTypeConfig getConfig() {
    TransactionViewer.ViewerContentType t = (TransactionViewer.ViewerContentType) typeCombo.getSelectedItem();
    // Whenever a type is chosen, the protobuf values are returned with it, even while they are
    // hidden.
    if(t == null) {
      return null;
    } else {
      return new ViewerContentTypeConfig(
          t,
          protobufOptions.getMessageType(),
          protobufOptions.isJsonSelected(),
          protobufOptions.getDelimitedMode()
          );
    }
  }

  public static LayoutManager createLayout() {
    // With hidemode 3, hidden protobuf widgets take no space in the form.
    return FormUtils.createFormLayout("hidemode 3");
  }
}
