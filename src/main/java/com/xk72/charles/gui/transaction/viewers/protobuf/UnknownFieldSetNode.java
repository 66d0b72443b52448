/*
 * Tree node for a set of unknown protobuf fields, with one UnknownFieldNode child per field
 * number. Activating it asks a parent message node to drop the unknown fields, and buildMessage
 * copies the set back through getFieldSet.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import java.util.Iterator;
import java.util.Map;

public class UnknownFieldSetNode extends AbstractProtobufNode
{
	private final UnknownFieldSet fieldSet;
	private final String typeName;
	final ProtobufTreeModel treeModel;

	public UnknownFieldSetNode(ProtobufTreeModel model, TreeNode parent, String label, String typeName, UnknownFieldSet fieldSet)
	{
		super(model, parent, label);
		this.treeModel = model;
		this.typeName = typeName;
		this.fieldSet = fieldSet;
	}

	@Override
	public String getName()
	{
		return this.typeName;
	}

	@Override
	public String getSummary()
	{
		return null;
	}

	@Override
	public String getValueText()
	{
		// Prints the whole set in protobuf text format.
		return TextFormat.printer().printToString(this.fieldSet);
	}

	@Override
	public boolean isLeaf()
	{
		return false;
	}

	@Override
	public int getChildCount()
	{
		return this.fieldSet.asMap().size();
	}

	@Override
	protected TreeNode[] createChildren()
	{
		// The array is sized from the field map, and each entry fills one slot, labelled by its
		// field number.
		TreeNode[] children = new TreeNode[this.getChildCount()];
		int index = 0;

		Map.Entry entry;
		for (Iterator iterator = this.fieldSet.asMap().entrySet().iterator(); iterator.hasNext(); children[index++] = new UnknownFieldNode(this.treeModel, this, String.valueOf(entry.getKey()), (Field)entry.getValue()))
		{
			entry = (Map.Entry)iterator.next();
		}
		return children;
	}

	public UnknownFieldSet getFieldSet()
	{
		return this.fieldSet;
	}

	@Override
	public void activate()
	{
		TreeNode parent = this.getParent();
		// Removal only applies under a message node, which drops this node only when it is its
		// last child.
		if (parent instanceof ProtocolMessageNode)
		{
			((ProtocolMessageNode)parent).removeUnknownFields();
		}
	}
}
