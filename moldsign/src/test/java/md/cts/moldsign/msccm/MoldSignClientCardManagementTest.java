/*
 * Starts the application with a Romanian locale setting on disk and checks that the startup wait
 * returns while the service runs. It then stops the service and checks that the wait shows the
 * progress dialog and the unreachable-service message before returning.
 */
package md.cts.moldsign.msccm;

import static md.cts.moldsign.msccm.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.stubs.service.LocalService;
import md.ghesar.WaitDlg;
import md.gov.stisc.Single;

import org.junit.jupiter.api.Test;

class MoldSignClientCardManagementTest {

    @Test
    void waitEndsWhenTheServiceAnswersAndSaysSoWhenItIsDown() throws Exception {
        Locale before = Locale.getDefault();
        Single.init();
        // main is expected to read this Locale.properties from the folder Single.init sets. The
        // file is deleted right after so it cannot affect later runs.
        Path settings = Files.writeString(Path.of(Single.appDataDirectory, "Locale.properties"), "Locale=ro");
        LocalService.start();
        MoldSignClientCardManagement.main(new String[0]);
        Files.delete(settings);
        assertEquals("ro", Locale.getDefault().getLanguage());
        MainScreen screen = window(MainScreen.class);
        // The locale is restored before the next wait, so WaitDlg fetches the English bundle and
        // the message below compares in English.
        Locale.setDefault(before);
        // ended turns true only when WaitDlg.display has returned on the event thread, that is,
        // once its dialog has closed.
        await(display(screen)::get);

        LocalService.stop();
        AtomicBoolean ended = display(screen);
        window(ProgressBarDialog.class);
        assertEquals("The MoldSign service cannot be reached. Please start it and open the application again.",
                answer(JOptionPane.OK_OPTION));
        await(ended::get);
        screen.dispose();
    }

    /**
     * Runs WaitDlg.display on the event thread, as Swing requires, and sets the flag when it
     * returns; the test thread polls the flag rather than blocking.
     */
    private static AtomicBoolean display(MainScreen screen) {
        AtomicBoolean ended = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            WaitDlg.display(screen);
            ended.set(true);
        });
        return ended;
    }
}
