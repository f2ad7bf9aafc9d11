/*
 * Holds the input and output PDF paths, the algorithm, the certificate, the PIN and the requester
 * for a PDF signature; each value stays null until it is set.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * A PDF signing request.
 */
public final class SignPdfInputModel {

    private String originalFile;
    private String signedFile;
    /**
     * A free string; this class sets no default algorithm and checks no value.
     */
    private String algorithm;
    private CertificateModel certificate;
    private String pin;
    private String requester;

    public SignPdfInputModel() {
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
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

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }
}
