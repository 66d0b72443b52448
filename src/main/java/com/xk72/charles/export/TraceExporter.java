/*
 * Writes a collector's transactions, sorted by start time, as a text trace. The output is a
 * version and generator header, then one block per transaction of "Key: value" lines followed by
 * header and body sections. writeSession sets up the shared stream and writer fields, and the
 * write helpers print through them, so the helpers work only during a writeSession call. Scalar
 * fields whose value is null are left out rather than written empty. Header and body bytes are
 * copied raw between generated boundary lines, so they need no escaping.
 */
package com.xk72.charles.export;

import com.renleto.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TraceExporter extends BaseExporter {

    public static final String ID = "trace";

    public static final String DESCRIPTION = "HTTP Trace File";

    /**
     * Raw byte sink for header and body data; writer wraps it, so text and bytes must be
     * interleaved with a flush between them.
     */
    private PrintStream stream;

    /**
     * UTF-8 text writer over stream for the Key: value lines; it buffers, so text printed here
     * reaches stream only after a flush.
     */
    private PrintWriter writer;

    @Override
    public String getExtension() {
        return ID;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public void writeSession(TransactionCollector collector, OutputStream out) throws IOException {
        List list = collector.getTransactions();

        // Sorts the list returned by the collector in place, so records come out in start-time
        // order.
        Collections.sort(list, new TransactionStartTimeComparator());

        // Both fields are replaced on each call, so one exporter instance can write only one
        // session at a time.
        stream = new PrintStream(out, false); // flush disabled
        writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));

        writeStringField("HTTP-Trace-Version", "1.0");

        writeStringField("Generator", "Charles/" + CharlesContext.getInstance().getVersionName());

        // The blank line ends the file header; writeTransaction ends each record with a blank line
        // as well.
        writer.println();

        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Transaction t = (Transaction) i.next();
            writeTransaction(t);
        }

        // The writer must be flushed before the stream is closed, or text still buffered in it
        // would be lost; closing the PrintStream also closes out.
        writer.flush();

        stream.close();
    }

    private void writeTransaction(Transaction t) throws IOException {

        writeStringField("Method", t.getMethod());

        writeStringField("Protocol-Version", t.getProtocolVersion());

        writeStringField("Protocol", t.getProtocol());

        writeStringField("Host", t.getHost());

        // A port of -1 means none was set, so the Port line is left out.
        if (t.getPort() != -1) {
            writeIntField("Port", t.getPort());
        }

        writeStringField("File", t.getFile());

        writeAddressField("Remote-Address", t.getRemoteAddress());

        writeAddressField("Client-Address", t.getClientAddress());

        writeDateField("Start-Time", t.getStartTime());

        writeLongField("DNS-Duration", t.getDnsDuration());

        writeLongField("Connect-Duration", t.getConnectDuration());

        writeDateField("Request-Begin-Time", t.getRequestBeginTime());

        writeDateField("Request-Time", t.getRequestCompleteTime());

        writeDateField("Response-Time", t.getResponseBeginTime());

        writeDateField("End-Time", t.getEndTime());

        writeIntField("Request-Header-Size", t.getRequestHeaderSize());

        writeIntField("Response-Header-Size", t.getResponseHeaderSize());

        writeLongField("Request-Body-Size", t.getRequestSize());

        writeLongField("Response-Body-Size", t.getResponseSize());

        // An exception is written on one line: its class name, a colon, then the message, or
        // nothing when the message is null.
        writeExceptionField("Exception", t.getException());

        writeBooleanField("Request-Body-Decoded", t.isRequestBodyDecoded());

        writeBooleanField("Response-Body-Decoded", t.isResponseBodyDecoded());

        writeFields("Request-Header", t.getRequestHeader());

        writeFields("Response-Header", t.getResponseHeader());

        writeBody("Request-Body", t.getRequestBody());

        writeBody("Response-Body", t.getResponseBody());

        writer.println();
    }

    private void writeKey(String key) {
        writer.print(key);
        writer.print(": ");
    }

    private void writeStringField(String key, String value) {
        if (value != null) {
            writeKey(key);
            writer.println(value);
        }
    }

    private void writeIntField(String key, int value) {
        writeKey(key);
        writer.println(value);
    }

    private void writeLongField(String name, Long value) {
        if (value != null) {
            writeKey(name);
            writer.println(value);
        }
    }

    private void writeBooleanField(String key, boolean value) {
        writeKey(key);
        writer.println(value);
    }

    private void writeDateField(String key, Date value) {
        if (value != null) {
            writeKey(key);
            writer.println(DateFormats.formatDate(value));
        }
    }

    private void writeAddressField(String key, InetAddress address) {
        if (address != null) {
            writeKey(key);
            writer.println(address.getHostAddress());
        }
    }

    private void writeExceptionField(String key, Exception exception) {
        if (exception != null) {
            writeKey(key);
            writer.print(exception.getClass().getName());
            writer.print(": ");
            if (exception.getMessage() != null) {
                // After newline normalisation, each LF becomes a space, which keeps the field on a
                // single line.
                writer.println(Strings.replace(Strings.normalizeNewlinesToLf(exception.getMessage()), "\n", " "));
            }
            else {
                writer.println();
            }
        }
    }

    private void writeFields(String key, Fields fields) throws IOException {
        if (fields != null) {
            // Headers are serialised to bytes and written as a body section, so their exact bytes
            // are kept.
            byte[] data = fields.toByteArray();
            writeBody(key, data);
        }
    }

    /**
     * Writes "Key:<<boundary", the raw bytes, CRLF and the boundary again; a null array writes
     * nothing, while an empty one still writes the marker and both boundaries.
     */
    private void writeBody(String key, byte[] data) throws IOException {
        if (data != null) {
            writer.print(key);
            writer.print(":<<");

            String boundary = createBoundary(data);
            writer.println(boundary);

            // flush the writer since we're now writing to the stream directly
            writer.flush();
            // The bytes go straight to stream and bypass the UTF-8 encoder, so binary bodies are
            // copied unchanged.
            stream.write(data);

            // a fixed CRLF, which the importer strips again
            writer.print("\r\n");
            writer.println(boundary);
        }
    }

    /**
     * Builds a boundary that does not occur in the data: "--EOF-", the current millisecond time
     * and a dash, then one random digit appended for as long as the data still contains it. For
     * example, if the body holds "--EOF-<t>-", a digit such as 4 is added and the search repeats
     * with "--EOF-<t>-4". Each digit lengthens the boundary, so the loop ends at the latest once
     * it is longer than the data.
     */
    private String createBoundary(byte[] data) {
        String boundary = "--EOF-";
        // Decoded so that indexOf can search the body bytes as characters.
        String string = HttpInputStream.fromLatin1Bytes(data);

        StringBuffer buffer = new StringBuffer(60);
        buffer.append(boundary);
        buffer.append(System.currentTimeMillis());
        buffer.append('-');

        while (string.indexOf(buffer.toString()) != -1) {
            buffer.append((int) (Math.random() * 10));
        }

        return buffer.toString();
    }

}
