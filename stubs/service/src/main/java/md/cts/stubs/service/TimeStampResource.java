// Stand-in for the time-stamp server (RFC 3161) that signatures with a time-stamp ask.
package md.cts.stubs.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers time-stamp requests with a key and certificate made when the service starts.
 */
@Path("tsa")
public final class TimeStampResource {

    private static final Logger logger = LoggerFactory.getLogger(TimeStampResource.class);
    private static final TimeStampResponseGenerator GENERATOR = createGenerator();

    /** Answers a DER time-stamp request with a DER time-stamp response. */
    @POST
    @Consumes("application/timestamp-query")
    @Produces("application/timestamp-reply")
    public byte[] timeStamp(byte[] request) throws Exception {
        logger.info("Time-stamp request");
        return GENERATOR.generate(new TimeStampRequest(request), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
    }

    /**
     * Unlike a production time-stamp authority, whose key and certificate come from a CA and
     * persist, this makes a new RSA key and a self-signed certificate each time the class loads,
     * so its tokens only chain to a certificate that exists for the current run.
     */
    private static TimeStampResponseGenerator createGenerator() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            X500Name name = new X500Name("CN=Demo Time-Stamp Authority,O=Demo Org");
            Date now = new Date();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.ONE, now, new Date(now.getTime() + 3650L * 86400000L), name, keyPair.getPublic())
                    .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                    new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                    new ASN1ObjectIdentifier("2.5.29.32.0"));
            tokens.addCertificates(new JcaCertStore(List.of(certificate)));
            return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
