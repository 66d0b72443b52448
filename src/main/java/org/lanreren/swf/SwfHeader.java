package org.lanreren.swf;

import com.xk72.util.StreamUtils;
import com.xk72.util.SafeInflater;
import org.lanreren.io.CountingDataInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Header fields of a movie: signature, version, length, frame rectangle, rate and count.
 */
public class SwfHeader implements TagCodes {
	private int version;
	private int fileLength;
	private Rect frameRect;
	
	/**
	 * The frame rate, with the whole part in the upper bits. Use {@link SwfHeader#getWholeFrameRate()}
	 * and {@link SwfHeader#setWholeFrameRate(int)} to access the whole value.
	 */
	private int frameRate;
	private int frameCount;
	private boolean compressed;
	
	/**
	 * Checks if the given byte-array has a Swf-Signature
	 * 
	 * @param data The first 3 bytes
	 * @return True if the first 3 bytes match an uncompressed or compressed Swf.
	 */
	public static boolean hasSwfSignature(byte[] data) {
		if (data.length < 3)
			return false;
		
		// An 'F' first byte marks an uncompressed movie, a 'C' first byte a compressed one.
		return ((data[0] == 'C' || data[0] == 'F') && data[1] == 'W' && data[2] == 'S');
	}
	
	/**
	 * Checks if the given InputStream starts with an Swf-Signature.
	 * 
	 * @param in  The stream to check
	 * @return True if the first 3 bytes match an uncompressed or compressed Swf.
	 * @throws IOException if reading the stream fails
	 */
	
	public static boolean hasSwfSignature(InputStream in) throws IOException {
		// A null stream reports no signature instead of throwing.
		if (in == null) return false;
		byte[] data = new byte[3];
		// Three bytes are taken from the stream, so the caller must reposition it to read the
		// header again.
		StreamUtils.readFully(in, data);
		return hasSwfSignature(data);
	}
	
	/**
	 * Reads the header and returns the CountingDataInput to read the tags from,
	 * which decompresses the stream if the movie is compressed.
	 * @throws IOException 
	 */
	public CountingDataInput read(InputStream in) throws IOException {
		byte[] sig = new byte[3];
		// The return value is not checked, so a short read leaves zeros in the signature.
		in.read(sig, 0, 3);
		if (!hasSwfSignature(sig)) {
			throw new IOException("Not a SWF");
		}

		this.compressed = (sig[0] == 'C');
		
		// Version and length are read from the raw stream; only the rest can be compressed.
		CountingDataInput cdin = new CountingDataInput(in);

		version = cdin.readU8();
		fileLength = cdin.readUI32();
		if (compressed) {
			// This wraps the raw stream, not cdin, so the byte count starts again at 0 after the
			// header.
			InflaterInputStream decompressInputStream = new InflaterInputStream(in, new SafeInflater());
			cdin = new CountingDataInput(decompressInputStream);
		}
		
		frameRect = new Rect();
		frameRect.read(cdin);
		
		frameRate = cdin.readUI16();
		frameCount = cdin.readUI16();
		// The caller reads the tags from this input, which is decompressing when the movie is
		// compressed.
		return cdin;
	}

	public void accept(SwfVisitor parser) {
		parser.visit(this);
	}

	int getHeaderLength() {
		// Twelve fixed bytes (signature, version, length, rate, count) plus the rectangle's bytes.
		return 12 + frameRect.size();
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the fileLength
	 */
	public int getFileLength() {
		return fileLength;
	}

	/**
	 * @param fileLength the fileLength to set
	 */
	void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	/**
	 * @return the frameRect
	 */
	public Rect getFrameRect() {
		return frameRect;
	}

	/**
	 * @param frameRect the frameRect to set
	 */
	public void setFrameRect(Rect frameRect) {
		this.frameRect = frameRect;
	}

	/**
	 * @return the frameRate
	 */
	public int getFrameRate() {
		return frameRate;
	}
	
	/**
	 * @param fixedFrameRate the frameRate to set
	 */
	public void setFrameRate(int fixedFrameRate) {
		this.frameRate = fixedFrameRate;
	}
	
	/**
	 * Stores a whole number as 8.8 fixed point; 24 becomes 6144.
	 */
	public void setWholeFrameRate(int frameRate) {
		this.frameRate = frameRate << 8;
	}
	
	public int getWholeFrameRate() {
		// Drops the fraction; 6144 gives 24, and 6200 also gives 24.
		return this.frameRate >> 8;
	}

	/**
	 * @return the frameCount
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * @param frameCount the frameCount to set
	 */
	void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	/**
	 * @return the compressed
	 */
	public boolean isCompressed() {
		return compressed;
	}

	/**
	 * @param compressed the compressed to set
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
}
