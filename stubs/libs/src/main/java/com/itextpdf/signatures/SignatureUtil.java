// Stand-in for the iText class com.itextpdf.signatures.SignatureUtil: the signatures of a PDF, read with PDFBox.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/** The signature fields of a document that hold a signature. */
public final class SignatureUtil {

    private final byte[] bytes;
    private final Map<String, PDSignature> signatures = new LinkedHashMap<>();

    public SignatureUtil(PdfDocument document) {
        bytes = document.getBytes();
        try {
            document.getPDDocument().getSignatureFields().stream()
                    .filter(f -> f.getSignature() != null && f.getSignature().getByteRange().length == 4)
                    .sorted(Comparator.comparingLong(f -> end(f.getSignature())))
                    .forEach(f -> signatures.put(f.getFullyQualifiedName(), f.getSignature()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Names of the signed fields, in the order the signatures were made. */
    public List<String> getSignatureNames() {
        return new ArrayList<>(signatures.keySet());
    }

    public PdfPKCS7 readSignatureData(String name) {
        PDSignature signature = signatures.get(name);
        try {
            return new PdfPKCS7(signature.getContents(bytes), signature.getSignedContent(bytes), signature.getSignDate());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** True if the signature's byte range ends at the end of the file. */
    public boolean signatureCoversWholeDocument(String name) {
        return end(signatures.get(name)) == bytes.length;
    }

    /** The file up to the end of that signature's byte range. */
    public InputStream extractRevision(String name) {
        return new ByteArrayInputStream(bytes, 0, (int) end(signatures.get(name)));
    }

    private static long end(PDSignature signature) {
        int[] range = signature.getByteRange();
        return (long) range[2] + range[3];
    }
}
