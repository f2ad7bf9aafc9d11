/*
 * Wraps the PKCS#11 provider of one card and serves both roles asked of it: signing material
 * (private keys, XML signature delegation, digests) and a list of certificates.
 * refreshCertificates reads the card's key store into CertificateModel objects and replaces the
 * volatile list in one assignment, so getCertificates sees either the old or the new list whole.
 * Until refreshCertificates has succeeded, getCertificates returns nothing. Algorithm names pass
 * through digestName, which turns null and XML digest URIs into JCA digest names.
 */
package md.cts.cryptography.providers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The smart card on its PKCS#11 provider: its keys (after the PIN), its certificates (without) and digests.
 */
public final class SmartCardProvider implements SecurityOperationProvider, CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(SmartCardProvider.class);
    private final IAIKPkcs11 card;
    private final XSecProvider xSecProvider = new XSecProvider();
    /**
     * Starts empty and is replaced, never changed in place, by refreshCertificates.
     */
    private volatile List<CertificateModel> certificates = List.of();

    /**
     * @param module the card's PKCS#11 module (for the stand-in, the PKCS#12 file of its content)
     */
    public SmartCardProvider(String module) {
        Properties properties = new Properties();
        properties.setProperty(IAIKPkcs11.MODULE, module);
        card = new IAIKPkcs11(properties);
    }

    @Override
    public Provider getProvider() {
        // The IAIK provider is itself a JCA Provider, so it is returned directly and can be
        // registered with Security.
        return card;
    }

    @Override
    public PrivateKey getPrivateKey(String label) throws OperationFailedException {
        try {
            return card.getPrivateKey(label);
        } catch (FailedLoginException ex) {
            throw new InvalidPinException(ex);
        } catch (IOException | GeneralSecurityException ex) {
            throw new OperationFailedException(ex);
        }
    }

    @Override
    public XSecProvider configureXsecProvider(String signAlgorithm) {
        // Only two delegations exist: SHA-1 selects SHA1withRSA, anything else (SHA-256, null,
        // other names) selects SHA256withRSA.
        String service = "SHA-1".equals(digestName(signAlgorithm)) ? "Signature.SHA1withRSA" : "Signature.SHA256withRSA";
        // The setting is made through a static method, so it holds for every XSecProvider until
        // the next call, and routes the chosen signature service to the card's provider by name.
        XSecProvider.setDelegationProvider(service, card.getName());
        return xSecProvider;
    }

    @Override
    public byte[] calculateDigest(String fileName, String algorithm) throws OperationFailedException {
        MessageDigest digest = digest(algorithm);
        // DigestInputStream updates the digest while the bytes are copied to a null stream, so the
        // file is hashed in chunks without being held in memory.
        try (InputStream in = new DigestInputStream(Files.newInputStream(Path.of(fileName)), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ex) {
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        return digest.digest();
    }

    @Override
    public byte[] calculateDigest(byte[] data, String algorithm) throws OperationFailedException {
        return digest(algorithm).digest(data);
    }

    @Override
    public String getId() {
        // This id is stored in each CertificateModel built below and matched by
        // SecurityOperationsProviderManager.getProvider.
        return "PKCS11";
    }

    /**
     * Reads the card's certificates; a card shows them without the PIN.
     */
    @Override
    public void refreshCertificates() throws OperationFailedException {
        List<CertificateModel> models = new ArrayList<>();
        try {
            KeyStore store = card.getKeyStore();
            for (String alias : Collections.list(store.aliases())) {
                java.security.cert.Certificate cert = store.getCertificate(alias);
                // Aliases without a certificate are skipped.
                if (cert != null) {
                    X509Certificate certificate = new X509Certificate(cert.getEncoded());
                    // The serial goes in as lower-case hex, e.g. 255 becomes "ff"; isKeyEntry
                    // records whether the alias also has a private key, which getCertificates
                    // filters on.
                    models.add(new CertificateModel(certificate, certificate.getSerialNumber().toString(16), alias,
                            getId(), firstPolicy(certificate), store.isKeyEntry(alias)));
                }
            }
        } catch (IOException | GeneralSecurityException ex) {
            // On any read error the assignment below is skipped, so the previous list stays in
            // place.
            throw new OperationFailedException("exception.general.provider_initialization_exception", ex);
        }
        logger.info("{} certificates on the card", models.size());
        certificates = models;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean onlyWithPrivateKeys) {
        // Without the filter flag every certificate is returned; the result is a new unmodifiable
        // list.
        return certificates.stream().filter(model -> !onlyWithPrivateKeys || model.isPrivateKeyPresent()).toList();
    }

    private static String firstPolicy(X509Certificate certificate) {
        byte[] value = certificate.getExtensionValue(Extension.certificatePolicies.getId());
        // Only the first policy OID is kept; null when the certificate has no policies extension.
        return value == null ? null : CertificatePolicies.getInstance(ASN1OctetString.getInstance(value).getOctets())
                .getPolicyInformation()[0].getPolicyIdentifier().getId();
    }

    private static MessageDigest digest(String algorithm) throws OperationFailedException {
        try {
            return MessageDigest.getInstance(digestName(algorithm));
        } catch (NoSuchAlgorithmException ex) {
            throw new OperationFailedException(ex);
        }
    }

    /** "SHA-256" for null and the XML digest URI of SHA-256, "SHA-1" for that of SHA-1, else the name given. */
    private static String digestName(String algorithm) {
        // Examples: null gives SHA-256, a URI ending "#sha256" gives SHA-256, one ending "#sha1"
        // gives SHA-1, and "SHA-512" passes through unchanged.
        if (algorithm == null || algorithm.endsWith("#sha256")) {
            return "SHA-256";
        }
        return algorithm.endsWith("#sha1") ? "SHA-1" : algorithm;
    }
}
