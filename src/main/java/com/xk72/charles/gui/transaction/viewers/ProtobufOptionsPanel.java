/*
 * Builds and manages the protobuf decoding options shown beside a content-type choice. These are a
 * message-type autocomplete field with a validity icon, a registry button, and radio groups for
 * payload encoding and message framing. The constructor wires the listeners and then fills the
 * message-type list from the descriptor registry pool; refreshMessageTypes runs again after the
 * registry dialog closes. Callers place the widgets with addToPanel, show or hide them with
 * setContentVisible, and read or write the choices through getter and setter pairs.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.google.protobuf.Descriptors;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.JAutocompleteTextField;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.util.Strings;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ProtobufOptionsPanel {
  private static final Icon validIcon = IconLoader.getIcon("valid", "tree");
  private static final Icon validWarningsIcon = IconLoader.getIcon("valid-warnings", "tree");

  /**
   * Package-visible so the registry button listener can find the enclosing dialog from it.
   */
  final JButton registryButton = new JButton("Open Descriptor Registry");
  private final JAutocompleteTextField messageTypeField = new JAutocompleteTextField();
  private final JLabel validationLabel = new JLabel(validWarningsIcon);
  private final JRadioButton binaryRadio = new JRadioButton("Binary", true);
  private final JRadioButton jsonRadio = new JRadioButton("JSON");
  private final JRadioButton unknownRadio = new JRadioButton("Unknown", true);
  private final JRadioButton singleMessageRadio = new JRadioButton("Single Message");
  private final JRadioButton delimitedListRadio = new JRadioButton("Delimited List");

  private JPanel optionsPanel;
  private JLabel messageTypeLabel;

  public ProtobufOptionsPanel() {
    ((JTextField) messageTypeField.getEditorComponent()).getDocument().addDocumentListener(new MessageTypeDocumentListener(this));

    ButtonGroup binaryJSONGroup = new ButtonGroup();
    binaryJSONGroup.add(binaryRadio);
    binaryJSONGroup.add(jsonRadio);

    ButtonGroup unknownDelimitedGroup = new ButtonGroup();
    unknownDelimitedGroup.add(unknownRadio);
    unknownDelimitedGroup.add(singleMessageRadio);
    unknownDelimitedGroup.add(delimitedListRadio);

    EnableAwareJPanel optionsSubPanel = new EnableAwareJPanel(new MigLayout("ins 0, fillx", "[]"));
    optionsSubPanel.setOpaque(false);
    optionsSubPanel.add(unknownRadio);
    optionsSubPanel.add(singleMessageRadio);
    optionsSubPanel.add(delimitedListRadio);

    // Framing choices only apply to binary payloads, so the sub-panel starts enabled exactly when
    // Binary is selected, and the listener below keeps it in step.
    optionsSubPanel.setEnabled(binaryRadio.isSelected());

    binaryRadio.addItemListener(new EnabledToggleListener(this, optionsSubPanel));

    optionsPanel = new JPanel();
    optionsPanel.setLayout(new MigLayout("ins 0, wrap", "[][]"));
    optionsPanel.add(new JLabel("Payload encoding:"));
    optionsPanel.add(binaryRadio, "split 2");
    optionsPanel.add(jsonRadio);
    optionsPanel.add(optionsSubPanel, "skip");

    messageTypeLabel = new JLabel("Message type:");

    registryButton.addActionListener(new RegistryButtonListener(this));

    refreshMessageTypes();
  }

  final void refreshMessageTypes() {
    Collection<Descriptors.Descriptor> types = AbstractProtocolBuffersViewer.getRegistry().getPool().getMessageTypes();
    String[] options = new String[types.size()];
    int i = 0;
    for (Descriptors.Descriptor type : types) {
      // A type whose full name is Unknown is listed as an empty string, which sorts first. For
      // example, Unknown, x.Y and a.B become the empty string, a.B, x.Y.
      if ("Unknown".equals(type.getFullName())) {
        options[i++] = "";
      } else {
        options[i++] = type.getFullName();
      }
    }
    Arrays.sort(options);
    setMessageTypeOptions(options);
  }

  public boolean isMessageTypeVisible() {
    return messageTypeLabel.isVisible();
  }

  public void setContentVisible(boolean visible) {
    messageTypeLabel.setVisible(visible);
    messageTypeField.setVisible(visible);
    validationLabel.setVisible(visible);
    registryButton.setVisible(visible);
    optionsPanel.setVisible(visible);
  }

  public void addToPanel(JPanel p) {
    p.add(messageTypeLabel);
    p.add(messageTypeField, "split 2, grow");
    p.add(validationLabel);
    p.add(registryButton, "skip, grow 0");
    p.add(optionsPanel, "span, grow");
  }

  private void setMessageTypeOptions(String[] options) {
    // The current selection is captured before the options are replaced and reapplied afterwards,
    // so a refresh keeps the user's choice.
    String existingValue = messageTypeField.getSelectedOption();
    messageTypeField.setOptions(options);

    if (existingValue != null) {
      messageTypeField.setSelectedOption(existingValue);
    }

    // The new option list can change the field's preferred size, so an enclosing dialog is
    // repacked; outside a dialog nothing is resized.
    Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, messageTypeField);
    if (dialog != null) {
      dialog.pack();
    }

    // Rechecks the kept selection against the new list, so a type that is no longer in the
    // registry now shows the warning icon.
    updateValidationIcon(messageTypeField.getSelectedOption());
  }

  public void setMessageType(String messageType) {
    messageTypeField.setSelectedOption(messageType);
    updateValidationIcon(messageType);
  }

  void updateValidationIcon(String messageType) {
    if (isKnownMessageType(messageType)) {
      validationLabel.setIcon(validIcon);
    } else {
      validationLabel.setIcon(validWarningsIcon);
    }
  }

  /**
   * Known means an exact, case-sensitive match with one of the current options. Text that
   * Strings.isBlank accepts is never known, even if it matches an option.
   */
  private boolean isKnownMessageType(String messageType) {
    if (Strings.isBlank(messageType)) {
      return false;
    }
    String[] options = messageTypeField.getOptions();
    for (String option : options) {
      if (messageType.equals(option)) {
        return true;
      }
    }
    return false;
  }

  public String getMessageType() {
    return messageTypeField.getSelectedOption();
  }

  public void setJsonSelected(boolean selected) {
    (selected ? jsonRadio : binaryRadio).setSelected(true);
  }

  public boolean isJsonSelected() {
    return jsonRadio.isSelected();
  }

  /**
   * Maps the three-state flag onto the framing radios: null selects Unknown, true selects
   * Delimited List and false selects Single Message.
   */
  public void setDelimitedMode(Boolean delimited) {
    if (delimited == null) {
      unknownRadio.setSelected(true);
    } else if (Boolean.TRUE.equals(delimited)) {
      delimitedListRadio.setSelected(true);
    } else if (Boolean.FALSE.equals(delimited)) {
      singleMessageRadio.setSelected(true);
    }
  }

  public Boolean getDelimitedMode() {
    if (singleMessageRadio.isSelected()) {
      return Boolean.FALSE;
    } else if (delimitedListRadio.isSelected()) {
      return Boolean.TRUE;
    }
    return null;
  }
}
