/*
 * Lets the user gather a list of files, pick a certificate, enter a PIN once and sign every file
 * in list order in a background SwingWorker shown by a ProgressBarDialog. Each file goes through
 * signPdf or signFile according to its extension, and both share the pinSessionId field: the first
 * request of a job carries the PIN and returns the session, later requests carry only that
 * session, and keepPin is false for the GET of the last file in the list. The first failure ends
 * the loop, and each later file is reported as skipped. The list can also be filled from the
 * command line through setSelectedFile with "-sign".
 */
package md.cts.moldsign.msccm.panels;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Sign tab: signs several files with one certificate and one PIN entry. A PDF gets a signed
 * copy beside it (name_signed.pdf), any other file a XAdES signature file beside it (FILE.xml).
 */
public final class SignMultipleFilesPanel extends JPanel implements TabPanel, SelectCertificateObserver {

    private static final Logger logger = LoggerFactory.getLogger(SignMultipleFilesPanel.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Backs the JList and is the input of each signing job; addFile keeps its paths unique.
     */
    private final DefaultListModel<String> files = new DefaultListModel<>();
    /**
     * Null until onCertificateSelected runs; btnSignActionPerformed refuses to start a job while
     * it is null.
     */
    private CertificateModel selectedCertificate;
    /**
     * The PIN session of the last signing job: opened by its first request, ended by its last GET.
     */
    String pinSessionId;

    /**
     * Builds the tab.
     */
    public SignMultipleFilesPanel() {
        initComponents();
    }

    /**
     * Creates the widgets, wires the four buttons and lays them out with GroupLayout; the fields
     * it assigns are declared at the end of the class.
     */
    private void initComponents() {
        JPanel jPanel1 = new JPanel();
        JLabel lblFiles = new JLabel(rbundle.getString("sign.label.files"));
        JLabel lblCertificate = new JLabel(rbundle.getString("choose certificate"));
        JLabel lblPin = new JLabel(rbundle.getString("sign.label.pin"));
        JLabel lblType = new JLabel(rbundle.getString("sign.label.type"));
        JLabel lblFormat = new JLabel(rbundle.getString("sign.label.format"));
        JScrollPane scrollFiles = new JScrollPane();
        JButton btnAdd = new JButton(rbundle.getString("sign.btn.add"));
        JButton btnRemove = new JButton(rbundle.getString("sign.btn.remove"));
        JButton btnChoose = new JButton(rbundle.getString("btn.choose"));
        JSeparator jSeparator1 = new JSeparator();
        lstFiles = new JList<>(files);
        jtfCertificate = new JTextField();
        jpfPin = new JPasswordField();
        // The chosen type and the format below are passed only to signFile; PDFs are signed
        // without them.
        cbType = new JComboBox<>(new String[]{"Detached", "Enveloping"});
        cbFormat = new JComboBox<>(new String[]{"XAdES-BES", "XAdES-T", "XAdES-C"});
        btnSign = new JButton(rbundle.getString("sign.btn.sign"));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(rbundle.getString("sign.title.border")));
        scrollFiles.setViewportView(lstFiles);
        // Read-only, so its text only changes through onCertificateSelected and always names
        // selectedCertificate.
        jtfCertificate.setEditable(false);
        btnAdd.addActionListener(evt -> btnAddActionPerformed());
        // Removes each selected path by equality, which takes out exactly that row because addFile
        // never stores the same string twice.
        btnRemove.addActionListener(evt -> lstFiles.getSelectedValuesList().forEach(files::removeElement));
        btnChoose.addActionListener(evt -> btnChooseActionPerformed());
        btnSign.addActionListener(evt -> btnSignActionPerformed());

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setAutoCreateContainerGaps(true);
        jPanel1Layout.setAutoCreateGaps(true);
        // Three columns of labels, fields and buttons; the non-resizable button group with
        // Short.MAX_VALUE widths gives Add, Remove and Choose the width of the widest.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup()
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup()
                                .addComponent(lblFiles).addComponent(lblCertificate).addComponent(lblPin).addComponent(lblType))
                        .addGroup(jPanel1Layout.createParallelGroup()
                                .addComponent(scrollFiles, 0, 400, Short.MAX_VALUE)
                                .addComponent(jtfCertificate)
                                .addComponent(jpfPin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(cbType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(lblFormat)
                                        .addComponent(cbFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(btnRemove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(btnChoose, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addComponent(jSeparator1)
                .addComponent(btnSign, GroupLayout.Alignment.TRAILING));
        // Rows top to bottom: the file list with Add and Remove, the certificate, the PIN, type
        // and format, then the separator and Sign.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup()
                        .addComponent(lblFiles)
                        .addComponent(scrollFiles, 0, 200, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createSequentialGroup().addComponent(btnAdd).addComponent(btnRemove)))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblCertificate).addComponent(jtfCertificate).addComponent(btnChoose))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPin).addComponent(jpfPin))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblType).addComponent(cbType).addComponent(lblFormat).addComponent(cbFormat))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnSign));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(jPanel1));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(jPanel1));
    }

    /**
     * Every file picked in one multi-selection dialog goes through addFile, so paths already
     * listed are skipped.
     */
    private void btnAddActionPerformed() {
        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(true);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : jfc.getSelectedFiles()) {
                addFile(file.getPath());
            }
        }
    }

    /**
     * Duplicates are found by comparing path strings, so one file reached by two different path
     * strings is listed twice.
     */
    private void addFile(String fileName) {
        if (!files.contains(fileName)) {
            files.addElement(fileName);
        }
    }

    /**
     * The dialog reports the user's choice back through onCertificateSelected, since this panel
     * registers as its observer.
     */
    private void btnChooseActionPerformed() {
        CertificateTableSelectorDialog csd = new CertificateTableSelectorDialog(null, true, false);
        csd.registerObserver(this);
        csd.setLocationRelativeTo(this);
        csd.setVisible(true);
    }

    @Override
    public void onCertificateSelected(CertificateModel cm) {
        selectedCertificate = cm;
        // Shows only the name that getNameFromDN takes from the certificate's subject DN, not the
        // whole DN.
        jtfCertificate.setText(CustomCertificatePopupTableModel.getNameFromDN(cm.getCertificate().getSubjectDN()));
    }

    private void btnSignActionPerformed() {
        // Checked in order: files, then certificate, then PIN; only the first problem is shown,
        // with its key's text as both message and title.
        String error = files.isEmpty() ? "sign.err_msg.no_files"
                : selectedCertificate == null ? "sign.err_msg.certificateFieldEmpty"
                : jpfPin.getPassword().length == 0 ? "sign.err_msg.pin_empty" : null;
        if (error != null) {
            JOptionPane.showMessageDialog(this, rbundle.getString(error), rbundle.getString(error), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The list, PIN, type, format and certificate are copied here, before the worker starts,
        // so the background loop reads no Swing component and later edits to the form do not
        // change a running job.
        List<String> toSign = Collections.list(files.elements());
        String pin = new String(jpfPin.getPassword());
        String type = (String) cbType.getSelectedItem();
        String format = (String) cbFormat.getSelectedItem();
        CertificateModel certificate = selectedCertificate;
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                StringBuilder message = new StringBuilder();
                SignFileClient client = new SignFileClient();
                // Cleared at the start of every job so that the first request of this job sends
                // the PIN and opens a new session.
                pinSessionId = null;
                int done = 0;
                for (String file : toSign) {
                    // Announces the current file through the worker's "currentOperation" property
                    // to whoever listens to the worker.
                    firePropertyChange("currentOperation", null, MessageFormat.format(rbundle.getString("sign.progress.signing"), file));
                    // Because the loop stops at the first failure, done equals the current file's
                    // index here; for three files keepPin is true, true, false.
                    boolean keepPin = done < toSign.size() - 1;
                    boolean pdf = file.toLowerCase().endsWith(".pdf");
                    // The ".pdf" check ignores case and the last four characters are dropped:
                    // "a/Report.PDF" becomes "a/Report_signed.pdf", while "a/notes.txt" becomes
                    // "a/notes.txt.xml".
                    String output = pdf ? file.substring(0, file.length() - 4) + "_signed.pdf" : file + ".xml";
                    String failure;
                    try {
                        failure = pdf ? signPdf(client, file, output, pin, certificate, keepPin)
                                : signFile(client, file, output, pin, certificate, type, format, keepPin);
                    } catch (ServerException ex) {
                        // A service message that is a key in the bundle is translated; any other
                        // message is shown as the service sent it.
                        failure = ex.getMessage() != null && rbundle.containsKey(ex.getMessage()) ? rbundle.getString(ex.getMessage()) : ex.getMessage();
                    }
                    if (failure != null) {
                        logger.warn("Signing {} failed: {}", file, failure);
                        // A failure, such as a wrong PIN, stops the job: the PIN is not tried again.
                        message.append(MessageFormat.format(rbundle.getString("sign.result.failed"), file, failure)).append('\n');
                        break;
                    }
                    message.append(MessageFormat.format(rbundle.getString("sign.result.ok"), file, output)).append('\n');
                    // Progress is the share of files signed, in integer percent: after two of
                    // three files, 2 * 100 / 3 = 66.
                    setProgress(++done * 100 / toSign.size());
                }
                // Starts after the failed file, which was already reported; when all succeed,
                // min(size + 1, size) gives an empty sublist. For four files failing on the third
                // (done = 2) only the fourth is skipped.
                for (String file : toSign.subList(Math.min(done + 1, toSign.size()), toSign.size())) {
                    message.append(MessageFormat.format(rbundle.getString("sign.result.skipped"), file)).append('\n');
                }
                // Status 1 only when every file was signed; any failure makes the whole job 0.
                return new ProgressBarModel(message.toString().trim(), done == toSign.size() ? 1 : 0);
            }
        };
        // The dialog is built around the worker and placed over this tab.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
        // Emptying the PIN means the next job cannot pass the PIN check until it is typed again.
        jpfPin.setText("");
    }

    /**
     * Signs a PDF to name_signed.pdf; the PIN goes only with the request that opens the session.
     *
     * @return null when signed, else the failure
     */
    private String signPdf(SignFileClient client, String file, String output, String pin, CertificateModel certificate, boolean keepPin) throws ServerException {
        SignPdfInputModel spim = new SignPdfInputModel();
        spim.setOriginalFile(file);
        spim.setSignedFile(output);
        spim.setAlgorithm("SHA-256");
        spim.setCertificate(certificate);
        // A PIN is sent only while no session exists; later requests send null and name the
        // session instead.
        spim.setPin(pinSessionId == null ? pin : null);
        spim.setRequester(rbundle.getString("application.name"));
        SignFileClient.PostResult posted = client.signPdfPost(spim, pinSessionId);
        // A failed POST stores no session, so nothing is reused from it.
        if (posted == null) {
            return rbundle.getString("sign.err_msg.sign_failed");
        }
        // Only the first session id of the job is kept; ids returned by later requests are
        // ignored.
        pinSessionId = pinSessionId == null ? posted.sessionId() : pinSessionId;
        // keepPin tells the GET whether the session stays open after this result; a null result
        // counts as a failure.
        return client.signPdfGet(posted.location(), keepPin) == null ? rbundle.getString("sign.err_msg.sign_failed") : null;
    }

    /**
     * Signs any other file to the XAdES signature file FILE.xml.
     *
     * @return null when signed, else the failure
     */
    private String signFile(SignFileClient client, String file, String output, String pin, CertificateModel certificate, String type, String format, boolean keepPin) throws ServerException {
        SignFileInputModel sfim = new SignFileInputModel();
        // One request per file; the signature file and the destination are both the FILE.xml path
        // computed by the caller.
        sfim.setFilesToSign(List.of(file));
        sfim.setSignatureFile(output);
        sfim.setDestinationFile(output);
        sfim.setType(type);
        sfim.setSignFormat(format);
        sfim.setSignAlgorithm("SHA-256");
        sfim.setCertificate(certificate);
        // Same PIN and session rule as signPdf, since both methods share pinSessionId within one
        // job.
        sfim.setPin(pinSessionId == null ? pin : null);
        sfim.setRequester(rbundle.getString("application.name"));
        SignFileClient.PostResult posted = client.signFilePost(sfim, pinSessionId);
        if (posted == null) {
            return rbundle.getString("sign.err_msg.sign_failed");
        }
        // Keeps the first session id of the job, as in signPdf.
        pinSessionId = pinSessionId == null ? posted.sessionId() : pinSessionId;
        // A null result from the GET becomes the generic failure text; null means signed.
        return client.signFileGet(posted.location(), keepPin) == null ? rbundle.getString("sign.err_msg.sign_failed") : null;
    }

    /**
     * "-sign FILE" adds the file to the list.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        // Other actions and a null file name are ignored.
        if ("-sign".equals(action) && fileName != null) {
            addFile(fileName);
        }
    }

    /**
     * Assigned in initComponents and used by the button handlers.
     */
    private JButton btnSign;
    private JComboBox<String> cbFormat;
    private JComboBox<String> cbType;
    private JPasswordField jpfPin;
    private JTextField jtfCertificate;
    private JList<String> lstFiles;
}
