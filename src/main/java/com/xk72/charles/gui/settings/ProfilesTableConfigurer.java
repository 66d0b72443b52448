/*
 * Lays out the profiles table: column 0 is packed through TableUtils.packColumn with the value 60,
 * and column 1 is stretched to fill the remaining width.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class ProfilesTableConfigurer implements TableCallback {
    final ProfilesDialog dialog;

    ProfilesTableConfigurer(final ProfilesDialog dialog) {
        this.dialog = dialog;
    }

    public void apply(final JTable table) {
        TableUtils.packColumn(table, 0, 60);
        TableUtils.fillColumn(table, 1);
    }
}
