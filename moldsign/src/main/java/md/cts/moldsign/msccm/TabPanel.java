package md.cts.moldsign.msccm;

/**
 * A tab of the main screen that can be opened on a file from the command line.
 */
public interface TabPanel {

    /**
     * @param action   the command-line option, such as "-sign"
     * @param fileName the file that follows it
     */
    void setSelectedFile(String action, String fileName);
}
