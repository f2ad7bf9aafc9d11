/*
 * Builds a multi-file signing panel with the service's first private-key certificate. It then
 * drives Sign through the UI with a PIN and reads the result message line by line. The outputs are
 * verified through the REST clients. One test checks that a wrong PIN stops the job. Two tests
 * check that the panel's PIN session can no longer sign once a job has ended, whether every file
 * was signed or one failed.
 */
package md.cts.moldsign.msccm.panels;

import static md.cts.moldsign.msccm.SwingTestSupport.answer;
import static md.cts.moldsign.msccm.SwingTestSupport.button;
import static md.cts.moldsign.msccm.SwingTestSupport.click;
import static md.cts.moldsign.msccm.SwingTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import md.cts.moldsign.ghesar.PdfFile;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.msccm.rest.clients.VerifyFileClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.stubs.service.LocalService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignMultipleFilesPanelTest {

    /**
     * Shared by all tests; set once in startService.
     */
    private static CertificateModel certificate;

    @BeforeAll
    static void startService() {
        LocalService.start();
        // The first certificate that has a private key; every test signs with it.
        certificate = new CertificatesClient().getListOfCertificatesPrivateOnly().getCertificateModel().get(0);
    }

    /**
     * Each path goes through setSelectedFile with -sign, in the given order; the three-file test
     * shows that the calls add up to a list. The certificate is chosen last.
     */
    private static SignMultipleFilesPanel panel(Path... files) {
        SignMultipleFilesPanel panel = new SignMultipleFilesPanel();
        for (Path file : files) {
            panel.setSelectedFile("-sign", file.toString());
        }
        panel.onCertificateSelected(certificate);
        return panel;
    }

    private static String sign(SignMultipleFilesPanel panel, String pin) throws Exception {
        // invokeAndWait puts the PIN in the field before the click. The click does not wait
        // because Sign ends in a modal message, which answer dismisses and returns.
        SwingUtilities.invokeAndWait(() -> find(panel, JPasswordField.class, field -> true).setText(pin));
        click(button(panel, "Sign"));
        return answer(JOptionPane.OK_OPTION);
    }

    /** A request that names the PIN session and carries no PIN no longer signs. */
    private static void assertPinSessionEnded(Path file, String pinSessionId) {
        // Posting with the ended session id must itself succeed; only fetching the result from
        // posted.location() is expected to throw.
        SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(List.of(file.toString()));
        input.setSignatureFile(file + ".late.xml");
        input.setSignAlgorithm("SHA-256");
        input.setCertificate(certificate);
        SignFileClient client = new SignFileClient();
        SignFileClient.PostResult posted = client.signFilePost(input, pinSessionId);
        assertThrows(ServerException.class, () -> client.signFileGet(posted.location(), false));
    }

    @Test
    void signsTextFilesAndPdfWithOnePinEntry(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "first");
        Path b = Files.writeString(dir.resolve("b.txt"), "second");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(dir.resolve("c.pdf").toFile());
        }
        // One PIN entry for three files: each file must get a line containing ': signed'. The
        // whole message is passed along to explain a failure.
        String message = sign(panel(a, b, dir.resolve("c.pdf")), "1234");
        assertEquals(3, message.lines().filter(line -> line.contains(": signed")).count(), message);

        SignaturesClient signatures = new SignaturesClient();
        VerifyFileClient verify = new VerifyFileClient();
        for (Path file : List.of(a, b)) {
            VerifySignedFileInputModel input = new VerifySignedFileInputModel();
            input.setSignatureFile(file + ".xml");
            input.setSignatureId(signatures.signatureFileResult(signatures.getSignatureInfo(
                    new GetSignatureFileInputModel(file + ".xml"))).getSignatures().get(0).getId());
            input.setSignedFiles(List.of(file.toString()));
            assertTrue(verify.verifySignedFileGet(verify.verifySignedFilePost(input)).isValid(), file.toString());
        }
        // The PDF is not signed in place but written as c_signed.pdf.
        PdfFile pdf = new PdfFile();
        pdf.open(dir.resolve("c_signed.pdf").toString());
        assertTrue(pdf.signList.get(0).isValid);
        pdf.close();
    }

    @Test
    void pinSessionEndsWithTheLastFileAndAWrongPinStopsTheJob(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "first");
        Path b = Files.writeString(dir.resolve("b.txt"), "second");
        SignMultipleFilesPanel panel = panel(a, b);
        // An empty PIN is refused with a single prompt and nothing is signed.
        assertEquals("Please enter the PIN", sign(panel, ""));
        // With a wrong PIN, the first file fails with a reason after 'not signed: '. The second
        // file reads just 'not signed', showing the job stopped, and a has no signature file.
        List<String> failed = sign(panel, "0000").lines().toList();
        assertTrue(failed.get(0).startsWith(a + ": not signed: "), failed.get(0));
        assertEquals(b + ": not signed", failed.get(1));
        assertFalse(Files.exists(Path.of(a + ".xml")));

        // The same panel then signs both files with the right PIN; its pinSessionId must be
        // unusable afterwards.
        assertEquals(2, sign(panel, "1234").lines().filter(line -> line.contains(": signed")).count());
        assertPinSessionEnded(a, panel.pinSessionId);
    }

    @Test
    void aFailedFileEndsThePinSession(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "first");
        Path b = Files.writeString(dir.resolve("b.txt"), "second");
        // missing.txt sits between two real files. Its line must give a reason, and the session
        // must still be closed after the job.
        SignMultipleFilesPanel panel = panel(a, dir.resolve("missing.txt"), b);
        List<String> result = sign(panel, "1234").lines().toList();
        assertTrue(result.get(1).startsWith(dir.resolve("missing.txt") + ": not signed: "), result.get(1));
        assertPinSessionEnded(a, panel.pinSessionId);
    }
}
