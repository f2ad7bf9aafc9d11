/*
 * Collects an input file, a password typed twice and a destination, checks them and encrypts the
 * file through EncryptClient. The password is read once on the event thread and captured by the
 * worker. The worker posts the symmetric encrypt request, fetches the result from the returned
 * URI, and clears all four fields on the event thread when it succeeds. ProgressBarDialog shows
 * its result: status 1 for success, 0 for failure.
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
import md.cts.moldsign.msccm.rest.clients.EncryptClient;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that collects an input file, a password typed twice and a destination path, then
 * encrypts the file with the password in a SwingWorker shown through ProgressBarDialog.
 */
public final class EncryptWithPasswordDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(EncryptWithPasswordDialog.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public EncryptWithPasswordDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        jtfInputFile = new JTextField();
        jpfPassword = new JPasswordField();
        jpfPasswordRepeat = new JPasswordField();
        jtfSaveFileTo = new JTextField();
        btnEncrypt = new JButton(rbundle.getString("btn.encrypt"));
        btnEncrypt.addActionListener(evt -> btnEncryptActionPerformed());
        DialogForm.layOut(this, "encryptwithpassword", new JComponent[][]{
            {new JLabel(rbundle.getString("select file to encrypt")), jtfInputFile, DialogForm.browseButton(this, false, this::setSelectedFile)},
            {new JLabel(rbundle.getString("password.label")), jpfPassword},
            {new JLabel(rbundle.getString("password.label.repeat")), jpfPasswordRepeat},
            {new JLabel(rbundle.getString("save file to")), jtfSaveFileTo, DialogForm.browseButton(this, true, jtfSaveFileTo::setText)}}, btnEncrypt);
    }

    private void btnEncryptActionPerformed() {
        // Read once here on the event thread; the worker uses this copy rather than reading the
        // field again.
        String password = new String(jpfPassword.getPassword());
        // Checks run in this order: file, destination, empty password, mismatch; only the first
        // failing key is shown, and null means all passed. For example, with both passwords empty,
        // the empty message appears rather than the mismatch one.
        if (DialogForm.report(this, jtfInputFile.getText().isEmpty() ? "sign.err_msg.please_select_file_to_encrypt"
                : jtfSaveFileTo.getText().isEmpty() ? "sign.err_msg.save_encrypted_file_to"
                : password.isEmpty() ? "password.err_msg.empty"
                : !password.equals(new String(jpfPasswordRepeat.getPassword())) ? "password.err_msg.differ" : null)) {
            return;
        }
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                EncryptDecryptFileSymmetricInputModel input = new EncryptDecryptFileSymmetricInputModel();
                input.setFilePath(jtfInputFile.getText());
                input.setPassword(password);
                input.setSaveFileTo(jtfSaveFileTo.getText());
                logger.info("Encrypting {} with a password", input.getFilePath());

                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.encryptionOfTheFile"));
                EncryptClient ec = new EncryptClient();
                // The POST returns the URI from which the GET below fetches the result; null from
                // either step gives the encrypt_failed message with status 0.
                URI uri = ec.encryptSymetricPost(input);
                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.retreivingResults"));
                try {
                    if (uri == null || ec.encryptAsymetricSymetricGet(uri) == null) {
                        return new ProgressBarModel(rbundle.getString("encrypt.err_msg.encrypt_failed"), 0);
                    }
                } catch (ServerException ex) {
                    // A ServerException from the GET becomes a status-0 result carrying the
                    // service's message.
                    return DialogForm.failed(ex);
                }
                // Changes the bar from indeterminate to full before the worker finishes.
                setProgress(100);
                // Clearing is posted to the event thread because the worker runs off it; both
                // password fields are cleared.
                DialogForm.clearLater(jtfInputFile, jpfPassword, jpfPasswordRepeat, jtfSaveFileTo);
                return new ProgressBarModel(rbundle.getString("encryption.ok"), 1);
            }
        };
        // Modal, and the worker starts when it opens, so this call returns only after the job
        // ends.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Preloads the input file and, while the destination is blank, proposes FILE.msce.
     */
    public void setSelectedFile(String fileName) {
        jtfInputFile.setText(fileName);
        // Example: "a.pdf" proposes "a.pdf.msce", which the decrypt dialogs turn back into
        // "a.pdf"; a blank name or a destination already typed leaves the destination unchanged.
        if (fileName != null && !fileName.isBlank() && jtfSaveFileTo.getText().isBlank()) {
            jtfSaveFileTo.setText(fileName + ".msce");
        }
    }

    JButton btnEncrypt;
    JTextField jtfInputFile;
    JPasswordField jpfPassword;
    JPasswordField jpfPasswordRepeat;
    JTextField jtfSaveFileTo;
}
