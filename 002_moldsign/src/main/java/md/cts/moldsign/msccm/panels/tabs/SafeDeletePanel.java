package md.cts.moldsign.msccm.panels.tabs;

import md.cts.moldsign.msccm.TabPanel;

/**
 * Shell: filled by the issue "Client: the Safe delete tab".
 */
public class SafeDeletePanel extends javax.swing.JPanel implements TabPanel {

    public SafeDeletePanel() {
    }

    @Override
    public void setSelectedFile(String action, String fileName) {
    }
}
