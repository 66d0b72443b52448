package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * a ValueBinding that adds "Up" and "Down" buttons.
 *
 * @param <T> the type of object listed
 */
public class UpDownTablePanel<T> extends ValueBinding<T>
{

	/**
	 * creates an UpDownTablePanel.
	 */
	public UpDownTablePanel(RowTableModel<T> model)
	{
		super(model);
	}
	public UpDownTablePanel(RowTableModel<T> model,TableCallback callback)
	{
		super(model,callback);

	}

	/**
	 * Adds Up and Down buttons after the standard Add and Remove buttons.
	 */
	@Override
	protected JPanel createButtonPanel()
	{
		return createUpDownPanel(table,rowEditor,editColumn);
	}

	/**
	 * creates the Add and Remove buttons only, without Up and Down.
	 *
	 * @param table a {@link JTable}
	 * @param editColumn the column number to edit immediately; -1 for none
	 * @return the panel the buttons are placed in.
	 */
	public static JPanel createAddRemovePanel(final JTable table,int editColumn)
	{
		return createEditButtons(table,null,editColumn);
	}
	/**
	 * createUpDownPanel.
	 *
	 * @param table a {@link JTable}
	 * @param editColumn the column number to edit immediately; -1 for none
	 * @return the panel the buttons are placed in.
	 * @param rowEditor the optional {@link RowEditor}
	 */
	public static <T> JPanel createUpDownPanel(final JTable table,RowEditor<T> rowEditor,int editColumn)
	{
		JPanel panel=createEditButtons(table,rowEditor,editColumn);
		JButton upButton=new JButton("Up");
		JButton downButton=new JButton("Down");
		// Up and Down start disabled until a row is selected.
		upButton.setEnabled(false);
		downButton.setEnabled(false);

		panel.add(upButton,"wmin button");

		panel.add(downButton,"wmin button");

		upButton.addActionListener(new MoveRowsUpAction(table));

		downButton.addActionListener(new MoveRowsDownAction(table));

		// From here on, Up and Down follow both the selection and the table's enabled state.
		table.getSelectionModel().addListSelectionListener(new SelectionButtonListener(table,upButton,downButton));

		table.addPropertyChangeListener("enabled",new EnabledButtonListener(table,upButton,downButton));

		return panel;
	}

}
