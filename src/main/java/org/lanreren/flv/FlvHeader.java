/*
 * Reads and holds an FLV file header: the three-byte signature, the version, the audio and video
 * flags, and any bytes beyond the standard nine. The isFlv methods check only the signature, while
 * read throws IOException when the signature differs.
 */
package org.lanreren.flv;

import java.io.IOException;
import java.io.InputStream;

import com.xk72.util.StreamUtils;
import org.lanreren.io.BitInput;

public class FlvHeader {
	private int version;
	private boolean hasAudio;
	private boolean hasVideo;
	private byte[] extra;
	
	/**
	 * Consumes three bytes from the stream.
	 */
	public static boolean isFlv(InputStream in) throws IOException {
		byte[] ar = new byte[3];
		StreamUtils.readFully(in, ar);
		return isFlv(ar);
	}
	
	public static boolean isFlv(byte[] ar) {
		if(ar.length >= 3) {
			return (ar[0] == 'F') && (ar[1] == 'L') && (ar[2] == 'V');
		}
		return false;
	}
	
	public void read(BitInput in) throws IOException {
		byte[] ar = new byte[3];
		in.read(ar, 0, 3);
		if(!isFlv(ar)) {
			throw new IOException("Not an FLV file");
		}
		
		version = in.readU8();
		// Five reserved bits, the audio flag, one reserved bit and the video flag together make up
		// the flags byte.
		in.readUnsigned(5);
		hasAudio = in.readFlag();
		in.readUnsigned(1);
		hasVideo = in.readFlag();
		
		// DataOffset is the header length, 9 bytes for version 1
		int size = in.readUnsigned(32) - 9;
		// A DataOffset of 9 gives an empty array. A value below 9 makes size negative, and array
		// creation then throws NegativeArraySizeException.
		extra = new byte[size];
		in.read(extra, 0, size);
	}

	public byte[] getExtra() {
		return extra;
	}
	public void setExtra(byte[] background) {
		this.extra = background;
	}

	public boolean hasAudio() {
		return hasAudio;
	}
	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public boolean hasVideo() {
		return hasVideo;
	}
	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
