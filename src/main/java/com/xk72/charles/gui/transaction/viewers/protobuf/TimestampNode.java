/*
 * Message node for a timestamp-like message whose summary is its seconds field shown as a date. It
 * locates an int64 "seconds" and an int32 "nanos" field, reads them when the summary is computed,
 * and formats the result in UTC.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampNode extends MessageNode
{
	private final FieldDescriptor seconds;
	private final FieldDescriptor nanos;
	final ProtobufTreeModel treeModel;

	public TimestampNode(ProtobufTreeModel model, MessageType viewerConfig, ParentNode parent, FieldDescriptor field, String label, boolean present, Message message)
	{
		super(model, viewerConfig, parent, field, label, present, message);
		this.treeModel = model;
		// findScalarField is given the expected type along with the field found by name.
		this.seconds = this.findScalarField(FieldDescriptor.Type.INT64, message.getDescriptorForType().findFieldByName("seconds"));
		this.nanos = this.findScalarField(FieldDescriptor.Type.INT32, message.getDescriptorForType().findFieldByName("nanos"));
	}

	@Override
	protected String computeSummary()
	{
		if (!this.isPresent())
		{
			return super.computeSummary();
		}
		else
		{
			Number secondsValue = this.getNumber(this.seconds);
			Number nanosValue = this.getNumber(this.nanos);
			// A missing value counts as zero, so a timestamp with no seconds shows the Unix epoch.
			return this.formatTimestamp(secondsValue == null ? 0L : secondsValue.longValue(), nanosValue == null ? 0 : nanosValue.intValue());
		}
	}

	// the nanoseconds are not shown
	private String formatTimestamp(long epochSeconds, int nanoseconds)
	{
		// Seconds are turned into milliseconds. For example, 86400 seconds gives a Date of
		// 86,400,000 ms, one day after the epoch.
		Date date = new Date(epochSeconds * 1000L);

		// LONG date and time styles in the default locale, with the zone fixed to UTC so the text
		// does not depend on the machine's zone.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
