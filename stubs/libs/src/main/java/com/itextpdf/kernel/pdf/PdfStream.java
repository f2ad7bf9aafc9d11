// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfStream: wraps a PDFBox COSStream.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSStream;

/** A PDF stream: its dictionary. */
public class PdfStream extends PdfDictionary {

    PdfStream(COSStream stream) {
        super(stream);
    }
}
