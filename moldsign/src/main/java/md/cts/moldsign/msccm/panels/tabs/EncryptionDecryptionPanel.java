/*
 * Shows a tab with two radio buttons, encrypt or decrypt with a password, and a button whose label
 * follows the selected option; pressing the button opens the matching modal dialog. The
 * constructor lays out the components first and then groups the radio buttons, preselecting
 * encryption, so one option is always active. setSelectedFile is a separate entry point. It maps
 * an action flag such as "-encr_pass" to one of four dialogs, including the certificate-based ones
 * that the radio buttons do not offer, and passes the file name on. All labels come from the
 * "translations" resource bundle.
 */
package md.cts.moldsign.msccm.panels.tabs;

import java.util.ResourceBundle;

import javax.swing.ButtonGroup;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.popups.DecryptWithCertificateDialog;
import md.cts.moldsign.msccm.popups.DecryptWithPasswordDialog;
import md.cts.moldsign.msccm.popups.EncryptWithCertificateDialog;
import md.cts.moldsign.msccm.popups.EncryptWithPasswordDialog;

public class EncryptionDecryptionPanel extends javax.swing.JPanel implements TabPanel
{
    
    /**
     * The action handlers use this bundle to relabel the button. initComponents loads the same
     * bundle again into a local variable.
     */
    final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public EncryptionDecryptionPanel()
    {
        initComponents();
        initRadioButtons();
    }

    /**
     * Builds the components and the GroupLayout. The radio buttons are not yet in a ButtonGroup at
     * this point, which is why initRadioButtons must run afterwards.
     */
    private void initComponents()
    {

        jPanel1 = new javax.swing.JPanel();
        rbtEncPass = new javax.swing.JRadioButton();
        rbtDecPass = new javax.swing.JRadioButton();
        jSeparator1 = new javax.swing.JSeparator();
        btnOk = new javax.swing.JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        // The titled border uses a bold 12-point Dialog font in black, and the title text comes
        // from the bundle.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, bundle.getString("encryptdecrypt.title.border"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(0, 0, 0))); // NOI18N

        rbtEncPass.setText(bundle.getString("encryptwithpassword"));
        rbtEncPass.setName("encPass"); // NOI18N
        rbtEncPass.addActionListener(this::rbtEncPassActionPerformed);

        rbtDecPass.setText(bundle.getString("decryptwithpassword"));
        rbtDecPass.setName("decPass"); // NOI18N
        rbtDecPass.addActionListener(this::rbtDecPassActionPerformed);

        // The button starts with the encrypt label, which matches the encryption option that
        // initRadioButtons preselects.
        btnOk.setText(bundle.getString("encrypt.btn.encrypt"));
        btnOk.addActionListener(this::btnOkActionPerformed);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the separator spans the full width and the button is right-aligned by a
        // gap that can grow. The radio buttons are followed by a gap that prefers 430 pixels,
        // which widens the preferred size of the panel.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jSeparator1)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btnOk))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(rbtDecPass)
                                                        .addComponent(rbtEncPass))
                                                .addGap(0, 430, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // Vertically, the two options sit at the top. The separator and the button are pushed to
        // the bottom by a gap that prefers 317 pixels and grows with the panel.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(rbtEncPass)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rbtDecPass)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 317, Short.MAX_VALUE)
                                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btnOk))
        );

        // The outer layout lets the titled panel fill this panel, with container gaps on every
        // side.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    /**
     * The two checks are separate ifs, but the ButtonGroup allows only one selection, so at most
     * one dialog opens. Each dialog is modal with no owner frame and is centred on this panel, and
     * setVisible blocks until the dialog is closed.
     */
    private void btnOkActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (rbtEncPass.isSelected())
        {
            EncryptWithPasswordDialog ewpd = new EncryptWithPasswordDialog(null, true);
            ewpd.setLocationRelativeTo(this);
            ewpd.setVisible(true);
        }
        if (rbtDecPass.isSelected())
        {
            DecryptWithPasswordDialog dwpd = new DecryptWithPasswordDialog(null, true);
            dwpd.setLocationRelativeTo(this);
            dwpd.setVisible(true);
        }
    }

    private void rbtEncPassActionPerformed(java.awt.event.ActionEvent evt)
    {
        btnOk.setText(rbundle.getString("encrypt.btn.encrypt"));
    }

    private void rbtDecPassActionPerformed(java.awt.event.ActionEvent evt)
    {
        btnOk.setText(rbundle.getString("decrypt.btn.decrypt"));
    }

    /**
     * Grouping makes the two buttons mutually exclusive. Calling setSelected in code fires no
     * action event, so the initial button label depends on the text set in initComponents.
     */
    private void initRadioButtons()
    {
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbtDecPass);
        bg.add(rbtEncPass);

        rbtEncPass.setSelected(true);
    }

    /**
     * A null action or an unrecognised flag does nothing. Flags are matched exactly and
     * case-sensitively. For each match, a new modal dialog is created and given the file name
     * before it is shown, and the call blocks until the dialog closes.
     */
    public void setSelectedFile(String action, String fileName)
    {
        if (action == null)
        {
            return;
        }

        if (action.equals("-encr_pass"))
        {
            EncryptWithPasswordDialog ewpd = new EncryptWithPasswordDialog(null, true);
            ewpd.setSelectedFile(fileName);
            ewpd.setLocationRelativeTo(this);
            ewpd.setVisible(true);
        }

        if (action.equals("-decr_pass"))
        {
            DecryptWithPasswordDialog dwpd = new DecryptWithPasswordDialog(null, true);
            dwpd.setSelectedFile(fileName);
            dwpd.setLocationRelativeTo(this);
            dwpd.setVisible(true);
        }

        if (action.equals("-encr_cert"))
        {
            EncryptWithCertificateDialog ewcd = new EncryptWithCertificateDialog(null, true);
            ewcd.setSelectedFile(fileName);
            ewcd.setLocationRelativeTo(this);
            ewcd.setVisible(true);
        }

        if (action.equals("-decr_cert"))
        {
            DecryptWithCertificateDialog dwcd = new DecryptWithCertificateDialog(null, true);
            dwcd.setSelectedFile(fileName);
            dwcd.setLocationRelativeTo(this);
            dwcd.setVisible(true);
        }
    }

    
    /**
     * These fields are assigned in initComponents and are null before it runs.
     */
    private javax.swing.JButton btnOk;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JRadioButton rbtDecPass;
    private javax.swing.JRadioButton rbtEncPass;
   
}
