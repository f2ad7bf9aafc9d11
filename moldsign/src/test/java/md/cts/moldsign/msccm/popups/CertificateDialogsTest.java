/*
 * Drives certificate encryption from EncryptionDecryptionPanel, choosing the certificate in
 * CertificateTableSelectorDialog. The result is decrypted through DecryptClient to prove the round
 * trip. A second test checks that the selector needs a selected row and passes the chosen
 * certificate to its observers.
 */
package md.cts.moldsign.msccm.popups;

import static md.cts.moldsign.msccm.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.DecryptClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.stubs.service.LocalService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateDialogsTest {

    /**
     * Display name the service's first certificate is expected to show.
     */
    private static final String SIGNER = "Demo Signer (Demo Org)";

    @Test
    void encryptsForTheChosenCertificateAsThePanelOpensTheDialog(@TempDir Path dir) throws Exception {
        LocalService.start();
        Path file = Files.writeString(dir.resolve("doc.txt"), "secret text");
        EncryptionDecryptionPanel panel = new EncryptionDecryptionPanel();
        // -encr_cert opens the encryption dialog, which may block, so the call is posted to the
        // event thread and the dialog is found by polling the windows.
        SwingUtilities.invokeLater(() -> panel.setSelectedFile("-encr_cert", file.toString()));
        EncryptWithCertificateDialog dialog = window(EncryptWithCertificateDialog.class);
        // The output field defaults to the input path plus .msce.
        assertNotNull(find(dialog, JTextField.class, t -> t.getText().equals(file + ".msce")));
        click(button(dialog, "Encrypt"));
        // Encrypting before a certificate is chosen only shows a prompt.
        assertEquals("Please choose a certificate", answer(JOptionPane.OK_OPTION));

        click(button(dialog, "Choose"));
        // Choose opens the selector; its table and button are found by component name.
        JTable table = named(window(CertificateTableSelectorDialog.class), "certificates");
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        click(named(table.getRootPane(), "choose"));
        // The test waits until the choice reaches the dialog and its field shows the certificate's
        // name.
        await(() -> find(dialog, JTextField.class, t -> t.getText().equals(SIGNER)) != null);
        click(button(dialog, "Encrypt"));
        assertEquals("The file was encrypted", answer(JOptionPane.OK_OPTION));
        dialog.dispose();

        // Decrypts directly with the private-key certificate and PIN, so the matching text shows
        // the file was encrypted for that certificate.
        DecryptFileAsymmetricInputModel input = new DecryptFileAsymmetricInputModel();
        input.setFilePath(file + ".msce");
        input.setSaveFileTo(dir.resolve("out.txt").toString());
        input.setCertificate(new CertificatesClient().getListOfCertificatesPrivateOnly().getCertificateModel().get(0));
        input.setPin("1234");
        DecryptClient client = new DecryptClient();
        client.decryptAsymetricSymetricGet(client.decryptAsymetricPost(input));
        assertEquals("secret text", Files.readString(dir.resolve("out.txt")));
    }

    @Test
    void choosingNeedsARowAndTellsTheObservers() throws Exception {
        LocalService.start();
        List<CertificateModel> chosen = new ArrayList<>();
        CertificateTableSelectorDialog selector = new CertificateTableSelectorDialog(null, true, false);
        // Each chosen certificate is handed to the observer and collected here.
        selector.registerObserver(chosen::add);
        SwingUtilities.invokeLater(() -> selector.setVisible(true));
        await(selector::isShowing);
        click(named(selector, "choose"));
        // With no row selected, choose shows a prompt and the dialog stays open.
        assertEquals("Please select a certificate in the table", answer(JOptionPane.OK_OPTION));
        JTable table = named(selector, "certificates");
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        click(named(selector, "choose"));
        // With a row selected, choose closes the dialog and the observer has received the
        // certificate.
        await(() -> !selector.isShowing());
        assertEquals(SIGNER, CustomCertificatePopupTableModel.getNameFromDN(chosen.get(0).getCertificate().getSubjectDN()));
    }
}
