// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfDictionary: wraps a PDFBox COSDictionary.
package com.itextpdf.kernel.pdf;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** A PDF dictionary. */
public class PdfDictionary extends PdfObject {

    PdfDictionary(COSDictionary dictionary) {
        super(dictionary);
    }

    /** The value under that key (references resolved), or null. */
    public PdfObject get(PdfName key) {
        return of(((COSDictionary) base).getItem(COSName.getPDFName(key.getValue())));
    }

    public Set<PdfName> keySet() {
        Set<PdfName> keys = new LinkedHashSet<>();
        ((COSDictionary) base).keySet().forEach(k -> keys.add(new PdfName(k.getName())));
        return keys;
    }
}
