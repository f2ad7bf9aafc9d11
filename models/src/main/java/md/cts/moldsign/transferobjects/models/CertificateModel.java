/*
 * Carries one provider certificate together with its identifiers and status flags. The DER bytes
 * in encoded are the form that is serialized. The parsed certificate is a cache that is skipped in
 * JSON and rebuilt from those bytes on demand. The constructor fills both forms, while setEncoded
 * clears the cache so the two cannot disagree.
 */
package md.cts.moldsign.transferobjects.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

/**
 * A certificate of a provider. It travels as JSON with the certificate's DER bytes.
 */
public final class CertificateModel {

    private String certificateId;
    private String label;
    private String providerId;
    private String policyOid;
    private byte[] encoded;
    private boolean privateKeyPresent;
    private boolean trusted;
    private int verified;
    /**
     * Cache built from encoded; it is null after deserialization or after setEncoded until
     * getCertificate parses the bytes.
     */
    private X509Certificate certificate;

    public CertificateModel() {
    }

    public CertificateModel(X509Certificate certificate, String certificateId, String label, String providerId,
            String policyOid, boolean privateKeyPresent) throws CertificateException {
        this.certificate = certificate;
        // Encodes eagerly so the bytes sent as JSON match the certificate; an encoding failure is
        // thrown as CertificateException from the constructor.
        this.encoded = certificate.getEncoded();
        this.certificateId = certificateId;
        this.label = label;
        this.providerId = providerId;
        this.policyOid = policyOid;
        // The constructor does not set trusted or verified, so they stay false and 0 until their
        // setters run.
        this.privateKeyPresent = privateKeyPresent;
    }

    /**
     * The certificate, parsed from its DER bytes on first use.
     */
    @JsonIgnore
    public X509Certificate getCertificate() {
        // Parses only when nothing is cached and bytes exist; with neither present it returns
        // null.
        if (certificate == null && encoded != null) {
            try {
                certificate = new X509Certificate(encoded);
            } catch (CertificateException ex) {
                // Wraps the parse failure in an unchecked exception, so the getter and
                // getSubjectDN declare nothing.
                throw new IllegalStateException(ex);
            }
        }
        return certificate;
    }

    @JsonIgnore
    public String getSubjectDN() {
        // Throws NullPointerException when the model has neither a certificate nor bytes.
        // getName() gives the RFC 2253 form, such as "CN=Demo Signer,O=Demo Org".
        return getCertificate().getSubjectX500Principal().getName();
    }

    public byte[] getEncoded() {
        // Returns the stored array itself, so a caller that changes it also changes the bytes that
        // are serialized.
        return encoded;
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
        // Drops the cached certificate; without this step, getCertificate would keep returning the
        // certificate parsed from the old bytes.
        this.certificate = null;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getPolicyOid() {
        return policyOid;
    }

    public void setPolicyOid(String policyOid) {
        this.policyOid = policyOid;
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    public void setPrivateKeyPresent(boolean privateKeyPresent) {
        this.privateKeyPresent = privateKeyPresent;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    /**
     * 0 valid, 1 not in its validity period, 2 revoked, 3 unchecked, 4 untrusted chain.
     */
    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    @Override
    public String toString() {
        // For example, providerId "PKCS11" with certificateId "abc" gives "PKCS11/abc"; a null
        // part prints as "null".
        return providerId + "/" + certificateId;
    }
}
