/*
 * Starts the application. A static initializer calls Single.init when the class loads, then main
 * installs the FlatLaf light look and feel, applies an optional locale from the properties, and
 * queues creation of the main window on the Swing event thread.
 */
package md.cts.moldsign.msccm;

import com.formdev.flatlaf.FlatLightLaf;

import java.util.Locale;

import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.properties.PropertiesLoader;
import md.ghesar.WaitDlg;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signing / Verification MoldSign documents
 */
public class MoldSignClientCardManagement {

    private static final Logger logger = LoggerFactory.getLogger(MoldSignClientCardManagement.class);

    static {
        Single.init();
    }

    public static void main(String[] args) {
        logger.info("main start");

        FlatLightLaf.setup();

        // set locale before any translation
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        // This must happen before MainScreen loads its translations bundle, which uses the default
        // locale; an empty value keeps the JVM default.
        if (!locale.isEmpty()) {
            Locale.setDefault(Locale.forLanguageTag(locale));
        }

        startUI(args);

        logger.info("main done");
    }

    private static void startUI(String[] args) {
        // invokeLater returns at once, so "main done" is usually logged before the window appears.
        SwingUtilities.invokeLater(() -> {
            MainScreen ms = new MainScreen(args);
            ms.setLocationRelativeTo(null);
            ms.setVisible(true);
            WaitDlg.display(ms);
        });
    }

}
