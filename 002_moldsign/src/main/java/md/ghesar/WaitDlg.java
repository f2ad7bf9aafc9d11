package md.ghesar;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.rest.clients.ConnectionChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog shown while the client waits for the local service.
 */
public final class WaitDlg extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(WaitDlg.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    private WaitDlg(JFrame frame) {
        super(frame, true);
        initComponents();
        setLocationRelativeTo(frame);
    }

    private void initComponents() {
        JLabel lblWait = new JLabel(rbundle.getString("wait.connecting"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(rbundle.getString("application.name"));
        setIconImage(Resource.getImage("/applogo.png"));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(lblWait)
                .addComponent(progressBar, 300, 300, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(lblWait)
                .addComponent(progressBar));
        pack();
    }

    /**
     * Shows the wait until the service answers or the check gives up, then tells the user when it
     * could not be reached. Returns when the wait has ended.
     *
     * @param frame the main window
     */
    public static void display(JFrame frame) {
        WaitDlg dialog = new WaitDlg(frame);
        SwingWorker<Boolean, Void> worker = new SwingWorker<>() {
            @Override
            protected Boolean doInBackground() {
                return ConnectionChecker.canConnectToServer();
            }

            @Override
            protected void done() {
                dialog.dispose();
                boolean connected = false;
                try {
                    connected = get();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
                logger.info("connected to the service: {}", connected);
                if (!connected) {
                    JOptionPane.showMessageDialog(frame, dialog.rbundle.getString("wait.no_service"),
                            dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // Started once the dialog is on screen, so the wait cannot end before it shows.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                worker.execute();
            }
        });
        dialog.setVisible(true);
    }
}
