/*
 * Exercises the PDF signing and verifying workers end to end against the local service, which is
 * started once before all tests, and writes every PDF into a per-test temporary folder. Each test
 * builds a two-page A4 source with pdf and signs it through sign with the first certificate the
 * global provider returns. It then reads back the widget rectangle with stamp or checks the result
 * with valid.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.Timer;

import cargo.iso.PdfSigner;

import iaik.x509.X509Certificate;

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
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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

    private String pdf(String xmp, boolean readOnly) throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.addPage(new PDPage(PDRectangle.A4));
            if (xmp != null) {
                document.getDocumentCatalog().setMetadata(new PDMetadata(document, new ByteArrayInputStream(xmp.getBytes(StandardCharsets.UTF_8))));
            }
            if (readOnly) {
                document.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
            }
            document.save(dir.resolve("a.pdf").toFile());
        }
        return dir + "/a.pdf";
    }

    private String sign(String source, String name, boolean preview, boolean appearance) throws Exception {
        SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(source);
        input.setSignedFile(dir + "/" + name);
        input.setCertificate(GlobalCertificateProvider.get().getCertificates(true).get(0));
        input.setPin("1234");
        var result = new SignPDFWorker(input, preview, appearance).call();
        return result == null ? null : result.getSignedFile();
    }

    private static PDRectangle stamp(String file, int page) throws Exception {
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
        String visible = sign(pdf(null, false), "visible.pdf", false, true);
        assertEquals("[22.0,72.0,222.0,122.0]", stamp(visible, 1).toString());
        try (PDDocument document = PDDocument.load(new File(visible))) {
            var image = new PDFRenderer(document).renderImage(0);
            assertTrue(IntStream.range(22, 222).flatMap(x -> IntStream.range(720, 770).map(y -> image.getRGB(x, y))).filter(c -> c != -1).count() > 100);
        }
        assertEquals(0, stamp(sign(dir + "/a.pdf", "invisible.pdf", false, false), 1).getWidth());
    }

    private static <T extends Component> T find(Container container, Class<T> kind, String text) {
        for (Component component : container.getComponents()) {
            Component found = kind.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())) ? component
                    : component instanceof Container child ? find(child, kind, text) : null;
            if (found != null) {
                return kind.cast(found);
            }
        }
        return null;
    }

    /** Picks page 2, clicks the page at pixel (100, 200), presses the button. */
    private static float[] answerPreview(String button) {
        float[] expected = new float[2];
        // answerPreview must be called before sign opens the modal preview, because the timer
        // polls every 200 ms on the event thread until a showing PdfView appears. It then stops,
        // drives the dialog and fills expected as a side effect.
        Timer timer = new Timer(200, null);
        timer.addActionListener(event -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof PdfView && w.isShowing()).findFirst().ifPresent(dialog -> {
            timer.stop();
            find(dialog, JSpinner.class, null).setValue(2);
            JLabel page = find(find(dialog, JScrollPane.class, null).getViewport(), JLabel.class, null);
            page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 200, 1, false));
            // Turns the click into PDF points: x scales by page width over icon width, and y is
            // flipped because PDF measures up from the bottom. With a 595-pixel-wide icon, pixel
            // 100 maps to about 100 points.
            expected[0] = 100 * PDRectangle.A4.getWidth() / page.getIcon().getIconWidth();
            expected[1] = PDRectangle.A4.getHeight() * (1 - 200f / page.getIcon().getIconHeight());
            find(dialog, AbstractButton.class, button).doClick();
        }));
        timer.start();
        return expected;
    }

    @Test
    void previewPlacesTheStampWhereClickedAndCancelWritesNothing() throws Exception {
        String source = pdf(null, false);
        float[] expected = answerPreview("OK");
        PDRectangle rectangle = stamp(sign(source, "placed.pdf", true, true), 2);
        assertEquals(expected[0], rectangle.getLowerLeftX(), 1);
        assertEquals(expected[1], rectangle.getLowerLeftY(), 1);
        answerPreview("Cancel");
        assertNull(sign(source, "cancelled.pdf", true, true));
        assertFalse(new File(dir + "/cancelled.pdf").exists());
    }

    @Test
    void signsPdfAAndRefusesReadOnlyAndSameDestination() throws Exception {
        String signed = sign(pdf("<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description"
                + " rdf:about='' xmlns:pdfaid='http://www.aiim.org/pdfa/ns/id/' pdfaid:part='1' pdfaid:conformance='B'/></rdf:RDF></x:xmpmeta>", false),
                "signed.pdf", false, true);
        try (PDDocument document = PDDocument.load(new File(signed))) {
            assertFalse(new String(document.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8).contains("pdfaid:part"));
        }
        assertTrue(valid(signed));
        assertThrows(OperationFailedException.class, () -> sign(pdf(null, true), "out.pdf", false, true));
        Arrays.stream(Frame.getFrames()).filter(f -> "File is read only".equals(f.getTitle()) && f.isShowing()).findFirst().orElseThrow().dispose();
        assertEquals("exception.signatures.both_files_match", assertThrows(OperationFailedException.class, () -> sign(pdf(null, false), "a.pdf", false, true)).getMessage());
        Files.createDirectories(dir.resolve("taken.pdf/inside"));
        assertEquals("exception.general.io_exception", assertThrows(OperationFailedException.class, () -> sign(dir + "/a.pdf", "taken.pdf", false, false)).getMessage());
    }

    @Test
    void verifiesSignedAndRejectsUnsignedAndChanged() throws Exception {
        String signed = sign(pdf(null, false), "signed.pdf", false, false);
        assertTrue(valid(signed));
        assertEquals("exception.signatures.verification.not_signed", assertThrows(OperationFailedException.class, () -> valid(dir + "/a.pdf")).getMessage());
        byte[] bytes = Files.readAllBytes(Path.of(signed));
        bytes[7]++; // %PDF-1.4 becomes %PDF-1.5
        Files.write(Path.of(signed), bytes);
        assertEquals("exception.signatures.verification.invalid_signature", assertThrows(OperationFailedException.class, () -> valid(signed)).getMessage());
    }

    @Test
    void rejectsAChangeAfterSigningAndAnUntrustedSigner() throws Exception {
        String signed = sign(pdf(null, false), "signed.pdf", false, false);
        try (PDDocument document = PDDocument.load(new File(signed)); var out = new FileOutputStream(dir + "/changed.pdf")) {
            PDPage page = document.getPage(0);
            try (var content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            page.getCOSObject().setNeedToBeUpdated(true);
            document.getPages().getCOSObject().setNeedToBeUpdated(true);
            document.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
            document.saveIncremental(out);
        }
        assertEquals("exception.signatures.verification.invalid_signature", assertThrows(OperationFailedException.class, () -> valid(dir + "/changed.pdf")).getMessage());

        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Self-made");
        X509Certificate certificate = new X509Certificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 60_000), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
        PdfSigner.stamp(dir + "/a.pdf", dir + "/self-made.pdf", keys.getPrivate(), new X509Certificate[] {certificate}, "SunRsaSign", 1, 22, 72, null, null, "SHA-256");
        assertEquals("exception.certificate.not_trusted", assertThrows(OperationFailedException.class, () -> valid(dir + "/self-made.pdf")).getMessage());
    }
}
