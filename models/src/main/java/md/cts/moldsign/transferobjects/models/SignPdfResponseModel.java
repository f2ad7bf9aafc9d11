/*
 * Returns the path of the signed PDF as a work result.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The signed PDF file.
 */
public final class SignPdfResponseModel implements WorkResult {

    private String signedFile;

    public SignPdfResponseModel() {
    }

    public SignPdfResponseModel(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }
}
