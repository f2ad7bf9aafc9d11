package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.ghesar.PdfView;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.stubs.service.LocalService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfWorkersTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startService() {
        LocalService.start();
    }

    /** A two-page PDF with "Hello" uncompressed on page 1. */
    private String pdf(String name, String xmp, boolean readOnly) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            document.addPage(new PDPage(PDRectangle.A4));
            try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.showText("Hello");
                content.endText();
            }
            if (xmp != null) {
                document.getDocumentCatalog().setMetadata(new PDMetadata(document, new ByteArrayInputStream(xmp.getBytes(StandardCharsets.UTF_8))));
            }
            if (readOnly) {
                document.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
            }
            document.save(dir.resolve(name).toFile());
        }
        return dir.resolve(name).toString();
    }

    private static String sign(String source, String destination, boolean preview, boolean appearance) throws Exception {
        SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(source);
        input.setSignedFile(destination);
        input.setCertificate(GlobalCertificateProvider.get().getCertificates(true).get(0));
        input.setPin("1234");
        var result = new SignPDFWorker(input, preview, appearance).call();
        return result == null ? null : result.getSignedFile();
    }

    private static PDRectangle stampRectangle(String file, int page) throws Exception {
        try (PDDocument document = PDDocument.load(new File(file))) {
            var widget = document.getSignatureFields().get(0).getWidgets().get(0);
            assertEquals(document.getPage(page - 1).getCOSObject(), widget.getPage().getCOSObject());
            return widget.getRectangle();
        }
    }

    private static boolean valid(String file) throws Exception {
        return new VerifyPDFWorker(new VerifyPdfInputModel(file)).call().isValid();
    }

    @Test
    void signsVisibleThenInvisible() throws Exception {
        String visible = sign(pdf("a.pdf", null, false), dir + "/visible.pdf", false, true);
        PDRectangle stamp = stampRectangle(visible, 1);
        assertEquals(22, stamp.getLowerLeftX());
        assertEquals(72, stamp.getLowerLeftY());
        assertTrue(stamp.getWidth() > 0 && valid(visible));
        try (PDDocument document = PDDocument.load(new File(visible))) {
            var image = new PDFRenderer(document).renderImage(0);
            long marked = IntStream.range(0, (int) stamp.getWidth()).mapToLong(x -> IntStream.range(0, (int) stamp.getHeight())
                    .filter(y -> image.getRGB(22 + x, 842 - 72 - 1 - y) != -1).count()).sum();
            assertTrue(marked > 100, "stamp drawn: " + marked);
        }
        String invisible = sign(dir + "/a.pdf", dir + "/invisible.pdf", false, false);
        assertEquals(0, stampRectangle(invisible, 1).getWidth());
        assertTrue(valid(invisible));
    }

    private static <T> List<T> find(Container container, Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (kind.isInstance(component)) {
                found.add(kind.cast(component));
            }
            if (component instanceof Container child) {
                found.addAll(find(child, kind));
            }
        }
        return found;
    }

    /** Waits for the preview, then on the event thread picks page 2, clicks at (100, 200) pixels and presses the button. */
    private static float[] answerPreview(String button) throws Exception {
        float[] expected = new float[2];
        Thread answer = new Thread(() -> {
            try {
                Window view;
                do {
                    Thread.sleep(100);
                    view = Arrays.stream(Window.getWindows()).filter(w -> w instanceof PdfView && w.isShowing()).findFirst().orElse(null);
                } while (view == null);
                Window dialog = view;
                SwingUtilities.invokeAndWait(() -> {
                    find(dialog, JSpinner.class).get(0).setValue(2);
                    JLabel page = find(dialog, JLabel.class).stream().filter(l -> l.getIcon() != null).findFirst().get();
                    page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 200, 1, false));
                    expected[0] = 100 * PDRectangle.A4.getWidth() / page.getIcon().getIconWidth();
                    expected[1] = PDRectangle.A4.getHeight() * (1 - 200f / page.getIcon().getIconHeight());
                    find(dialog, AbstractButton.class).stream().filter(b -> button.equals(b.getText())).findFirst().get().doClick();
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        answer.start();
        return expected;
    }

    @Test
    void previewPlacesTheStampWhereClickedAndCancelWritesNothing() throws Exception {
        String source = pdf("a.pdf", null, false);
        float[] expected = answerPreview("OK");
        PDRectangle stamp = stampRectangle(sign(source, dir + "/placed.pdf", true, true), 2);
        assertEquals(expected[0], stamp.getLowerLeftX(), 1);
        assertEquals(expected[1], stamp.getLowerLeftY(), 1);
        answerPreview("Cancel");
        assertNull(sign(source, dir + "/cancelled.pdf", true, true));
        assertFalse(new File(dir + "/cancelled.pdf").exists());
    }

    @Test
    void signsPdfAAfterStrippingItsDeclaration() throws Exception {
        String xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
                + "<rdf:Description rdf:about='' xmlns:pdfaid='http://www.aiim.org/pdfa/ns/id/' pdfaid:part='1' pdfaid:conformance='B'/>"
                + "</rdf:RDF></x:xmpmeta>";
        String signed = sign(pdf("pdfa.pdf", xmp, false), dir + "/signed.pdf", false, true);
        try (PDDocument document = PDDocument.load(new File(signed))) {
            assertFalse(new String(document.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8).contains("pdfaid:part"));
        }
        assertTrue(valid(signed));
        assertFalse(new File(dir + "/pdfa.pdf_1.pdf").exists());
    }

    @Test
    void refusesReadOnlyAndSameDestination() throws Exception {
        String readOnly = pdf("locked.pdf", null, true);
        assertThrows(OperationFailedException.class, () -> sign(readOnly, dir + "/out.pdf", false, true));
        Frame window = Arrays.stream(Frame.getFrames()).filter(f -> "File is read only".equals(f.getTitle()) && f.isShowing()).findFirst().orElseThrow();
        window.dispose();
        String source = pdf("a.pdf", null, false);
        assertEquals("exception.signatures.both_files_match",
                assertThrows(OperationFailedException.class, () -> sign(source, source, false, true)).getMessage());
    }

    @Test
    void verifiesSignedAndRejectsUnsignedAndChanged() throws Exception {
        String signed = sign(pdf("a.pdf", null, false), dir + "/signed.pdf", false, true);
        assertTrue(valid(signed));
        assertEquals("exception.signatures.verification.not_signed",
                assertThrows(OperationFailedException.class, () -> valid(dir + "/a.pdf")).getMessage());
        String text = new String(Files.readAllBytes(Path.of(signed)), StandardCharsets.ISO_8859_1);
        Files.write(Path.of(signed), text.replace("(Hello)", "(Jello)").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("exception.signatures.verification.invalid_signature",
                assertThrows(OperationFailedException.class, () -> valid(signed)).getMessage());
    }
}
