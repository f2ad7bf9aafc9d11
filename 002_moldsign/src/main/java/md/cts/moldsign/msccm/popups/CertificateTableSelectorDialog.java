package md.cts.moldsign.msccm.popups;

import javax.swing.JDialog;

import md.cts.moldsign.msccm.observers.SelectCertificateObserver;

/**
 * Shell: filled by the issue "Client: start, progress dialog, certificate choice".
 */
public class CertificateTableSelectorDialog extends JDialog {

    public CertificateTableSelectorDialog(java.awt.Frame parent, boolean modal, boolean all) {
        super(parent, modal);
    }

    public void registerObserver(SelectCertificateObserver observer) {
    }
}
