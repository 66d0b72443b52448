/*
 * Reads one FLV tag: its 11-byte header, then the video frame type and codec id, the full payload
 * of a script tag, or nothing from other tag types. The rest of the payload is skipped, so the
 * stream is left at the next PreviousTagSize field.
 */
package org.lanreren.flv;

import java.io.IOException;

import org.lanreren.flv.stream.FlvInputStream;

public class FlvTag {
	public final static int TAG_AUDIO = 8;
	public final static int TAG_VIDEO = 9;
	public final static int TAG_SCRIPT = 18;

	public final static int AMF_STRING = 2;
	public final static int AMF_OBJECT = 3;
	public final static int AMF_MOVIECLIP = 4;
	public final static int AMF_NULL = 5;
	public final static int AMF_UNDEFINED = 6;
	
	private int type;
	private int dataSize;
	private int timestamp;
	private int codecId;
	private int frameType;
	private byte[] data;

	public void read(FlvInputStream in) throws IOException {
		type = in.readU8();
		dataSize = in.readUnsigned(24);
		timestamp = in.readUnsigned(24);
		// TimestampExtended holds the upper 8 bits; the 3-byte StreamID is always 0
		timestamp |= in.readU8() << 24;
		in.readUnsigned(24);
		in.getPosition();
		
		if(type == TAG_VIDEO) {
			// The first payload byte carries frame type in its high nibble and codec id in its low
			// nibble. That is why only dataSize - 1 bytes are skipped.
			frameType = in.readUnsigned(4);
			codecId = in.readUnsigned(4);
			
			in.skipBytes(dataSize - 1);
		}
		else if(type == TAG_SCRIPT) {
			// Only script tags keep their payload, so data stays null for other types.
			data = new byte[dataSize];
			in.readFully(data, 0, data.length);
		}
		else {
			in.skipBytes(dataSize);
		}
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getDataSize() {
		return dataSize;
	}
	
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getTimestamp() {
		return timestamp;
	}
	
	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}
	
	/**
	 * Counts the 11-byte tag header plus the payload, but not the 4-byte PreviousTagSize that
	 * follows.
	 */
	public int getSize() {
		return 11 + getDataSize();
	}
	
	public int getCodecId() {
		return codecId;
	}
	
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	
	public int getFrameType() {
		return frameType;
	}

	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
}
