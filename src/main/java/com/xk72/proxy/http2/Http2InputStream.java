/*
 * Turns one HTTP/2 stream's incoming side into an HTTP/1-style input: DATA payloads go into a pipe
 * and header blocks into a queue, and read and readHeaders drain them. End of stream, close and
 * reset all end in markClosed, which closes the pipe and queues a marker. Window updates wait
 * until the first header block is read. At end of data, a recorded reset surfaces as an
 * IOException.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.PipeInputStream;
import com.xk72.proxy.routing.ThrottleControl;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Input side of a single HTTP/2 stream: frame payloads are appended to a
 * buffer, while header blocks are queued and handed out by readHeaders.
 */
public class Http2InputStream extends HttpInputStream {

  /**
   * Compared by identity; markClosed queues it so that a readHeaders blocked in take wakes up.
   */
  private static final QueuedFields EOF_MARKER = new QueuedFields(null, false);

  private final ThrottleControl connection;
  private final int streamId;
  private final Http2ProxyHandler.Http2EndPoint endPoint;
  private final BlockingQueue<QueuedFields> queue = new LinkedBlockingQueue<QueuedFields>();
  private final PipeInputStream source;

  private volatile boolean open = true;
  private volatile boolean finished = false;

  private volatile boolean halfClosed = false;
  /**
   * -1 means never reset; reset2 stores the code that throwStreamError reports.
   */
  private volatile int errorCode = -1;
  private volatile Object cancelledBy = null;

  private volatile boolean started = false;
  /**
   * Updates requested before the first header block is read; flushPendingWindowUpdates sends them
   * and sets the list to null.
   */
  private List<Integer> pendingWindowUpdates = new ArrayList<Integer>(1);

  /**
   * Each consume call on the end point gets the previous value and returns the new one; isWritable
   * compares it with the initial window size.
   */
  private int windowCredit = 0;

  public Http2InputStream(ThrottleControl connection, int streamId, Http2ProxyHandler.Http2EndPoint endPoint) {
    // The wrapped stream must be an PipeInputStream, because the constructor casts this.in
    // back to that type.
    super(new PipeInputStream(28960));
    this.connection = connection;
    this.streamId = streamId;
    this.endPoint = endPoint;
    this.source = (PipeInputStream)this.in;
  }

  public int fillLineBuffer() {
    return streamId;
  }

  public Http2ProxyHandler.Http2EndPoint getEndPoint() {
    return endPoint;
  }

  /**
   * Headers may only be queued while no body bytes wait unread; an IOException from available is
   * ignored.
   */
  public void enqueue(Http2Fields fields, boolean endStream) {
    try {
      if (available() > 0)
        throw new IllegalStateException();
    }catch (IOException iox) {}
    queue.add(new QueuedFields(fields, endStream));
  }

  /**
   * Runs once and sends each deferred update with force set, which passes false as the last
   * consumeWindowOrReset argument.
   */
  private synchronized void flushPendingWindowUpdates() {
    if (!started) {
      started = true;

      for (Integer amount: pendingWindowUpdates)
        writeWindowUpdate(amount, true);
      this.pendingWindowUpdates = null;
    }
  }

  /**
   * Checking started under the lock keeps additions away from the list after it has been set to
   * null.
   */
  public void ensureMarkCapacity(int length) {
    if (finished) return;
    if (halfClosed) return;

    synchronized (this) {
      if (started)
        writeWindowUpdate(length, false);
      else
        pendingWindowUpdates.add(length);
    }
  }

  private void writeWindowUpdate(int length, boolean force) {
    try {
      this.windowCredit = endPoint.consumeWindowOrReset(streamId, length, windowCredit, !force);
    }catch (IOException iox) {}
  }

  public synchronized void finishWriting() {
    this.open = false;
    this.windowCredit = endPoint.consumeWindow(streamId, 0, windowCredit, true);
  }

  public void receiveFrame(Frame frame) throws IOException {
    boolean endStream = frame.hasFlag((byte) 1);
    boolean padded = frame.hasFlag((byte) 8);
    synchronized (this) {
      // The payload is charged before the finished check, so frames that arrive after close still
      // count; the last argument is true only when writing is done and this frame does not end the
      // stream.
      this.windowCredit = endPoint.consumeWindow(frame.getStreamId(), frame.getPayloadLength(), windowCredit, !(open || endStream));
    }
    if (finished) return;

    // The buffer includes the 9-byte frame header; when padded, byte 9 holds the pad length.
    // Example: 30 bytes with pad 5 yield 30 - (9 + 5 + 1) = 15 data bytes from offset 10.
    byte[] buffer = frame.getBytes();
    if (padded) {
      if (buffer.length < 10)
        throw new IOException("Padded DATA frame is missing the pad length");
      int padding = ((int)buffer[9]) & 0xFF;
      if (padding > buffer.length - 10)
        throw new IOException("DATA frame padding exceeds payload length");
      readBuffered(buffer, 10, buffer.length - (9 + padding + 1));
    }else
      readBuffered(buffer, 9, buffer.length - 9);

    if (endStream)
      markHalfClosed();
  }

