/*
 * Holds the path of a single file to be deleted; it may be null when the no-argument constructor
 * is used.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The file to overwrite and remove.
 */
public final class SafeDeleteInputModel {

    private String file;

    public SafeDeleteInputModel() {
    }

    public SafeDeleteInputModel(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
