/*
 * Loads trusted CA certificates from a PEM file into CertificateModel objects marked as trusted.
 * refreshCertificates reads every certificate in the file and replaces the volatile list in one
 * step, leaving the old list on failure. getCertificates hands that list out only when private
 * keys are not required, since none of these entries has one.
 */
package md.cts.cryptography.providers;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trusted CA certificates, read from a PEM file; its id is the file's path.
 */
public final class TrustedCertificateProvider implements CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(TrustedCertificateProvider.class);
    private final String file;
    /**
     * Empty until refreshCertificates succeeds.
     */
    private volatile List<CertificateModel> certificates = List.of();

    /**
     * @param file PEM file holding one or more CA certificates
     */
    public TrustedCertificateProvider(String file) {
        this.file = file;
    }

    @Override
    public String getId() {
        // The file path doubles as the provider id and is stored in each model.
        return file;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        List<CertificateModel> models = new ArrayList<>();
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            // generateCertificates reads every certificate concatenated in the stream; an empty
            // file gives an empty list.
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                X509Certificate certificate = new X509Certificate(cert.getEncoded());
                CertificateModel model = new CertificateModel(certificate, certificate.getSerialNumber().toString(16),
                        certificate.getSubjectX500Principal().getName(), file, null, false);
                model.setTrusted(true);
                models.add(model);
            }
        } catch (IOException | GeneralSecurityException ex) {
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        logger.info("{} trusted certificates in {}", models.size(), file);
        certificates = models;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean onlyWithPrivateKeys) {
        // No entry here has a private key, so a request for only those gives an empty list.
        return onlyWithPrivateKeys ? List.of() : certificates;
    }
}
