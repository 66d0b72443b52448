package com.xk72.charles.gui.lib;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * @param <T> the type of object listed
 */
public class ValueBinding<T>
{
	/**
	 * Default table row height in logical pixels, used as "lp" in the MigLayout row spec.
	 */
	private static final int DEFAULT_ROW_HEIGHT=150;
	/**
	 * the {@link JTable}.
	 */
	protected JTable table;

	/**
	 * The {@link RowTableModel}.
	 */
	protected RowTableModel<T> model;

	/**
	 * a short description that appears at top of the widget.
	 */
	protected String description;

	/**
	 * the height of the table in logical pixels.
	 */
	protected int rowHeight=DEFAULT_ROW_HEIGHT;

	/**
	 * the column to edit when a new row is added with the Add button; -1 for
	 * none.
	 */
	protected int editColumn;

	/**
	 * the JPanel containing other components. This is lazily created when
	 * addTo() or getPanel() is called.
	 */
	protected JPanel panel;

	protected JPanel buttonPanel;

	private JTextArea descriptionArea;

	/**
	 * the width of the table in pixels; 0 for the table's preferred width.
	 */
	protected int preferredWidth;

	/**
	 * the RowEditor, if any.
	 */
	protected RowEditor<T> rowEditor;

	public ValueBinding(RowTableModel<T> mod)
	{
		this(mod,null);
	}

	public ValueBinding(RowTableModel<T> mod, TableCallback callback)
	{
		this(mod,callback,null);
	}

	/**
	 * rowSort is applied only when non-null. Header clicks sort only when the model is a
	 * SortableModel.
	 */
	public ValueBinding(RowTableModel<T> mod, TableCallback callback, TableRowSorter<?extends RowTableModel<T>>rowSort)
	{
		model=mod;
		table=new ColumnLayoutTable(this,mod,mod,callback);
		UIUtils.configureTable(table);
		if (rowSort!=null)
			table.setRowSorter(rowSort);
		if (mod instanceof SortableModel)
		{
			table.getTableHeader().addMouseListener(new HeaderClickListener(this,mod));
		}

	}

	/**
	 * request focus of the table in the ValueBinding
	 */
	public void activate()
	{
		table.requestFocusInWindow();
	}

	/**
	 * set whether table is enabled or disabled; also clears the selection.
	 */
	public void setBindingEnabled(boolean b)
	{
		table.setEnabled(b);
		table.getSelectionModel().clearSelection();
		// descriptionArea exists only once buildLayout has run with a non-empty description.
		if (descriptionArea!=null)
			descriptionArea.setEnabled(b);
	}

	/**
	 * Runs once, on the first getPanel call. rowEditor, the description, rowHeight and editColumn
	 * are read here, so changing them afterwards has no effect on the panel.
	 */
	private void buildLayout()
	{
		TableUtils.configureTable(table);
		TableUtils.configureTableEditing(table);
		EnabledTableCellRenderer.installRenderer(table,String.class);

		EnabledTableCellRenderer.installRenderer(table,Boolean.class);

		EnabledTableCellRenderer.installRenderer(table,Integer.class);

		EnabledTableCellRenderer.installHeaderRenderer(table);
		if (rowEditor!=null)
			table.addMouseListener(new RowDoubleClickListener(this));
		model.addTableModelListener(new InsertSelectionListener(this));

		String desc=getDescription();
		boolean hasDescription=(desc!=null)&&(desc.length()>0);
		// Example: with a description and rowHeight 150, the rows are "[][150lp,fill][]"; without
		// one they are "[150lp,fill][]".
		panel=new JPanel(
				new MigLayout(
						"wrap,fill,ins 0",
						"[fill,grow]",
						(hasDescription ? "[]" : "")
								+"["
								+getRowHeight()
								+"lp,fill][]"));

		if (hasDescription)
		{
			descriptionArea=FormUtils.createWrappingLabel(desc,500);
			// The description area starts in the same enabled state as the table.
			descriptionArea.setEnabled(table.isEnabled());
			panel.add(descriptionArea);
		}
		JScrollPane pane=new JScrollPane(table);
		// The scroll pane width is fixed to the table's preferred width at build time.
		panel.add(pane,"push,width "+(preferredWidth>0 ? preferredWidth : table.getPreferredSize().width)+"px");

		buttonPanel=createButtonPanel();
		panel.add(buttonPanel);
	}

