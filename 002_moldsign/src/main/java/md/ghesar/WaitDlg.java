package md.ghesar;

import javax.swing.JFrame;

/**
 * Shell: filled by the issue "Client: start, progress dialog, certificate choice".
 */
public final class WaitDlg {

    private WaitDlg() {
    }

    public static void display(JFrame frame) {
    }
}
