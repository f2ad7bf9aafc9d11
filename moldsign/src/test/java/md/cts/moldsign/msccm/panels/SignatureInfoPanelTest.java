/*
 * Builds a signature file holding a signature and a counter-signature through SignFileClient. It
 * then drives SignatureInfoPanel's tree to view, verify, break and delete them. Deletions are
 * cross-checked through SignaturesClient. Finally a PDF is signed and loaded, and the panel's text
 * report for it is checked.
 */
package md.cts.moldsign.msccm.panels;

import static md.cts.moldsign.msccm.SwingTestSupport.answer;
import static md.cts.moldsign.msccm.SwingTestSupport.await;
import static md.cts.moldsign.msccm.SwingTestSupport.button;
import static md.cts.moldsign.msccm.SwingTestSupport.click;
import static md.cts.moldsign.msccm.SwingTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.stubs.service.LocalService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureInfoPanelTest {

    private static String sign(CertificateModel certificate, Path file, String reference) throws Exception {
        SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(List.of(file.toString()));
        input.setSignatureFile(file + ".xml");
        input.setSignatureReference(reference);
        input.setSignAlgorithm("SHA-256");
        input.setCertificate(certificate);
        input.setPin("1234");
        SignFileClient client = new SignFileClient();
        // Two steps: signFilePost with no PIN session, then signFileGet on the returned location
        // for the result.
        return client.signFileGet(client.signFilePost(input, null).location(), false).getSignatures().get(0).getId();
    }

    /**
     * Selects a tree row, clicks the button, answers each confirmation in order and returns the
     * text of the final message.
     */
    private static String press(SignatureInfoPanel panel, JTree tree, int row, String text, int... answers) throws Exception {
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row));
        click(button(panel, text));
        for (int value : answers) {
            answer(value);
        }
        return answer(JOptionPane.OK_OPTION);
    }

    @Test
    void showsVerifiesAndDeletesSignaturesAndReadsASignedPdf(@TempDir Path dir) throws Exception {
        LocalService.start();
        CertificateModel certificate = new CertificatesClient().getListOfCertificatesPrivateOnly().getCertificateModel().get(0);
        Path file = Files.writeString(dir.resolve("a.txt"), "text");
        // The inner call makes the signature; its id becomes the reference of the outer call.
        sign(certificate, file, sign(certificate, file, null));

        SignatureInfoPanel panel = new SignatureInfoPanel(null);
        JTree tree = find(panel, JTree.class, t -> true);
        // setSelectedFile is posted to the event thread and the tree fills later, so the test
        // waits for three rows: row 0, the signature at row 1 and the counter-signature at row 2.
        SwingUtilities.invokeLater(() -> panel.setSelectedFile("-verify", file + ".xml"));
        await(() -> tree.getRowCount() == 3);
        // Selecting row 2 must fill the details table.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(2));
        assertTrue(find(panel, JTable.class, t -> true).getRowCount() > 0);
        assertEquals("The signature is valid", press(panel, tree, 1, "Verify"));
        // Changing the signed content makes the same signature verify as not valid.
        Files.writeString(file, "changed");
        assertEquals("The signature is not valid", press(panel, tree, 1, "Verify"));

        // Delete asks first; YES is answered before the result message appears.
        assertEquals("The signature was deleted", press(panel, tree, 2, "Delete", JOptionPane.YES_OPTION));
        await(() -> tree.getRowCount() == 2);
        SignaturesClient signatures = new SignaturesClient();
        // The service is asked directly: one signature is left with no counter-signatures, which
        // shows that row 2 held the counter-signature.
        List<XAdESSignatureModel> left = signatures.signatureFileResult(signatures.getSignatureInfo(
                new GetSignatureFileInputModel(file + ".xml"))).getSignatures();
        assertTrue(left.size() == 1 && left.get(0).getCounterSignatures().isEmpty());
        // Deleting the remaining signature leaves only row 0.
        assertEquals("The signature was deleted", press(panel, tree, 1, "Delete", JOptionPane.YES_OPTION));
        await(() -> tree.getRowCount() == 1);

        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(dir.resolve("c.pdf").toFile());
        }
        SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(dir.resolve("c.pdf").toString());
        input.setSignedFile(dir.resolve("signed.pdf").toString());
        input.setAlgorithm("SHA-256");
        input.setCertificate(certificate);
        input.setPin("1234");
        SignFileClient client = new SignFileClient();
        // The PDF is signed with the same certificate through the two-step PDF call.
        client.signPdfGet(client.signPdfPost(input, null).location(), false);
        JTextArea area = find(panel, JTextArea.class, t -> true);
        // For a PDF the panel fills the text area instead of the tree, so the test waits for text
        // to appear.
        SwingUtilities.invokeLater(() -> panel.setSelectedFile("-verify", input.getSignedFile()));
        await(() -> !area.getText().isEmpty());
        String text = area.getText();
        assertTrue(text.contains("Demo Signer (Demo Org)") && text.contains("; valid: yes;"), text);
        // A PDF with nothing after its signature must end its report with this line.
        assertTrue(text.endsWith("Only validation data was added after the last signature"), text);
    }
}
