/*
 * Holds the signature file, the ID of the one signature to check and the files it covers; all
 * three start as null.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * Verifies one signature of a signature file over the signed files.
 */
public final class VerifySignedFileInputModel {

    private String signatureFile;
    private String signatureId;
    /**
     * Stored by reference, with no default list, so it may be null when it is read.
     */
    private List<String> signedFiles;

    public VerifySignedFileInputModel() {
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public void setSignedFiles(List<String> signedFiles) {
        this.signedFiles = signedFiles;
    }
}
