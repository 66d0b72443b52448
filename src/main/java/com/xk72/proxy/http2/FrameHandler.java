/*
 * Reads frames from one endpoint of a proxied HTTP/2 connection in a loop and routes each one.
 * Stream frames go to sinks looked up in a StreamRegistry. Connection frames are applied to both
 * endpoints and forwarded to the other endpoint. Header blocks are decoded by the input endpoint's
 * header reader, and when isClient is set, SETTINGS are rewritten so push is disabled. The loop
 * runs until the reader returns null or throws. On exit it sends a GOAWAY unless one was already
 * forwarded, then marks the input endpoint closed.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FrameHandler implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(Http2ProxyHandler.class.getName() + ".FrameHandler");

	private final boolean isClient;
	private final Http2EndPoint inputEndPoint;
	private final Http2EndPoint outputEndPoint;
	private final StreamRegistry streams;
	private final FrameSource frameReader;
	/**
	 * Set only when run ends on a non-EOF IOException; read through getError.
	 */
	private IOException readError;

	public FrameHandler(boolean isClient, final Http2EndPoint inputEndPoint, final Http2EndPoint outputEndPoint, final StreamRegistry streams, FrameSource frameReader) {
		this.isClient = isClient;
		this.inputEndPoint = inputEndPoint;
		this.outputEndPoint = outputEndPoint;
		this.streams = streams;
		this.frameReader = frameReader;
	}

	@Override
	public void run() {
		try {
			// Scratch buffer handed to readFrame on every iteration.
			byte[] payloadHeader = new byte[16];
			// Timestamp of the first frame of the header block being assembled, or -1 between
			// blocks.
			long receiveTime = -1;
			while (true) {
				Frame frame = frameReader.readFrame(inputEndPoint, payloadHeader);
				if (frame == null) {
					return;
				}
				logFrame(frame, inputEndPoint);
				switch (frame.getType()) {
					case RST_STREAM:
						// Note that if the stream lookups fail, the *other* end of the stream will *not* be sent
						// a reset frame.
						int resetCode = Frame.readInt(frame.getBytes(), 9);
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE, inputEndPoint + " reset stream " + frame.getStreamId() + " with error code " + resetCode);
						}
						// The inbound sink is reset, while the outbound sink is closed, which also
						// ends its output stream.
						StreamSink sink = streams.getInboundSink(frame.getStreamId());
						if (sink != null) {
							sink.resetStream(resetCode, inputEndPoint.getEndPointType());
						}
						sink = streams.getOutboundSink(frame.getStreamId());
						if (sink != null) {
							sink.closeStream(resetCode, inputEndPoint.getEndPointType());
						}
						break;
					case HEADERS:
					case PUSH_PROMISE:
					case CONTINUATION:
						// Only the first frame of a block sets the time, so CONTINUATION frames
						// keep it until decode returns fields and it goes back to -1.
						if (receiveTime < 0) {
							receiveTime = frame.getTimestamp();
						}
						Http2Fields fields = inputEndPoint.headerReader.decode(frame);
						if (fields != null) {
							fields.setReceiveTime(receiveTime);
							receiveTime = -1;
							if (inputEndPoint.headerReader.isPushPromise()) {
								// A push promise gets a sink for the promised stream, found
								// through the parent stream id, and always passes true as the
								// second receiveHeaders argument.
								StreamSink pushPromiseSink = streams.getSinkFor(frame.getStreamId(), inputEndPoint.headerReader.getPromisedStreamId());
								pushPromiseSink.receiveHeaders(fields, true);
								// These are headers for a new stream
							} else {
								if (LOGGER.isLoggable(Level.FINE)) {
									LOGGER.log(Level.FINE, "Parsed  " + inputEndPoint + " header " + frame.getStreamId() + " '" + fields.getDisplayString() + "'");
								}
								// Fields for a stream with no sink are dropped after logging.
								sink = streams.getPushSink(frame.getStreamId());
								if (sink != null) {
									sink.receiveHeaders(fields, inputEndPoint.headerReader.isEndHeaders());
								} else if (LOGGER.isLoggable(Level.FINE)) {
									LOGGER.log(Level.FINE, inputEndPoint + " sent " + frame.getType() + " frame for unknown stream " + frame.getStreamId());
								}
							}
						}
						break;
					case SETTINGS:
						Frame rsettings = rewriteSettings(frame);
						// ACK frames (flag 1) are not applied, but every SETTINGS frame, ack or
						// not, is forwarded.
						if (!rsettings.hasFlag((byte) 1)) {
							// Don't process if this is an ack
							outputEndPoint.applyLocalSettings(rsettings);
							inputEndPoint.applyPeerSettings(rsettings);
						}
						outputEndPoint.sendFrame(rsettings);
						break;
					case GOAWAY:
						// The last stream id follows the 9-byte frame header. Calling
						// setLastFrameId after forwarding also stops the finally block from
						// sending its own GOAWAY.
						int lastStreamId = Frame.readStreamId(frame.getBytes(), 9);
						inputEndPoint.setLastStreamId(lastStreamId);
						outputEndPoint.sendFrame(frame);
						outputEndPoint.setLastFrameId(lastStreamId);
						break;
					case WINDOW_UPDATE:
						int streamId = frame.getStreamId();
						int windowSize = Frame.readStreamId(frame.getBytes(), 9);
						// Stream 0 is the connection window: the value returned by releasing the
						// increment on the input endpoint becomes the output endpoint's window
						// limit. A stream update goes to the outbound sink, and no WINDOW_UPDATE
						// frame is forwarded from here.
						if (streamId == 0) {
							int scaled = inputEndPoint.releaseConnectionWindow(windowSize);
							outputEndPoint.setWindowLimit(scaled);
						} else {
							sink = streams.getOutboundSink(streamId);
							if (sink != null) {
								sink.receiveWindowUpdate(windowSize);
								inputEndPoint.releaseConnectionWindow(0);
							}
						}
						break;
					case DATA:
						sink = streams.getInboundSink(frame.getStreamId());
						if (sink != null) {
							try {
								// A write failure on one stream is logged and swallowed, so the
								// loop goes on serving other streams.
								sink.receiveData(frame);
							} catch (IOException io) {
								LOGGER.log(Level.FINE, inputEndPoint + " frame handler error writing to stream handler", io);
							}
						} else if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE, inputEndPoint + " sent " + frame.getType() + " frame for unknown stream " + frame.getStreamId());
						}
						break;
					default:
						// Types without a case, such as PING and PRIORITY, are forwarded
						// unchanged.
						outputEndPoint.sendFrame(frame);
						break;
				}
			}
		} catch (EOFException eof) {
			// End of input counts as a normal end and is only logged at FINE.
			LOGGER.log(Level.FINE, inputEndPoint + " frame handler ended");
		} catch (IOException io) {
			readError = io;
			LOGGER.log(Level.INFO, inputEndPoint + " frame handler error", io);
		} catch (RuntimeException rt) {
			LOGGER.log(Level.INFO, inputEndPoint + " frame handler runtime error", rt);
		} finally {
			// A last frame id below 0 means no GOAWAY was forwarded. One is sent with
			// streams.getCount() as the last stream id and error code 0. Any send failure is
			// ignored, so markClosed still runs.
			if (outputEndPoint.getLastFrameId() < 0) {
				byte[] goAwayData = new byte[8];
				Frame.writeStreamId(goAwayData, 0, streams.getCount());
				Frame.writeInt(goAwayData, 4, 0);
				try {
					outputEndPoint.sendFrame(new Frame(Frame.Type.GOAWAY, (byte) 0, 0, goAwayData, 0, goAwayData.length));
				} catch (Exception ig) {
				}
			}
			this.inputEndPoint.markClosed();
		}
	}

	/**
	 * Rewrites a non-ACK SETTINGS frame so SETTINGS_ENABLE_PUSH (id 2) is 0. Entries are 6 bytes
	 * each, a 2-byte id then a 4-byte value, starting after the 9-byte header.
	 */
	private Frame rewriteSettings(Frame settingFrame) {
		if (isClient && !settingFrame.hasFlag((byte) 1)) {
			// Disable PUSH_PROMISE
			final byte[] bytes = settingFrame.getBytes();
			int offset = 9;
			while (offset + 2 + 4 <= bytes.length) {
				final int setting = ((bytes[offset++] & 0xFF) << 8) + (bytes[offset++] & 0xFF);
				int value = Frame.readInt(bytes, offset);
				// An existing 0 returns the frame as it is. A nonzero value is zeroed in place in
				// the frame's own bytes, and the scan stops.
				if (setting == 2) {
					if (value == 0) {
						return settingFrame;
					} else {
						Frame.writeInt(bytes, offset, 0);
						break;
					}
				}
				offset += 4;
			}
			// The copy gets one more entry, id 2 with value 0, and the 24-bit payload length in
			// bytes 0 to 2 is rewritten. An 18-byte payload (27 bytes in all) becomes 33 bytes
			// with length 24, stored as 0x00 0x00 0x18.
			byte[] rewritten = new byte[bytes.length + (2 + 4)];
			System.arraycopy(bytes, 0, rewritten, 0, bytes.length);
			Frame.writeShort(rewritten, rewritten.length - (2 + 4), (short) 2);
			Frame.writeInt(rewritten, rewritten.length - 4, 0);
			final int size = rewritten.length - 9;
			rewritten[0] = (byte) ((size >>> 16) & 0xFF);
			rewritten[1] = (byte) ((size >>> 8) & 0xFF);
			rewritten[2] = (byte) ((size >>> 0) & 0xFF);
			return new Frame(rewritten);
		} else {
			return settingFrame;
		}
	}

	/**
	 * Builds one FINE log line per received frame and decodes its flags. Flag 1 is END_STREAM on
	 * DATA and HEADERS and ACK on SETTINGS and PING. Flag 4 is END_HEADERS, and flag 8 is PADDED,
	 * with the pad length in byte 9.
	 */
	private void logFrame(Frame frame, final Http2EndPoint io) {
		Level level = Level.FINE;
		if (LOGGER.isLoggable(level)) {
			String frameDisplay = null;
			switch (frame.getType()) {
				case DATA:
					frameDisplay = io + " data stream: " + frame.getStreamId() + " size: " + frame.getPayloadLength();
					if (frame.hasFlag((byte) 1)) {
						frameDisplay += " END";
					}
					if (frame.hasFlag((byte) 8)) {
						frameDisplay += " with " + (0xFF & frame.getBytes()[9]) + " bytes of padding";
					}
					break;
				case RST_STREAM:
					frameDisplay = io + " reset stream " + frame.getStreamId() + " with error code 0x" + Integer.toHexString(Frame.readInt(frame.getBytes(), 9));
					break;
				case HEADERS:
					frameDisplay = io + " headers " + frame.getStreamId();
					if (frame.hasFlag((byte) 1)) {
						frameDisplay += " END";
					}
					if (!frame.hasFlag((byte) 4)) {
						frameDisplay += " cont...";
					}
					if (frame.hasFlag((byte) 8)) {
						frameDisplay += " with " + (0xFF & frame.getBytes()[9]) + " bytes of padding";
					}
					break;
				case PUSH_PROMISE:
					// With padding, the promised stream id follows the one-byte pad length.
					frameDisplay = io + " promise " + frame.getStreamId() + " for " + Frame.readStreamId(frame.getBytes(), 9 + (frame.hasFlag((byte) 8) ? 1 : 0));
					break;
				case CONTINUATION:
					frameDisplay = io + " continuation " + frame.getStreamId();
					if (!frame.hasFlag((byte) 4)) {
						frameDisplay += " cont...";
					}
					break;
				case SETTINGS:
					frameDisplay = io + " settings " + frame.getStreamId();
					if (frame.hasFlag((byte) 1)) {
						frameDisplay += " ack";
					}
					break;
				case GOAWAY:
					frameDisplay = io + " go away with lastStreamId " + Frame.readStreamId(frame.getBytes(), 9) + " and error code 0x" + Integer.toHexString(Frame.readInt(frame.getBytes(), 13));
					break;
				case WINDOW_UPDATE:
					frameDisplay = io + " window update for " + frame.getStreamId() + " " + Frame.readInt(frame.getBytes(), 9);
					break;
				case PING:
					if (frame.hasFlag((byte) 1)) {
						frameDisplay = io + " ping response";
					} else {
						frameDisplay = io + " ping";
					}
					break;
				case PRIORITY:
					// The payload is a 4-byte stream dependency followed by the weight byte at
					// offset 13.
					frameDisplay = io + " priority " + frame.getStreamId() + " -> " + Frame.readStreamId(frame.getBytes(), 9) + " weight: " + frame.getBytes()[13];
					break;
			}
			// Types without a case get the type name and the stream id.
			if (frameDisplay == null) {
				frameDisplay = io + " " + frame.getType() + " " + frame.getStreamId();
			}
			frameDisplay = "Receive " + frameDisplay;
			LOGGER.log(level, frameDisplay);
		}
	}

	/**
	 * Null unless run ended on an IOException other than EOFException; meaningful once run has
	 * returned.
	 */
	public IOException getError() {
		return readError;
	}

}
