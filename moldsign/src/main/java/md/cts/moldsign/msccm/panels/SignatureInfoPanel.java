/*
 * Opens a file chosen with Browse or given by "-verify" and shows its signatures. PDFs are read
 * locally with PdfFile and summarised in a text area; any other file is sent to the service
 * through SignaturesClient, and the XAdES signatures it returns fill a JTree, where selecting a
 * signature lists its certificates in a table. Verify and Delete act on the selected signature of
 * the signature file that was opened last, each in a SwingWorker shown by a ProgressBarDialog.
 * Every open resets the tree, the table, the PDF text and signatureFile before reading, so a
 * failed open leaves nothing from the previous file.
 */
package md.cts.moldsign.msccm.panels;

import jakarta.ws.rs.ProcessingException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import md.cts.moldsign.ghesar.PdfFile;
import md.cts.moldsign.ghesar.SigInfo;
import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CertificateTableModel;
import md.cts.moldsign.msccm.models.CustomSignatureModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.msccm.rest.clients.VerifyFileClient;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Verify tab: shows the signatures of a XAdES signature file (verify, delete) or of a PDF.
 */
public final class SignatureInfoPanel extends JPanel implements TabPanel {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInfoPanel.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private final MainScreen mainScreen;
    /**
     * One table model for the panel's lifetime; its certificates are replaced on each tree
     * selection and each reload.
     */
    private final CertificateTableModel detailsModel = new CertificateTableModel(new ArrayList<>());
    /**
     * The model currently shown in the tree; showSignatures replaces it, and deletion removes
     * entries from it before a rebuild.
     */
    private CustomSignatureModel signatureModel;
    /**
     * Set only after a XAdES file was read with at least one signature; Verify and Delete send it
     * to the service.
     */
    private String signatureFile;

    /**
     * @param mainScreen the window its messages belong to
     */
    public SignatureInfoPanel(MainScreen mainScreen) {
        this.mainScreen = mainScreen;
        initComponents();
        // Starts with an empty tree so the table and buttons have a model to work on before any
        // file is opened.
        showSignatures(new ArrayList<>());
    }

