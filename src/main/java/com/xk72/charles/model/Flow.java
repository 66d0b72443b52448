/*
 * Groups (timestamp, size) observations into time buckets held in three parallel arrays, joining
 * an observation to a nearby bucket when it is close or dense enough and otherwise opening a new
 * one. Buckets stay in start-time order, because late arrivals are placed by walking back from the
 * newest bucket. recordObservation is the writer; getData snapshots the buckets as TimeRange
 * objects, and writeExternal and readExternal persist them behind a one-byte format tag.
 */
package com.xk72.charles.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Flow implements Externalizable {

    /**
     * MAX_SPAN limits how far past its start a bucket may reach, scaled by capacity; MAX_GAP
     * limits how far past its end an observation may still join it.
     */
    private static int MAX_SPAN = 5000;
    private static int MAX_GAP = 1000;

    private volatile long[] bucketStart = new long[2];
    private volatile long[] bucketEnd = new long[bucketStart.length];
    private volatile long[] dataSize = new long[bucketEnd.length];

    /**
     * Index of the newest bucket; -1 means empty, and only the first pos + 1 slots of each array
     * are in use.
     */
    private volatile int pos = -1;

    public Flow() {
        // default constructor
    }

    public synchronized List<TimeRange> getData() {
        final List<TimeRange> list = new ArrayList<>();
        for (int i = 0; i <= pos; i++)
            list.add(new TimeRange(bucketStart[i], bucketEnd[i], dataSize[i]));
        return list;
    }

    public void recordObservation(final long timestamp, final int size) {
        if (size <= 0)
            return;

        if (pos < 0) {
            startBucket(timestamp, size, 0);
            pos = 0;
        } else if (isNewBucketNeeded(pos, timestamp, size)) {
            ensureCapacity();

            final int newPos = pos + 1;
            startBucket(timestamp, size, newPos);
            pos = newPos;
        } else if (isBeforeBucket(pos, timestamp)) {
            // Walks back until bucket i-1 starts at or before the timestamp, then joins i-1 if it
            // accepts it, or inserts a new bucket at i so start order holds.
            int i = pos;
            while (i > 0 && isBeforeBucket(i - 1, timestamp))
                i--;

            if (i > 0 && !isNewBucketNeeded(i - 1, timestamp, size)) {
                addToBucket(timestamp, size, i - 1);
            } else {
                // Shifting and filling the new slot happen under the same lock that getData and
                // writeExternal take.
                synchronized (this) {
                    insertBucket(i);
                    startBucket(timestamp, size, i);
                }
            }
        } else {
            addToBucket(timestamp, size, pos);
        }
    }

    private void ensureCapacity() {
        if (pos + 1 == dataSize.length) {
            bucketStart = Arrays.copyOf(bucketStart, bucketStart.length * 2);
            bucketEnd = Arrays.copyOf(bucketEnd, bucketEnd.length * 2);
            dataSize = Arrays.copyOf(dataSize, dataSize.length * 2);
        }
    }

    private void addToBucket(final long timestamp, final int size, final int bucketIndex) {
        this.dataSize[bucketIndex] += size;
        if (timestamp > this.bucketEnd[bucketIndex])
            this.bucketEnd[bucketIndex] = timestamp;
    }

    private void startBucket(final long timestamp, final long size, final int bucketIndex) {
        this.bucketStart[bucketIndex] = timestamp;
        this.bucketEnd[bucketIndex] = timestamp;
        this.dataSize[bucketIndex] = size;
    }

    private boolean isNewBucketNeeded(final int bucketIndex, final long timestamp, final long size) {
        // Example with capacity 2, so factor 1, and a bucket from 0 to 100 holding 1000: timestamp
        // 105 is within 10 of the end and merges; 1200 is over 1000 past the end and splits; 150
        // with size 500 gives 500*1000/50^2 = 200, not above 20000, so it splits, while size
        // 100000 gives 40000 and merges.
        if (timestamp < bucketEnd[bucketIndex] + 10)
            return false;

        if (timestamp > bucketEnd[bucketIndex] + MAX_GAP)
            return true;

        // The factor follows array capacity, not bucket count, so larger flows accept longer and
        // denser buckets.
        int factor = 1 + this.dataSize.length / 32;

        if (timestamp > bucketStart[bucketIndex] + MAX_SPAN * factor)
            return true;

        double timeDiv = (timestamp - bucketEnd[bucketIndex]);

        if (((double) size * dataSize[bucketIndex] * factor) / (timeDiv * timeDiv) > 20000)
            return false;

        return true;
    }

    private boolean isBeforeBucket(final int bucketIndex, final long timestamp) {
        return timestamp < bucketStart[bucketIndex];
    }

    /**
     * Shifts slots i..pos one place right and increments pos; the caller must then fill slot i.
     */
    private void insertBucket(final int bucketIndex) {
        ensureCapacity();
        int remainder = pos + 1 - bucketIndex;

        if (remainder > 0) {
            System.arraycopy(this.bucketStart, bucketIndex, this.bucketStart, bucketIndex + 1, remainder);
            System.arraycopy(this.bucketEnd, bucketIndex, this.bucketEnd, bucketIndex + 1, remainder);
            System.arraycopy(this.dataSize, bucketIndex, this.dataSize, bucketIndex + 1, remainder);
        }

        pos++;
    }

    private void removeBucket(final int bucketIndex) {
        int remainder = pos + 1 - bucketIndex;

        if (remainder > 0) {
            System.arraycopy(this.bucketStart, bucketIndex, this.bucketStart, bucketIndex - 1, remainder);
            System.arraycopy(this.bucketEnd, bucketIndex, this.bucketEnd, bucketIndex - 1, remainder);
            System.arraycopy(this.dataSize, bucketIndex, this.dataSize, bucketIndex - 1, remainder);
        }

        pos--;
    }

    private static final byte FORMAT_VERSION = 1;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Layout: format byte, bucket count, then start, end and size longs for each bucket.
        output.writeByte(FORMAT_VERSION);

        synchronized (this) {
            int count = pos + 1;
            output.writeInt(count);

            for (int i = 0; i < count; i++) {
                output.writeLong(bucketStart[i]);
                output.writeLong(bucketEnd[i]);
                output.writeLong(dataSize[i]);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException {
        int format = input.readByte();

        switch (format) {
            case FORMAT_VERSION:
                break;
            default:
                throw new IllegalStateException("Unrecognised serialised format");
        }

        int count = input.readInt();
        if (count < 0)
            throw new IOException("Invalid bucket count: " + count);

        // The arrays double toward the declared count as records arrive, so a large count alone
        // does not allocate its full size up front.
        int capacity = Math.min(count, 2);
        long[] starts = new long[capacity];
        long[] ends = new long[capacity];
        long[] sizes = new long[capacity];

        for (int i = 0; i < count; i++) {
            if (i == starts.length) {
                int newCapacity = (int) Math.min((long) count, starts.length * 2L);
                starts = Arrays.copyOf(starts, newCapacity);
                ends = Arrays.copyOf(ends, newCapacity);
                sizes = Arrays.copyOf(sizes, newCapacity);
            }
            starts[i] = input.readLong();
            ends[i] = input.readLong();
            sizes[i] = input.readLong();
        }

        this.bucketStart = starts;
        this.bucketEnd = ends;
        this.dataSize = sizes;

        pos = count - 1;
    }
}
