/*
 * Converts objects to and from XML files. Writing always goes through one shared XStream instance,
 * set up once in the static block with security rules, converters and the classes listed in every
 * configuration resource on the class path. Reading first looks at the start of the stream. Input
 * whose first 80 characters hold the custom header goes back to XStream. Any other input is
 * treated as the older XMLDecoder format, and its DOM tree is checked against the same allow rules
 * before any object is built.
 */
package com.xk72.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils
{
   /**
    * Used by the static block to record configuration classes that could not be found or read.
    */
   static final Logger LOG = Logger.getLogger("com.xk72.util.XMLUtils");

   /**
    * writeXml puts this line after the XML declaration, and readXml looks for it to tell the
    * XStream format from the XMLDecoder format.
    */
   private static final String CHARLES_HEADER = "<?charles serialisation-version='2.0' ?>";

   private static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * One shared instance. It is set up only in the static block and is then only used, by both
    * writing and reading.
    */
   private static final XStream XSTREAM = new XStream(new PureJavaReflectionProvider(), new DomDriver());

   public static final String ROOT_PACKAGE = "com.xk72.charles";

   static
   {
      // The default security has to be set up before the allow calls below, because those calls
      // add to it.
      XStream.setupDefaultSecurity(XSTREAM);
      XSTREAM.ignoreUnknownElements();

      // The ".**" wildcard allows this package and every subpackage under it.
      XSTREAM.allowTypesByWildcard(new String[] { ROOT_PACKAGE + ".**" });

      MapperConverter converter = new MapperConverter(XSTREAM.getMapper());
      XSTREAM.registerConverter(converter);

      XSTREAM.registerConverter(new ValueConverter());

      XSTREAM.allowTypeHierarchy(Level.class);

      XSTREAM.autodetectAnnotations(false);

      Collection<Class<?>> toRegister = new ArrayList<Class<?>>();

      // collect the classes listed in every META-INF/charles.configuration on the class path
      try
      {
         Enumeration<URL> configs = Thread.currentThread().getContextClassLoader().getResources("META-INF/charles.configuration");
         while (configs.hasMoreElements())
         {
            URL configURL = configs.nextElement();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(configURL.openStream())))
            {
               String cls = r.readLine();
               while (cls != null)
               {
                  // Blank lines and lines starting with "#" are skipped. A class that can't be
                  // found is logged and left out, so the other lines still register.
                  if (!cls.startsWith("#") && cls.length() > 0)
                  {
                     try
                     {
                        toRegister.add(Class.forName(cls));
                     }
                     catch (ClassNotFoundException ex)
                     {
                        LOG.warning("Failed to find config class: " + ex.getMessage());
                     }
                  }
                  cls = r.readLine();
               }
            }
         }
      }
      catch (IOException ex)
      {
         // An I/O failure stops the scan at that point, but the classes collected so far are still
         // allowed and processed below.
         LOG.warning("Failed to load config classes: " + ex.getMessage());
      }

      Class<?>[] classes = (Class<?>[]) toRegister.toArray(new Class<?>[toRegister.size()]);
      XSTREAM.allowTypes(classes);
      XSTREAM.processAnnotations(classes);
   }

   public static String escapeXml(String s)
   {
      // The ampersand is replaced first, so the "&" in the entities added on the next lines is not
      // escaped a second time.
      s = Strings.replace(s, "&", "&amp;");
      s = Strings.replace(s, "<", "&lt;");
      s = Strings.replace(s, ">", "&gt;");
      s = Strings.replace(s, "\"", "&quot;");
      s = Strings.replace(s, "'", "&apos;");
      return s;
   }

   public static String unescapeXml(String s)
   {
      s = Strings.replace(s, "&amp;", "&");
      s = Strings.replace(s, "&lt;", "<");
      s = Strings.replace(s, "&gt;", ">");
      s = Strings.replace(s, "&quot;", "\"");
      s = Strings.replace(s, "&apos;", "'");
      return s;
   }

   public static String serialize(Object o)
   {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
         writeXml(baos, o);
         // The bytes are decoded as UTF-8 because writeXml encodes them that way.
         return new String(baos.toByteArray(), UTF8);
      }
      catch (IOException ex)
      {
         throw new RuntimeException(ex);
      }
   }

   public static void writeToFile(File f, Object o)
      throws IOException
   {
      try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f)))
      {
         writeXml(out, o);
      }
   }

   public static void writeXml(OutputStream out, Object o)
   {
      try
      {
         // The writer is flushed but not closed, so the caller keeps ownership of out. That is why
         // writeToFile and serialize close their own streams.
         Writer w = new OutputStreamWriter(out, UTF8);
         w.write("<?xml version='1.0' encoding='UTF-8' ?>\n");
         w.write(CHARLES_HEADER);
         w.write("\n");
         XSTREAM.toXML(o, w);
         w.flush();
      }
      catch (IOException ex)
      {
         // The call to sneakyThrow infers T as RuntimeException, so the IOException passes through
         // without a throws clause. The leading throw only satisfies the compiler.
         throw sneakyThrow(ex);
      }
   }

   public static Object deserializeString(String s)
   {
      try
      {
         return readXml(new ByteArrayInputStream(s.getBytes(UTF8)));
      }
      catch (IOException ex)
      {
         throw new RuntimeException(ex);
      }
   }

   public static Object readFile(File f)
      throws IOException
   {
      try (InputStream in = new BufferedInputStream(new FileInputStream(f)))
      {
         return readXml(in);
      }
   }

   public static Object readXml(InputStream in)
      throws IOException
   {
      //Make sure we have a buffered stream, we need to be able to reset it and read the header.
      in = in.markSupported() ? in : new BufferedInputStream(in);
      // With the mark at MAX_VALUE, reset still works even if the reader inside readHeader buffers
      // well past 80 bytes.
      in.mark(Integer.MAX_VALUE);
      String header = readHeader(in);
      in.reset();

      // The declaration (40 characters) plus the custom header (40 characters) come to exactly 80,
      // so a file from writeXml fits inside the window that readHeader reads.
      if (header.contains(CHARLES_HEADER))
      {
         return readXstream(in);
      }
      else
      {
         return readXmlDecoder(in);
      }
   }

   private static String readHeader(InputStream in)
      throws IOException
   {
      InputStreamReader r = new InputStreamReader(in, UTF8);
      char[] arr = new char[80];
      int count = 0;
      // Loops because one read can return fewer characters than asked for. It stops at 80
      // characters or at the end of the stream, so a short file gives a shorter string.
      while (count < arr.length)
      {
         int read = r.read(arr, count, arr.length - count);

         if (read < 0)
         {
            // end of stream
            break;
         }

         count += read;
      }

      return new String(arr, 0, count);
   }

   private static Object readXstream(InputStream in)
   {
      return XSTREAM.fromXML(new InputStreamReader(in, UTF8));
   }

   public static Object unmarshalElement(Element e)
   {
      return XSTREAM.unmarshal(new DomReader(e));
   }

   private static Object readXmlDecoder(InputStream in)
      throws IOException
   {
      // The whole input is read into memory because it is parsed twice: once as a DOM tree for
      // checking, then again by XMLDecoder.
      byte[] xml = in.readAllBytes();
      try
      {
         // If the check fails it throws before XMLDecoder is created, so a rejected file builds no
         // objects.
         checkDecoderElement(parseDocument(new ByteArrayInputStream(xml)).getDocumentElement());
      }
      catch (SAXException ex)
      {
         throw new IOException(ex);
      }
      try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(xml)))
      {
         return dec.readObject();
      }
   }

   /**
    * XMLDecoder builds each class that the file names and calls each method, so a file in the old
    * format may name only this program's classes and those that the XStream reader allows, and
    * call only the methods that XMLEncoder writes for lists, maps and enums.
    */
   private static void checkDecoderElement(Element e)
      throws IOException
   {
      String tag = e.getTagName();
      // A <class> element names its type in its text and the <java> root is skipped. Every other
      // element names its type in a "class" attribute, where empty means no type.
      String type = "class".equals(tag) ? e.getTextContent().trim() : "java".equals(tag) ? "" : e.getAttribute("class");
      // A <method> element gives its method in "name" and every other element gives it in
      // "method". For example, <void method="add"> passes, while <void method="exec"> fails.
      String method = "method".equals(tag) ? e.getAttribute("name") : e.getAttribute("method");
      try
      {
         if (!type.isEmpty() && !type.startsWith("com.xk72."))
         {
            // Only names outside com.xk72 are checked. The mapper raises an XStreamException for a
            // name it won't resolve, and that becomes the IOException below.
            XSTREAM.getMapper().realClass(type);
         }
      }
      catch (XStreamException ex)
      {
         throw new IOException("Class not allowed in settings: " + type, ex);
      }
      if (!method.isEmpty() && !"add".equals(method) && !"put".equals(method) && !"valueOf".equals(method))
      {
         throw new IOException("Method not allowed in settings: " + method);
      }
      // Recurses through every child element, so tags nested at any depth are checked. Text and
      // comment nodes are skipped.
      for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child instanceof Element)
         {
            checkDecoderElement((Element) child);
         }
      }
   }

   private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

   public static Document parseDocument(InputStream stream)
      throws IOException, SAXException
   {
      try
      {
         DocumentBuilder docBuilder;
         // The factory is shared across threads, so only building a new builder is synchronized.
         // Each call then uses its own builder without a lock.
         synchronized (DOCUMENT_BUILDER_FACTORY)
         {
            docBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
         }
         // never load external entities or DTDs
         docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

         Document doc = docBuilder.parse(stream);

         return doc;
      }
      catch (ParserConfigurationException ex)
      {
         throw new IOException(ex);
      }
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
      throws T
   {
      // Generics are erased at run time, so this cast does no check, and the original checked
      // exception is thrown as it is.
      throw (T) thrown;
   }

}
