package md.cts.cryptography.certificates;

import java.util.Date;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * Shell: filled by the issue "Card, certificates and revocation".
 */
public final class OCSPChecker {

    private final CertificateModel certificate;

    public OCSPChecker(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public Boolean isRevoked(Date date) {
        return null;
    }
}
