/*
 * Collects a password-encrypted file, its password and a destination, checks them and decrypts the
 * file through DecryptClient. The checks stop at the first missing value, reported through
 * DialogForm.report. The worker sends the symmetric decrypt POST, fetches the result from the
 * returned URI with the GET that the certificate dialog also uses, and clears the fields on the
 * event thread when it succeeds. Its result is shown by ProgressBarDialog: status 1 for success, 0
 * for failure.
 */
package md.cts.moldsign.msccm.popups;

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
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.rest.clients.DecryptClient;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that collects a file encrypted with a password, the password and a destination path,
 * then decrypts the file in a SwingWorker shown through ProgressBarDialog.
 */
public final class DecryptWithPasswordDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(DecryptWithPasswordDialog.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public DecryptWithPasswordDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        jtfInputFile = new JTextField();
        jpfPassword = new JPasswordField();
        jtfSaveFileTo = new JTextField();
        btnDecrypt = new JButton(rbundle.getString("decrypt.btn.decrypt"));
        btnDecrypt.addActionListener(evt -> btnDecryptActionPerformed());
        // The open-file Browse button goes through setSelectedFile so that the destination can be
        // proposed; the save Browse button only sets the destination text.
        DialogForm.layOut(this, "decryptwithpassword", new JComponent[][]{
            {new JLabel(rbundle.getString("decrypt.label.file")), jtfInputFile, DialogForm.browseButton(this, false, this::setSelectedFile)},
            {new JLabel(rbundle.getString("password.label")), jpfPassword},
            {new JLabel(rbundle.getString("save file to")), jtfSaveFileTo, DialogForm.browseButton(this, true, jtfSaveFileTo::setText)}}, btnDecrypt);
    }

    private void btnDecryptActionPerformed() {
        // Checks run in this order: file, destination, password; only the first failing key is
        // shown, and null means all passed.
        if (DialogForm.report(this, jtfInputFile.getText().isEmpty() ? "decrypt.err_msg.select_file"
                : jtfSaveFileTo.getText().isEmpty() ? "decrypt.err_msg.save_to"
                : jpfPassword.getPassword().length == 0 ? "password.err_msg.empty" : null)) {
            return;
        }
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                EncryptDecryptFileSymmetricInputModel input = new EncryptDecryptFileSymmetricInputModel();
                input.setFilePath(jtfInputFile.getText());
                // The password is read from the field on the worker thread and copied into a
                // String for the request model.
                input.setPassword(new String(jpfPassword.getPassword()));
                input.setSaveFileTo(jtfSaveFileTo.getText());
                logger.info("Decrypting {} with a password", input.getFilePath());

                firePropertyChange("currentOperation", null, rbundle.getString("decrypt.progress.decryption"));
                DecryptClient dc = new DecryptClient();
                // The POST returns the URI from which the GET below fetches the result; null from
                // either step gives the decrypt_failed message with status 0.
                URI uri = dc.decryptSymetricPost(input);
                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.retreivingResults"));
                try {
                    if (uri == null || dc.decryptAsymetricSymetricGet(uri) == null) {
                        return new ProgressBarModel(rbundle.getString("decrypt.err_msg.decrypt_failed"), 0);
                    }
                } catch (ServerException ex) {
                    // A ServerException from the GET becomes a status-0 result carrying the
                    // service's message.
                    return DialogForm.failed(ex);
                }
                // Changes the bar from indeterminate to full before the worker finishes.
                setProgress(100);
                // The worker runs off the event thread, so clearing is posted to the event thread;
                // the password field is cleared along with the paths.
                DialogForm.clearLater(jtfInputFile, jpfPassword, jtfSaveFileTo);
                return new ProgressBarModel(rbundle.getString("decryption.ok"), 1);
            }
        };
        // Modal, and the worker starts when it opens, so this call returns only after the job
        // ends.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Preloads the input file and, while the destination is blank, proposes it without ".msce".
     */
    public void setSelectedFile(String fileName) {
        // Example: "report.docx.msce" proposes "report.docx"; a destination already typed is kept,
        // and a null name sets an empty input field.
        jtfInputFile.setText(fileName);
        if (fileName != null && fileName.endsWith(".msce") && jtfSaveFileTo.getText().isBlank()) {
            jtfSaveFileTo.setText(fileName.substring(0, fileName.length() - 5));
        }
    }

    JButton btnDecrypt;
    JTextField jtfInputFile;
    JPasswordField jpfPassword;
    JTextField jtfSaveFileTo;
}
