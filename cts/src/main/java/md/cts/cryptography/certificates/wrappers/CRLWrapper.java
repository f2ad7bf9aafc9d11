package md.cts.cryptography.certificates.wrappers;

import iaik.x509.X509CRL;

/**
 * A CRL with the address it was loaded from.
 */
public final class CRLWrapper {

    private final X509CRL crl;
    private final String uri;

    public CRLWrapper(X509CRL crl, String uri) {
        this.crl = crl;
        this.uri = uri;
    }

    public X509CRL getCrl() {
        return crl;
    }

    public String getUri() {
        return uri;
    }
}
