package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.LineReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates key:value pairs as used for header fields and also handles the parsing to/from bytes etc.
 */
public class Fields implements Serializable  {
   private static final Logger logger = Logger.getLogger("com.xk72.proxy.Fields");
   private static final long serialVersionUID = 801536825957185048L;
   protected static final Charset latin1Charset = Charset.forName("ISO-8859-1");
   protected static final byte[] crlfBytes = "\r\n".getBytes(latin1Charset);
   private static final byte[] colonSpaceBytes = ": ".getBytes(latin1Charset);
   /**
    * Names and values are parallel lists, and index i of one pairs with index i of the other.
    * Every mutation must change both.
    */
   protected ArrayList<String> fieldNames = new ArrayList<String>();
   protected ArrayList<String> fieldValues = new ArrayList<String>();

   public void reset(){
      fieldNames.clear();
      fieldValues.clear();
   }

   /**
    * Read fields (e.g. headers) up to the first empty line.
    * @param in the source of lines
    * @throws IOException if reading fails or the input ends before an empty line
    */
   public void read(LineReader in, boolean blockUntilLineReadable /* not used */) throws IOException {
      // Read fields
      fieldNames.clear();
      fieldValues.clear();

      String line = in.readLine();

      String key = null;
      StringBuffer value = null;

      while(line != null && line.length() != 0){
         if(logger.isLoggable(Level.FINEST)){
            logger.finest(line);
         }
         // Found a field continuation line
         if(line.startsWith(" ")){
            if(value == null){
               throw new IOException("Found header field continuation before a header field!: \"" + line + "\"");
            }
            value.append(line);
         }
         // Found a field separator
         else{
            int colon = line.indexOf(':');
            // A leading colon is kept in the name. For example ":authority: x" gives key
            // ":authority" and value "x". If there is no second colon, the key is empty.
            if (colon == 0) {
               // a colon as the first character is treated as an
               // ordinary character
               int nextColon = line.indexOf(':', 1);
               if (nextColon > 0) {
                  // use the next colon
                  colon = nextColon;
               }
            }
            // A line without a colon is joined to the previous value with one space. Before any
            // field exists it is only logged and dropped.
            if(colon == -1){
               // no colon: the line continues the previous value
               if (value == null) {
                  if (logger.isLoggable(Level.WARNING) && line.length() > 0)
                     logger.warning("Header line broken: " + line);
               } else {
                  value.append(' ');
                  value.append(line);
               }
            }else{
               // The previous field is stored only when the next one starts, so that continuation
               // lines can still extend its value.
               if (key != null) {
                  addField(key, value.toString().trim());
               }
               key = line.substring(0,colon).trim();
               value = new StringBuffer();
               if(colon + 1 < line.length()){
                  value.append(line.substring(colon+1));
               }
            }
         }

         line = in.readLine();
      }
      // Add last field
      if (key != null) {
         addField(key, value.toString().trim());
      }

      // A null line means the input ended before the blank line. The fields read so far stay
      // stored, even though this throws.
      if(line == null){
         throw new EOFException("EOF reading HTTP headers");
      }
   }

