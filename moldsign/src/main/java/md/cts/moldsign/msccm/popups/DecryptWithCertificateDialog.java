/*
 * Collects a file encrypted for a certificate, the PIN and a destination, checks them and decrypts
 * the file through DecryptClient. findCertificate asks CertificatesClient for the certificate and
 * fills certificate and certificateError, which the Decrypt check then reads. That lookup runs
 * when a file is chosen with Browse and again on every Decrypt press, so a path typed by hand is
 * also checked. The worker posts the request, fetches the result from the URI it gets back, and
 * clears the fields on the event thread once it succeeds.
 */
package md.cts.moldsign.msccm.popups;

import iaik.asn1.DerInputException;

import jakarta.ws.rs.ProcessingException;

import java.io.IOException;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.DecryptClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that collects a file encrypted for a certificate, shows the certificate here that opens
 * it, takes the card's PIN and a destination path, then decrypts the file in a SwingWorker shown
 * through ProgressBarDialog.
 */
public final class DecryptWithCertificateDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(DecryptWithCertificateDialog.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Result of the last lookup; null until a lookup finds a certificate, and reset to null at the
     * start of each lookup.
     */
    private CertificateModel certificate;
    private String certificateError; // the message key saying why certificate is null

    public DecryptWithCertificateDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        jtfInputFile = new JTextField();
        jtfCertificate = new JTextField();
        // Read-only because it only displays the lookup result or the translated reason why there
        // is none.
        jtfCertificate.setEditable(false);
        jpfPin = new JPasswordField();
        jtfSaveFileTo = new JTextField();
        btnDecrypt = new JButton(rbundle.getString("decrypt.btn.decrypt"));
        btnDecrypt.addActionListener(evt -> btnDecryptActionPerformed());
        // The open-file Browse button goes through setSelectedFile, so a chosen file triggers the
        // lookup; the save Browse button only sets the destination text.
        DialogForm.layOut(this, "decryptwithcertificate", new JComponent[][]{
            {new JLabel(rbundle.getString("decrypt.label.file")), jtfInputFile, DialogForm.browseButton(this, false, this::setSelectedFile)},
            {new JLabel(rbundle.getString("choose certificate")), jtfCertificate},
            {new JLabel(rbundle.getString("pin.label")), jpfPin},
            {new JLabel(rbundle.getString("save file to")), jtfSaveFileTo, DialogForm.browseButton(this, true, jtfSaveFileTo::setText)}}, btnDecrypt);
    }

    /**
     * Asks the service which certificate here opens the input file, and shows its name or why
     * there is none.
     */
    private void findCertificate() {
        // Both fields are reset first, so a failed lookup never leaves the previous file's
        // certificate in place; the default key covers a ServerException and a null return.
        certificate = null;
        certificateError = "decrypt.err_msg.no_certificate";
        try {
            certificate = new CertificatesClient().findEncryptedFileCertificate(jtfInputFile.getText());
        } catch (DerInputException ex) {
            certificateError = "decrypt.err_msg.not_encrypted";
        } catch (IOException | ProcessingException ex) {
            certificateError = "decrypt.err_msg.unreadable";
        } catch (ServerException ex) {
            // A ServerException is only logged; certificateError keeps the default key set above.
            logger.info("No certificate here opens {}", jtfInputFile.getText());
        }
        // Shows the name that getNameFromDN derives from the certificate's subject DN, or the
        // translated message for certificateError.
        jtfCertificate.setText(certificate == null ? rbundle.getString(certificateError)
                : CustomCertificatePopupTableModel.getNameFromDN(certificate.getCertificate().getSubjectDN()));
    }

    private void btnDecryptActionPerformed() {
        // Repeats the lookup so the path in the field now is the one checked; it is skipped when
        // the field is empty, because the first check below reports that case.
        if (!jtfInputFile.getText().isEmpty()) {
            findCertificate();
        }
        // Checks run in this order: file, destination, certificate, PIN; only the first failing
        // key is shown, and null means all passed. For example, with a file chosen and no
        // destination, the save_to message appears even if no certificate was found.
        if (DialogForm.report(this, jtfInputFile.getText().isEmpty() ? "decrypt.err_msg.select_file"
                : jtfSaveFileTo.getText().isEmpty() ? "decrypt.err_msg.save_to"
                : certificate == null ? certificateError
                : jpfPin.getPassword().length == 0 ? "pin.err_msg.empty" : null)) {
            return;
        }
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                DecryptFileAsymmetricInputModel input = new DecryptFileAsymmetricInputModel();
                input.setFilePath(jtfInputFile.getText());
                input.setSaveFileTo(jtfSaveFileTo.getText());
                input.setCertificate(certificate);
                // The PIN is read from the field on the worker thread and copied into a String for
                // the request model.
                input.setPin(new String(jpfPin.getPassword()));
                logger.info("Decrypting {} with a certificate", input.getFilePath());

                firePropertyChange("currentOperation", null, rbundle.getString("decrypt.progress.decryption"));
                DecryptClient dc = new DecryptClient();
                // Two steps: the POST returns a URI for the result, and the GET on that URI
                // fetches it; null from either ends the job with status 0.
                URI uri = dc.decryptAsymetricPost(input);
                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.retreivingResults"));
                try {
                    if (uri == null || dc.decryptAsymetricSymetricGet(uri) == null) {
                        return new ProgressBarModel(rbundle.getString("decrypt.err_msg.decrypt_failed"), 0);
                    }
                } catch (ServerException ex) {
                    // Any unchecked exception from these calls ends the worker instead, and
                    // ProgressBarDialog reports it when it reads the result.
                    return DialogForm.failed(ex);
                }
                // Changes the bar from indeterminate to full before the worker finishes.
                setProgress(100);
                // The worker runs off the event thread, so the fields are cleared through
                // clearLater instead of directly.
                DialogForm.clearLater(jtfInputFile, jtfCertificate, jpfPin, jtfSaveFileTo);
                return new ProgressBarModel(rbundle.getString("decryption.ok"), 1);
            }
        };
        // The progress dialog is modal and starts the worker when it opens, so this call returns
        // only after the job ends.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Preloads the input file, shows the certificate that opens it and, while the destination is
     * blank, proposes the input without ".msce".
     */
    public void setSelectedFile(String fileName) {
        // Example: "a.pdf.msce" proposes "a.pdf" by dropping the last five characters; a
        // destination already typed is kept.
        jtfInputFile.setText(fileName);
        if (fileName != null && fileName.endsWith(".msce") && jtfSaveFileTo.getText().isBlank()) {
            jtfSaveFileTo.setText(fileName.substring(0, fileName.length() - 5));
        }
        // The lookup runs even when fileName is null or empty.
        findCertificate();
    }

    JButton btnDecrypt;
    JTextField jtfInputFile;
    JTextField jtfCertificate;
    JPasswordField jpfPin;
    JTextField jtfSaveFileTo;
}
