package com.xk72.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility functions for string handling
 */
public class Strings
{
   private static final String DEFAULT_DELIMITERS = ", \t\r\n";

   public static String dirName(String path)
   {
      int c = path.lastIndexOf('/');
      return c != -1 ? path.substring(0, c) : "";
   }

   public static String baseName(String path)
   {
      int c = path.lastIndexOf('/');
      return c != -1 ? path.substring(c + 1) : path;
   }

   public static String extension(String path)
   {
      int c = path.lastIndexOf('.');
      int slash = path.lastIndexOf('/');
      return c != -1 && c > slash ? path.substring(c) : "";
   }

   public static String stripExtension(String path)
   {
      int c = path.lastIndexOf('.');
      int slash = path.lastIndexOf('/');
      return c != -1 && c > slash ? path.substring(0, c) : path;
   }

   public static String normalizeNewlinesToLf(String s)
   {
      s = replace(s, "\r\n", "\n");
      s = replace(s, "\r", "\n");
      return s;
   }

   public static String toCrLf(String s)
   {
      s = normalizeNewlinesToLf(s);
      s = replace(s, "\n", "\r\n");
      return s;
   }

   private static final long KILOBYTE = 1024;
   private static final long MEGABYTE = KILOBYTE * 1024;
   private static final long MILLIS_PER_SECOND = 1000;
   private static final long MILLIS_PER_MINUTE = 60000;
   private static final long MILLIS_PER_HOUR = 3600000;

   public static String withLineSeparator(String s, String separator)
   {
      s = normalizeNewlinesToLf(s);
      s = replace(s, "\n", separator);
      return s;
   }

   public static String zeroPad(int number, int width)
   {
      StringBuilder buf = new StringBuilder(number + "");
      while (buf.length() < width)
         buf.insert(0, "0");
      return buf.toString();
   }

   public static String twoDigits(int number)
   {
      if (number < 10)
         return "0" + number;
      return "" + number;
   }

   public static boolean isBlank(String anything)
   {
      if (anything == null)
         return true;

      String trimmed = anything.trim();
      return trimmed.length() == 0;
   }

   public static String[] tokenize(String anything, String separator)
   {
      if (anything != null)
      {
         StringTokenizer tok = new StringTokenizer(anything, separator);
         String[] result = new String[tok.countTokens()];
         for (int i = 0; i < result.length; i++)
            result[i] = tok.nextToken();
         return result;
      }
      else
         return new String[0];
   }

   public static boolean isIdentifier(String anything)
   {
      for (int i = 0, len = anything.length(); i < len; i++)
      {
         char c = anything.charAt(i);
         if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_')
            return false;
      }
      return true;
   }

   public static String fileNameOf(String path)
   {
      return FileNames.fileNameOf(path);
   }

   public static String replace(String anything, String oldString, String newString)
   {
      StringBuilder result;

      int i = anything.indexOf(oldString);
      if (i != -1)
      {
         result = new StringBuilder();
         int pos = 0;
         int len = oldString.length();
         do
         {
            result.append(anything.substring(pos, i));
            result.append(newString);
            pos = i + len;
            i = anything.indexOf(oldString, pos);
         }
         while (i != -1);

         result.append(anything.substring(pos));
         return result.toString();
      }
      else
         return anything;
   }

   public static String replaceIgnoreCase(String anything, String oldString, String newString)
   {
      StringBuilder result;

      String lc = anything.toLowerCase();
      String looc = oldString.toLowerCase();
      int i = lc.indexOf(looc);
      if (i != -1)
      {
         result = new StringBuilder();
         int pos = 0;
         int len = looc.length();
         do
         {
            result.append(anything.substring(pos, i));
            result.append(newString);
            pos = i + len;
            i = lc.indexOf(looc, pos);
         }
         while (i != -1);

         result.append(anything.substring(pos));
         return result.toString();
      }
      else
         return anything;
   }

