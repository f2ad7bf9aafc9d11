package md.ghesar;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.ConnectionChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wait for the local service when the client starts.
 */
public final class WaitDlg {

    private static final Logger logger = LoggerFactory.getLogger(WaitDlg.class);

    private WaitDlg() {
    }

    /**
     * Shows the wait until the service answers or the check gives up, then tells the user when it
     * could not be reached. Returns when the wait has ended.
     *
     * @param frame the main window
     */
    public static void display(JFrame frame) {
        ResourceBundle rbundle = ResourceBundle.getBundle("translations");
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {
            @Override
            protected ProgressBarModel doInBackground() {
                firePropertyChange("currentOperation", null, rbundle.getString("wait.connecting"));
                boolean connected = ConnectionChecker.canConnectToServer();
                logger.info("connected to the service: {}", connected);
                return connected ? null : new ProgressBarModel(rbundle.getString("wait.no_service"), 0);
            }
        };
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(frame);
        pbd.setVisible(true);
    }
}
