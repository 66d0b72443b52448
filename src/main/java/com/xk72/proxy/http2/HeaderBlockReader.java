/*
 * Reassembles one HPACK header block that arrives split over a HEADERS or PUSH_PROMISE frame and
 * any CONTINUATION frames, then decodes it into Http2Fields. decode strips the 9-byte frame header
 * and any padding, priority or promised-stream-id prefix, and appends the remaining fragment to a
 * buffer. It returns fields only for the frame carrying END_HEADERS and null otherwise. The frame
 * type, END_STREAM flag and promised stream id come from the first frame and are kept across
 * CONTINUATION frames, and the decoder's dynamic table persists from block to block, so one
 * direction's frames must be fed in order.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class HeaderBlockReader {
   private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   /**
    * Header list size is not capped here; the dynamic table starts at 4096, the HTTP/2 default,
    * until setMaxTableSize changes it.
    */
   private final Decoder hpackDecoder = new Decoder(Integer.MAX_VALUE, 4096);
   private final HeaderCollector headerSink = new HeaderCollector();

   private Frame.Type frameType = null;
   private boolean endStream = false;
   private int promisedStreamId = -1;

   private long totalBytes = 0;

   public void setMaxTableSize(int maxTableSize) {
      hpackDecoder.setMaxHeaderTableSize(maxTableSize);
   }

   public Http2Fields decode(Frame frame) {
      boolean endOfBlock = frame.hasFlag((byte) 0x4); // END_HEADERS

      byte[] payload = frame.getBytes();

      int index = 9;
      int length = payload.length - 9;

      // Counts every payload byte after the frame header, padding and priority fields included,
      // summed over all frames of the block and later reported as the raw size.
      totalBytes += length;

      switch (frame.getType()) {
         case HEADERS: {
            frameType = frame.getType();
            endStream = frame.hasFlag((byte) 0x1); // END_STREAM
            if (frame.hasFlag((byte) 0x8)) { // PADDED
               int paddingLength = payload[index] & 0xFF;
               index++;
               // Example: a 38-byte payload with PADDED and PRIORITY and pad length 3 starts at
               // length 29, becomes index 10 and length 25, then index 15 and length 20, so the 3
               // pad bytes at the end are never read.
               length -= paddingLength + 1;
            }
            promisedStreamId = -1;
            if (frame.hasFlag((byte) 0x20)) { // PRIORITY
               index += 5;
               length -= 5;
            }
            break;
         }
         case PUSH_PROMISE: {
            frameType = frame.getType();
            endStream = false;
            if (frame.hasFlag((byte) 0x8)) { // PADDED
               int paddingLength = payload[index] & 0xFF;
               index++;
               length -= paddingLength + 1;
            }
            promisedStreamId = Frame.readStreamId(payload, index);
            index += 4;
            length -= 4;
            break;
         }
         case CONTINUATION: {
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid frame type: " + frame.getType());
         }
      }

      // A pad length larger than the payload drives length negative and is rejected here.
      if (length < 0 || index + length > payload.length) {
         throw new IllegalArgumentException("Invalid header block length: " + length);
      }

      appendFragment(payload, index, length);

      if (endOfBlock) {
         return finishBlock();
      } else {
         return null;
      }
   }

   private void appendFragment(byte[] payload, int offset, int length) {
      buffer.write(payload, offset, length);
   }

   private Http2Fields finishBlock() {
      Http2Fields fields;

      try {
         ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());
         hpackDecoder.decode(inputStream, headerSink);
         hpackDecoder.endHeaderBlock();

         fields = headerSink.buildFields();
         fields.setPushPromise(isPushPromise());
         fields.setRawSize(totalBytes);
      } catch (Throwable t) {
         throw rethrow(t);
      } finally {
         // Reset in finally, so after a failed decode the next block still starts empty.
         buffer.reset();

         totalBytes = 0;
      }

      return fields;
   }

   public boolean isEndHeaders() {
      return endStream;
   }

   public int getPromisedStreamId() {
      return promisedStreamId;
   }

   public boolean isPushPromise() {
      return frameType == Frame.Type.PUSH_PROMISE;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }
}
