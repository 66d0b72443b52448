/*
 * Summarises an FLV body as a Name/Value table. canView accepts known FLV content types or,
 * failing that, a body whose header FlvHeader.isFlv recognises. createContent parses the body into
 * a header and a tag list. It adds rows for version, audio/video flags, reported and recorded
 * lengths, script-data metadata and the first video codec. When fewer bytes were recorded than
 * Content-Length reports, it scales tag count and duration up to estimates. Each call builds a new
 * table and installs it as the scroll pane content.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.amf.io.AmfDecoder;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.lanreren.flv.FlvHeader;
import org.lanreren.flv.FlvFile;
import org.lanreren.flv.FlvTag;
import org.lanreren.flv.stream.FlvInputStream;

/**
 * FLV viewer.
 *
 */
public class FlvViewer extends AbstractScrollPaneTransactionViewer {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.FlvViewer");

    /**
     * Replaced with a new table on every successful createContent.
     */
    private JTable table;

    /**
     * Formats byte sizes and percentages for the rows below.
     */
    private final ValueFormatter formatter = new ConfiguredValueFormatter();

    @Override
    public String getTitle() {
        return "FLV";
    }

    @Override
    public boolean canView(Transaction transaction, int direction) {
        final String headerContentType = AbstractTransactionViewer.getHeaderText(transaction, direction);
        final InputStream inputStream = getBodyStream(transaction, direction);

        if (headerContentType != null && inputStream != null) {
            if (headerContentType.equals("video/x-flv") || headerContentType.equals("video/flv")
                || headerContentType.equals("flv-application/octet-stream")) {
                return true;
            }
            else {
                try {
                    // For other content types the stream is sniffed for an FLV header, so
                    // mislabelled bodies can still be viewed.
                    return FlvHeader.isFlv(inputStream);
                }
                catch (IOException ex) {
                    // fail quietly
                }
            }
        }

        return false;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int direction) {
        final Fields headers = AbstractTransactionViewer.getFields(transaction, direction);
        final InputStream inputStream = getBodyStream(transaction, direction);

        if (inputStream != null) {
            // Recorded length comes from the stored body of the side shown.
            final byte[] bytes = (direction & 1) != 0 ? transaction.getRequestBody() : transaction.getResponseBody();
            // The recorded length is the number of body bytes actually stored, or 0 when that side
            // has no stored body.
            final int recordedLength = bytes != null ? bytes.length : 0;
            // A value of -1 is treated below as a missing Content-Length, giving "Length: Unknown"
            // and no estimates.
            final long reportedLength = headers.getLongField("Content-Length");

            final FlvFile parser = new FlvFile();

            try {
                parser.read(new FlvInputStream(inputStream));
                final FlvHeader header = parser.getHeader();
                final List<FlvTag> tags = parser.getTags();
                // With no tags, lastTag stays null and the duration rows are skipped.
                final FlvTag lastTag = !tags.isEmpty() ? tags.get(tags.size() - 1) : null;

                @SuppressWarnings("serial")
                final DefaultTableModel model = new FlvTableModel();
                model.addColumn("Name");
                model.addColumn("Value");

                model.addRow(new String[]{ "Version:", "" + header.getVersion() });

                // The two header flags map to four labels: both, audio only, video only, or
                // "None".
                final String contentType;
                if (header.hasAudio()) {
                    if (header.hasVideo()) {
                        contentType = "Audio/Video";
                    }
                    else {
                        contentType = "Audio";
                    }
                }
                else {
                    if (header.hasVideo()) {
                        contentType = "Video";
                    }
                    else {
                        contentType = "None";
                    }
                }

                model.addRow(new String[]{ "Content Type:", contentType });

                if (reportedLength != -1) {
                    model.addRow(new String[]{ "Length:", formatter.formatSizeDetailed(reportedLength) });
                }
                else {
                    model.addRow(new String[]{ "Length:", "Unknown" });
                }

                model.addRow(new String[]{ "Recorded Length:", formatter.formatSizeDetailed(recordedLength) });

                // estimate is set when the numbers are incomplete, i.e. the length is unknown or
                // fewer bytes were recorded than reported. estimatePartial is set only in the
                // second case, where a scaling ratio exists.
                boolean estimate = false;
                boolean estimatePartial = false;

                // -1 marks "no video tag seen yet", so only the codec of the first video tag is
                // kept.
                int videoCodecType = -1;
                for (FlvTag tag : tags) {
                    // tag type 9 is video, 18 is script data (metadata)
                    if (tag.getType() == 9 && videoCodecType == -1) {
                        videoCodecType = tag.getCodecId();
                    }
                    else if (tag.getType() == 18) {
                        String value;
                        try {
                            final AmfDecoder amfUnpacker = new AmfDecoder();
                            // Decode failures do not abort the table; the exception text is shown
                            // as the metadata value instead.
                            value = amfUnpacker.decode(tag.getData()).toString();
                        }
                        catch (IOException ex) {
                            value = ex.toString();
                        }

                        // Metadata at timestamp 0 gets a plain label; later metadata tags carry
                        // their timestamp, e.g. "Metadata @ 5000:".
                        if (tag.getTimestamp() == 0) {
                            model.addRow(new String[]{ "Metadata:", value });
                        }
                        else {
                            model.addRow(new String[]{ "Metadata @ " + tag.getTimestamp() + ":", value });
                        }
                    }
                }

                if (videoCodecType != -1) {
                    final String videoCodecName;
                    // Codec ids 2 to 6 get names (4 and 5 share one); any other id is shown as
                    // "Unknown (n)".
                    switch (videoCodecType) {
                        case 2:
                        	videoCodecName = "Sorenson H263";
                            break;
                        case 3:
                        	videoCodecName = "ScreenVideo";
                            break;
                        case 4:
                        case 5:
                        	videoCodecName = "ON2 VP6";
                            break;
                        case 6:
                        	videoCodecName = "ScreenVideo V2";
                            break;
                        default:
                        	videoCodecName = "Unknown (" + videoCodecType + ')';
                            break;
                    }
                    model.addRow(new String[]{ "Video Codec:", videoCodecName });
                }

                if (reportedLength == -1) {
                    model.addRow(new String[]{ "Estimates Warning:", "Cannot make estimates. Actual length unknown." });
                    estimate = true;
                }
                else if (recordedLength < reportedLength) {
                    // For example, 250000 recorded bytes of 1000000 reported gives a ratio of
                    // 0.25, shown as the share of data the estimates rest on.
                    final double percentRatio = ((double)recordedLength / (double)reportedLength);
                    model.addRow(new String[]{ "Estimates Warning:",
                        "Estimates below are based on " + formatter.formatPercent(percentRatio) + " of data" });
                    estimate = true;
                    estimatePartial = true;
                }

                // The label reads "Recorded Tags" whenever the count may be incomplete.
                model.addRow(new String[]{ estimate ? "Recorded Tags:" : "Tags:", "" + tags.size() });
                if (estimatePartial) {
                    // The tag count is scaled by reported/recorded length in long arithmetic. For
                    // example, 400 tags from 250000 of 1000000 bytes gives 400 * 1000000 / 250000
                    // = 1600.
                    final long tagsTotal = tags.size() * reportedLength / recordedLength;
                    model.addRow(new String[]{ "Estimated Tags:", tagsTotal + "" });
                }

                if (lastTag != null) {
                    model.addRow(new String[]{ estimate ? "Recorded Duration:" : "Duration:", lastTag.getTimestamp() + " ms" });
                    if (estimatePartial) {
                        // The last tag's timestamp is scaled the same way. For example, 30000 ms
                        // recorded at a quarter of the data gives an estimated 120000 ms.
                        final long durationTotal = lastTag.getTimestamp() * reportedLength / recordedLength;
                        model.addRow(new String[]{ "Estimated Duration:", durationTotal + " ms" });
                    }
                }

                table = new FlvBodyTable(this, model, "FlvViewer.TABLE_COLUMN_STATES");

                table.addMouseListener(new DoubleClickDetailListener(MouseEvent.BUTTON1, 0));

                setContent(table);
                return new ViewerContent(table);
            }
            catch (IOException ex) {
                logger.log(Level.WARNING, ex.toString(), ex);
                return createLabelContent(ex.toString());
            }
        }

        return null;
    }
}
