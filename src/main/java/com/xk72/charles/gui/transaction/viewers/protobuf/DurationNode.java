/*
 * Shows a protobuf Duration as readable text such as "1 day 2 hours 3.5 seconds" in place of the
 * default summary. The constructor finds the seconds (int64) and nanos (int32) fields.
 * computeSummary reads their current child values, and formatDuration normalizes the sign and
 * splits the total into units.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;

public class DurationNode extends MessageNode {
	final ProtobufTreeModel owner;
    private static final int NANOS_PER_SECOND = 1_000_000_000;

    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long SECONDS_PER_HOUR = 60L * SECONDS_PER_MINUTE;
    private static final long SECONDS_PER_DAY = 24L * SECONDS_PER_HOUR;
    /**
     * Years are a fixed 365 days, so long durations do not line up with calendar years.
     */
    private static final long SECONDS_PER_YEAR = 365L * SECONDS_PER_DAY; // leap years are ignored

    private final FieldDescriptor secondsField;
    private final FieldDescriptor nanosField;

    public DurationNode(ProtobufTreeModel owner, MessageType schema, ParentNode parent, FieldDescriptor field, String name, boolean present, Message message) {
        super(owner, schema, parent, field, name, present, message);
        this.owner = owner;
        
        this.secondsField = findScalarField(Type.INT64, message.getDescriptorForType().findFieldByName("seconds"));
        this.nanosField = findScalarField(Type.INT32, message.getDescriptorForType().findFieldByName("nanos"));
    }

    @Override
    protected String computeSummary() {
        // An absent Duration keeps the default summary; only a present one gets the text form.
        if (!isPresent()) {
            return super.computeSummary();
        }

        // A field that is missing or was not found counts as zero.
        Number seconds = getNumber(this.secondsField);
        Number nanos = getNumber(this.nanosField);
        return formatDuration(
                seconds == null ? 0 : seconds.longValue(),
                nanos == null ? 0 : nanos.intValue()
        );
    }

    private String formatDuration(long seconds, int nanos) {
        // The sign comes from seconds, or from nanos when seconds is zero. Both parts are flipped
        // so that the rest works on magnitudes, and "Negative" is added at the front.
        boolean negative = seconds < 0 || (seconds == 0 && nanos < 0);
        if (negative) {
            seconds = -seconds;
            nanos = -nanos;
        }
        // These loops bring nanos into 0..999,999,999 by carrying into seconds. For example, -2 s
        // with +300,000,000 ns flips to 2 s and -300,000,000 ns, which becomes 1 s and 700,000,000
        // ns, shown as "Negative 1.700 seconds".
        while (nanos < 0) {
            seconds -= 1;
            nanos += NANOS_PER_SECOND;
        }

        while (nanos >= NANOS_PER_SECOND) {
            seconds += 1;
            nanos -= NANOS_PER_SECOND;
        }
        
        // Each unit is the remainder below the next larger unit. For example, 90061 s gives s=1,
        // m=61/60=1, h=3661/3600=1, d=1, y=0, so with 500,000,000 ns the text is "1 day 1 hour 1
        // minute 1.500 seconds".
        long s = seconds % SECONDS_PER_MINUTE;
        long m = (seconds % SECONDS_PER_HOUR)/SECONDS_PER_MINUTE;
        long h = (seconds % SECONDS_PER_DAY)/SECONDS_PER_HOUR;
        long d = (seconds % SECONDS_PER_YEAR)/SECONDS_PER_DAY;
        long y = (seconds / SECONDS_PER_YEAR);

        StringBuilder builder = new StringBuilder();
        if (negative) {
            builder.append("Negative ");
        }
        
        // Zero units are left out, but seconds are always written, so a zero duration reads "0
        // seconds".
        if (y > 0) builder.append(y).append((y == 1) ? " year " : " years ");
        if (d > 0) builder.append(d).append((d == 1) ? " day " : " days ");
        if (h > 0) builder.append(h).append((h == 1) ? " hour " : " hours ");
        if (m > 0) builder.append(m).append((m == 1) ? " minute " : " minutes ");
        if (nanos == 0) {
            builder.append(s).append(" seconds");

        } else {
            builder.append(s).append(".").append(formatNanos(nanos)).append(" seconds");
        }
        return builder.toString();
    }

    private String formatNanos(int nanos) {
        // The fraction uses the shortest exact width: 500,000,000 ns gives "500", 1,500,000 ns
        // gives "001500", and 1,500 ns gives "000001500".
        if ((nanos % 1_000_000) == 0) {
            // Use only milliseconds
            return String.format("%03d", nanos/1_000_000);
        } else if ((nanos % 1_000) == 0) {
            // Use milliseconds AND microseconds
            return String.format("%06d", nanos/1_000);
        } else {
            // Use nanoseconds
            return String.format("%09d", nanos);
        }
    }
}