   public static String expand(String anything, Map<String, ?> values)
   {
      return interpolate(anything, values, "${", "}", "");
   }

   public static String interpolate(String anything, Map<String, ?> values, String prefix, String suffix, String missingValue)
   {
      StringBuilder buf = new StringBuilder();

      int prev = 0;
      int start = anything.indexOf(prefix);
      while (start != -1)
      {
         int end = anything.indexOf(suffix, start + prefix.length());
         if (end == -1)
            break;

         buf.append(anything.substring(prev, start));

         String k = anything.substring(start + prefix.length(), end);
         Object v = values.get(k);

         if (v != null)
            buf.append(v);
         else
         {
            if (missingValue != null)
               buf.append(missingValue);
            else
            {
               buf.append(prefix);
               buf.append(k);
               buf.append(suffix);
            }
         }

         prev = end + suffix.length();
         start = anything.indexOf(prefix, prev);
      }

      buf.append(anything.substring(prev));

      return buf.toString();
   }

   public static String replaceChar(String anything, char oldChar, char newChar)
   {
      StringBuilder buf = new StringBuilder(anything);

      for (int i = 0, len = buf.length(); i < len; i++)
      {
         char c = buf.charAt(i);
         if (c == oldChar)
            buf.setCharAt(i, newChar);
      }

      return buf.toString();
   }

   public static String translateChars(String anything, String oldChars, String newChars)
   {
      StringBuilder buf = new StringBuilder(anything);

      for (int i = 0, len = buf.length(); i < len; i++)
      {
         char c = buf.charAt(i);
         for (int j = 0, len2 = oldChars.length(); j < len2; j++)
         {
            if (c == oldChars.charAt(j))
            {
               buf.setCharAt(i, newChars.charAt(j));
               break;
            }
         }
      }

      return buf.toString();
   }

   public static String[] splitEscaped(String anything, String separators)
   {
      if (separators == null)
         separators = " \t\n\r\f";

      List<String> list = new ArrayList<String>();
      int len = anything.length();
      boolean esc = false;
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < len; i++)
      {
         char c = anything.charAt(i);

         // an escaped separator does not split
         boolean sep = separators.indexOf(c) != -1 && !esc;
         boolean wasEsc = esc;

         esc = false;

         if (sep)
         {
            list.add(buf.toString());
            buf.setLength(0);
         }
         else if (c == '\\' && !wasEsc)
         {
            esc = true;
         }
         else
         {
            buf.append(c);
         }
      }
      list.add(buf.toString());

