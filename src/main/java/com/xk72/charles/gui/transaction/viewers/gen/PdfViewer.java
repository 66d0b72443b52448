/*
 * Renders a PDF body with PDFBox as one image per page and shows them in a MultiImagePanel.
 * canView accepts a body by its header text or by its leading bytes, and createContent shows a
 * load failure as a label.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Shows a PDF body as the images of its pages.
 */
public class PdfViewer extends AbstractScrollPaneTransactionViewer {
    /**
     * PDF units are 1/72 inch, so at 96 DPI a page 612 units wide renders 816 pixels wide.
     */
    private static final float DPI = 96;

    @Override
    public String getTitle() {
        return "PDF";
    }

    /**
     * The PDF content type, or a body that starts with the PDF signature.
     */
    @Override
    public boolean canView(Transaction transaction, int direction) {
        String contentType = AbstractTransactionViewer.getHeaderText(transaction, direction);
        // When the header text is the PDF type, the body only has to exist; its bytes are not
        // checked.
        if ("application/pdf".equals(contentType)) {
            return hasBody(transaction, direction);
        }
        byte[] bytes = getBodyBytes(transaction, direction);
        // Otherwise the first five bytes must read "%PDF-", and a missing or shorter body is
        // rejected.
        return bytes != null && bytes.length >= 5 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F' && bytes[4] == '-';
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int direction) {
        byte[] bytes = getBodyBytes(transaction, direction);
        if (bytes == null) {
            return null;
        }

        // try-with-resources closes the document after rendering ends, whether it finishes or
        // throws.
        try (PDDocument document = Loader.loadPDF(bytes)) {
            PDFRenderer renderer = new PDFRenderer(document);
            List<BufferedImage> pages = new ArrayList<BufferedImage>();
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                pages.add(renderer.renderImageWithDPI(i, DPI));
            }
            MultiImagePanel panel = new MultiImagePanel();
            panel.setImages(pages);
            return new ViewerContent(panel);
        } catch (IOException e) {
            // An unreadable PDF shows the loader's message in a label instead of failing the
            // viewer.
            return createLabelContent("Failed to read PDF (" + e.getMessage() + ")");
        }
    }
}
