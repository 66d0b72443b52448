/*
 * Lowercases each changed text and passes it to the owning field's filterOptions, keeping the
 * field's filtering flag true only for that call.
 */
package com.xk72.charles.gui.lib;

class AutocompleteFilter extends StringCallbackAdapter {
  final JAutocompleteTextField textField;

  AutocompleteFilter(JAutocompleteTextField p) {
    this.textField = p;
  }

  public void onTextChanged(String fieldText) {
    textField.filtering = true;
    try {
      textField.filterOptions(fieldText.toLowerCase());
    }
    finally {
      textField.filtering = false;
    }
  }
}
