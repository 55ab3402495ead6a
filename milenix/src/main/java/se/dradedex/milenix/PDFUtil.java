/*
 * Renders the first page of a PDF file as an RGB image at 96 DPI using PDFBox.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import se.dradedex.util.IO;

class PDFUtil {
    static final int PAGE = 0;
    static final int DPI = 96;

    public static boolean isPDFFile(File f) {
        return IO.isType(f, "pdf");
    }

    public static BufferedImage generateImage(File file) throws IOException {
        // The loaded document is closed by try-with-resources once the page image is rendered.
        try (PDDocument document = Loader.loadPDF(file)) {
            PDFRenderer renderer = new PDFRenderer(document);
            return renderer.renderImageWithDPI(PAGE, DPI, ImageType.RGB);
        }
    }
}
