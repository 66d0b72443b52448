/*
 * Tree table for a single protobuf body. It sizes its columns on layout and sets the font of each
 * cell as it is rendered.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Component;
import java.awt.Font;

import javax.swing.table.TableCellRenderer;

class ProtocolBuffersTreeBodyViewer$1 extends JTreeTable
{
	final ProtocolBuffersTreeBodyViewer viewer;

	ProtocolBuffersTreeBodyViewer$1(ProtocolBuffersTreeBodyViewer viewer, TreeTableModel model)
	{
		super(model);
		this.viewer = viewer;
	}

	@Override
	public void doLayout()
	{
		// The first two columns are packed and the third fills the rest, all before super.doLayout
		// lays out the table.
		TableUtils.packColumn(this, 0, 5);
		TableUtils.packColumn(this, 1, 5);
		TableUtils.fillColumn(this, 2);
		super.doLayout();
	}

	// absent fields are shown in italics
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component component = super.prepareRenderer(renderer, row, column);
		Object node = this.nodeForRow(row);
		// Italics apply to a field node that is not present, in column 0; for a
		// ProtocolMessageNode they also apply in column 2. For example, an absent scalar field is
		// italic only in its name column.
		boolean italic = node instanceof FieldNode && ! ((FieldNode)node).isPresent() && (column == 0 || node instanceof ProtocolMessageNode && column == 2);
		Font font = component.getFont();
		// Style 2 is Font.ITALIC and style 0 is Font.PLAIN. The font is reset in both directions
		// because Swing reuses one renderer component for many cells.
		if (italic && !font.isItalic())
		{
			component.setFont(font.deriveFont(2));
		}
		else if (!italic && font.isItalic())
		{
			component.setFont(font.deriveFont(0));
		}

		return component;
	}
}
