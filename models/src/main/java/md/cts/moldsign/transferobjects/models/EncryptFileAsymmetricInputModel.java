/*
 * Holds the source path, the output path and the recipient certificate for asymmetric encryption;
 * unlike the decryption model it carries no PIN.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Encrypts a file for the holder of a certificate.
 */
public final class EncryptFileAsymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    /**
     * Supplies the recipient's certificate; its public key comes through
     * CertificateModel.getCertificate.
     */
    private CertificateModel certificate;

    public EncryptFileAsymmetricInputModel() {
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public void setSaveFileTo(String saveFileTo) {
        this.saveFileTo = saveFileTo;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }
}
