/*
 * Exposes the stream's internal buffer and byte count, so callers can read bytes in place or
 * shrink the written length.
 */
package com.xk72.charles.lib.multipart;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

   public int getCount() {
      return count;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public byte byteAt(int pos) {
      return buf[pos];
   }
}