	/**
	 * creates a panel with buttons for editing the table.
	 * @return the JPanel containing the buttons.
	 */
	protected JPanel createButtonPanel()
	{
		return createEditButtons(table,rowEditor,editColumn);
	}

	/**
	 * creates a panel with buttons for editing.
	 *
	 * @param table a {@link JTable}
	 * @param rowEditor an optional {@link RowEditor}
	 * @param editColumn the column to edit when a new entry is added; or -1 to
	 *        edit none
	 * @return the panel
	 */
	static <T>JPanel createEditButtons(final JTable table,RowEditor<T> rowEditor,int editColumn)
	{
		JButton addbutton=new JButton("Add");

		addbutton.addActionListener(new AddRowListener(table,rowEditor,editColumn));

		// shared by the Remove button and the delete keys
		RemoveRowsAction removeAction=new RemoveRowsAction("Remove",table);
		JButton removeButton=new JButton(removeAction);
		// Add is disabled only if the table starts out disabled. Remove always starts disabled,
		// and the listeners below update it.
		if (!table.isEnabled())
			addbutton.setEnabled(false);
		removeButton.setEnabled(false);
		// Delete and Backspace both run the Remove action while the table, or a component inside
		// it such as a cell editor, has focus.
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"),"delete");
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"),"delete");
		table.getActionMap().put("delete",removeAction);

		table.getSelectionModel().addListSelectionListener(new RemoveSelectionListener(removeButton,table));

		table.addPropertyChangeListener("enabled",new EditButtonsEnabledListener(addbutton,removeButton,table));

		table.addPropertyChangeListener("tableCellEditor",new EditorChangeListener(removeButton,table));

		final JTable innerTable=table;

		innerTable.getModel().addTableModelListener(new RemoveModelListener(removeButton,table));

		JPanel panel=new JPanel(new MigLayout("fill,ins 0","[center]"));
		panel.add(addbutton,"split,wmin button");

		panel.add(removeButton,"wmin button");
		return panel;
	}

	static <T> boolean hasRemovableSelection(JTable table)
	{
		RowTableModel<T> mod=(RowTableModel<T>) (table.getModel());
		int[] selectedRows=table.getSelectedRows();
		for (int a : selectedRows)
		{
			if (mod.isRemovable(a))
				return true;
		}
		return false;
	}

	public JTable getTable()
	{
		return table;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description=description;
	}

	/**
	 * getRowHeight in logical pixels.
	 */
	public int getRowHeight()
	{
		return rowHeight;
	}

	/**
	 * setRowHeight in logical pixels.
	 */
	public void setRowHeight(int rowHeight)
	{
		this.rowHeight=rowHeight;
	}

	public int getEditColumn()
	{
		return editColumn;
	}

	/**
	 * Takes effect only before the panel is built. The field starts at 0, so unless this is
	 * called, Add edits column 0.
	 */
	public void setEditColumn(int editColumn)
	{
		this.editColumn=editColumn;
	}

	public RowTableModel<T> getTableModel()
	{
		return model;
	}

	/**
	 * Builds the panel on the first call and returns the same panel on every later call.
	 */
	private JPanel getPanel()
	{
		if (panel==null)
			buildLayout();
		return panel;
	}

	public void addTo(Container comp)
	{
		addTo(comp,null);
	}

	public void addTo(Container comp,String layoutConstraints)
	{
		// Example: addTo(c, "span 2") adds the panel with "grow,push,span 2".
		comp.add(getPanel(),"grow,push"+(layoutConstraints!=null ? ","+layoutConstraints : ""));
	}

	/**
	 * Takes effect only before the panel is built.
	 */
	public void setPreferredWidth(int preferredWidth)
	{
		this.preferredWidth=preferredWidth;
	}

	/**
	 * @param selectionMode a ListSelectionModel selection mode
	 */
	public void setSelectionMode(int selectionMode)
	{
		table.setSelectionMode(selectionMode);
	}

	public RowEditor<T> getRowEditor()
	{
		return rowEditor;
	}

	public void setRowEditor(RowEditor<T> rowEditor)
	{
		this.rowEditor=rowEditor;
	}

}
