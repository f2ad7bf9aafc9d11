/*
 * Checks decryption through the encryption tab in two ways: a password round trip done entirely in
 * the UI, and decryption with a certificate of a file encrypted through EncryptClient. Each dialog
 * is checked for its prompts, in the order they appear. A wrong password or PIN must fail, and the
 * right one must restore the original text under the plain file name.
 */
package md.cts.moldsign.msccm.popups;

import static md.cts.moldsign.msccm.SwingTestSupport.answer;
import static md.cts.moldsign.msccm.SwingTestSupport.button;
import static md.cts.moldsign.msccm.SwingTestSupport.click;
import static md.cts.moldsign.msccm.SwingTestSupport.named;
import static md.cts.moldsign.msccm.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.EncryptClient;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.stubs.service.LocalService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordAndCertificateDecryptionTest {

    private static final int OK = JOptionPane.OK_OPTION;

    @BeforeAll
    static void startService() {
        LocalService.start();
    }

    @Test
    void passwordRoundTripFromTheTab(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("doc.txt"), "secret text");
        EncryptionDecryptionPanel panel = new EncryptionDecryptionPanel();
        // As the tab starts, Encrypt opens the password dialog.
        click(button(panel, "Encrypt"));
        EncryptWithPasswordDialog encrypt = window(EncryptWithPasswordDialog.class);
        // The first check is that a file is selected; next, the two password fields must match.
        click(encrypt.btnEncrypt);
        assertEquals("Please select the file to encrypt", answer(OK));
        encrypt.setSelectedFile(file.toString());
        encrypt.jpfPassword.setText("pass");
        encrypt.jpfPasswordRepeat.setText("other");
        click(encrypt.btnEncrypt);
        assertEquals("The passwords do not match", answer(OK));
        encrypt.jpfPasswordRepeat.setText("pass");
        click(encrypt.btnEncrypt);
        assertEquals("The file was encrypted", answer(OK));
        // The dialog is disposed on the event thread. The plain file is then deleted, so
        // decryption must recreate it.
        SwingUtilities.invokeAndWait(encrypt::dispose);
        Files.delete(file);

        // decPass is clicked and waited for, so the decryption mode is set before Decrypt is
        // pressed.
        SwingUtilities.invokeAndWait(((AbstractButton) named(panel, "decPass"))::doClick);
        click(button(panel, "Decrypt"));
        DecryptWithPasswordDialog decrypt = window(DecryptWithPasswordDialog.class);
        click(decrypt.btnDecrypt);
        assertEquals("Please select the file to decrypt", answer(OK));
        decrypt.setSelectedFile(file + ".msce");
        decrypt.jpfPassword.setText("wrong");
        click(decrypt.btnDecrypt);
        // A wrong password gives a message that starts with this prefix.
        assertTrue(answer(OK).startsWith("The operation failed"));
        decrypt.jpfPassword.setText("pass");
        click(decrypt.btnDecrypt);
        assertEquals("The file was decrypted", answer(OK));
        // Decryption writes back to the name without .msce.
        assertEquals("secret text", Files.readString(file));
        SwingUtilities.invokeAndWait(decrypt::dispose);
    }

    @Test
    void certificateDecryptionNeedsTheRightPin(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("doc.txt"), "secret text");
        EncryptFileAsymmetricInputModel input = new EncryptFileAsymmetricInputModel();
        input.setFilePath(file.toString());
        input.setSaveFileTo(file + ".msce");
        input.setCertificate(new CertificatesClient().getListOfCertificatesPrivateOnly().getCertificateModel().get(0));
        EncryptClient client = new EncryptClient();
        // Encryption for a certificate needs no PIN; only decryption asks for one.
        client.encryptAsymetricSymetricGet(client.encryptAsymetricPost(input));
        // The plain file is overwritten so the test can see decryption replace it.
        Files.writeString(file, "plain");

        EncryptionDecryptionPanel panel = new EncryptionDecryptionPanel();
        // Opening the dialog with a file that is not encrypted reports that in the certificate
        // field.
        SwingUtilities.invokeLater(() -> panel.setSelectedFile("-decr_cert", file.toString()));
        DecryptWithCertificateDialog dialog = window(DecryptWithCertificateDialog.class);
        assertEquals("The file is not encrypted", dialog.jtfCertificate.getText());
        click(dialog.btnDecrypt);
        // Decrypting from that state is refused with this prompt.
        assertEquals("Please choose where to save the decrypted file", answer(OK));
        // After the .msce file is chosen, the field must show the expected certificate name.
        SwingUtilities.invokeAndWait(() -> dialog.setSelectedFile(file + ".msce"));
        assertEquals("Demo Signer (Demo Org)", dialog.jtfCertificate.getText());
        dialog.jpfPin.setText("0000");
        click(dialog.btnDecrypt);
        // A wrong PIN's message ends with this text.
        assertTrue(answer(OK).endsWith("The PIN is wrong"));
        dialog.jpfPin.setText("1234");
        click(dialog.btnDecrypt);
        assertEquals("The file was decrypted", answer(OK));
        // The decrypted text replaces the 'plain' content under the original name.
        assertEquals("secret text", Files.readString(file));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }
}
