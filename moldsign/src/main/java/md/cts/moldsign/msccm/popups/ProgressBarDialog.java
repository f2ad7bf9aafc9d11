/*
 * A modal dialog with no owner that runs one SwingWorker and mirrors its property events. The
 * listener is attached in the constructor and the worker starts from windowOpened, so no event is
 * missed. SwingWorker delivers property changes on the event thread, where workerPropertyChange
 * updates the label and bar. On DONE the dialog disposes itself and reads the result with get. The
 * close button is ignored, so the dialog ends only when the worker finishes.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog that runs a worker once it is shown, shows each "currentOperation" and the
 * "progress" the worker fires, then closes and shows the worker's result message (status 1 as
 * information, 0 as an error; none for a null result).
 */
public final class ProgressBarDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(ProgressBarDialog.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private final SwingWorker<ProgressBarModel, String> worker;

    /**
     * @param worker the operation; it starts when the dialog opens
     */
    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
        // A null owner and modal=true: setVisible(true) blocks the caller until the dialog is
        // disposed.
        super((java.awt.Frame) null, true);
        this.worker = worker;
        initComponents();
        // Attached before the worker can start, so its first events reach the dialog.
        worker.addPropertyChangeListener(this::workerPropertyChange);
        // Started only once the dialog is on screen, so its end can never come before the show.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                worker.execute();
            }
        });
    }

    private void initComponents() {
        lblOperation = new JLabel(" ");
        progressBar = new JProgressBar(0, 100);
        // Stays indeterminate until the first "progress" event; a worker that never calls
        // setProgress keeps the moving bar.
        progressBar.setIndeterminate(true);
        // Closing the window does nothing, so only the end of the worker closes the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(rbundle.getString("progress.title"));
        setIconImage(Resource.getImage("/applogo.png"));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(lblOperation)
                .addComponent(progressBar, 350, 350, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(lblOperation)
                .addComponent(progressBar));
        pack();
    }

    private void workerPropertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            // String.valueOf shows "null" for a null operation.
            case "currentOperation" -> lblOperation.setText(String.valueOf(evt.getNewValue()));
            case "progress" -> {
                progressBar.setIndeterminate(false);
                // SwingWorker progress is an Integer from 0 to 100, which matches the bar's range.
                progressBar.setValue((Integer) evt.getNewValue());
            }
            case "state" -> {
                // DONE arrives after doInBackground returns or throws, so it comes once for each
                // run.
                if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    // Disposed before the message, so the progress window is gone while the result
                    // is shown.
                    dispose();
                    showResult();
                }
            }
            default -> {
            }
        }
    }

    private void showResult() {
        ProgressBarModel result;
        try {
            // Does not block, since the worker is already done; an exception from doInBackground
            // arrives wrapped in an ExecutionException.
            result = worker.get();
        } catch (Exception ex) {
            logger.error("", ex);
            // The message is the wrapper's own message text, shown with status 0.
            result = new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), 0);
        }
        // A null result shows nothing.
        if (result != null) {
            // Any status other than 1 is shown as an error.
            boolean ok = result.getStatus() == 1;
            JOptionPane.showMessageDialog(null, result.getMessage(), rbundle.getString("application.name"),
                    ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
        }
    }

    private JLabel lblOperation;
    private JProgressBar progressBar;
}
