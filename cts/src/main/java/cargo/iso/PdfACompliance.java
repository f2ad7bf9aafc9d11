package cargo.iso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the PDF/A conformance declaration, so that the file may be signed.
 */
public final class PdfACompliance {

    private static final Logger logger = LoggerFactory.getLogger(PdfACompliance.class);

    private PdfACompliance() {
    }

    /**
     * Writes a copy without the PDF/A declaration (pdfaid properties of the XMP metadata).
     *
     * @param source the PDF
     * @param destination the copy, written only when the source declares PDF/A
     * @return true if the copy was written
     */
    public static boolean stripCompliance(String source, String destination) {
        try (PDDocument document = PDDocument.load(new File(source))) {
            PDMetadata metadata = document.getDocumentCatalog().getMetadata();
            String xmp = metadata == null ? "" : new String(metadata.toByteArray(), StandardCharsets.UTF_8);
            if (!xmp.contains("pdfaid:part")) {
                return false;
            }
            xmp = xmp.replaceAll("\\s+pdfaid:\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*')", "").replaceAll("<pdfaid:(\\w+)>[^<]*</pdfaid:\\1>", "");
            document.getDocumentCatalog().setMetadata(new PDMetadata(document, new ByteArrayInputStream(xmp.getBytes(StandardCharsets.UTF_8))));
            document.save(destination);
            return true;
        } catch (IOException | RuntimeException ex) {
            logger.error("", ex);
            return false;
        }
    }
}
