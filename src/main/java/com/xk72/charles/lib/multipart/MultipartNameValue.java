package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

/**
 * One part of a multipart body: its name, raw bytes, and optional Content-Type and file name.
 */
public class MultipartNameValue extends AbstractFormBodyBuilder.NameValue {

   private String contentType;
   private String filename;

   /**
    * The value is the part's raw bytes, undecoded. contentType and filename stay null when the
    * part's headers had none.
    */
   public MultipartNameValue(String name, byte[] value, String contentType, String filename) {
      super(name, value);
      this.contentType = contentType;
      this.filename = filename;
   }

   public String getContentType() {
      return contentType;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public String getFilename() {
      return filename;
   }

   public void setFilename(String filename) {
      this.filename = filename;
   }
}
