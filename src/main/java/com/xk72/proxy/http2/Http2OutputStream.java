/*
 * Sends one HTTP/2 stream's outgoing headers and body to a single endpoint, converting
 * HTTP/1-style fields when needed and keeping to flow control. writeFields waits until a SETTINGS
 * frame has been sent on the endpoint, flushes buffered body bytes, then HPACK-encodes and writes
 * the header block. write buffers body bytes and sends DATA frames as the connection and stream
 * windows allow, while flush and close push out what remains. END_STREAM is set only once the
 * paired flowControl input reports its read is done, and once state reaches COMPLETE further
 * writes fail. close ends an unfinished stream with an empty DATA frame or an RST_STREAM.
 */
package com.xk72.proxy.http2;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLine;
import com.xk72.proxy.http.StatusLine;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.WriteResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URL;

public class Http2OutputStream extends HttpOutputStream {
   private final StreamTracker tracker;

   private final int streamId;
   private final Http2InputStream flowControl;
   private final Http2ProxyHandler.Http2EndPoint endPoint;

   private volatile Http2OutputStream.State state;
   private volatile long lastActivity;
   private byte[] buffer;
   private int bufferCount;
   /**
    * Grows with each DATA chunk sent and shrinks through releaseWindow; Http2EndPoint subtracts it
    * from the peer's window size to get this stream's send window.
    */
   private int windowSize; // consumed stream window size

   public Http2OutputStream(StreamTracker tracker, int streamId, Http2InputStream flowControl, Http2ProxyHandler.Http2EndPoint endPoint) {
      super(endPoint.getOutput());
      state = Http2OutputStream.State.WAITING_HEADER;
      lastActivity = 0;
      buffer = new byte[1024];
      bufferCount = 0;
      windowSize = 0;

      this.tracker = tracker;
      this.streamId = streamId;
      this.endPoint = endPoint;
      this.flowControl = flowControl;

      // tracker may be null, as for the client-bound outputs Http2ProxyHandler creates; when set,
      // the stream is released after its headers are written, on close, or when it completes
      // before any headers.
      if (this.tracker != null) {
         this.tracker.register(this.streamId);
      }
   }

   public long getLastActivity() {
      return lastActivity;
   }

   public int getStreamId() {
      return streamId;
   }

   public Http2ProxyHandler.Http2EndPoint getEndPoint() {
      return endPoint;
   }

   public void end() {
      markComplete();
   }

