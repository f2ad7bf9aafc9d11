/*
 * Drives SafeDeletePanel's delete button. With no file it asks for one. With a file, answering No
 * keeps the file, and Yes removes it after a success message.
 */
package md.cts.moldsign.msccm.panels.tabs;

import static md.cts.moldsign.msccm.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import md.cts.stubs.service.LocalService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDeletePanelTest {

    @Test
    void deletesTheFileOnlyAfterConfirming(@TempDir Path dir) throws Exception {
        LocalService.start();
        Path file = Files.writeString(dir.resolve("old.txt"), "old");
        SafeDeletePanel panel = new SafeDeletePanel();
        // The button is found by its component name, not its text.
        JButton delete = named(panel, "delete");
        click(delete);
        assertEquals("Please select the file to delete", answer(JOptionPane.OK_OPTION));

        panel.setSelectedFile("-delete", file.toString());
        click(delete);
        // answer returns only after the confirmation has closed, so the existence check follows
        // the No.
        answer(JOptionPane.NO_OPTION);
        assertTrue(Files.exists(file));
        click(delete);
        answer(JOptionPane.YES_OPTION);
        assertEquals("The file was deleted", answer(JOptionPane.OK_OPTION));
        assertFalse(Files.exists(file));
    }
}
