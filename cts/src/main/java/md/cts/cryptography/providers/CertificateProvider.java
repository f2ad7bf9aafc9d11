package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A source of certificates that GlobalCertificateProvider lists and validates.
 */
public interface CertificateProvider {

    /**
     * @return the provider id, as the certificate models name it
     */
    String getId();

    /**
     * Reads the certificates again.
     *
     * @throws OperationFailedException when they cannot be read
     */
    void refreshCertificates() throws OperationFailedException;

    /**
     * @param onlyWithPrivateKeys only those whose private key is present
     * @return the certificates
     */
    Collection<CertificateModel> getCertificates(boolean onlyWithPrivateKeys);
}
