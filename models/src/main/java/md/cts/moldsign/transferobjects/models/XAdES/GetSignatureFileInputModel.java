/*
 * Holds the path of the signature file whose signatures are to be read.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

/**
 * The signature file whose signatures are read.
 */
public final class GetSignatureFileInputModel {

    private String signatureFile;

    public GetSignatureFileInputModel() {
    }

    public GetSignatureFileInputModel(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }
}
