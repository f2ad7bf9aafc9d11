/*
 * Verifies one XAdES signature, chosen by its Id, against a set of data files. It configures the
 * XSec provider and parses the signature file through SignatureFile. It then looks up the
 * SignatureInstance and picks digest and signature algorithms from the digest algorithm recorded
 * in that signature. Each listed file is digested by the security provider, and those digests go
 * to the signature's validate method, whose boolean result is wrapped in a response model.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.DigestMethodImpl;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker responsible for verifying the digital signature and the file.
 */
public final class VerifySignedFileWorker extends AbstractWork<VerifySignedFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(VerifySignedFileWorker.class);
    /**
     * Path of the XML signature file; it is parsed anew on each call.
     */
    private final String signatureFile;
    /**
     * Paths of the signed data files; each path becomes a key of the digest map passed to
     * validation, and null means no digests are supplied.
     */
    private final List<String> files;
    private final String signatureId;
    private final SecurityOperationProvider secProvider;

    /**
     * Constructor of {@code VerifySignedFileWorker}.
     *
     * @param secProvider     the pkcs #11 provider.
     * @param signatureFile   the signature file name.
     * @param files           the files.
     * @param signatureId     the signature id.
     */
    public VerifySignedFileWorker(final SecurityOperationProvider secProvider,
                                  final String signatureFile, final List<String> files, String signatureId) {
        this.secProvider = secProvider;
        this.signatureFile = signatureFile;
        this.files = files;
        this.signatureId = signatureId;
    }

    /**
     * Calling the operation of Verify file.
     *
     * @return the response model holding the result of verify operation.
     * @throws OperationFailedException in case of operation failure.
     * @throws InvalidPinException      in case of entering wrong pin.
     */
    @Override
    public VerifySignedFileResponseModel call() throws OperationFailedException, InvalidPinException {
        // The XSecProvider configured here is passed into the signature lookup below and carried
        // by the resulting SignatureInstance.
        XSecProvider xSecProvider = secProvider.configureXsecProvider(null);
        Map<String, byte[]> hashes = new HashMap<>();

        logger.info("Verify file operation");
        SignatureFile sf = new SignatureFile(new File(this.signatureFile));

        // Only a Signature element whose Id attribute equals signatureId matches; no match yields
        // null and the operation fails.
        SignatureInstance signature = sf.getSignatureByID(xSecProvider, this.signatureId);
        if (signature == null) {
            throw new OperationFailedException("signature not found", null);
        }
        String algorithm = signature.getDigestAlgorithmFromFile();
        String hashAlgo;

        // SHA-256 is recognised either by its plain name or by its XML Encryption URI; any other
        // value takes the first branch.
        if (!(algorithm.equalsIgnoreCase("SHA-256") ||
                algorithm.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#sha256"))) {
            try {
                // The Java digest name is resolved from the file's algorithm identifier; an
                // identifier the library cannot map raises NoSuchAlgorithmException, reported as a
                // general failure.
                hashAlgo = new DigestMethodImpl(algorithm).getMessageDigest().getAlgorithm();
            } catch (NoSuchAlgorithmException ex) {
                throw new OperationFailedException("exception.general.unknown_problem", ex);
            }

            // In this branch the signature algorithm name is set to SHA-1 and SHA1withRSA is
            // delegated to the security provider's JCA provider, whatever digest was resolved
            // above.
            signature.setSignAlgorithmName("SHA-1");
            XSecProvider.setDelegationProvider(
                    "Signature.SHA1withRSA",
                    this.secProvider.getProvider().getName());
        } else {
            hashAlgo = "SHA-256";

            signature.setSignAlgorithmName("SHA-256");
            XSecProvider.setDelegationProvider(
                    "Signature.SHA256withRSA",
                    this.secProvider.getProvider().getName());
        }
        // With files null the map stays empty and validate still runs on it.
        if (files != null) {
            for (final String file : files) {
                hashes.put(file, this.secProvider.calculateDigest(file, hashAlgo));
            }
        }

        logger.info("Attempting to validate the signed file...");
        // Validation receives digests precomputed by the provider rather than the file contents,
        // keyed by the file paths exactly as given.
        final boolean valid = signature.validate(hashes);

        logger.info("Verify signed file operation finished successfully");
        return new VerifySignedFileResponseModel(valid);
    }
}
