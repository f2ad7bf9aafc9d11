/*
 * Runs a throwaway CA for the certificate checks. A loopback HTTP server serves its CRLs and OCSP
 * answers, and its self-signed certificate is written to a temporary file and registered with
 * GlobalCertificateProvider. Test certificates carry CRL or OCSP URLs built from the server's
 * port, so startCa must start the server before issuing any. The tests check that
 * validateCertificate refuses each faulty certificate with its translation key, that an expired
 * intermediate breaks the chain, and that OCSPChecker reports status as of a given date.
 */
package md.cts.cryptography.providers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Map;

import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** A test CA with a CRL and an OCSP responder on loopback. */
final class CertificateValidationTest {

    private static final String CA = "CN=Test CA";
    private static final long DAY = 86_400_000L;
    /**
     * caKeys signs whatever the CA issues. keys is the subject key of every issued certificate and
     * also signs the untrusted certificate and the forged CRL.
     */
    private static final KeyPair caKeys = keys();
    private static final KeyPair keys = keys();
    private static HttpServer server;
    /**
     * Pre-incremented by issue, so serials start at 1 and never repeat within a run.
     */
    private static int serial;
    private static TrustedCertificateProvider trusted;
    private static CertificateModel ocspGood;
    private static CertificateModel ocspRevoked;
    private static CertificateModel crlRevoked;

