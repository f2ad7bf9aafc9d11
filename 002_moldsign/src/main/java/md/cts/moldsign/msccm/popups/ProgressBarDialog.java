package md.cts.moldsign.msccm.popups;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.models.ProgressBarModel;

/**
 * Shell: filled by the issue "Client: start, progress dialog, certificate choice".
 */
public class ProgressBarDialog extends JDialog {

    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
    }
}
