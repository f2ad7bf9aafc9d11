package md.cts.moldsign.msccm.panels;

import md.cts.moldsign.msccm.TabPanel;

/**
 * Shell: filled by the issue "Client: the Sign tab".
 */
public class SignMultipleFilesPanel extends javax.swing.JPanel implements TabPanel {

    public SignMultipleFilesPanel() {
    }

    @Override
    public void setSelectedFile(String action, String fileName) {
    }
}
