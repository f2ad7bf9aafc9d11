// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfIndirectReference: an object number.
package com.itextpdf.kernel.pdf;

/** A reference to an indirect object. */
public final class PdfIndirectReference {

    private final int objNumber;

    PdfIndirectReference(int objNumber) {
        this.objNumber = objNumber;
    }

    public int getObjNumber() {
        return objNumber;
    }
}
