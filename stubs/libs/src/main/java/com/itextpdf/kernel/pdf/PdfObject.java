// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfObject: wraps a PDFBox COS object.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/** A PDF object. */
public class PdfObject {

    final COSBase base;

    PdfObject(COSBase base) {
        this.base = base;
    }

    /** Wraps a COS object (resolving a reference); null for null. */
    static PdfObject of(COSBase base) {
        COSBase b = base instanceof COSObject o ? o.getObject() : base;
        if (b instanceof COSStream s) {
            return new PdfStream(s);
        }
        if (b instanceof COSDictionary d) {
            return new PdfDictionary(d);
        }
        if (b instanceof COSName n) {
            return new PdfName(n.getName());
        }
        return b == null ? null : new PdfObject(b);
    }

    public boolean isArray() {
        return base instanceof COSArray;
    }

    public boolean isStream() {
        return base instanceof COSStream;
    }

    public boolean isDictionary() {
        return base instanceof COSDictionary && !isStream();
    }
}
