/*
 * Tree node for one unknown protobuf field, whose values are grouped by wire encoding. The
 * constructor computes and caches a type name (the node's name) and a value text (its summary and
 * value). Children appear only when there are several values or groups: one value node per value,
 * one unknown-field node per entry of a single group, or one unknown-set node per group.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnknownFieldNode extends AbstractProtobufNode
{
	private final Field field;
	private final String summary;
	private final String valueText;
	final ProtobufTreeModel treeModel;

	public UnknownFieldNode(ProtobufTreeModel model, TreeNode parent, String label, Field field)
	{
		super(model, parent, label);
		this.treeModel = model;
		this.field = field;
		this.summary = this.computeValueType();
		this.valueText = this.computeValueText();
	}

	private String computeValueType()
	{
		// Each encoding is checked in turn. One list gives that type, a list of two or more gives
		// the "Repeating" form, and a second non-empty list returns "Mixed types" at once. For
		// example, two varints give "Repeating Varint", while one varint and one 32-bit value give
		// "Mixed types". With every list empty the result is null.
		List varints = this.field.getVarintList();
		List fixed32s = this.field.getFixed32List();
		List fixed64s = this.field.getFixed64List();
		List lengthDelimited = this.field.getLengthDelimitedList();
		List groups = this.field.getGroupList();
		String type = null;
		if (!varints.isEmpty())
		{
			if (varints.size() > 1)
			{
				type = "Repeating Varint";
			}
			else
			{
				type = "Varint";
			}
		}

		if (!fixed32s.isEmpty())
		{
			if (type != null)
			{
				return "Mixed types";
			}

			if (fixed32s.size() > 1)
			{
				type = "Repeating 32-bit";
			}
			else
			{
				type = "32-bit";
			}
		}

		if (!fixed64s.isEmpty())
		{
			if (type != null)
			{
				return "Mixed types";
			}

			if (fixed64s.size() > 1)
			{
				type = "Repeating 64-bit";
			}
			else
			{
				type = "64-bit";
			}
		}

		if (!lengthDelimited.isEmpty())
		{
			if (type != null)
			{
				return "Mixed types";
			}

			if (lengthDelimited.size() > 1)
			{
				type = "Repeating length-delimited";
			}
			else
			{
				type = "Length-delimited";
			}
		}

		if (!groups.isEmpty())
		{
			if (type != null)
			{
				return "Mixed types";
			}

			if (groups.size() > 1)
			{
				type = "Repeating sub-message";
			}
			else
			{
				type = "Sub-message";
			}
		}

		return type;
	}

	private int countValues()
	{
		// Groups are not counted here; they are handled separately wherever this is used.
		return this.field.getVarintList().size() + this.field.getFixed32List().size() + this.field.getFixed64List().size() + this.field.getLengthDelimitedList().size();
	}

	private String computeValueText()
	{
		int valueCount = this.countValues();
		// With no plain values, several groups show as "N repeats". A single group or nothing at
		// all gives an empty string.
		if (valueCount == 0)
		{
			int groupCount = this.field.getGroupList().size();
			if (groupCount > 1)
			{
				return groupCount + " repeats";
			}
			else
			{
				return "";
			}
		}
		else if (valueCount == 1)
		{
			// Wire types follow the protobuf encoding: 0 varint, 5 fixed 32-bit, 1 fixed 64-bit, 2
			// length-delimited.
			if (this.field.getVarintList().size() == 1)
			{
				return this.formatValue(0, this.field.getVarintList().get(0));
			}
			else if (this.field.getFixed32List().size() == 1)
			{
				return this.formatValue(5, this.field.getFixed32List().get(0));
			}
			else if (this.field.getFixed64List().size() == 1)
			{
				return this.formatValue(1, this.field.getFixed64List().get(0));
			}
			else
			{
				return this.field.getLengthDelimitedList().size() == 1 ? this.formatValue(2, this.field.getLengthDelimitedList().get(0)) : "";
			}
		}
		else
		{
			// Several values of any mix show as a count, for example "3 repeats".
			return valueCount + " repeats";
		}
	}

	// the first argument is the protobuf wire type of the value
	private String formatValue(int wireType, Object value)
	{
		StringBuilder builder = new StringBuilder();

		try
		{
			TextFormat.printUnknownFieldValue(wireType, value, builder);
		}
		catch (IOException e)
		{
		}

		return builder.toString();
	}

	@Override
	public String getName()
	{
		return this.summary;
	}

	@Override
	public String getSummary()
	{
		return this.valueText;
	}

	@Override
	public String getValueText()
	{
		return this.valueText;
	}

	@Override
	public boolean isLeaf()
	{
		// A node is a leaf only when it has no groups and at most one value.
		return this.field.getGroupList().size() == 0 ? this.countValues() <= 1 : false;
	}

	@Override
	public int getChildCount()
	{
		int groupCount = this.field.getGroupList().size();
		if (groupCount == 0)
		{
			int valueCount = this.countValues();
			return valueCount <= 1 ? 0 : valueCount;
		}
		else
		{
			// One group is flattened, so its field entries become direct children; two or more
			// groups each become one child.
			return groupCount == 1 ? ((UnknownFieldSet)this.field.getGroupList().get(0)).asMap().size() : groupCount;
		}
	}

	@Override
	protected TreeNode[] createChildren()
	{
		int groupCount = this.field.getGroupList().size();
		if (groupCount == 0)
		{
			int valueCount = this.countValues();
			// A single value is already shown in the node's own text, so it has no children. Zero
			// values fall through to the else branch and produce an empty array.
			if (valueCount == 1)
			{
				return ProtobufTreeModel.EMPTY_NODES;
			}
			else
			{
				// Children are filled in the order varint, 64-bit, length-delimited, 32-bit, which
				// differs from the order used in computeValueType. Labels are running indices such
				// as "[0]".
				TreeNode[] children = new TreeNode[valueCount];
				int index = 0;
				Iterator iterator = this.field.getVarintList().iterator();

				Long longValue;
				while (iterator.hasNext())
				{
					longValue = (Long)iterator.next();
					children[index] = new ValueNode(this.treeModel, this, "[" + index + "]", "Varint", this.formatValue(0, longValue));
					++index;
				}

				iterator = this.field.getFixed64List().iterator();

				while (iterator.hasNext())
				{
					longValue = (Long)iterator.next();
					children[index] = new ValueNode(this.treeModel, this, "[" + index + "]", "64-bit", this.formatValue(1, longValue));
					++index;
				}

				iterator = this.field.getLengthDelimitedList().iterator();

				while (iterator.hasNext())
				{
					ByteString bytes = (ByteString)iterator.next();
					children[index] = new ValueNode(this.treeModel, this, "[" + index + "]", "Length-delimited", this.formatValue(2, bytes));
					++index;
				}

				iterator = this.field.getFixed32List().iterator();

				while (iterator.hasNext())
				{
					Integer intValue = (Integer)iterator.next();
					children[index] = new ValueNode(this.treeModel, this, "[" + index + "]", "32-bit", this.formatValue(5, intValue));
					++index;
				}
				return children;
			}
		}
		else
		{
			Iterator iterator;
			if (groupCount == 1)
			{
				// Each field of the single group becomes a child labelled with its field number.
				Map groupFields = ((UnknownFieldSet)this.field.getGroupList().get(0)).asMap();
				TreeNode[] children = new TreeNode[groupFields.size()];
				int index = 0;

				Map.Entry entry;
				for (iterator = groupFields.entrySet().iterator(); iterator.hasNext(); children[index++] = new UnknownFieldNode(this.treeModel, this, String.valueOf(entry.getKey()), (Field)entry.getValue()))
				{
					entry = (Map.Entry)iterator.next();
				}

				return children;
			}
			else
			{
				TreeNode[] children = new TreeNode[groupCount];
				int index = 0;
				iterator = this.field.getGroupList().iterator();

				while (iterator.hasNext())
				{
					UnknownFieldSet group = (UnknownFieldSet)iterator.next();
					// Each group becomes an unknown-set node labelled by its position.
					children[index] = new UnknownFieldSetNode(this.treeModel, this, "[" + index + "]", "Sub-message", group);
					++index;
				}
				return children;
			}
		}
	}

	@Override
	public void activate()
	{
	}
}
