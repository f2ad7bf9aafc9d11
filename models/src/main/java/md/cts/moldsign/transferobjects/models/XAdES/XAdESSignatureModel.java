/*
 * Describes one XAdES signature and, through counterSignatures, forms a tree, since every
 * counter-signature is itself a signature model. All three lists start empty, so a new model can
 * be filled without null checks. Each setter replaces the list by reference.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.ArrayList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;

/**
 * One XAdES signature as the verify tab shows it, with its counter-signatures.
 */
public final class XAdESSignatureModel {

    private String id;
    private String signer;
    /**
     * Kept as text; this class enforces no date format.
     */
    private String signingTime;
    private List<String> signedFiles = new ArrayList<>();
    /**
     * Rows of CertificateDetailsModel pairs for the signer's certificate.
     */
    private List<CertificateDetailsModel> certificateDetails = new ArrayList<>();
    /**
     * Nested counter-signatures; each one may have counter-signatures of its own, to any depth.
     */
    private List<XAdESSignatureModel> counterSignatures = new ArrayList<>();

    public XAdESSignatureModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public String getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(String signingTime) {
        this.signingTime = signingTime;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public void setSignedFiles(List<String> signedFiles) {
        this.signedFiles = signedFiles;
    }

    public List<CertificateDetailsModel> getCertificateDetails() {
        return certificateDetails;
    }

    public void setCertificateDetails(List<CertificateDetailsModel> certificateDetails) {
        this.certificateDetails = certificateDetails;
    }

    public List<XAdESSignatureModel> getCounterSignatures() {
        return counterSignatures;
    }

    public void setCounterSignatures(List<XAdESSignatureModel> counterSignatures) {
        this.counterSignatures = counterSignatures;
    }

    @Override
    public String toString() {
        // For example, a signer "S" at time "T" prints as "S (T)"; unset fields print as "null".
        return signer + " (" + signingTime + ")";
    }
}
