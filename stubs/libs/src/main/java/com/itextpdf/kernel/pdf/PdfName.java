// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfName: a PDF name.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSName;

/** A PDF name, equal by value. */
public class PdfName extends PdfObject {

    public static final PdfName Type = new PdfName("Type");
    public static final PdfName XRef = new PdfName("XRef");
    public static final PdfName ObjStm = new PdfName("ObjStm");
    public static final PdfName Filter = new PdfName("Filter");
    public static final PdfName Length = new PdfName("Length");
    public static final PdfName CRL = new PdfName("CRL");
    public static final PdfName CRLs = new PdfName("CRLs");
    public static final PdfName VRI = new PdfName("VRI");
    private final String value;

    public PdfName(String value) {
        super(COSName.getPDFName(value));
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfName n && value.equals(n.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
