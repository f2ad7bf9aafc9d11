/*
 * Names the signature file and which of its signatures to remove; both are unchecked strings that
 * default to null.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Removes a signature or counter-signature from a signature file.
 */
public final class DeleteSignatureInputModel {

    private String signatureFile;
    /**
     * Refers to the signature to remove; the same kind of field appears in SignFileInputModel.
     */
    private String signatureReference;

    public DeleteSignatureInputModel() {
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }
}