   @Override
   public void close() {
      // Buffered data is flushed first, but a flush failure is held back until the stream has been
      // reset or ended and the tracker released, and only then rethrown.
      try {
         IOException sendError = null;
         try {
            sendBufferedData();
         } catch (IOException e) {
            sendError = e;
         }

         try {
            Http2OutputStream.State lastState = state;
            if (lastState != Http2OutputStream.State.COMPLETE) {
               if (isAllowed()) {
                  // was there a cancel for flow control?
                  int errorCode = flowControl.getErrorCode();
                  // ends here, so we need to close the stream at this end or send a reset
                  boolean sendReset =
                        errorCode > 0 ||
                              lastState == Http2OutputStream.State.HEADER_SENT ||
                              (lastState == Http2OutputStream.State.WAITING_HEADER && endPoint.getEndPointType() == Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT);
                  Frame sendFrame = null;

                  if (sendReset) {
                     // A negative code is replaced by 0x2, the HTTP/2 INTERNAL_ERROR code; zero
                     // and positive codes are sent as they are.
                     if (errorCode < 0) {
                        errorCode = 0x2; // internal error
                     }
                     byte[] errorPayload = new byte[4];
                     Frame.writeInt(errorPayload, 0, errorCode);
                     sendFrame = new Frame(Frame.Type.RST_STREAM, (byte)0, streamId, errorPayload, 0, errorPayload.length);
                  } else if (lastState == Http2OutputStream.State.BODY_SENT) {
                     // we sent just a header and the body ended, need to send an empty data message w/ endstream flag
                     sendFrame = new Frame(Frame.Type.DATA, (byte)1, streamId, new byte[0], 0, 0);
                  }

                  // write reset or sentinal data frame
                  if (sendFrame != null) {
                     try {
                        Frame.write(endPoint, sendFrame);
                        lastActivity = System.currentTimeMillis();
                     } catch (Exception e) {
                        // a SocketException means the client already disconnected, ignore it
                        if (!(e instanceof SocketException) && (!(e instanceof IOException) || sendError == null)) {
                           throw e;
                        }
                     }
                  }
               }

               markComplete();
            }
         } finally {
            // Runs even when writing the closing frame threw.
            if (tracker != null) {
               tracker.release(streamId);
            }
         }

         if (sendError != null) {
            throw sendError;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Hook deciding whether a closing frame may be sent.
    */
   protected boolean isAllowed() {
      return true;
   }

   @Override
   public void writeString(String data) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(int data) {
      throw new UnsupportedOperationException();
   }

   @Override
   public WriteResult writeFields(Fields fields, boolean hasBody) throws IOException {
      Http2ProxyHandler.Http2EndPoint endPoint = getEndPointField();

      try {
         // Blocks until a SETTINGS frame has gone out through this endpoint's sendFrame, so
         // headers always follow it.
         endPoint.awaitSettingsAck();
         if (tracker != null) {
            tracker.begin(streamId);
         }
      } catch (InterruptedException e) {
         throw new InterruptedIOException();
      }

      // send any lingering body data
      sendBufferedData();

      Fields http2Fields = toHttp2Fields(fields);
      WriteResult result;

      // Encoding and writing share the encoder's lock, so HPACK table changes reach the peer in
      // the order the blocks were encoded, and the frames of one block are not interleaved with
      // another block from this encoder.
      HeaderEncoder encoder = endPoint.getEncoder();
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (encoder) {
         byte[] headerPayload = transformHeaderBlock(encoder.encode(http2Fields));

         boolean didSendBody = false;
         int offset = 0;
         while (offset < headerPayload.length) {
            int payloadSize = headerPayload.length - offset;
            byte headerFlags = 0;

            // too big, must fragment into CONTINUATION
            if (endPoint.getMaxFrameSize() < payloadSize) {
               // Example: with a 16384-byte max frame size, a 20000-byte block goes out as HEADERS
               // of 16384 bytes without END_HEADERS, then CONTINUATION of 3616 bytes with
               // END_HEADERS.
               payloadSize = endPoint.getMaxFrameSize();
            } else {
               headerFlags += 0x04; // END_HEADERS flag
            }

            Frame.Type frameType = offset == 0 ?
                  getHeaderFrameType() :
                  Frame.Type.CONTINUATION;

            // can't END_STREAM if this wasn't a HEADERS type frame
            if (!hasBody && frameType == getHeaderFrameType() && shouldEndStream()) {
               // Only possible on the first frame, and only with no body and a finished
               // flowControl read; the stream is then complete once the block is out.
               headerFlags += 0x01; // END_STREAM flag
               didSendBody = true;
            }

            Frame headerFrame = new Frame(frameType, headerFlags, getFrameStreamId(), headerPayload, offset, payloadSize);
            Frame.write(endPoint, headerFrame);

            offset += payloadSize;
         }

         // Releases the tracker entry taken by begin once the whole block is written.
         if (tracker != null) {
            tracker.release(streamId);
         }

         lastActivity = System.currentTimeMillis();
         state = Http2OutputStream.State.HEADER_SENT;
         if (didSendBody) {
            markComplete();
         }

         // Reports the converted fields and the encoded block size before framing.
         result = new WriteResult(http2Fields, headerPayload.length);
      }

      return result;
   }

   /**
    * Http2Fields pass through apart from hop-by-hop removal; anything else must be HttpFields,
    * whose first line becomes pseudo-headers.
    */
   private Fields toHttp2Fields(Fields fields) throws IOException {
      Fields http2Fields;
      if (fields instanceof Http2Fields) {
         http2Fields = fields;
      } else {
         // Convert header to HTTP/2 format
         try {
            http2Fields = new Http2Fields();

            String firstLine = ((HttpFields)fields).getFirstLine();
            if (firstLine != null) {
               if (firstLine.startsWith("HTTP")) {
                  StatusLine statusLine = new StatusLine(firstLine);
                  int statusCode = statusLine.getStatusCode();
                  // A negative status code is rejected instead of being sent as :status.
                  if (statusCode < 0) {
                     throw new IllegalStateException();
                  }
                  http2Fields.setField(":status", String.valueOf(statusCode));
               } else {
                  RequestLine request = new RequestLine(firstLine);
                  http2Fields.setField(":method", request.getMethod());

                  String uri = request.getUri();
                  // '*' becomes :path '*'; an origin form such as /a?b takes :authority from Host;
                  // an absolute URI is split into :scheme, :authority and :path, the path keeping
                  // the query. Only the absolute form can give a scheme other than https.
                  if (uri.equals("*")) {
                     http2Fields.setField(":scheme", "https");
                     http2Fields.setField(":path", "*");
                  } else if (uri.startsWith("/")) {
                     http2Fields.setField(":scheme", "https");

                     String host = fields.getField("Host");
                     if (host != null) {
                        http2Fields.setField(":authority", host);
                     }

                     http2Fields.setField(":path", uri);
                  } else {
                     URL url = UrlUtil.toURL(uri);
                     http2Fields.setField(":scheme", url.getProtocol());
                     http2Fields.setField(":authority", url.getAuthority());
                     http2Fields.setField(":path", url.getFile());
                  }
               }
            }

            int count = fields.getFieldCount();
            for (int index = 0; index < count; ++index) {
               // Names are lowercased for HTTP/2; Host is dropped since the authority comes from
               // the request line or Host above, and cookies are copied as a whole below.
               String name = fields.getFieldName(index).toLowerCase();
               String value = fields.getFieldValue(index);

               // there's no need to copy "Host"
               if ("Host".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name)) {
                  continue;
               }

               http2Fields.addField(name, value);
            }

            // add all cookies
            http2Fields.setCookies(fields.getCookies());
         } catch (ProxyException e) {
            throw new IOException(e);
         }
      }

      // remove headers disallowed by HTTP/2
      int count = http2Fields.getFieldCount();
      // After a removal the next field shifts into this index, so index and count step back to
      // recheck it.
      for (int index = 0; index < count; ++index) {
         String name = http2Fields.getFieldName(index).toLowerCase();
         if (isHopByHopHeader(name)) {
            http2Fields.removeField(index);
            --index;
            --count;
         }
      }

      return http2Fields;
   }

   private boolean isHopByHopHeader(String name) {
      // Connection-specific headers that HTTP/2 messages must not carry.
      return name.equals("connection") ||
            name.equals("keep-alive") ||
            name.equals("proxy-connection") ||
            name.equals("transfer-encoding") ||
            name.equals("upgrade");
   }

   /**
    * Hooks for subclasses: frame type, stream id, endpoint and header-block transform used by
    * writeFields.
    */
   protected Frame.Type getHeaderFrameType() {
      return Frame.Type.HEADERS;
   }

   protected int getFrameStreamId() {
      return streamId;
   }

   protected Http2ProxyHandler.Http2EndPoint getEndPointField() {
      return endPoint;
   }

   protected byte[] transformHeaderBlock(byte[] headerBlock) {
      return headerBlock;
   }

   @Override
   public void write(byte[] data) throws IOException {
      write(data, 0, data.length);
   }

   /**
    * Mark as read, invalidating our write window.
    */
   public synchronized void releaseWindow(int amount) {
      // Gives back stream window credit; an amount that would raise the usage, such as a negative
      // one or one whose subtraction wraps, is rejected.
      int newWindowSize = windowSize - amount;
      if (newWindowSize > windowSize) {
         throw new IllegalStateException();
      }
      windowSize = newWindowSize;
   }

   private synchronized void addWindow(int amount) {

      windowSize += amount;
   }

   public synchronized int getWindowSize() {
      return windowSize;
   }

   @Override
   public void write(byte[] data, int offset, int length) throws IOException {
      if (state == Http2OutputStream.State.COMPLETE) {
         throw new IOException("Cannot write to ended stream " + streamId);
      }

      // Grows to double, or to exactly what is needed if that is more: with 1024 bytes, 1000
      // buffered and 3000 written, the new size is max(2048, 4000) = 4000.
      if (bufferCount + length >= buffer.length) {
         byte[] newBuffer = new byte[Math.max(buffer.length * 2, bufferCount + length)];
         System.arraycopy(buffer, 0, newBuffer, 0, bufferCount);
         buffer = newBuffer;
      }

      System.arraycopy(data, offset, buffer, bufferCount, length);
      bufferCount += length;

      int flushed = 0;
      boolean ended = false;

      // send out full frames right away
      int frameSize = endPoint.getMaxFrameSize();
      // Without waiting, writeWindow grants the whole request or 0, so each pass sends exactly one
      // full frame and a shortfall stops the loop with the bytes kept buffered.
      while (bufferCount - flushed >= frameSize) {
         int windowSize = endPoint.writeWindow(frameSize, this, false);
         if (windowSize <= 0) {
            break;
         }
         if (sendChunk(flushed, windowSize)) {
            ended = true;
         }
         flushed += windowSize;
      }

      // send the remainder in smaller frames
      if (flowControl.isDrained()) {
         while (flushed < bufferCount) {
            int bytesToSend = Math.min(bufferCount - flushed, frameSize); // try a reasonable sized chunk
            int windowSize = endPoint.writeWindow(bytesToSend, this, false);

            if (windowSize <= 0) {
               break;
            }

            if (sendChunk(flushed, windowSize)) {
               ended = true;
            }
            flushed += windowSize;
         }
      }

      // Unsent bytes move to the front for the next write or flush.
      if (flushed > 0) {
         System.arraycopy(buffer, flushed, buffer, 0, bufferCount - flushed);
         bufferCount -= flushed;
      }

      if (ended) {
         markComplete();
      }
   }

   @Override
   public void doNothing() {
      // Marks that nothing more follows the headers, so a later flush or close sends an empty DATA
      // frame with END_STREAM.
      if (state == Http2OutputStream.State.HEADER_SENT) {
         state = Http2OutputStream.State.BODY_SENT;
      }
   }

   @Override
   public void flush() throws IOException {
      sendBufferedData();
      super.flush();
   }

   private void sendBufferedData() throws IOException {
      try {
         // Bytes buffered after the stream ended can no longer be sent, so this is reported rather
         // than dropped.
         if (bufferCount > 0 && state == Http2OutputStream.State.COMPLETE) {
            throw new IOException("Stream " + streamId + " was ended with buffered data not fully sent");
         }

         boolean ended = false;
         int offset = 0;
         while (offset < bufferCount) {
            int maxSize = Math.min(bufferCount - offset, endPoint.getMaxFrameSize());
            // Waiting mode blocks until some window opens, up to the endpoint's stall limit, and
            // may grant less than asked, so the loop sends as many chunks as it takes.
            int windowSize = endPoint.writeWindow(maxSize, this, true);
            if (sendChunk(offset, windowSize)) {
               ended = true;
            }

            // don't need to adjust buffer -- can't fill it if it's being emptied here
            offset += windowSize;
         }

         // we sent just a header and the body ended, need to send an empty data message w/ endstream flag
         if (!ended && state == Http2OutputStream.State.BODY_SENT) {
            Frame sentinal = new Frame(Frame.Type.DATA, (byte)0x01, streamId, new byte[0], 0, 0);
            Frame.write(endPoint, sentinal);
            ended = true;
            lastActivity = System.currentTimeMillis();
         }

         if (ended) {
            markComplete();
         }

         // Cleared only after every byte went out; a failure above leaves the count as it was.
         bufferCount = 0;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private boolean sendChunk(int offset, int maxSize) {
      // Charges the chunk to this stream's window before sending.
      addWindow(maxSize);

      byte fragmentFlags = 0;

      // this is the last message, we can't fragment it anymore
      if (maxSize == (bufferCount - offset)) {
         if (shouldEndStream()) {
            fragmentFlags += 0x01; // END_STREAM flag
         }
      }

      Frame dataFrame = new Frame(Frame.Type.DATA, fragmentFlags, streamId, buffer, offset, maxSize);
      Frame.write(endPoint, dataFrame);
      lastActivity = System.currentTimeMillis();

      // Tells the caller whether END_STREAM was set, so it can mark the stream complete.
      return (fragmentFlags & 0x01) > 0;
   }

   private boolean shouldEndStream() {
      // this was the end of the request, we can now write with END_STREAM flag
      return flowControl.isReadDone();
   }

   private void markComplete() {
      // this was a resource stalled on the client side, so we need to force remove it on our side
      if (state == Http2OutputStream.State.WAITING_HEADER && tracker != null) {
         tracker.release(streamId);
      }

      state = Http2OutputStream.State.COMPLETE;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Progress of the stream's output: headers, then body, then the end.
    */
   public enum State {
      WAITING_HEADER, HEADER_SENT, BODY_SENT, COMPLETE
   }
}
