/*
 * Carries every input of a XAdES signing request as a plain holder. None of its setters check,
 * copy or default their values. Each field stays null until it is set, including the list of
 * files.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * A XAdES signing request.
 */
public final class SignFileInputModel {

    /**
     * Unlike CertificateListModel, this list has no default, and the setter keeps the caller's
     * list itself.
     */
    private List<String> filesToSign;
    private String signatureFile;
    private String destinationFile;
    /**
     * Refers to a signature within the signature file; the same kind of field appears in
     * DeleteSignatureInputModel.
     */
    private String signatureReference;
    private String type;
    private String signFormat;
    /**
     * type, signFormat and signAlgorithm are free strings; this class allows any value, including
     * null.
     */
    private String signAlgorithm;
    /**
     * Chooses the signing certificate; the model carries its label, provider ID and DER bytes.
     */
    private CertificateModel certificate;
    /**
     * The PIN is kept as a plain String, the same as in the other signing and decryption requests.
     */
    private String pin;
    /**
     * Records who asked for the signature; nothing in this class reads it.
     */
    private String requester;

    public SignFileInputModel() {
    }

    public List<String> getFilesToSign() {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign) {
        this.filesToSign = filesToSign;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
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
