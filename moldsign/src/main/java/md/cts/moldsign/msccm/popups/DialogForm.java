/*
 * Static helpers shared by the encrypt and decrypt dialogs: layOut builds the label, field and
 * button grid with the action and Cancel buttons, and browseButton wraps a file chooser. report
 * shows the first failed check and tells the caller whether to stop. clearLater empties fields on
 * the event thread, and failed turns a ServerException into a status-0 ProgressBarModel. Besides
 * the logger and the bundle, the class keeps no state.
 */
package md.cts.moldsign.msccm.popups;

import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The form, Browse buttons and messages that the password and certificate decryption dialogs share.
 */
final class DialogForm {

    private static final Logger logger = LoggerFactory.getLogger(DialogForm.class);
    /**
     * Loaded once for the class; getString throws MissingResourceException for a key the bundle
     * lacks.
     */
    private static final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    /**
     * Only static helpers; no instances.
     */
    private DialogForm() {
    }

    /**
     * Lays out rows of label, field and optional button, then the (default) action button and Cancel.
     */
    static void layOut(JDialog dialog, String titleKey, JComponent[][] rows, JButton action) {
        JButton btnCancel = new JButton(rbundle.getString("btn.cancel"));
        // Cancel only disposes the dialog; nothing is run or reported.
        btnCancel.addActionListener(evt -> dialog.dispose());
        JSeparator jSeparator1 = new JSeparator();
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setTitle(rbundle.getString(titleKey));
        dialog.setIconImage(Resource.getImage("/applogo.png"));
        // Pressing Enter in any field triggers the action button.
        dialog.getRootPane().setDefaultButton(action);

        JPanel jPanel1 = new JPanel();
        jPanel1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                BorderFactory.createTitledBorder(dialog.getTitle())));
        // The panel replaces the content pane so that the empty and titled borders frame the whole
        // form; the border reads the title set just above.
        dialog.setContentPane(jPanel1);
        GroupLayout layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // One column each for label, field and button, so a row may hold at most three components.
        GroupLayout.ParallelGroup[] columns = {layout.createParallelGroup(), layout.createParallelGroup(), layout.createParallelGroup()};
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        for (JComponent[] row : rows) {
            GroupLayout.ParallelGroup line = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
            for (int i = 0; i < row.length; i++) {
                // Column 1, the field, gets a preferred width of 370 and may grow without limit,
                // so it takes any extra width; a two-component row leaves the button column empty.
                columns[i].addComponent(row[i], GroupLayout.DEFAULT_SIZE, i == 1 ? 370 : GroupLayout.DEFAULT_SIZE, i == 1 ? Short.MAX_VALUE : GroupLayout.DEFAULT_SIZE);
                // Each row is also a baseline-aligned group, so its label, field and button line
                // up vertically.
                line.addComponent(row[i]);
            }
            vertical.addGroup(line);
        }
        // The column groups sit side by side above a full-width separator, with the action and
        // Cancel buttons at the trailing edge.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup().addGroup(columns[0]).addGroup(columns[1]).addGroup(columns[2]))
                .addComponent(jSeparator1)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(action).addComponent(btnCancel)));
        // Extends the same sequential group that already holds the rows, then adds the separator
        // at its preferred height and the button row.
        layout.setVerticalGroup(vertical
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(action).addComponent(btnCancel)));
        dialog.pack();
    }

    /**
     * A Browse button that hands the file chosen to open (or to save to) on to chosen.
     */
    static JButton browseButton(JDialog dialog, boolean save, Consumer<String> chosen) {
        JButton btnBrowse = new JButton(rbundle.getString("btn.browse"));
        btnBrowse.addActionListener(evt -> {
            JFileChooser jfc = new JFileChooser();
            // The chooser is placed over the dialog; cancelling it calls nothing.
            if ((save ? jfc.showSaveDialog(dialog) : jfc.showOpenDialog(dialog)) == JFileChooser.APPROVE_OPTION) {
                // The consumer receives the path as File.toString gives it.
                chosen.accept(jfc.getSelectedFile().toString());
            }
        });
        return btnBrowse;
    }

    /**
     * Reports key (unless null) as EncryptWithCertificateDialog reports an empty field; true if so.
     */
    static boolean report(JDialog dialog, String key) {
        if (key != null) {
            JOptionPane.showMessageDialog(dialog, rbundle.getString(key), rbundle.getString(key), JOptionPane.ERROR_MESSAGE);
        }
        // True tells the caller to stop its action.
        return key != null;
    }

    /**
     * Empties the fields on the event thread, which alone may change them.
     */
    static void clearLater(JTextField... fields) {
        // Returns at once and clears later on the event thread; JPasswordField is a JTextField, so
        // password fields can be passed here too.
        SwingUtilities.invokeLater(() -> {
            for (JTextField field : fields) {
                field.setText("");
            }
        });
    }

    /**
     * A failed job's result, with the service's message translated when it is a key.
     */
    static ProgressBarModel failed(ServerException ex) {
        String message = ex.getMessage();
        logger.warn("Failed: {}", message);
        // Status 0 marks failure. Example: a message that is a key in the bundle is replaced by
        // its translation; any other message, or null, is appended as it is.
        return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n"
                + (message != null && rbundle.containsKey(message) ? rbundle.getString(message) : message), 0);
    }
}
