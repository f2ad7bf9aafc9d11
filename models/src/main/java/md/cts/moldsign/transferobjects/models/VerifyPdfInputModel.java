/*
 * Holds one signed-file string as a mutable WorkResult value, set by constructor or setter and
 * read back through the getter.
 */
package md.cts.moldsign.transferobjects.models;

public final class VerifyPdfInputModel implements WorkResult {

    private String signedFile;

    /**
     * Leaves signedFile null until setSignedFile is called.
     */
    public VerifyPdfInputModel() {
    }

    public VerifyPdfInputModel(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

}
