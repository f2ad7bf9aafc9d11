/*
 * Checks one certificate's revocation status online. isRevoked reads the OCSP URL from the
 * Authority Information Access extension, looks up the issuer through GlobalCertificateProvider,
 * and builds a request naming the certificate by issuer hashes and serial, which ask posts over
 * HTTP. The answer counts only if signedFor verifies it with the issuer's key, either directly or
 * through a delegated responder certificate. Every missing piece or failure ends in null instead
 * of an exception, so callers get three outcomes: revoked, good or unknown.
 */
package md.cts.cryptography.certificates;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.Date;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the OCSP responder named in a certificate's Authority Information Access for its status.
 */
public final class OCSPChecker {

    private static final Logger logger = LoggerFactory.getLogger(OCSPChecker.class);
    /**
     * Applied to the connect and to each read separately, so a silent responder stalls each phase
     * for up to 5 seconds.
     */
    private static final int TIMEOUT_MILLISECONDS = 5000;
    private final CertificateModel certificate;

    public OCSPChecker(CertificateModel certificate) {
        this.certificate = certificate;
    }

    /**
     * @param date the time the certificate is checked for
     * @return true if revoked before that date, false if good, null if no responder answers conclusively
     */
    public Boolean isRevoked(Date date) {
        X509Certificate cert = certificate.getCertificate();
        String url = responderUrl(cert);
        // The issuer is only looked up when a URL exists; a missing URL or issuer both return
        // null, meaning unknown.
        CertificateModel issuer = url == null ? null : GlobalCertificateProvider.get().findIssuer(certificate);
        if (issuer == null) {
            return null;
        }
        try {
            // The ID combines SHA-1 hashes of the issuer's name and key with the serial number;
            // the same object is compared with the response entries below.
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer.getCertificate()), cert.getSerialNumber());
            BasicOCSPResp response = ask(url, new OCSPReqBuilder().addRequest(id).build().getEncoded());
            // A response that cannot be tied to the issuer counts as no answer, not as good.
            if (response == null || !signedFor(response, issuer.getCertificate().getPublicKey())) {
                return null;
            }
            for (SingleResp single : response.getResponses()) {
                // A responder may answer for several certificates; only the entry matching this
                // request counts, and if none matches the loop ends and null is returned.
                if (id.equals(single.getCertID())) {
                    CertificateStatus status = single.getCertStatus();
                    if (status == CertificateStatus.GOOD) {
                        return false;
                    }
                    // Revoked counts only if the revocation time lies before date, so a revocation
                    // after the checked time gives false; an unknown status gives null.
                    return status instanceof RevokedStatus revoked ? revoked.getRevocationTime().before(date) : null;
                }
            }
        } catch (Exception ex) {
            // Network, parsing and verification errors are logged with the URL and fall through to
            // null.
            logger.warn("OCSP check at {} failed: {}", url, ex.toString());
        }
        return null;
    }

    private static String responderUrl(X509Certificate cert) {
        // getExtensionValue returns the DER OCTET STRING around the extension, so it is unwrapped
        // before parsing; the first OCSP access description with a URI name wins, and other access
        // methods are skipped.
        byte[] value = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value != null) {
            for (AccessDescription access : AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(value).getOctets()).getAccessDescriptions()) {
                GeneralName name = access.getAccessLocation();
                if (AccessDescription.id_ad_ocsp.equals(access.getAccessMethod()) && name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return name.getName().toString();
                }
            }
        }
        return null;
    }

    private static BasicOCSPResp ask(String url, byte[] request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
        connection.setReadTimeout(TIMEOUT_MILLISECONDS);
        // The DER-encoded request is sent as a POST body with the OCSP request media type.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        try (InputStream in = connection.getInputStream()) {
            OCSPResp response = new OCSPResp(in.readAllBytes());
            // A non-successful status (such as malformed request or try later) gives null; a
            // successful one is cast to the basic response type.
            return response.getStatus() == OCSPResp.SUCCESSFUL ? (BasicOCSPResp) response.getResponseObject() : null;
        } finally {
            connection.disconnect();
        }
    }

    /** True if the issuer signed the response, or a responder certificate that the issuer signed for OCSP. */
    private static boolean signedFor(BasicOCSPResp response, PublicKey issuerKey) throws Exception {
        JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
        // First case: the issuing CA signed the response itself.
        if (response.isSignatureValid(verifiers.build(issuerKey))) {
            return true;
        }
        for (X509CertificateHolder responder : response.getCerts()) {
            ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
            // Delegated case: a certificate in the response counts only if it carries the
            // OCSPSigning extended key usage, is signed by the issuer, and its own key verifies
            // the response; certificates without extended key usage are skipped.
            if (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responder.isSignatureValid(verifiers.build(issuerKey)) && response.isSignatureValid(verifiers.build(responder))) {
                return true;
            }
        }
        return false;
    }
}
