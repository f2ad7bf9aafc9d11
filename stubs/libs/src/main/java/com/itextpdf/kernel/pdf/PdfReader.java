// Stand-in for the iText class com.itextpdf.kernel.pdf.PdfReader: the bytes of a PDF file.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads a whole PDF file into memory. */
public final class PdfReader implements AutoCloseable {

    final byte[] bytes;

    public PdfReader(String path) throws IOException {
        bytes = Files.readAllBytes(Path.of(path));
    }

    public PdfReader(InputStream in) throws IOException {
        bytes = in.readAllBytes();
    }

    @Override
    public void close() throws IOException {
    }
}
