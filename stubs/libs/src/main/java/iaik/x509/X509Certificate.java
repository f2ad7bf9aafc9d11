// Stand-in for the IAIK class iaik.x509.X509Certificate: hands on to the JDK's certificate.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;

/** An X.509 certificate. */
public class X509Certificate extends java.security.cert.X509Certificate {

    private final java.security.cert.X509Certificate cert;

    /** Parses DER bytes. */
    public X509Certificate(byte[] encoded) throws CertificateException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** The parsed extension ({@link CRLDistributionPoints} for its oid), else null. */
    public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] value = cert.getExtensionValue(oid.getID());
        // In this stub, any extension other than CRL distribution points gives null even when the
        // certificate carries it, unlike IAIK, which returns a parsed extension object for the
        // extensions it knows.
        if (value == null || !CRLDistributionPoints.oid.equals(oid)) {
            return null;
        }
        try {
            return new CRLDistributionPoints(ASN1OctetString.getInstance(value).getOctets());
        } catch (RuntimeException ex) {
            throw new X509ExtensionInitException("Bad extension " + oid, ex);
        }
    }

    @Override
    public Principal getIssuerDN() {
        return new Name(cert.getIssuerX500Principal());
    }

    @Override
    public Principal getSubjectDN() {
        return new Name(cert.getSubjectX500Principal());
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}