  /**
   * Appends the bytes and half-closes at once; an empty array writes nothing but still closes.
   */
  public void receiveData(byte[] data) throws IOException {
    readBuffered(data, 0, data.length);
    markHalfClosed();
  }

  private void readBuffered(byte[] a, int off, int len) throws IOException {
    if (len > 0){
      source.write(a, off, len);
    }
  }

  @Override public void expectSkipNewline() {}

  @Override public HttpFields readHeaders(boolean b) throws IOException {
    // If the stream is finished and nothing is queued, this reports the reset, or EOFException;
    // otherwise take blocks until headers or the marker arrive.
    if (queue.isEmpty() && finished) {
      throwStreamError();
      throw new EOFException();
    }
    try {
      QueuedFields fields = queue.take();
      if (fields == EOF_MARKER) {
        throwStreamError();
        throw new EOFException();
      }
      flushPendingWindowUpdates();

      if (fields.isEndStream()) //no body follows these headers
        markHalfClosed();
      return fields.getFields();
    }catch (InterruptedException ix) {
      throw new InterruptedIOException();
    }
  }

  @SneakyThrows
  @Override public void close() {
    super.close();
    markClosed();
  }

  private void markHalfClosed() {
    this.halfClosed = true;
    markClosed();
  }

  /**
   * finished makes this idempotent: closeWrite lets readers drain the buffered bytes and then
   * reach the end.
   */
  private void markClosed() {
    if (!finished) {
      finished = true;
      source.closeWrite();
      queue.add(EOF_MARKER);
    }
  }

  /**
   * Ignored once finished, so the first close or reset decides what later reads report.
   */
  public void reset2(int errorCode, Http2ProxyHandler.Http2EndPoint.EndPointType by) {
    if (finished) return;
    this.errorCode = errorCode;
    this.cancelledBy = by; //used for reset error messages
    markClosed();
  }

  @Override public int read(byte[] b, int off, int len) throws IOException {
    return makeRoomForUnread(super.read(b, off, len));
  }

  @Override public int read() throws IOException {
    return makeRoomForUnread(super.read());
  }

  /**
   * At end of data, a recorded reset is thrown instead; with no reset, -1 passes through.
   */
  private int makeRoomForUnread(int retval) throws IOException {
    if (retval < 0)
      throwStreamError();
    return retval;
  }

  /**
   * Code 0 gives EOFException and 8 names the canceller; other positive codes also name the code,
   * and -1 throws nothing.
   */
  private void throwStreamError() throws IOException {
    if (this.errorCode == 0)
      throw new EOFException();
    if (this.errorCode == 8) //CANCEL
      throw new IOException("Stream cancelled by " + cancelledBy);
    if (this.errorCode > 0) {
      throw new IOException("Stream reset by " + (cancelledBy == null ? "Charles" : cancelledBy.toString()) + " with error code " + errorName(this.errorCode));
    }
  }

  /**
   * Codes 0 to 13 get their HTTP/2 names with hex values; any other comes back as its decimal
   * number, so 14 gives "14".
   */
  private String errorName(int id) {
    switch (id) {
      case 0: return "NO_ERROR (0x0)";
      case 1: return "PROTOCOL_ERROR (0x1)";
      case 2: return "INTERNAL_ERROR (0x2)";
      case 3: return "FLOW_CONTROL_ERROR (0x3)";
      case 4: return "SETTINGS_TIMEOUT (0x4)";
      case 5: return "STREAM_CLOSED (0x5)";
      case 6: return "FRAME_SIZE_ERROR (0x6)";
      case 7: return "REFUSED_STREAM (0x7)";
      case 8: return "CANCEL (0x8)";
      case 9: return "COMPRESSION_ERROR (0x9)";
      case 10: return "CONNECT_ERROR (0xa)";
      case 11: return "ENHANCE_YOUR_CALM (0xb)";
      case 12: return "INADEQUATE_SECURITY (0xc)";
      case 13: return "HTTP_1_1_REQUIRED (0xd)";
    }
    return String.valueOf(id);
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  /**
   * halfClosed is set only by an end-of-stream flag or receiveData, unlike finished, which close
   * and reset also set.
   */
  public boolean isReadDone() {
    return halfClosed && isDrained();
  }

  public boolean isClosedAndDrained() {
    return finished && isDrained();
  }

  public boolean isWritable() {
    return (open && endPoint.getInitialWindowSize() <= windowCredit);
  }

  boolean isDrained() {
    return source.available() == 0 && (queue.isEmpty() || queue.size() == 1 && queue.peek() == EOF_MARKER);
  }
}
