/*
 * Shows one protobuf message as a tree node, with a child for each declared field, each registered
 * extension and, if present, the unknown fields. Children come from createFieldNode, which picks a
 * map, repeated or single-field node and reads values through a FieldValueProvider:
 * MessageValueSource for a message, FieldValueSource for values held in the current children. An
 * edit calls notifyChanged up the parent chain to set the modified flag, after which buildMessage
 * rebuilds a DynamicMessage from the children instead of returning the original. Each structural
 * change fires a tree-model event so the table redraws.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry.ExtensionInfo;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.lib.IconRenderable;
import com.xk72.protobuf.MessageType;
import com.xk72.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class ProtocolMessageNode extends AbstractProtobufNode implements IconRenderable, ParentNode, FieldNode
{
	private final MessageType viewerConfig;
	/**
	 * The same parent as the one passed to the superclass, kept as a ParentNode so that change and
	 * removal callbacks can reach it.
	 */
	private final ParentNode parent2;
	private final FieldDescriptor field;
	private final Message message;
	private final Descriptor descriptor;
	/**
	 * Looked up once in the constructor from the configuration for this message's descriptor.
	 */
	private final List<ExtensionInfo> extensions;

	/**
	 * Once true, buildMessage and hasUnknownFields read the child nodes instead of the original
	 * message.
	 */
	private boolean modified = false;

	/**
	 * Returned by isPresent, and decides both the summary text and whether createChildren builds
	 * any children.
	 */
	private boolean empty;
	/**
	 * Cached text. It is recomputed by updateSummary, by expand and by the field-change callbacks.
	 */
	private String summary;
	final ProtobufTreeModel treeModel;

	public ProtocolMessageNode(ProtobufTreeModel model, MessageType viewerConfig, ParentNode parent, FieldDescriptor field, String label, boolean empty, Message message)
	{
		super(model, parent, label);
		this.treeModel = model;
		this.viewerConfig = viewerConfig;
		this.parent2 = parent;
		this.field = field;
		this.empty = empty;
		this.message = message;
		// The descriptor comes from the message itself, so a message must always be given.
		this.descriptor = message.getDescriptorForType();
		this.extensions = viewerConfig.findExtensions(this.descriptor);
	}

	public void updateSummary()
	{
		this.summary = this.computeSummary();
	}

	protected String computeSummary()
	{
		// When the flag is true this returns null, which makes getValueText print the whole
		// message; otherwise the text is "<empty>". Subclasses such as TimestampNode override it.
		return this.empty ? null : "<empty>";
	}

	public MessageType getConfig()
	{
		return this.viewerConfig;
	}

	protected Descriptor getDescriptor()
	{
		return this.descriptor;
	}

	@Override
	public String getName()
	{
		return this.descriptor.getFullName();
	}

	@Override
	public String getSummary()
	{
		return this.summary;
	}

	@Override
	public String getValueText()
	{
		// With a null summary the built message is printed in protobuf text format, for example
		// "id: 5"; otherwise the summary is shown as is.
		return this.summary == null ? TextFormat.printer().printToString(this.buildMessage()) : this.summary;
	}

	@Override
	public boolean isLeaf()
	{
		return false;
	}

	@Override
	public int getChildCount()
	{
		return this.getChildren().length;
	}

	@Override
	protected TreeNode[] createChildren()
	{
		// The shared empty array is returned when the flag is false and the tree model shows its
		// root; in every other case children are built from the stored message.
		return !this.empty && this.treeModel.isRootVisible() ? ProtobufTreeModel.EMPTY_NODES : this.buildChildren(this.message);
	}

	private TreeNode[] buildChildren(Message source)
	{
		// ignores null nodes so that skipped fields leave no gaps
		List<TreeNode> children = new ArrayList<TreeNode>()
		{
			@Override
			public boolean add(TreeNode node)
			{
				return node == null ? true : super.add(node);
			}
		};
		// Every child in one call reads from the same source message.
		MessageValueSource values = new MessageValueSource(this, source);
		Iterator iterator = this.descriptor.getFields().iterator();

		while (iterator.hasNext())
		{
			FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();
			// Declared fields come first, in descriptor order, followed by extensions.
			children.add(this.createFieldNode(fieldDescriptor, fieldDescriptor.getName(), values));
		}

		iterator = this.extensions.iterator();

		while (iterator.hasNext())
		{
			ExtensionInfo extension = (ExtensionInfo)iterator.next();
			// An extension is labelled with its full name in brackets, for example
			// "[pkg.ext_field]".
			String label = "[" + extension.descriptor.getFullName() + "]";
			children.add(this.createFieldNode(extension.descriptor, label, values));
		}

		// The unknown-field node is always added last; hasUnknownFields and removeUnknownFields
		// depend on that position.
		if (!source.getUnknownFields().asMap().isEmpty())
		{
			children.add(new UnknownFieldSetNode(this.treeModel, this, "Unknown fields", "Unknown Field Set", source.getUnknownFields()));
		}

		return (TreeNode[])children.toArray(new TreeNode[children.size()]);
	}

	protected TreeNode createFieldNode(FieldDescriptor fieldDescriptor, String label, FieldValueProvider values)
	{
		if (fieldDescriptor.isMapField())
		{
			try
			{
				Descriptor entryType = fieldDescriptor.getMessageType();
				FieldDescriptor keyField = entryType.findFieldByName("key");
				FieldDescriptor valueField = entryType.findFieldByName("value");
				// A usable map entry type has exactly a non-repeated key field and a non-repeated
				// value field. Any other shape throws here, the throw is caught below, and the
				// field is handled as a plain repeated field, since map fields are repeated.
				if (keyField == null || valueField == null || keyField.isRepeated() || valueField.isRepeated() || entryType.getFields().size() > 2)
				{
					throw new IllegalStateException("Doesn't appear to be a map field");
				}

				List entries = this.collectMapEntries(fieldDescriptor, keyField, valueField, values);
				MapFieldNode mapNode = new MapFieldNode(this.treeModel, this.viewerConfig, this, fieldDescriptor, keyField, valueField, label, entries);
				return mapNode;
			}
			catch (RuntimeException e)
			{
				// not a usable map entry type; shown as a repeated field instead
			}
		}

		if (fieldDescriptor.isRepeated())
		{
			// When the count is zero an empty list is used and the value is never read.
			List<Object> items = values.getCount(fieldDescriptor) == 0 ? Collections.emptyList() : (List)values.getValue(fieldDescriptor);
			return new RepeatedFieldNode(this.treeModel, this.viewerConfig, this, fieldDescriptor, label, items);
		}
		else
		{
			// A single field is handed to the tree model, which chooses the node type from the
			// presence flag and the value.
			return this.treeModel.createFieldNode(this.viewerConfig, this, fieldDescriptor, label, values.hasValue(fieldDescriptor), values.getValue(fieldDescriptor));
		}
	}

	private List<MapEntryPair<?, ?>> collectMapEntries(FieldDescriptor fieldDescriptor, FieldDescriptor keyField, FieldDescriptor valueField, FieldValueProvider values)
	{
		ArrayList entries = new ArrayList();
		if (values.getCount(fieldDescriptor) > 0)
		{
			Iterator iterator = ((List)values.getValue(fieldDescriptor)).iterator();

			while (iterator.hasNext())
			{
				Message entry = (Message)iterator.next();
				// An entry with no key or no value set gets that field's default, so a map entry
				// holding only a value still produces a pair.
				Object key = entry.hasField(keyField) ? entry.getField(keyField) : keyField.getDefaultValue();
				Object value = entry.hasField(valueField) ? entry.getField(valueField) : valueField.getDefaultValue();
				entries.add(new MapEntryPair<Object,Object>(key, value));
			}
		}
		return entries;
	}

	public boolean isInRepeated()
	{
		return this.parent2 != null && this.parent2 instanceof RepeatedFieldNode;
	}

	public boolean isInMap()
	{
		return this.parent2 != null && this.parent2 instanceof MapFieldNode;
	}

	/**
	 * Activation has one of three effects. Inside a map it removes this entry, inside a repeated
	 * field it removes this repeat, and otherwise it expands the node.
	 */
	@Override
	public void activate()
	{
		if (this.isInMap())
		{
			((MapFieldNode)this.parent2).removeEntry(this);
		}
		else if (this.isInRepeated())
		{
			((RepeatedFieldNode)this.parent2).removeRepeat(this);
		}
		else
		{
			this.expand();
		}

	}

	@Override
	public void expand()
	{
		// Children are rebuilt from the type's default instance, so every field starts at its
		// default value. The change is pushed up the parent chain, the parent is told through
		// onFieldRemoved, and a structure event is fired for the whole subtree.
		this.empty = false;
		Message defaultMessage = DynamicMessage.getDefaultInstance(this.descriptor);
		this.setChildren(this.buildChildren(defaultMessage));
		this.notifyChanged();
		if (this.parent2 != null)
		{
			this.parent2.onFieldRemoved(this.field);
		}

		this.summary = this.computeSummary();
		this.treeModel.fireTreeStructureChanged(this, this.getPath(), null, null);
	}

	@Override
	public void notifyChanged()
	{
		// Setting the flag on every ancestor makes each of them rebuild in buildMessage rather
		// than return its original message.
		this.modified = true;
		if (this.parent2 != null)
		{
			this.parent2.notifyChanged();
		}

	}

	public boolean hasUnknownFields()
	{
		if (this.modified)
		{
			// After edits the original message can be out of date, so the check looks for an
			// unknown-field node in the last child slot.
			TreeNode[] children = this.getChildren();
			return children.length > 0 && children[children.length - 1] instanceof UnknownFieldSetNode;
		}
		else
		{
			return !this.message.getUnknownFields().asMap().isEmpty();
		}
	}

	public void removeUnknownFields()
	{
		TreeNode[] children = this.getChildren();
		int last = children.length - 1;
		// Removal happens only when the last child is the unknown-field node. For example, with
		// four children the array shrinks to three and a removal event is fired for index 3.
		if (last >= 0 && children[last] instanceof UnknownFieldSetNode)
		{
			TreeNode[] remaining = new TreeNode[last];
			System.arraycopy(children, 0, remaining, 0, last);
			this.setChildren(remaining);
			this.notifyChanged();
			this.treeModel.fireNodesRemoved(this, this.getPath(), new int[] {last}, new Object[] {children[last]});
		}
	}

	@Override
	public void onOneofChanged(OneofDescriptor oneof, FieldDescriptor selected)
	{
		// Every member of the oneof except the selected field is collected. Each present child
		// holding one of those fields then has expand called on it.
		Set otherFields = new HashSet();
		Iterator iterator = oneof.getFields().iterator();

		while (true)
		{
			FieldDescriptor candidate;
			do
			{
				if (!iterator.hasNext())
				{
					TreeNode[] children = this.getChildren();
					int count = children.length;

					for (int index = 0; index < count; ++index)
					{
						TreeNode child = children[index];
						if (child instanceof FieldNode && otherFields.contains(((FieldNode)child).getFieldDescriptor()) && ((FieldNode)child).isPresent())
						{
							((FieldNode)child).expand();
						}
					}

					return;
				}

				candidate = (FieldDescriptor)iterator.next();
			}
			while (selected.equals(candidate));

			otherFields.add(candidate);
		}
	}

	@Override
	public void onFieldChanged(FieldDescriptor childField)
	{
		// The first change to a child sets the flag, updates the summary, tells the parent about
		// this node's oneof if it has one, and then tells the parent that this field changed.
		if (!this.empty)
		{
			this.empty = true;
			this.summary = this.computeSummary();
			this.treeModel.fireNodesChanged(this, this.getPath(), null, null);
			OneofDescriptor oneof = this.field.getContainingOneof();
			if (oneof != null)
			{
				this.parent2.onOneofChanged(oneof, this.field);
			}

			if (this.parent2 != null)
			{
				this.parent2.onFieldChanged(this.field);
			}
		}
		else
		{
			// Once the flag is set, only a different summary fires an event; for example, a
			// TimestampNode whose seconds changed shows a new date.
			String newSummary = this.computeSummary();
			if (!ObjectUtils.equalsNullSafe(this.summary, newSummary))
			{
				this.summary = newSummary;
				this.treeModel.fireNodesChanged(this, this.getPath(), null, null);
			}
		}

	}

	@Override
	public void onFieldRemoved(FieldDescriptor childField)
	{
		// Removing a child only re-evaluates the summary and fires an event when the text differs.
		String newSummary = this.computeSummary();
		if (!ObjectUtils.equalsNullSafe(this.summary, newSummary))
		{
			this.summary = newSummary;
			this.treeModel.fireNodesChanged(this, this.getPath(), null, null);
		}
	}

	@Override
	public boolean isPresent()
	{
		return this.empty;
	}

	@Override
	public FieldDescriptor getFieldDescriptor()
	{
		return this.field;
	}

	/**
	 * An unmodified node returns the original message instance. Otherwise a new DynamicMessage is
	 * built: present fields are set from their nodes, absent fields are cleared, and unknown
	 * fields are copied from the unknown-field node.
	 */
	public synchronized Message buildMessage()
	{
		if (!this.modified)
		{
			return this.message;
		}
		else
		{
			Message.Builder builder = DynamicMessage.newBuilder(this.descriptor);
			TreeNode[] children = this.getChildren();
			int count = children.length;

			for (int index = 0; index < count; ++index)
			{
				TreeNode child = children[index];
				if (child instanceof FieldNode)
				{
					FieldDescriptor childField = ((FieldNode)child).getFieldDescriptor();
					if (((FieldNode)child).isPresent())
					{
						builder.setField(childField, this.getFieldValue(childField, (FieldNode)child));
					}
					else
					{
						builder.clearField(childField);
					}
				}
				else if (child instanceof UnknownFieldSetNode)
				{
					builder.setUnknownFields(((UnknownFieldSetNode)child).getFieldSet());
				}
			}
			return builder.build();
		}
	}

	/**
	 * Overridable hook; FieldValueSource also reads values through it.
	 */
	protected Object getFieldValue(FieldDescriptor fieldDescriptor, FieldNode node)
	{
		return node.getValue();
	}

	protected FieldNode findFieldNode(FieldDescriptor fieldDescriptor)
	{
		// The first child with a matching descriptor is returned, or null if there is none.
		// Unknown-field nodes are skipped because they are not FieldNodes.
		TreeNode[] children = this.getChildren();

		for (int index = 0; index < children.length; ++index)
		{
			TreeNode child = children[index];
			if (child instanceof FieldNode && ((FieldNode)child).getFieldDescriptor().equals(fieldDescriptor))
			{
				return (FieldNode)child;
			}
		}

		return null;
	}

	protected void replaceFieldNode(FieldDescriptor fieldDescriptor)
	{
		TreeNode[] children = this.getChildren();

		for (int index = 0; index < children.length; ++index)
		{
			TreeNode child = children[index];
			if (child instanceof FieldNode && ((FieldNode)child).getFieldDescriptor().equals(fieldDescriptor))
			{
				// The replacement is created before the slot is overwritten, so FieldValueSource
				// still finds the old child and copies its values. The label is kept.
				TreeNode replacement = this.createFieldNode(fieldDescriptor, child.getLabel(), new FieldValueSource(this));
				children[index] = replacement;
				this.treeModel.fireTreeStructureChanged(this, this.getPath(), new int[] {index}, new Object[] {replacement});
			}
		}

	}

	/**
	 * This only has an effect when the parent is a RepeatedFieldNode; collapseRepeated follows the
	 * same rule.
	 */
	public void expandRepeated()
	{
		if (this.isInRepeated())
		{
			((RepeatedFieldNode)this.parent2).expandEntry(this);
		}

	}

	public void collapseRepeated()
	{
		if (this.isInRepeated())
		{
			((RepeatedFieldNode)this.parent2).collapseEntry(this);
		}

	}

	@Override
	public void renderIcon(CharlesTreeCellRenderer renderer, JComponent component)
	{
		renderer.setIcon(IconLoader.loadIcon("binary-message", component));
	}

	@Override
	public Object getValue()
	{
		// Returning the built message lets the parent's buildMessage take in the edits made in
		// this sub-message.
		return this.buildMessage();
	}
}