    @BeforeAll
    static void startCa(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CertificateValidationTest::answer);
        server.start();
        Path file = Files.write(dir.resolve("ca.der"), issue(CA, CA, caKeys.getPublic(), caKeys.getPrivate(), 1, null).getEncoded());
        trusted = new TrustedCertificateProvider(file.toString());
        GlobalCertificateProvider.get().registerProvider(trusted, true);
        ocspGood = issue("CN=OCSP good", 1, ocsp());
        ocspRevoked = issue("CN=OCSP revoked", 1, ocsp());
        crlRevoked = issue("CN=CRL revoked", 1, crl());
    }

    @AfterAll
    static void stopCa() {
        GlobalCertificateProvider.get().removeProvider(trusted.getId());
        server.stop(0);
    }

    @Test
    void validatesAndRefusesWithTheKeyOfTheFault() throws Exception {
        GlobalCertificateProvider provider = GlobalCertificateProvider.get();
        provider.validateCertificate(issue("CN=Good", 1, crl()), 1);
        CertificateModel unlisted = issue("CN=Other policy", 1, crl());
        // Replaces the policy OID that issue sets, which must lead to the not-valid-for-operation
        // refusal.
        unlisted.setPolicyOid("1.2.3.4");
        Map<CertificateModel, String> refusals = Map.of(
                unlisted, "exception.certificate.not_valid_for_operation",
                issue(CA, "CN=Untrusted", keys.getPublic(), keys.getPrivate(), 1, crl()), "exception.certificate.not_trusted",
                issue("CN=Expired", -1, crl()), "exception.certificate.not_valid",
                crlRevoked, "exception.certificate.revoked",
                ocspRevoked, "exception.certificate.revoked",
                issue("CN=Unchecked", 1, null), "exception.certificate.status_unavailable",
                issue("CN=Forged CRL", 1, crl("/forged")), "exception.certificate.status_unavailable",
                issue("CN=Stale CRL", 1, crl("/stale")), "exception.certificate.status_unavailable");
        // Each certificate must throw, and the exception message must equal its key.
        refusals.forEach((model, key) -> assertEquals(key,
                assertThrows(OperationFailedException.class, () -> provider.validateCertificate(model, 1)).getMessage()));
    }

    @Test
    void refusesAChainThroughAnExpiredIssuer(@TempDir Path dir) throws Exception {
        KeyPair issuerKeys = keys();
        // The intermediate is signed by the CA but has already expired, so the leaf below it must
        // be refused as not trusted.
        Path file = Files.write(dir.resolve("expired.der"),
                issue(CA, "CN=Expired CA", issuerKeys.getPublic(), caKeys.getPrivate(), -1, null).getEncoded());
        TrustedCertificateProvider intermediate = new TrustedCertificateProvider(file.toString());
        GlobalCertificateProvider.get().registerProvider(intermediate, false);
        try {
            CertificateModel model = issue("CN=Expired CA", "CN=Below expired", keys.getPublic(), issuerKeys.getPrivate(), 1, null);
            assertEquals("exception.certificate.not_trusted", assertThrows(OperationFailedException.class,
                    () -> GlobalCertificateProvider.get().validateCertificate(model, 1)).getMessage());
        } finally {
            // Unregistered in finally so the expired intermediate cannot affect other tests.
            GlobalCertificateProvider.get().removeProvider(intermediate.getId());
        }
    }

    @Test
    void asksTheResponderOfTheCertificate() {
        assertEquals(false, new OCSPChecker(ocspGood).isRevoked(new Date()));
        assertEquals(true, new OCSPChecker(ocspRevoked).isRevoked(new Date()));
        // The revocation is dated yesterday, so at two days ago the certificate was not yet
        // revoked.
        assertEquals(false, new OCSPChecker(ocspRevoked).isRevoked(new Date(System.currentTimeMillis() - 2 * DAY)));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            String path = exchange.getRequestURI().getPath();
            // Every path except /ocsp gets a CRL, dated two days ago, that lists crlRevoked as
            // revoked yesterday.
            if (!path.equals("/ocsp")) { // "/forged": signed by another key, "/stale": its next update has passed
                X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name(CA), new Date(System.currentTimeMillis() - 2 * DAY));
                crl.addCRLEntry(crlRevoked.getCertificate().getSerialNumber(), yesterday(), CRLReason.keyCompromise);
                if (path.equals("/stale")) {
                    crl.setNextUpdate(yesterday());
                }
                // Only /forged is signed with keys, so its signature fails against the CA.
                body = crl.build(signer(path.equals("/forged") ? keys.getPrivate() : caKeys.getPrivate())).getEncoded();
            } else {
                BasicOCSPRespBuilder response = new BasicOCSPRespBuilder(new RespID(new X500Name(CA)));
                for (Req request : new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList()) {
                    CertificateID id = request.getCertID();
                    // Only the serial of ocspRevoked is answered as revoked; every other request
                    // is good.
                    boolean revoked = id.getSerialNumber().equals(ocspRevoked.getCertificate().getSerialNumber());
                    response.addResponse(id, revoked ? new RevokedStatus(yesterday(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
                }
                body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        response.build(signer(caKeys.getPrivate()), null, new Date())).getEncoded();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ex) {
            // Rewrapped because the handler may throw only IOException.
            throw new IOException(ex);
        }
    }

    private static CertificateModel issue(String subject, int days, Extension extension) throws Exception {
        return issue(CA, subject, keys.getPublic(), caKeys.getPrivate(), days, extension);
    }

    /** A certificate issued by that name, valid from two days ago for {@code days} more days. */
    private static CertificateModel issue(String issuer, String subject, PublicKey key, PrivateKey signer, int days, Extension extension)
            throws Exception {
        long now = System.currentTimeMillis();
        // Valid from two days ago until days days from now; days is widened to long before
        // multiplying.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(++serial),
                new Date(now - 2 * DAY), new Date(now + days * DAY), new X500Name(subject), key);
        if (extension != null) {
            builder.addExtension(extension);
        }
        X509Certificate certificate = new X509Certificate(builder.build(signer(signer)).getEncoded());
        return new CertificateModel(certificate, subject, subject, "test", "1.2.498.3.3.1", true);
    }

    private static Extension crl() throws IOException {
        return crl("/crl");
    }

    private static Extension crl(String path) throws IOException {
        DistributionPointName name = new DistributionPointName(new GeneralNames(uri(path)));
        return new Extension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(name, null, null)}).getEncoded());
    }

    private static Extension ocsp() throws IOException {
        return new Extension(Extension.authorityInfoAccess, false,
                new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, uri("/ocsp")).getEncoded());
    }

    private static GeneralName uri(String path) {
        // The port is read from the running server, so this must run after startCa has created it.
        return new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static Date yesterday() {
        return new Date(System.currentTimeMillis() - DAY);
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
