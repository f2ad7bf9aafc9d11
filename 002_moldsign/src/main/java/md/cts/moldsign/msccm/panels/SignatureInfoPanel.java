package md.cts.moldsign.msccm.panels;

import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TabPanel;

/**
 * Shell: filled by the issue "Client: the Verify tab".
 */
public class SignatureInfoPanel extends javax.swing.JPanel implements TabPanel {

    public SignatureInfoPanel(MainScreen mainScreen) {
    }

    @Override
    public void setSelectedFile(String action, String fileName) {
    }
}
