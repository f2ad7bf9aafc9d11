package md.cts.moldsign.msccm.popups;

import javax.swing.JDialog;

/**
 * Shell: filled by the client issues.
 */
public class DecryptWithPasswordDialog extends JDialog {

    public DecryptWithPasswordDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
    }

    public void setSelectedFile(String fileName) {
    }
}
