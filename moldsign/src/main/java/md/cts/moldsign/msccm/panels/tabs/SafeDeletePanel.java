/*
 * Lets the user pick one file and, after a non-empty check and a warning confirmation, has the
 * service overwrite and remove it. The request is a two-step exchange in a SwingWorker shown by a
 * ProgressBarDialog: safeDeletePost returns a URI, safeDeleteGet returns the response, and only a
 * response that reports the file deleted counts as success. On success the path field is emptied;
 * on failure it keeps the path. "-delete FILE" only fills the field.
 */
package md.cts.moldsign.msccm.panels.tabs;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SafeDeleteClient;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab that overwrites and removes a file through the service, after a confirmation.
 */
public final class SafeDeletePanel extends JPanel implements TabPanel {

    private static final Logger logger = LoggerFactory.getLogger(SafeDeletePanel.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public SafeDeletePanel() {
        initComponents();
    }

    private void initComponents() {
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel(rbundle.getString("delete.file_to_delete"));
        jtfFile = new JTextField();
        jtfFile.setName("file");
        JButton btnBrowse = new JButton(rbundle.getString("btn.browse"));
        btnBrowse.addActionListener(this::btnBrowseActionPerformed);
        JSeparator jSeparator1 = new JSeparator();
        JButton btnDelete = new JButton(rbundle.getString("btn.safe_delete"));
        btnDelete.setName("delete");
        btnDelete.addActionListener(this::btnDeleteActionPerformed);

        // Titled border with a bold 12-point Dialog font in black.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, rbundle.getString("delete.title.border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(0, 0, 0)));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setAutoCreateGaps(true);
        jPanel1Layout.setAutoCreateContainerGaps(true);
        // The trailing alignment puts the Delete button at the right edge under the stretched file
        // row.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addComponent(jtfFile, 0, 370, Short.MAX_VALUE)
                        .addComponent(btnBrowse))
                .addComponent(jSeparator1)
                .addComponent(btnDelete));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(jtfFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnBrowse))
                .addGap(0, 300, Short.MAX_VALUE)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnDelete));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(jPanel1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(jPanel1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    /**
     * Replaces whatever path is in the field with the chosen file.
     */
    private void btnBrowseActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jtfFile.setText(jfc.getSelectedFile().toString());
        }
    }

    private void btnDeleteActionPerformed(ActionEvent evt) {
        // Trimmed, so a field holding only spaces counts as empty.
        String file = jtfFile.getText().trim();
        if (file.isEmpty()) {
            JOptionPane.showMessageDialog(this, rbundle.getString("delete.err_msg.select_file"), rbundle.getString("btn.safe_delete"), JOptionPane.ERROR_MESSAGE);
            jtfFile.requestFocus();
            return;
        }
        // The path is shown on its own line under the warning; any answer but Yes leaves the file
        // untouched.
        if (JOptionPane.showConfirmDialog(this, rbundle.getString("delete.confirm") + "\n" + file, rbundle.getString("btn.safe_delete"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                firePropertyChange("currentOperation", null, rbundle.getString("delete.progress.deleting"));
                SafeDeleteClient client = new SafeDeleteClient();
                // Only safeDeleteGet is inside the try below; a null URI leaves response null,
                // which is reported as a failure.
                URI uri = client.safeDeletePost(new SafeDeleteInputModel(file));
                SafeDeleteResponseModel response = null;
                if (uri != null) {
                    try {
                        response = client.safeDeleteGet(uri);
                    } catch (ServerException ex) {
                        // The exception is logged with its stack trace and its message is added to
                        // the failure text.
                        logger.error("", ex);
                        return new ProgressBarModel(rbundle.getString("delete.err_msg.delete_failed") + "\n" + ex.getMessage(), 0);
                    }
                }
                // One failure path for no URI, no response, and a response whose isDeleted is
                // false.
                if (response == null || !response.isDeleted()) {
                    return new ProgressBarModel(rbundle.getString("delete.err_msg.delete_failed"), 0);
                }
                setProgress(100);
                // Emptied only on success, so a failed deletion keeps the path for another
                // attempt.
                jtfFile.setText("");
                return new ProgressBarModel(rbundle.getString("delete.ok"), 1);
            }
        };
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Puts the file given with "-delete" in the field; deleting still waits for the button and
     * the confirmation.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        // A null file name empties the field, as JTextComponent.setText treats null as no text.
        if ("-delete".equals(action)) {
            jtfFile.setText(fileName);
        }
    }

    private JTextField jtfFile;
}
