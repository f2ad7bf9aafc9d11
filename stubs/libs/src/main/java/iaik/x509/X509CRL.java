// Stand-in for the IAIK class iaik.x509.X509CRL: hands on to the JDK's CRL.
package iaik.x509;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;

/** An X.509 CRL. */
public final class X509CRL {

    private final java.security.cert.X509CRL crl;

    /** Parses a DER or PEM CRL. */
    public X509CRL(InputStream in) throws CRLException {
        try {
            crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        } catch (CertificateException ex) {
            throw new CRLException(ex);
        }
    }

    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    /** The entry of that certificate, or null. */
    public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate cert) {
        return crl.getRevokedCertificate(cert);
    }

    /** The date by which the next CRL is issued, or null. */
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    /** Checks the CRL's signature with the issuer's public key. */
    public void verify(PublicKey key) throws GeneralSecurityException {
        crl.verify(key);
    }

    /** The DER encoding. */
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }
}
