// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfDocument: a PDF parsed with PDFBox.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;

/** A PDF document read from a {@link PdfReader}. */
public final class PdfDocument implements AutoCloseable {

    private final byte[] bytes;
    private final Parser parser;
    private final PDDocument document;

    public PdfDocument(PdfReader reader) throws IOException {
        bytes = reader.bytes;
        parser = new Parser(bytes);
        parser.parse();
        document = parser.getPDDocument();
    }

    /** The objects of the cross-reference table of the whole file. */
    public List<PdfIndirectReference> listIndirectReferences() {
        return document.getDocument().getXrefTable().keySet().stream().map(k -> new PdfIndirectReference((int) k.getNumber())).toList();
    }

    /** The object with that number, or null. */
    public PdfObject getPdfObject(int number) {
        for (COSObjectKey key : document.getDocument().getXrefTable().keySet()) {
            if (key.getNumber() == number) {
                return PdfObject.of(parser.load(key));
            }
        }
        return null;
    }

    /** The PDFBox document. */
    public PDDocument getPDDocument() {
        return document;
    }

    /** The file's bytes. */
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void close() {
        try {
            document.close();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static final class Parser extends PDFParser {

        Parser(byte[] bytes) throws IOException {
            super(new RandomAccessBuffer(bytes));
        }

        org.apache.pdfbox.cos.COSBase load(COSObjectKey key) {
            try {
                return parseObjectDynamically(key.getNumber(), key.getGeneration(), false);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
