/*
 * Builds the main window: a banner image above a tabbed pane that holds four TabPanel components,
 * for signing, verifying, encryption and decryption, and safe deletion. The panels map is keyed by
 * the tab constants, and the tabs are added in the same order 0 to 3, so each key also matches its
 * tab index. The constructor that takes arguments first builds the whole window through the
 * default constructor. It then maps a command-line operation to one panel, hands that panel the
 * operation and file name, and selects its tab.
 */
package md.cts.moldsign.msccm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.panels.tabs.SafeDeletePanel;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main screen of the application
 */
public final class MainScreen extends JFrame {

    private static final Logger logger = LoggerFactory.getLogger(MainScreen.class);
    private static final Integer SIGN_TAB = 0;
    private static final Integer VERIFY_TAB = 1;
    private static final Integer ENCRYPT_DECRYPT_TAB = 2;
    private static final Integer SAFE_DELETE_TAB = 3;
    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * Each TabPanel must also be a Component, because it is cast to one when it is added as a tab
     * or selected.
     */
    private final Map<Integer, TabPanel> panels = new HashMap<>(4);
    private JTabbedPane tabMenu;

    /**
     * Default constructor
     */
    public MainScreen() {
        // setUI runs before initComponents, so the tab insets and gap put into UIManager are in
        // place when the JTabbedPane is created. initTabs must come after initComponents, which is
        // where tabMenu is created.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setUI();
        initComponents();
        initTabs();
    }

    /**
     * Constructor with options
     *
     * @param args commands line options
     */
    public MainScreen(String[] args) {
        this();
        // An option is taken only with a file name after it, as the second argument.
        if (args.length > 1) {
            String operation = args[0];
            String fileName = args[1];

            // Only the operation is trimmed and lowercased, so "-SIGN " matches "-sign".
            // setSelectedFile receives this normalized form, which lets the shared encryption and
            // decryption panel tell its four operations apart.
            operation = operation.trim().toLowerCase();

            TabPanel selectedPanel = null;

            // The checks are independent, but since the strings all differ at most one matches. An
            // unknown operation leaves selectedPanel null, and the window opens on its first tab.
            if ("-sign".equals(operation)) {
                selectedPanel = this.panels.get(SIGN_TAB);
                if (fileName.toLowerCase().contains("moldsign://")) {
                    fileName = fileName.replaceFirst("(?i)moldsign://", "");
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
            }

            if ("-verify".equals(operation)) {
                selectedPanel = this.panels.get(VERIFY_TAB);
            }

            if ("-encr_pass".equals(operation)) {
                selectedPanel = this.panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-decr_pass".equals(operation)) {
                selectedPanel = this.panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-encr_cert".equals(operation)) {
                selectedPanel = this.panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-decr_cert".equals(operation)) {
                selectedPanel = this.panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-delete".equals(operation)) {
                selectedPanel = this.panels.get(SAFE_DELETE_TAB);
            }

            if (selectedPanel != null) {
                selectedPanel.setSelectedFile(operation, fileName);
                // The cast and selection rely on every panel having been added as a tab in
                // initTabs.
                this.tabMenu.setSelectedComponent((Component) selectedPanel);
            }
        }
    }

    private void initComponents() {

        JLabel jLabel1 = new JLabel();
        jLabel1.setOpaque(true);
        jLabel1.setBackground(new Color(15, 24, 56));
        // The banner icon is set only if the resource is found; otherwise the label shows just its
        // dark background.
        URL url = MainScreen.class.getResource("/MoldSign 2.jpg");
        if (url != null) {
            jLabel1.setIcon(new ImageIcon(url));
        }

        JPanel jPanel1 = new JPanel();
        this.tabMenu = new JTabbedPane();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("application.name") + " 2.4.13");
        setIconImage(Resource.getImage("/applogo.png"));

        this.tabMenu.addChangeListener((ChangeEvent evt) -> {
            tabMenuStateChanged(evt);
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(this.tabMenu, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.tabMenu, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The content pane takes its preferred size from the 1000 by 550 preferred size given to
        // jPanel1, and pack() sizes the frame to match. Inside, the label stretches across the
        // full width and the tab pane takes the remaining height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addComponent(jPanel1, 0, 1000, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(jPanel1, 0, 550, Short.MAX_VALUE)
        );

        pack();
    }

    private void tabMenuStateChanged(ChangeEvent evt) {
        this.tabMenu.getSelectedIndex();
    }

    private void initTabs() {
        this.panels.put(SIGN_TAB, new SignMultipleFilesPanel());
        this.panels.put(VERIFY_TAB, new SignatureInfoPanel(this));
        this.panels.put(ENCRYPT_DECRYPT_TAB, new EncryptionDecryptionPanel());
        this.panels.put(SAFE_DELETE_TAB, new SafeDeletePanel());
        ImageIcon sign = new ImageIcon(Resource.getImage("/icon_sign.png"));
        ImageIcon verify = new ImageIcon(Resource.getImage("/icon_verify.png"));
        ImageIcon encrypt = new ImageIcon(Resource.getImage("/icon_encrypt.png"));
        ImageIcon delete = new ImageIcon(Resource.getImage("/icon_trash.png"));

        this.tabMenu.addTab(resource.getString("sign.btn.sign"), sign, (Component) this.panels.get(SIGN_TAB));
        this.tabMenu.addTab(resource.getString("verify.btn.verify"), verify, (Component) this.panels.get(VERIFY_TAB));
        this.tabMenu.addTab(resource.getString("btn.encrypt_decrypt"), encrypt, (Component) this.panels.get(ENCRYPT_DECRYPT_TAB));
        this.tabMenu.addTab(resource.getString("btn.safe_delete"), delete, (Component) this.panels.get(SAFE_DELETE_TAB));
        this.tabMenu.setBorder(null);
        this.tabMenu.putClientProperty("TabbedPane.textIconGap", 10);
    }

    private void setUI() {
        UIManager.put("TabbedPane.tabInsets", new Insets(5, 5, 5, 5));
        UIManager.put("TabbedPane.textIconGap", 10);
    }
}