      return list.toArray(new String[list.size()]);
   }

   public static String[] split(String anything)
   {
      return splitEscaped(anything, DEFAULT_DELIMITERS);
   }

   public static Set<String> toSet(String[] array)
   {
      Set<String> result = new HashSet<String>(array.length);
      for (String s : array)
      {
         result.add(s);
      }
      return result;
   }

   public static String join(Collection<?> objs)
   {
      return joinWith(objs, ", ");
   }

   public static String joinWith(Collection<?> objs, String separator)
   {
      StringBuilder buf = new StringBuilder();

      if (objs != null)
      {
         for (Iterator<?> it = objs.iterator(); it.hasNext();)
         {
            Object o = it.next();

            buf.append(o);
            buf.append(separator);
         }
         return buf.length() > 0 ? buf.substring(0, buf.length() - separator.length()) : "";
      }
      else
         return "";
   }

   public static String joinWithLast(Collection<?> objs, String separator, String last)
   {
      StringBuilder buf = new StringBuilder();

      if (objs != null)
      {
         int size = objs.size();
         int i = 0;
         for (Iterator<?> it = objs.iterator(); it.hasNext(); i++)
         {
            Object o = it.next();

            buf.append(o);

            if (i + 1 < size)
            {
               if (i + 2 < size)
                  buf.append(separator);
               else
                  buf.append(last);
            }
         }
         return buf.toString();
      }
      else
         return "";
   }

   public static List<String> tokenList(String s)
   {
      return tokenizeToList(s, DEFAULT_DELIMITERS);
   }

   public static List<String> tokenizeToList(String s, String delimiters)
   {
      StringTokenizer token = new StringTokenizer(s, delimiters);
      List<String> result = new ArrayList<String>();
      while (token.hasMoreTokens())
      {
         result.add(token.nextToken());
      }
      return result;
   }

   public static String joinInts(int[] values, String separator)
   {
      StringBuilder buf = new StringBuilder();

      if (values != null)
      {
         int size = values.length;
         for (int i = 0; i < size; i++)
         {
            int value = values[i];

            buf.append(value);

            if (i + 1 < size)
               buf.append(separator);
         }
      }
      return buf.toString();
   }

   public static String joinArray(Object[] objs, String separator)
   {
      StringBuilder buf = new StringBuilder();

      if (objs != null)
      {
         int size = objs.length;
         for (int i = 0; i < size; i++)
         {
            Object o = objs[i];

            buf.append(o);

            if (i + 1 < size)
               buf.append(separator);
         }
      }
      return buf.toString();
   }

   public static String toHex(byte[] arr)
   {
      StringBuilder buf = new StringBuilder();
      for (byte b : arr)
      {
         String hex = Integer.toHexString(b & 0xFF);
         if (hex.length() < 2)
         {
            buf.append('0');
         }
         buf.append(hex);
      }
      return buf.toString();
   }

   public static String md5(String message)
   {
      return digest2(message, "MD5");
   }

   public static String sha1(String message)
   {
      return digest2(message, "SHA-1");
   }

   public static String sha256(String message)
   {
      return digest2(message, "SHA-256");
   }

   public static String sha512(String message)
   {
      return digest2(message, "SHA-512");
   }

   public static String digest2(String message, String algorithm)
   {
      try
      {
         MessageDigest digest = MessageDigest.getInstance(algorithm);
         byte[] arr = digest.digest(message.getBytes());

         return toHex(arr);
      }
      catch (NoSuchAlgorithmException ex)
      {
         throw new IllegalArgumentException(ex.toString());
      }
   }

   public static String escapeJs(String s)
   {
      s = replace(s, "\\", "\\\\");
      s = replace(s, "\"", "\\\"");
      s = replace(s, "'", "\\'");
      s = replace(s, "\u0000", "\\000");
      s = replace(s, "\b", "\\b");
      s = replace(s, "\f", "\\f");
      s = replace(s, "\r", "\\r");
      s = replace(s, "\n", "\\n");
      s = replace(s, "\t", "\\t");
      s = s.replaceAll("(?i)</(script)>", "\\\\u003c/$1\\\\u003e");
      s = replace(s, "]]>", "]]\\u003e");
      s = replace(s, "--", "-\\u002d");
      return s;
   }

   public static String unescapeJava(String s)
   {
      StringBuilder buf = new StringBuilder(s.length());

      int prev = 0;
      int pos = s.indexOf('\\');
      while (pos != -1)
      {
         buf.append(s.substring(prev, pos));

         if (pos + 1 < s.length())
         {
            char c = s.charAt(pos + 1);
            switch (c)
            {
               case 'b':
                  buf.append('\b');
                  pos++;
                  break;
               case 't':
                  buf.append('\t');
                  pos++;
                  break;
               case 'n':
                  buf.append('\n');
                  pos++;
                  break;
               case 'f':
                  buf.append('\f');
                  pos++;
                  break;
               case 'r':
                  buf.append('\r');
                  pos++;
                  break;
               case '"':
               case '\'':
               case '\\':
                  buf.append(c);
                  pos++;
                  break;
               case 'x':
               {
                  if (pos + 3 < s.length())
                  {
                     String codes = s.substring(pos + 2, pos + 4);
                     try
                     {
                        int code = Integer.parseInt(codes, 16);
                        buf.append((char) code);
                        pos += 3;
                     }
                     catch (NumberFormatException e)
                     {
                        buf.append('\\');
                     }
                  }
                  else
                  {
                     buf.append(s.substring(pos));
                     pos = s.length() - 1;
                  }
                  break;
               }
               case 'u':
               {
                  if (pos + 5 < s.length())
                  {
                     String codes = s.substring(pos + 2, pos + 6);
                     try
                     {
                        int code = Integer.parseInt(codes, 16);
                        buf.append((char) code);
                        pos += 5;
                     }
                     catch (NumberFormatException e)
                     {
                        buf.append('\\');
                     }
                  }
                  else
                  {
                     buf.append(s.substring(pos));
                     pos = s.length() - 1;
                  }
                  break;
               }
               default:
               {
                  if (pos + 3 < s.length() && c >= '0' && c <= '9')
                  {
                     String octs = s.substring(pos + 1, pos + 4);
                     try
                     {
                        int oct = Integer.parseInt(octs, 8);
                        buf.append((char) oct);
                        pos += 3;
                     }
                     catch (NumberFormatException e)
                     {
                        buf.append('\\');
                     }
                  }
                  else
                  {
                     buf.append(s.substring(pos));
                     pos = s.length() - 1;
                  }
                  break;
               }
            }
         }
         else
         {
            buf.append('\\');
         }

         prev = pos + 1;
         pos = s.indexOf('\\', prev);
      }
      buf.append(s.substring(prev));

      return buf.toString();
   }

   public static String rot13(String s)
   {
      StringBuilder buf = new StringBuilder();

      for (int i = 0, len = s.length(); i < len; i++)
      {
         char c = s.charAt(i);
         if (c >= 'A' && c <= 'Z')
         {
            c += 13;
            if (c > 'Z')
               c -= 26;
         }
         if (c >= 'a' && c <= 'z')
         {
            c += 13;
            if (c > 'z')
               c -= 26;
         }
         buf.append(c);
      }

      return buf.toString();
   }

   public static String trimLeading(final String value)
   {
      int len = value.length();
      int st = 0;

      while ((st < len) && (value.charAt(st) <= ' '))
      {
         st++;
      }

      if (st > 0 || len < value.length())
      {
         return value.substring(st, len);
      }
      else
      {
         return value;
      }
   }

   public static String trimTrailing(String value)
   {
      int len = value.length();
      int st = 0;

      while ((st < len) && (value.charAt(len - 1) <= ' '))
      {
         len--;
      }
      if (len < value.length())
      {
         return value.substring(st, len);
      }
      else
      {
         return value;
      }
   }

   public static String randomString(int len, String alphabet)
   {
      StringBuilder buffer = new StringBuilder();
      while (buffer.length() < len)
      {
         buffer.append(alphabet.charAt((int) (Math.random() * alphabet.length())));
      }
      return buffer.toString();
   }

   public static String decompose(String s)
   {
      return Normalizer.normalize(s, Normalizer.Form.NFD);
   }

   public static String asciiFold(String s)
   {
      s = decompose(s);
      StringBuilder out = new StringBuilder(s.length());

      for (int i = 0; i < s.length(); i++)
      {
         int c = s.charAt(i);

         if (c < 0x80)
         {
            // ascii, okay to output as is
            out.append((char) c);
            continue;
         }

         switch (c)
         {
            case '\u00AD': // soft hyphen
            case '\u2012': // figure dash
            case '\u2013': // en dash
            case '\u2014': // em dash
            case '\u2015': // horizontal bar
               // transliterate these all to a simple hyphen 
               out.append('-');
               break;

            case '\u2018': // left single quote
            case '\u2019': // right single quote
               out.append('\'');
               break;

            case '\u201C': // left double quote
            case '\u201D': // right double quote
               out.append('"');
               break;

            default:
               // ignore
         }

      }

      return out.toString();
   }

   public static int normalizePunctuation(int c)
   {
      switch (c)
      {
         case '\u00AD': // soft hyphen
         case '\u2012': // figure dash
         case '\u2013': // en dash
         case '\u2014': // em dash
         case '\u2015': // horizontal bar
            // transliterate these all to a simple hyphen 
            return '-';

         case '\u2018': // left single quote
         case '\u2019': // right single quote
            return '\'';

         case '\u201C': // left double quote
         case '\u201D': // right double quote
            return '"';
      }
      return c;
   }

   public static String humanSize(long bytes)
   {
      if (bytes < KILOBYTE)
      {
         return bytes + " B";
      }

      if (bytes < MEGABYTE)
      {
         return new DecimalFormat("###,###,###,##0.#").format(bytes / (double) KILOBYTE) + " KB";
      }
      else
      {
         return new DecimalFormat("###,###,###,##0.#").format(bytes / (double) MEGABYTE) + " MB";
      }
   }

   public static String humanDuration(long duration)
   {
      if (duration < MILLIS_PER_SECOND)
      {
         return duration + "ms";
      }

      StringBuilder sb = new StringBuilder();

      if (duration >= MILLIS_PER_HOUR)
      {
         sb.append(new DecimalFormat("###,###,###,##0.#").format(duration / MILLIS_PER_HOUR) + "h ");
         duration = duration % MILLIS_PER_HOUR;
      }

      if (duration >= MILLIS_PER_MINUTE)
      {
         sb.append(new DecimalFormat("###,###,###,##0.#").format((duration % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE) + "m ");
         duration = duration % MILLIS_PER_MINUTE;
      }

      if (duration > 0)
      {
         sb.append(new DecimalFormat("###,###,###,##0.#").format(duration / (double) MILLIS_PER_SECOND) + "s");
      }

      return sb.toString().trim();
   }

   public static String humanWords(String property)
   {
      return camelToWords(property, false);
   }

   public static String camelToWords(String property, boolean splitMixed)
   {
      StringBuilder buf = new StringBuilder();

      buf.append(property.charAt(0));

      boolean lastWasSpace = true;
      for (int i = 1, len = property.length(); i < len; i++)
      {
         char c = property.charAt(i);

         if (c == '_') c = ' ';

         if ((Character.isUpperCase(c) || Character.isDigit(c)) && !lastWasSpace)
         {
            buf.append(' ');
            lastWasSpace = true;

            if (i + 1 < len && Character.isUpperCase(property.charAt(i + 1)))
            {
               // keep the case when another capital follows
            }
            else
            {
               c = splitMixed ? c : Character.toLowerCase(c);
            }
         }
         else
         if (!Character.isUpperCase(c) && !Character.isDigit(c))
         {
            lastWasSpace = false;
         }
         else
         {
            if (i + 1 < len && !Character.isUpperCase(property.charAt(i + 1)))
            {
               buf.append(' ');
               lastWasSpace = true;

               c = splitMixed ? c : Character.toLowerCase(c);
            }
         }

         buf.append(c);
      }

      return buf.toString();
   }

   public static String formatMoney(BigDecimal inputMoney, String cs)
   {
      BigDecimal money = inputMoney.setScale(2, RoundingMode.HALF_UP);
      if (money.subtract(new BigDecimal(inputMoney.intValue())).compareTo(BigDecimal.ZERO) == 0)
      {
         money = money.setScale(0);
      }

      String s = money.toPlainString();
      if (cs == null)
      {
         return s;
      }
      else
      {
         return s.startsWith("-") ? "-" + cs + s.substring(1) : cs + s;
      }
   }

   public static String formatMoney(BigDecimal inputMoney)
   {
      return formatMoney(inputMoney, null);
   }

   public static String pluralize(int n, String singular)
   {
      return formatCount(n, singular, singular + "s");
   }

   public static String formatCount(int n, String singular, String plural)
   {
      return "" + n + " " + (n == 1 ? singular : plural);
   }

   public static String replaceUnicodeSpaces(String text)
   {
      return text.replaceAll("[\u00A0\u1680\u180E\u2000-\u200A\u202F\u205F\u3000]", " ");
   }
}
