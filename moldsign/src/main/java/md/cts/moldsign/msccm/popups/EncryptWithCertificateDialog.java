/*
 * Collects an input file, a certificate and a destination path, then encrypts the file through a
 * REST client on a background worker shown by a progress dialog. Choosing a file fills the
 * destination with a ".msce" name when that field is blank. Choosing a certificate opens a
 * selector dialog that reports back through onCertificateSelected, which stores the model and
 * shows its subject name. Encrypting checks the three text fields, posts the request, fetches the
 * result from the returned URI, and on success clears the fields. selectedCertificate is shared
 * between the selector callback and the encryption worker.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.rest.clients.EncryptClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.ghesar.Resource;

/**
 * Implements the certificate observer so that the selector dialog opened from here can hand the
 * chosen certificate back to this dialog.
 */
public class EncryptWithCertificateDialog extends JDialog implements SelectCertificateObserver {

    /**
     * Used by the event handlers and the background workers; initComponents loads its own copy of
     * the same "translations" bundle for the static labels.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Holds this dialog for the anonymous SwingWorker, where "this" means the worker. It is set at
     * the end of the constructor, and the handlers that read it only run on user action after
     * that.
     */
    final EncryptWithCertificateDialog self;
    /**
     * Stays null until onCertificateSelected runs, and the encryption worker passes whatever it
     * holds into the request. The encrypt handler checks the certificate text field, which
     * onCertificateSelected sets together with this field.
     */
    private CertificateModel selectedCertificate;