   /**
    * return a byte[] representation of this Fields
    * object suitable for writing directly (without any
    * additional formatting required)
    * 
    * @return byte array
    */
   public byte[] toByteArray(){
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         write(baos);
         return baos.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException("IOException during Fields.toByteArray", e);
      }
   }

   protected void write(ByteArrayOutputStream out) throws IOException{
      for(int i = 0, size = fieldNames.size(); i < size; i++){
         String name = fieldNames.get(i);
         // Guards against the lists differing in length. A missing value is written as "name: "
         // with nothing after it.
         String value = (i < fieldValues.size()) ? fieldValues.get(i) : null;

         if (value == null)
            logger.warning("FIELDNAMES vs FIELDVALUES SIZE MISMATCH");

         out.write(HttpInputStream.toLatin1Bytes(name));
         out.write(colonSpaceBytes);

         if(value != null){
            out.write(HttpInputStream.toLatin1Bytes(value));
         }

         out.write(crlfBytes);
      }

      // The extra CRLF writes the blank line that ends the field block.
      out.write(crlfBytes);
   }

   /**
    * add all the field name, value pairs from the provided Fields
    * to this instance
    * 
    * @param fields Fields to add
    */
   public void concat(Fields fields){
      // Appends the fields and keeps duplicates. Adding an instance to itself would grow both
      // lists while they are read.
      this.fieldNames.addAll(fields.getFieldNames());
      this.fieldValues.addAll(fields.getFieldValues());
   }

   /** Get the list of field names */
   public List<String> getFieldNames(){
      // Returns the live list, so changes made by the caller alter this object.
      return fieldNames;
   }
   /** Get the list of field values */
   public List<String> getFieldValues(){
      return fieldValues;
   }

   /** Same as getField(String) */
   public String get(String name) {
      return getField(name);
   }

   /**
    * Get the value of a field (case insensitive name matching).
    *
    * @param name the name of the field
    * @return the field value, or null if none
    */
   public String getField(String name){
      int index = indexOf(name);
      if(index != -1){
         return fieldValues.get(index);
      }
      else{
         return null;
      }
   }

   /**
    * Find the index of a field (case insensitive name matching).
    *
    * @param name  the name of the field
    * @return index in internal arrays, or -1 if not present
    */
   public int indexOf(String name){
      for(int i=0, size=fieldNames.size(); i < size; i++){
         if(fieldNames.get(i).equalsIgnoreCase(name)){
            return i;
         }
      }

      return -1;
   }

   /** Return the name of the field at index i */
   public String getFieldName(int i){
      return fieldNames.get(i);
   }

   /** Return the value of the field at index i */
   public String getFieldValue(int i){
      return fieldValues.get(i);
   }

   /** Return the number of fields. */
   public int getFieldCount(){
      return fieldNames.size();
   }

   /**
    * Find integer value of named field, returns -1 if not present.
    * @param fieldname Name of the field to search for.
    * @return the parsed value
    */
   public int getIntField(String fieldname){
      return getIntField(fieldname, -1);
   }

   /**
    * Find integer value of named field. Ignores any trailing non-numeric (including
    * decimal point) parts. Example: Content-Length: 12345.9874 would return 12345.
    * @param fieldname Name of the field to search for.
    * @param defval Default value to return if field is not present.
    * @return the parsed value
    */
   public int getIntField(String fieldname, int defval){
      // When the whole value fails to parse, the longest parseable prefix is used. For
      // "12345.9874" prefixes parse up to "12345", then "12345." fails and 12345 is returned.
      // "99999999999" returns 999999999, because the 10-digit prefix overflows int. A value whose
      // first character is not a digit rethrows the original exception.
      int x;
      String field = getField(fieldname);
      if(field != null) {
         field = field.trim();
         try {
            x = Integer.parseInt(field);
         } catch (NumberFormatException e) {
            x = -1;
            for (int i = 1; i <= field.length(); i++) {
               try {
                  x = Integer.parseInt(field.substring(0, i));
               } catch (NumberFormatException f) {
                  if (i > 1) {
                     return x;
                  } else {
                     throw e;
                  }
               }
            }
            // Reached only when the trimmed value is empty, so the loop never runs.
            throw e;
         }
         return x;
      }
      else{
         return defval;
      }
   }

   /**
    * Same as getIntField, but returns a long value instead.
    * @param fieldname Name of the field to search for.
    * @return the parsed value
    */
   public long getLongField(String fieldname) {
      return getLongField(fieldname, -1);
   }

   /**
    * Same as getIntField, but returns a long value instead.
    * @param fieldname Name of the field to search for.
    * @return the parsed value
    */
   public long getLongField(String fieldname, long defval) {
      long x;
      String field = getField(fieldname);

      if(field != null) {
         field = field.trim();
         try {
            x = Long.parseLong(field);
         } catch (NumberFormatException e) {
            x = -1L;
            for (int i = 1; i <= field.length(); i++) {
               try {
                  x = Long.parseLong(field.substring(0, i));
               } catch (NumberFormatException f) {
                  if (i > 1) {
                     return x;
                  } else {
                     throw e;
                  }
               }
            }
            // Reached only when the trimmed value is empty.
            throw e;
         }
         return x;
      }
      else{
         return defval;
      }
   }

   /**
    * Get all field values for the given name (where the name is a case insensitive match)
    * @param name  the name of the field
    * @return array of matching values, or null if none
    */
   public String[] getFieldValues(String name) {
      // Returns null, not an empty array, when no field matches.
      int size = fieldNames.size();
      List<String> matches = null;
      for(int i = 0; i < size; i++) {
         if(fieldNames.get(i).equalsIgnoreCase(name)) {
            if(matches == null) {
               matches = new ArrayList<String>();
            }
            matches.add(fieldValues.get(i));
         }
      }
      if(matches == null) {
         return null;
      }
      String[] values = new String[matches.size()];
      matches.toArray(values);
      return values;
   }

   /**
    * Add a field
    *
    * @param name  the name of the field
    * @param value  the value of the field
    */
   public void addField(String name, String value){
      fieldNames.add(name.intern());
      fieldValues.add(value != null?value.intern():null);
   }

   /**
    * Remove all matching fields
    * @param name  the name of the field
    */
   public void removeField(String name) {
      int size = fieldNames.size();
      for(int i = 0; i < size; i++) {
         if(fieldNames.get(i).equalsIgnoreCase(name)) {
            // remove the ith entry and step back a notch
            fieldNames.remove(i);
            fieldValues.remove(i);
            i--;
            size--;
         }
      }
   }

   /**
    * Remove the field with the specified index.
    *
    * @param i  index of the field
    */
   public void removeField(int i){
      fieldNames.remove(i);
      fieldValues.remove(i);
   }

   /**
    * Set the value of first matching field if present - add it otherwise
    *
    * @param name  the name of the field
    * @param value  the value of the field
    */
   public void setField(String name, String value){
      // Only the first match is replaced; any later fields with the same name are kept.
      int index = indexOf(name);
      if(index != -1){
         setField(index, name, value);
      }
      else{
         addField(name, value);
      }
   }

   /**
    * Set the field at the given index.
    *
    * @param i  field index
    * @param value  new value for the field
    */
   public void setField(int i, String name, String value){
      fieldNames.set(i, name.intern());
      // Unlike addField, a null value throws here, so setField(name, null) fails when the field
      // already exists.
      fieldValues.set(i, value.intern());
   }

   /**
    * Overrides Object.clone
    *   Shallow clones this object

    * @return object clone
    */
   @Override
   public Fields clone(){
      // New lists are made, so changes to the clone's fields do not reach this object. The strings
      // themselves are shared.
      Fields clone = new Fields();
      clone.fieldNames = new ArrayList<String>(this.fieldNames);
      clone.fieldValues = new ArrayList<String>(this.fieldValues);
      return clone;
   }

   /**
    * Returns the fields as they are written, decoded as ISO-8859-1
    * 
    * @return a String representation of the field values
    */
   @Override
   public String toString() {
      return new String(toByteArray(), latin1Charset);
   }

   /**
    * Convenience method to parse a Fields object from the provided string representation
    * 
    * @param fieldsString a String containing header fields and values
    * @param reportError passed on to read
    * @throws ParseException If the string cannot be parsed
    */
   public void parse(String fieldsString, boolean reportError) throws ParseException{
      // The appended blank line gives read its terminator, so a string with no trailing blank line
      // does not end in EOFException.
      HttpInputStream in = new HttpInputStream(new ByteArrayInputStream((fieldsString + "\n\n").getBytes(latin1Charset)));

      try {
         read(in, reportError);
         // Anything non-empty after the first blank line is an error. For example "A: 1\n\nB: 2"
         // is rejected.
         String next = in.readLine();
         while(next != null){
            if(next.length() > 0){
               // Found a bad line
               if(getFieldCount() == 0){
                  throw new ParseException("Invalid first line of header");
               }else{
                  throw new ParseException("Header contained an empty line");
               }
            }else{
               next = in.readLine();
            }
         }
      } catch (IOException ioe) {
         throw new ParseException(ioe.getMessage(), ioe);
      }
   }

   /**
    * convenience method to get the value of the "Host:" field
    * 
    * @returns String value or null if no such field
    */
   public String getHost(){
      return getField("Host");
   }

   /**
    * convenience method to set the host value
    * 
    * @param host String value to set, or null
    *             to remove the host field
    */
   public void setHost(String host){
      // Null removes every Host field, not only the first.
      if(host == null){
         removeField("Host");
      }else{
         setField("Host", host);
      }
   }

   /**
    * convenience method to get the value of the "Cookie:" field
    * 
    * @returns String value or null if no such field
    */
   public String getCookies(){
      return getField("Cookie");
   }

   /**
    * convenience method to set the cookie value
    * 
    * @param cookies String value to set, or null
    *                to remove the cookie field
    */
   public void setCookies(String cookies){
      if(cookies == null){
         removeField("Cookie");
      }else{
         setField("Cookie", cookies);
      }
   }

   public static int byteLength(String toCount) {
      // ISO-8859-1 encodes each character as one byte, so this equals the string length.
      return toCount.getBytes(latin1Charset).length;
   }

   /**
    * The text of a header could not be parsed.
    */
   public static class ParseException extends Exception {
      public ParseException(String message) {
         super(message);
      }

      public ParseException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
