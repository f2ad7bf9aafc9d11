/*
 * Holds the source path, the output path, the certificate and the PIN for an asymmetric
 * decryption; nothing here checks them, so each may be null until its setter runs.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Decrypts a file with the card's key of a certificate, after its PIN.
 */
public final class DecryptFileAsymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private CertificateModel certificate;
    /**
     * The PIN is kept as a plain String, as it arrives in the request.
     */
    private String pin;

    public DecryptFileAsymmetricInputModel() {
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

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