    private void initComponents() {
        JPanel jPanel1 = new JPanel();
        JLabel lblFile = new JLabel(rbundle.getString("verify.label.file"));
        JButton btnOpen = new JButton(rbundle.getString("btn.browse"));
        JButton btnVerify = new JButton(rbundle.getString("verify.btn.verify"));
        JButton btnDelete = new JButton(rbundle.getString("verify.btn.delete"));
        JScrollPane scrollTree = new JScrollPane();
        JScrollPane scrollTable = new JScrollPane();
        JScrollPane scrollPdf = new JScrollPane();
        jtfFile = new JTextField();
        treeSignatures = new JTree();
        tblDetails = new JTable(detailsModel);
        // Five rows by forty columns of read-only text for the PDF summary.
        jtaPdf = new JTextArea(5, 40);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(rbundle.getString("verify.title.border")));
        jtfFile.setEditable(false);
        jtaPdf.setEditable(false);
        scrollTree.setViewportView(treeSignatures);
        scrollTable.setViewportView(tblDetails);
        scrollPdf.setViewportView(jtaPdf);
        btnOpen.addActionListener(evt -> btnOpenActionPerformed());
        btnVerify.addActionListener(evt -> btnVerifyActionPerformed());
        btnDelete.addActionListener(evt -> btnDeleteActionPerformed());
        // Selecting a node that is not a signature, or clearing the selection, empties the
        // certificate table.
        treeSignatures.addTreeSelectionListener(evt -> {
            XAdESSignatureModel selected = selectedSignature();
            detailsModel.setCerts(selected == null ? List.of() : selected.getCertificateDetails());
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setAutoCreateContainerGaps(true);
        jPanel1Layout.setAutoCreateGaps(true);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup()
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblFile).addComponent(jtfFile).addComponent(btnOpen))
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(scrollTree, 0, 300, Short.MAX_VALUE)
                        .addComponent(scrollTable, 0, 500, Short.MAX_VALUE))
                .addComponent(scrollPdf)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(btnVerify).addComponent(btnDelete)));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblFile).addComponent(jtfFile).addComponent(btnOpen))
                .addGroup(jPanel1Layout.createParallelGroup()
                        .addComponent(scrollTree, 0, 200, Short.MAX_VALUE)
                        .addComponent(scrollTable, 0, 200, Short.MAX_VALUE))
                .addComponent(scrollPdf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnVerify).addComponent(btnDelete)));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(jPanel1));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(jPanel1));
    }

    private void btnOpenActionPerformed() {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            open(jfc.getSelectedFile().getPath());
        }
    }

    /**
     * Shows the signatures of a signed PDF (by its extension) or of a XAdES signature file.
     */
    private void open(String fileName) {
        // Clearing the old PDF text, the signature file and the tree first means that a failed
        // read cannot leave Verify or Delete aimed at the previous file.
        jtfFile.setText(fileName);
        jtaPdf.setText("");
        signatureFile = null;
        showSignatures(new ArrayList<>());
        // The extension alone picks the reader, ignoring case ("Contract.Pdf" goes to showPdf); a
        // false from either reader shows the "not signed" message.
        if (!(fileName.toLowerCase().endsWith(".pdf") ? showPdf(fileName) : showXades(fileName))) {
            showMessage("verify.err_msg.not_signed");
        }
    }

    private boolean showXades(String fileName) {
        SignaturesClient client = new SignaturesClient();
        try {
            // Two steps: the request returns a URI where the result is fetched. A null at either
            // step, or a container without signatures, counts as not signed.
            URI uri = client.getSignatureInfo(new GetSignatureFileInputModel(fileName));
            XadesSignatureModelContainer container = uri == null ? null : client.signatureFileResult(uri);
            if (container == null || container.getSignatures() == null || container.getSignatures().isEmpty()) {
                return false;
            }
            signatureFile = fileName;
            showSignatures(container.getSignatures());
            return true;
        } catch (ServerException | ProcessingException ex) {
            logger.warn("Cannot read the signatures of {}: {}", fileName, ex.getMessage());
            return false;
        }
    }

    /**
     * Returns false for an unsigned PDF or one that cannot be read; the finally block closes the
     * PdfFile on every path.
     */
    private boolean showPdf(String fileName) {
        PdfFile pdf = new PdfFile();
        try {
            pdf.open(fileName);
            if (!pdf.hasSignature()) {
                return false;
            }
            StringBuilder text = new StringBuilder();
            // One line per signature: name, signer, organisation, date, and yes/no for the
            // signature, its timestamp and whole-document coverage.
            for (SigInfo sig : pdf.signList) {
                text.append(MessageFormat.format(rbundle.getString("verify.pdf.signature"), sig.signatureName, sig.personName,
                        sig.organization, sig.formattedDate, yesNo(sig.isValid), yesNo(sig.isTimestampValid), yesNo(sig.whole))).append('\n');
            }
            // When the last signature does not cover the whole file, checkAux picks which of two
            // notes is appended.
            if (!pdf.getLastSigWhole()) {
                text.append(rbundle.getString(pdf.checkAux() ? "verify.pdf.validation_data" : "verify.pdf.changed"));
            }
            jtaPdf.setText(text.toString().trim());
            return true;
        } catch (IOException | RuntimeException ex) {
            logger.warn("Cannot read the PDF {}", fileName, ex);
            return false;
        } finally {
            pdf.close();
        }
    }

    private String yesNo(boolean value) {
        return rbundle.getString(value ? "verify.yes" : "verify.no");
    }

    /**
     * A new model for the tree, since CustomSignatureModel tells the tree of no change.
     */
    private void showSignatures(List<XAdESSignatureModel> signatures) {
        // getRowCount is read again on each pass, so the rows that appear when a row is expanded
        // are reached and expanded too, opening the whole tree.
        signatureModel = new CustomSignatureModel(signatures);
        treeSignatures.setModel(signatureModel);
        for (int row = 0; row < treeSignatures.getRowCount(); row++) {
            treeSignatures.expandRow(row);
        }
        // The previous selection no longer exists, so its certificates are cleared.
        detailsModel.setCerts(List.of());
    }

    private XAdESSignatureModel selectedSignature() {
        // Null when nothing is selected or the selected node is not a signature, such as a file
        // child.
        return treeSignatures.getLastSelectedPathComponent() instanceof XAdESSignatureModel signature ? signature : null;
    }

    private void btnVerifyActionPerformed() {
        XAdESSignatureModel signature = selectedSignature();
        if (signature == null) {
            showMessage("verify.err_msg.no_signature");
            return;
        }
        // The signed files are looked for beside the signature file.
        File folder = new File(signatureFile).getAbsoluteFile().getParentFile();
        VerifySignedFileInputModel vsfim = new VerifySignedFileInputModel();
        vsfim.setSignatureFile(signatureFile);
        vsfim.setSignatureId(signature.getId());
        // Each signed file is reduced to its base name, joined to that folder and kept only if it
        // exists as a regular file: "C:/old/data.txt" with a signature file
        // "/home/u/docs/data.txt.xml" becomes "/home/u/docs/data.txt". Missing files are dropped
        // from the request.
        vsfim.setSignedFiles(signature.getSignedFiles().stream()
                .map(name -> new File(folder, new File(name).getName())).filter(File::isFile).map(File::getPath).toList());
        run(new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                firePropertyChange("currentOperation", null, rbundle.getString("verify.progress.verifying"));
                VerifyFileClient client = new VerifyFileClient();
                try {
                    URI uri = client.verifySignedFilePost(vsfim);
                    VerifySignedFileResponseModel result = uri == null ? null : client.verifySignedFileGet(uri);
                    // Three outcomes: no result gives the generic failure text, a valid result
                    // gives status 1, an invalid one status 0.
                    return result == null ? new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed"), 0)
                            : result.isValid() ? new ProgressBarModel(rbundle.getString("verify.valid"), 1)
                            : new ProgressBarModel(rbundle.getString("verify.not_valid"), 0);
                } catch (ServerException ex) {
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), 0);
                }
            }
        });
    }

    private void btnDeleteActionPerformed() {
        XAdESSignatureModel signature = selectedSignature();
        if (signature == null) {
            showMessage("verify.err_msg.no_signature");
            return;
        }
        // Nothing is sent unless the user answers Yes.
        if (JOptionPane.showConfirmDialog(mainScreen, rbundle.getString("verify.confirm_delete"), rbundle.getString("verify.btn.delete"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        DeleteSignatureInputModel dsim = new DeleteSignatureInputModel();
        dsim.setSignatureFile(signatureFile);
        dsim.setSignatureReference(signature.getId());
        run(new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                firePropertyChange("currentOperation", null, rbundle.getString("verify.progress.deleting"));
                SignaturesClient client = new SignaturesClient();
                try {
                    URI uri = client.deleteSignature(dsim);
                    if (uri == null || client.deleteSignatureResult(uri) == null) {
                        return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed"), 0);
                    }
                } catch (ServerException ex) {
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), 0);
                }
                // The worker runs off the event thread, so the tree is rebuilt later on it: the
                // signature is removed by id and the model replaced.
                SwingUtilities.invokeLater(() -> {
                    signatureModel.removeSignature(signature.getId());
                    showSignatures(signatureModel.getSignatures());
                });
                return new ProgressBarModel(rbundle.getString("verify.deleted"), 1);
            }
        });
    }

    /**
     * Shows the progress dialog for the given worker, placed over the main window.
     */
    private void run(SwingWorker<ProgressBarModel, String> worker) {
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(mainScreen);
        pbd.setVisible(true);
    }

    private void showMessage(String key) {
        // The key's text serves as both the message and the title.
        JOptionPane.showMessageDialog(mainScreen, rbundle.getString(key), rbundle.getString(key), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * "-verify FILE" shows the file's signatures.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        // Other actions and a null file name are ignored.
        if ("-verify".equals(action) && fileName != null) {
            open(fileName);
        }
    }

    private JTextArea jtaPdf;
    private JTable tblDetails;
    private JTextField jtfFile;
    private JTree treeSignatures;
}
