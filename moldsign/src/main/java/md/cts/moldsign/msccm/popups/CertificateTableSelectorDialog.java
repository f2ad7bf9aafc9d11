/*
 * Shows a table of the certificates fetched through CertificatesClient and hands the row the user
 * picks to every registered observer. The constructor builds the components on the event thread,
 * then fetches the list on the calling thread and pushes it into the table model on the event
 * thread. Refresh asks the service to refresh its certificates and then repeats the same fetch.
 * Choose maps the selected row to the model, notifies observers in registration order and then
 * disposes the dialog. Observers must be registered before a modal dialog is shown, because
 * setVisible(true) does not return until the dialog closes.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table of the service's certificates (all, or only those with a private key) to choose one from;
 * the choice is told to every registered observer. It may be built and shown from any thread:
 * the Swing work is done on the event thread.
 */
public final class CertificateTableSelectorDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(CertificateTableSelectorDialog.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Kept in registration order, and duplicates are kept, so an observer registered twice is told
     * twice.
     */
    private final List<SelectCertificateObserver> observers = new ArrayList<>();
    /**
     * Fixed at construction and read again by every refresh, so a refresh never switches between
     * the two lists.
     */
    private final boolean all;

    /**
     * @param parent the owner, may be null
     * @param modal  whether it blocks until closed
     * @param all    all certificates, or only those with a private key
     */
    public CertificateTableSelectorDialog(java.awt.Frame parent, boolean modal, boolean all) {
        super(parent, modal);
        this.all = all;
        // initComponents must finish first because loadCertificates writes into tableModel, which
        // initComponents creates; invokeAndWait returns only after the components exist.
        onEventThread(this::initComponents);
        // The service call runs on whichever thread builds the dialog, so when it is built on the
        // event thread the UI waits for the fetch.
        loadCertificates();
    }

    /**
     * Runs the task directly on the event thread, because SwingUtilities.invokeAndWait throws an
     * Error when called from that thread; from any other thread it blocks until the task has run.
     */
    private static void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception ex) {
            // Wraps InterruptedException and InvocationTargetException (the task itself threw), so
            // callers see a single unchecked failure.
            throw new IllegalStateException(ex);
        }
    }

    private void initComponents() {
        tableModel = new CustomCertificatePopupTableModel(new ArrayList<>());
        tblCertificates = new JTable(tableModel);
        tblCertificates.setName("certificates");
        tblCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblCertificates.setRowHeight(24);
        // Column 0 is kept to 30 pixels and drawn with the table's Icon renderer, so its values
        // appear as images rather than text.
        tblCertificates.getColumnModel().getColumn(0).setMaxWidth(30);
        tblCertificates.getColumnModel().getColumn(0).setCellRenderer(tblCertificates.getDefaultRenderer(Icon.class));
        JScrollPane scrollPane = new JScrollPane(tblCertificates);
        JButton btnRefresh = new JButton(rbundle.getString("btn.refresh"));
        btnRefresh.setName("refresh");
        btnRefresh.addActionListener(this::btnRefreshActionPerformed);
        JButton btnChoose = new JButton(rbundle.getString("btn.choose"));
        btnChoose.setName("choose");
        btnChoose.addActionListener(this::btnChooseActionPerformed);

        // Closing the window without pressing Choose disposes the dialog and notifies no observer.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(rbundle.getString("certificates.choose.title"));
        setIconImage(Resource.getImage("/applogo.png"));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // The table is at least 700 pixels wide and grows with the window; the buttons sit at the
        // trailing edge under it.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(scrollPane, 700, 700, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(btnRefresh)
                        .addComponent(btnChoose)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scrollPane, 200, 200, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnRefresh)
                        .addComponent(btnChoose)));
        pack();
    }

    private void loadCertificates() {
        CertificatesClient client = new CertificatesClient();
        // The flag chooses which list the service returns; its size is logged before the table is
        // replaced.
        List<CertificateModel> certificates = (all ? client.getListOfCertificatesAll()
                : client.getListOfCertificatesPrivateOnly()).getCertificateModel();
        logger.info("{} certificates", certificates.size());
        // The whole list replaces the model's rows in one step on the event thread, so the table
        // never shows a partial list.
        onEventThread(() -> tableModel.setCerts(certificates));
    }

    private void btnRefreshActionPerformed(ActionEvent evt) {
        // Runs on the event thread, so both service calls block the UI until the refreshed list is
        // loaded.
        new CertificatesClient().refreshCertificates();
        loadCertificates();
    }

    private void btnChooseActionPerformed(ActionEvent evt) {
        // This is a view index and is -1 when no row is selected.
        int row = tblCertificates.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("certificates.err_msg.select_certificate"),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Maps the view row through any sorter to the model row; with no sorter the two indexes
        // are equal.
        CertificateModel certificate = tableModel.getCertificateAt(tblCertificates.convertRowIndexToModel(row));
        // Observers are told while the dialog still exists; it is disposed only after the last one
        // returns.
        observers.forEach(observer -> observer.onCertificateSelected(certificate));
        dispose();
    }

    /**
     * @param observer told of the certificate chosen
     */
    public void registerObserver(SelectCertificateObserver observer) {
        observers.add(observer);
    }

    @Override
    public void setVisible(boolean visible) {
        // Routes every show or hide through the event thread; for a modal dialog, showing blocks
        // the caller until the dialog closes.
        onEventThread(() -> super.setVisible(visible));
    }

    private CustomCertificatePopupTableModel tableModel;
    private JTable tblCertificates;
}
