/*
 * Builds a multipart/form-data request body from name/value parts, using the charset and value
 * list held by AbstractFormBodyBuilder. The boundary is created lazily and cached, and both
 * getMimeType and toBytes read it through getBoundary. The header and body therefore agree only as
 * long as setBoundary is not called between those two calls.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.ContentTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

public class MultipartEncoder extends AbstractFormBodyBuilder<MultipartNameValue> {

   private String boundary;

   public MultipartEncoder() {
   }

   /**
    * Keeps the body's own boundary, so re-encoding it leaves its Content-Type unchanged.
    */
   public MultipartEncoder(MultipartBody body) {
      boundary = body.getBoundary();
      for (MultipartNameValue nameValue : body.getParts()) {
         addValue(nameValue);
      }
   }

   public String getBoundary() {
      if (boundary == null) {
         // Combines the current time in milliseconds with a rounded random number from 0 to
         // 1000000.
         boundary = "charles-multipart" + System.currentTimeMillis() + "-" + Math.round(Math.random() * 1000000);
      }
      return boundary;
   }

   public void setBoundary(String boundary) {
      this.boundary = boundary;
   }

    @Override
    public String getMimeType() {
        return "multipart/form-data; boundary=" + getBoundary();
    }

    /**
     * Accepts only String values; they are encoded with the builder's charset and get no filename
     * or content type.
     */
    public MultipartNameValue createPart(String name, Object value) {
      if (value instanceof String) {
          Charset charset = Charset.forName(this.charset);
          return new MultipartNameValue(name, ((String) value).getBytes(charset), null, null);
      }
      throw new IllegalArgumentException("value must be String");
   }

   @Override
   public byte[] toBytes() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try (PrintStream ps = new PrintStream(baos, false, charset)) {
         for (MultipartNameValue nameValue : values) {
            // Parts with a null value are skipped entirely, including their delimiter.
            if (nameValue.getValue() != null) {
               ps.print("--");
               ps.print(getBoundary());
               ps.print("\r\n");
               ps.print("Content-Disposition: form-data; name=\"");
               ps.print(nameValue.getName());

               if (nameValue.getFilename() != null) {
                  ps.print("\"; filename=\"");
                  ps.print(nameValue.getFilename());
               }

               ps.print("\"\r\n");
               if (nameValue.getContentType() != null) {
                  ps.print("Content-Type: ");
                  ps.print(nameValue.getContentType());
                  ps.print("\r\n");
               }
               ps.print("\r\n");

               if (nameValue.getValue() instanceof byte[]) {
                  ps.write((byte[]) nameValue.getValue());
               } else {
                  // Values that are not byte arrays use the charset named in the part's own
                  // content type, and fall back to the builder's charset when none is given.
                  String charsetName = ContentTypes.parseCharset(nameValue.getContentType());
                  if (charsetName == null || charsetName.isEmpty()) {
                     charsetName = charset;
                  }
                  ps.write(nameValue.getValue().toString().getBytes(charsetName));
               }

               ps.print("\r\n");
            }
         }

         // The closing delimiter is written only after at least one part, so a builder with no
         // non-null values produces an empty body.
         if (baos.size() > 0) {
            ps.print("--");
            ps.print(getBoundary());
            ps.print("--\r\n");
         }
      }
      // Read after the try block, so the closed PrintStream has pushed all its output into baos.
      return baos.toByteArray();
   }

   @Override
   public MultipartNameValue createNameValue(String name, Object value) {
      return createPart(name, value);
   }

}
