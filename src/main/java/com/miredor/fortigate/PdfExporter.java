package com.miredor.fortigate;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.FileOutputStream;

import javax.swing.JPanel;

public final class PdfExporter {
    /**
     * Paints the panel onto a single A4 page in a file named filename plus ".pdf". The extension
     * is always appended.
     */
    public static void exportToPdf(String filename, JPanel panelToExport) {
        // Create a document
        Document document = new Document();

        try {
            // Create a PDF writer
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(new StringBuffer(String.valueOf(filename)).append(".pdf").toString()));
            document.open();

            // Create a Graphics2D object from a direct content
            PdfContentByte contentByte = writer.getDirectContent();
            Graphics2D graphics        = contentByte.createGraphics(PageSize.A4.width(), PageSize.A4.height());

            // Shrink horizontally only, to fit the page width
            double scaleFactor = 1;
            if (panelToExport.getWidth() > PageSize.A4.width()) {
                // Only the width is scaled. A 1190-pixel-wide panel on the 595-point A4 width
                // gives a factor of 0.5, while the vertical factor stays 1.0, so content taller
                // than the page is cut off.
                scaleFactor = PageSize.A4.width() / panelToExport.getWidth();
            }
            graphics.scale(scaleFactor, 1.0);

            // Add the graphics to the PDF
            panelToExport.paint(graphics);

            // Finalize the PDF creation
            graphics.dispose();
        } catch (Exception e) {
            // Export errors are ignored
        }

        // Close document and save PDF
        document.close();
    }
}
