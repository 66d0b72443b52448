/*
 * Parses line-based validator output into error and warning messages, one per line, and appends
 * them to the inherited lists. Each line holds a source part, an optional position, a type and a
 * message, separated by colons; a line that breaks this shape throws ValidatorException.
 */
package com.xk72.charles.validator;

import com.xk72.charles.validator.ValidatorMessage.Type;

import java.net.URL;

public class PlainTextResultParser extends ValidationResultParser {
   @Override
   public void parse(URL url, String text) throws ValidatorException {
      if(text.length() != 0) {
         // String.split drops trailing empty strings, so a final newline adds no line, but a blank
         // line in the middle has no ':' and throws below.
         String[] lines = text.split("\n");
         int lineCount = lines.length;

         for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
            String line = lines[lineIndex];
            // position of the ':' that ends the (optionally quoted) source part
            int separatorIndex;
            if(line.startsWith("\"")) {
               int quoteIndex = line.indexOf(34, 1);
               if(quoteIndex == -1) {
                  throw new ValidatorException("Invalid line (no closing quote): " + line);
               }

               // 58 is ':' and must follow the closing quote directly, so in "a.html":3: error: x
               // the separator is the character just after the quote.
               if(quoteIndex + 1 >= line.length() || line.charAt(quoteIndex + 1) != 58) {
                  throw new ValidatorException("Invalid line (no separator after quote); " + line);
               }

               separatorIndex = quoteIndex + 1;
            } else {
               separatorIndex = line.indexOf(58);
               if(separatorIndex == -1) {
                  throw new ValidatorException("Invalid line (no separators): " + line);
               }
            }

            // The first ": " ends the position; when it coincides with the separator, as in file:
            // error: x, the line carries no position.
            int typeIndex = line.indexOf(": ");
            if(typeIndex == -1) {
               throw new ValidatorException("Invalid line (no type): " + line);
            }

            int messageIndex = line.indexOf(": ", typeIndex + 2);
            if(messageIndex == -1) {
               throw new ValidatorException("Invalid line (no message): " + line);
            }

            String typeText = line.substring(typeIndex + 2, messageIndex);
            int spaceIndex = typeText.indexOf(32);
            // Only the first word of the type text is kept, so "error (fatal)" still yields
            // "error"; any type other than error or non-document-error becomes a warning.
            String type = typeText.substring(0, spaceIndex != -1?spaceIndex:typeText.length());
            ValidatorMessage message;
            if(!"error".equals(type) && !"non-document-error".equals(type)) {
               message = new ValidatorMessage(Type.WARNING);
            } else {
               message = new ValidatorMessage(Type.ERROR);
            }

            if(separatorIndex != typeIndex) {
               // position is "line[.col][-...]"
               String position = line.substring(separatorIndex + 1, typeIndex);
               int dashIndex = position.indexOf(45);
               if(dashIndex == -1) {
                  dashIndex = position.length();
               }

               int dotIndex = position.indexOf(46);
               if(dotIndex != -1 && dotIndex < dashIndex) {
                  message.setLine(Integer.valueOf(position.substring(0, dotIndex)));
                  message.setCol(Integer.valueOf(position.substring(dotIndex + 1, dashIndex)));
               } else {
                  message.setLine(Integer.valueOf(position.substring(0, dashIndex)));
               }
            }

            message.setMessage(line.substring(messageIndex + 2));
            if(message.getType() == Type.ERROR) {
               this.errors.add(message);
            } else {
               this.warnings.add(message);
            }
         }

      }
   }
}