    public EncryptWithCertificateDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Pressing Enter in the dialog triggers Encrypt. This must follow initComponents, because
        // btnEncrypt is created there and is still null before it.
        this.getRootPane().setDefaultButton(btnEncrypt);
        self = this;
    }

    /**
     * Builds the widgets, wires each button to its handler, lays them out with GroupLayout and
     * packs the dialog. Only the encrypt button and the three text fields are kept as fields;
     * every other control is a local that stays alive through the component tree.
     */
    private void initComponents() {

        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JLabel jLabel2 = new JLabel();
        jtfInputFile = new JTextField();
        JButton btnBrowse = new JButton();
        JLabel jLabel3 = new JLabel();
        jtfSaveFileTo = new JTextField();
        JButton btnBrowseSave = new JButton();
        JButton btnCancel = new JButton();
        btnEncrypt = new JButton();
        JSeparator jSeparator1 = new JSeparator();
        jtfCertificate = new JTextField();
        JButton btnSelectCertificate = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("encrypt document with certificate"));
        setIconImage(Resource.getImage("/applogo.png"));

        // Titled border over the panel, with the same translated title as the window and a black
        // title color.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, bundle.getString("encrypt document with certificate"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new java.awt.Color(0, 0, 0)));

        jLabel1.setText(bundle.getString("select file to encrypt"));

        jLabel2.setText(bundle.getString("choose certificate"));

        btnBrowse.setText(bundle.getString("btn.browse"));
        btnBrowse.addActionListener((ActionEvent evt) -> btnBrowseActionPerformed(evt));

        jLabel3.setText(bundle.getString("save file to"));

        btnBrowseSave.setText(bundle.getString("btn.browse"));
        btnBrowseSave.addActionListener((ActionEvent evt) -> btnBrowseSaveActionPerformed(evt));

        btnCancel.setText(bundle.getString("btn.cancel"));
        btnCancel.addActionListener((ActionEvent evt) -> btnCancelActionPerformed(evt));

        btnEncrypt.setText(bundle.getString("btn.encrypt"));
        btnEncrypt.addActionListener((ActionEvent evt) -> btnEncryptActionPerformed(evt));

        // Read-only, so the user cannot type a certificate name. Only onCertificateSelected and
        // cleanInputFields write this field, and the encrypt handler treats empty text as no
        // certificate chosen.
        jtfCertificate.setEditable(false);

        btnSelectCertificate.setText(bundle.getString("btn.choose"));
        btnSelectCertificate.addActionListener((ActionEvent evt) -> btnSelectCertificateActionPerformed(evt));

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontal layout has three columns: labels, text fields and 70-pixel buttons. The
        // certificate field has a preferred width of 370 and can stretch without limit. Below the
        // separator, a 0-to-max gap pushes Encrypt and Cancel to the right edge.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jSeparator1)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel1)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel3))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addComponent(jtfCertificate, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                                                        .addComponent(jtfSaveFileTo)
                                                        .addComponent(jtfInputFile, javax.swing.GroupLayout.Alignment.LEADING))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 8, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(btnBrowse, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(btnSelectCertificate, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(btnBrowseSave, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)))

                                                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                        .addGap(0, 0, Short.MAX_VALUE)
                                                        .addComponent(btnEncrypt)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(btnCancel)))
                                .addContainerGap())
        );
        // Vertically, each label, field and button row is baseline-aligned with 18-pixel gaps,
        // then come the separator and the button row. The stretchable top container gap takes up
        // any extra height above the rows.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(jtfInputFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnBrowse))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(jtfCertificate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnSelectCertificate))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(jtfSaveFileTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnBrowseSave))
                                .addGap(18, 18, 18)
                                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancel)
                                        .addComponent(btnEncrypt))
                        )
        );

        // The outer layout lets the panel stretch horizontally but holds it at its preferred
        // height. Any extra window height goes into the gap below it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes computed above; this must come after both
        // layouts are set.
        pack();
    }

    /**
     * After the user approves, the chosen path replaces the input field and is passed to
     * autoFillDestinationFile. That method fills the destination only when the destination is
     * blank, so an existing destination path survives a new input choice.
     */
    private void btnBrowseActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        int result = jfc.showOpenDialog(this);
        // Cancel or error leaves both fields unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            jtfInputFile.setText(jfc.getSelectedFile().toString());
            autoFillDestinationFile(jtfInputFile.getText());
        }

    }

    /**
     * Unlike the auto-fill, an approved save choice always overwrites the destination field.
     */
    private void btnBrowseSaveActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        int result = jfc.showSaveDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            String fileName = jfc.getSelectedFile().toString();
            jtfSaveFileTo.setText(fileName);
        }
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Runs the certificate selector inside a worker so the progress dialog can show a "reading
     * certificates" message while it opens. doInBackground builds a modal selector, registers this
     * dialog as its observer and blocks on setVisible until the selector closes. The chosen
     * certificate arrives through onCertificateSelected, not through the worker's result.
     */
    private void btnSelectCertificateActionPerformed(ActionEvent evt) {

        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {

                firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.reading_certificates"));
                CertificateTableSelectorDialog csd = new CertificateTableSelectorDialog(null, true, true);
                csd.registerObserver(self);
                csd.setLocationRelativeTo(self);
                csd.setVisible(true);
                // No result model is returned; the selection has already been delivered through
                // the observer callback.
                return null;
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * The checks run in order: input file, destination, certificate. The first empty field shows
     * an error whose message and title are the same translated text, moves focus to that field and
     * stops. Only exact empty text fails, so a field holding spaces passes. When all three checks
     * pass, the encryption worker is started.
     */
    private void btnEncryptActionPerformed(ActionEvent evt) {

        if ("".equals(jtfInputFile.getText())) {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_select_file_to_encrypt"), rbundle.getString("sign.err_msg.please_select_file_to_encrypt"), JOptionPane.ERROR_MESSAGE);
            jtfInputFile.requestFocus();
            return;
        }

        if ("".equals(jtfSaveFileTo.getText())) {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.save_encrypted_file_to"), rbundle.getString("sign.err_msg.save_encrypted_file_to"), JOptionPane.ERROR_MESSAGE);
            jtfSaveFileTo.requestFocus();
            return;
        }

        if ("".equals(jtfCertificate.getText())) {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.certificateFieldEmpty"), rbundle.getString("sign.err_msg.certificateFieldEmpty"), JOptionPane.ERROR_MESSAGE);
            jtfCertificate.requestFocus();
            return;
        }

        // Each stage sends a "currentOperation" property change that the progress dialog can
        // display. A null URI from the post, a ServerException from the fetch, or a null response
        // each return a failure model with 0. The ServerException case appends the exception
        // message to the sign-failed text. Only a non-null response sets progress to 100,
        // schedules the field clearing and returns the success model with 1.
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {

                URI uri;
                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.settingParams"));

                EncryptFileAsymmetricInputModel encAsym = new EncryptFileAsymmetricInputModel();
                // The text fields are read here on the worker thread at the moment it runs, after
                // validation has passed on the event thread.
                encAsym.setFilePath(jtfInputFile.getText());
                encAsym.setSaveFileTo(jtfSaveFileTo.getText());
                encAsym.setCertificate(selectedCertificate);

                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.encryptionOfTheFile"));
                EncryptClient ec = new EncryptClient();
                // The post returns the URI where the result can be fetched; a null URI is treated
                // as failure, and the GET is skipped.
                uri = ec.encryptAsymetricPost(encAsym);

                firePropertyChange("currentOperation", null, rbundle.getString("encryptSym.retreivingResults"));
                EncryptDecryptFileResponseModel getResponse;

                if (uri != null) {
                    firePropertyChange("currentOperation", null, rbundle.getString("encrypt.progress.encryption_ok"));

                    try {
                        // Fetches the encryption result from the URI the post returned; a
                        // ServerException is turned into a failure model, not rethrown.
                        getResponse = ec.encryptAsymetricSymetricGet(uri);
                    } catch (ServerException ex) {
                        return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), 0);
                    }

                    if (getResponse != null) {
                        this.setProgress(100);
                        // This clears the three text fields, on the event thread, but keeps
                        // selectedCertificate. The next run still needs a new selection because
                        // the certificate text is now empty.
                        SwingUtilities.invokeLater(() -> cleanInputFields());
                        return new ProgressBarModel(rbundle.getString("encryption.ok"), 1);
                    } else
                        return new ProgressBarModel(rbundle.getString("encrypt.err_msg.encrypt_failed"), 0);
                } else
                    return new ProgressBarModel(rbundle.getString("encrypt.err_msg.encrypt_failed"), 0);
            }
        };
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Empties the destination, input and certificate fields but leaves selectedCertificate as it
     * was. It is public, so other code can reset the form too.
     */
    public void cleanInputFields() {
        jtfSaveFileTo.setText("");
        jtfInputFile.setText("");
        jtfCertificate.setText("");
    }

    /**
     * Created in initComponents and made the root pane's default button by the constructor.
     */
    private JButton btnEncrypt;
    /**
     * Shows the subject name of the chosen certificate; the encrypt handler uses its emptiness to
     * decide whether a certificate was chosen.
     */
    private JTextField jtfCertificate;
    /**
     * Input path, set by the browse handler or setSelectedFile and read by the worker.
     */
    private JTextField jtfInputFile;
    /**
     * Destination path, filled by the save chooser or by autoFillDestinationFile and read by the
     * worker.
     */
    private JTextField jtfSaveFileTo;

    /**
     * Called by the certificate selector once the user picks a certificate. It stores the model
     * for the next encryption run and displays the name taken from the certificate's subject DN,
     * through CustomCertificatePopupTableModel.getNameFromDN.
     */
    @Override
    public void onCertificateSelected(CertificateModel cm) {
        selectedCertificate = cm;
        jtfCertificate.setText(CustomCertificatePopupTableModel.getNameFromDN(selectedCertificate.getCertificate().getSubjectDN()));
    }

    /**
     * Suggests a destination by appending ".msce" to the full input path. For example,
     * "C:\docs\report.pdf" becomes "C:\docs\report.pdf.msce". Null or blank input does nothing,
     * and a destination that is non-blank after trimming is kept, while one holding only spaces is
     * overwritten.
     */
    private void autoFillDestinationFile(String originalFileName) {

        if (originalFileName == null || (originalFileName.trim().isEmpty()))
            return;

        String destinationFileName = originalFileName.concat(".msce");

        if (jtfSaveFileTo.getText().trim().isEmpty()) {
            jtfSaveFileTo.setText(destinationFileName);
        }
    }

    /**
     * Lets other code preload the input path; it then applies the same destination auto-fill that
     * the browse button uses.
     */
    public void setSelectedFile(String fileName) {
        jtfInputFile.setText(fileName);
        autoFillDestinationFile(jtfInputFile.getText());
    }
}
