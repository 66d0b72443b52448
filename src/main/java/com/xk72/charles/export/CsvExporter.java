/*
 * Turns the transactions gathered by a collector into a UTF-8 CSV table: a header row taken from
 * COLUMNS, then one record per transaction in start-time order. Each record makes one write per
 * column in the same order as COLUMNS, so adding or moving a column means changing both places
 * together. The stream is flushed but not closed; closing is left to the caller, or to
 * BaseExporter when writing to a file.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.io.CsvWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

/**
 * Writes one CSV row per transaction, in start-time order, after a header row. There is no reader
 * for this format.
 */
public class CsvExporter extends BaseExporter {

    public static final String EXTENSION = "csv";

    public static final String DESCRIPTION = "Comma Separated File";

    /**
     * Header names, one per cell written for each transaction in writeSession; the position of
     * each name must match the position of its write call.
     */
    private static final String[] COLUMNS = {
        "URL", "Status", "Response Code", "Protocol", "Method", "Content-Type", "Client Address", "Client Port",
        "Remote Address", "Exception", "Request Start Time", "Request End Time", "Response Start Time",
        "Response End Time", "Duration (ms)", "DNS Duration (ms)", "Connect Duration (ms)", "SSL Duration (ms)",
        "Request Duration (ms)", "Response Duration (ms)", "Latency (ms)", "Speed (B/s)", "Request Speed (B/s)",
        "Response Speed (B/s)", "Request Handshake Size (bytes)", "Request Header Size (bytes)",
        "Request Body Size (bytes)", "Response Handshake Size (bytes)", "Response Header Size (bytes)",
        "Response Body Size (bytes)", "Request Compression", "Response Compression"
    };

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public void writeSession(TransactionCollector collector, OutputStream out) throws IOException {
        List<Transaction> list = collector.getTransactions();
        // Sorts the list returned by getTransactions in place before any row is written.
        Collections.sort(list, new TransactionStartTimeComparator());

        // The charset is named explicitly so the output does not depend on the platform default
        // encoding.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        CsvWriter csv = new CsvWriter(writer);
        for (String column : COLUMNS) {
            csv.write(column);
        }
        csv.endRecord();

        for (Transaction t : list) {
            csv.write(t.toString());
            // A missing status or a response code of 0 is passed to the writer as null instead of
            // a text value.
            csv.write(t.getStatus() != null ? Transaction.getStatusDescription(t.getStatus()) : null);
            csv.write(t.getResponseStatus() != 0 ? Integer.toString(t.getResponseStatus()) : null);
            csv.write(t.getProtocolVersion());
            csv.write(t.getMethod());
            csv.write(t.getResponseHeader() != null ? ContentTypes.getContentType(t.getResponseHeader()) : null);
            csv.write(addressToString(t.getClientAddress()));
            csv.write(t.getClientPort() > 0 ? Integer.toString(t.getClientPort()) : null);
            csv.write(addressToString(t.getRemoteAddress()));
            csv.write(t.getException() != null ? t.getException().toString() : null);
            // When no request begin time was recorded, the transaction's start time fills this
            // column.
            csv.write(formatDate(t.getRequestBeginTime() != null ? t.getRequestBeginTime() : t.getStartTime()));
            csv.write(formatDate(t.getRequestCompleteTime()));
            csv.write(formatDate(t.getResponseBeginTime()));
            csv.write(formatDate(t.getEndTime()));
            // The second argument is null here, whereas HarExporter passes -1L for its timings, so
            // a duration that cannot be computed is not written as a number.
            csv.write(formatLong(ModelUtils.computeTotalDuration(t, null)));
            csv.write(formatLong(t.getDnsDuration()));
            csv.write(formatLong(t.getConnectDuration()));
            csv.write(formatLong(t.getSslDuration()));
            csv.write(formatLong(ModelUtils.computeRequestDuration(t, null)));
            csv.write(formatLong(ModelUtils.computeResponseDuration(t, null)));
            csv.write(formatLong(ModelUtils.computeWaitDuration(t, null)));
            // formatSpeed rounds to whole bytes per second, e.g. 1234.6 becomes "1235", and keeps
            // null as null.
            csv.write(formatSpeed(ModelUtils.computeTotalRate(t, null)));
            csv.write(formatSpeed(ModelUtils.computeRequestRate(t, null)));
            csv.write(formatSpeed(ModelUtils.computeResponseRate(t, null)));
            csv.write(formatLong(t.getRequestHandshakeSize()));
            csv.write(formatLong(t.getRequestHeaderSize()));
            csv.write(formatLong(t.getRequestSize()));
            csv.write(formatLong(t.getResponseHandshakeSize()));
            csv.write(formatLong(t.getResponseHeaderSize()));
            csv.write(formatLong(t.getResponseSize()));
            csv.write(t.getRequestContentEncoding());
            csv.write(t.getResponseContentEncoding());
            csv.endRecord();
        }
        // Flushing pushes out text still buffered in the writer, which would otherwise be lost
        // because the stream is not closed here.
        writer.flush();
    }
}
