/*
 * Creates an XAdES signature with a key from the certificate's security provider and writes it to
 * a file. call validates the certificate, installs a PIN login manager on IAIK providers, and
 * loads the signature file or starts an empty one. It then builds the SignedInfo in one of three
 * forms: a counter-signature over an existing signature picked by reference; a signature over data
 * already enveloped in a signature file that is also the only file to sign; or a signature over
 * freshly computed digests, detached or enveloping. Key info, qualifying properties, signing, an
 * optional time-stamp and complete references follow in that order, then the file is written and
 * every top-level signature is returned as a model.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.File;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignXAdESWorker extends AbstractWork<XadesSignatureModelContainer> {

    private static final Logger logger = LoggerFactory.getLogger(SignXAdESWorker.class);
    private final SignFileInputModel input;
    private final SecurityOperationProvider secProvider;

    public SignXAdESWorker(SignFileInputModel input) {
        // The certificate must be set on input, because the provider is chosen from its provider
        // id.
        this.secProvider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());
        this.input = input;
    }

    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
        logger.info("Signing file operation started...");

        // Runs before anything else, so an invalid certificate fails before the signature file is
        // read.
        GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), 1);
        logger.info("Certificate validated.");

        char[] pin = null;
        if (null != input.getPin()) {
            pin = input.getPin().toCharArray();
        }

        Provider provider = secProvider.getProvider();
        logger.info("providerName: {}", provider.getName());

        // Only IAIK PKCS#11 providers get the login manager; the PIN may be null.
        if (provider instanceof IAIKPkcs11 iaikProvider) {
            PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, getSessionId(), input.getRequester());
            iaikProvider.setLoginManager(loginManager);
        }

        try {
            File sigFile;
            // A null signature-file path makes new File throw, and that is caught here. Both this
            // case and a path that does not exist start an empty SignatureFile.
            try {
                sigFile = new File(input.getSignatureFile());
            } catch (Exception ex) {
                sigFile = null;
            }

            SignatureFile sf;
            if (sigFile != null && sigFile.exists()) {
                sf = new SignatureFile(sigFile);
            } else {
                sf = new SignatureFile();
            }

            logger.info("SignAlgorithm={}", input.getSignAlgorithm());
            // Configured before any signature is read or created, because every SignatureFile call
            // below takes this provider.
            XSecProvider xsecProvider = secProvider.configureXsecProvider(input.getSignAlgorithm());
            if (xsecProvider == null) {
                throw new OperationFailedException("exception.general.provider_initialization_exception", new Exception("Cannot initialize provider"));
            }
            // Captured before the new signature is created; form 2 uses it to require existing
            // signatures.
            List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xsecProvider);
            SignatureInstance signature = sf.createNewSignature(xsecProvider);
            signature.setSignAlgorithmName(input.getSignAlgorithm());

            List<XMLStructure> xmlObjects = new ArrayList<>();
            SignatureInstance originalSignature = null;
            List<DataObjectFormat> ldof = new ArrayList<>();
            SignedInfo si;

            // A non-blank signature reference selects counter-signing and overrides both other
            // forms.
            if ((input.getSignatureReference() != null) && (!input.getSignatureReference().trim().isEmpty())) {
                //SigReference filter
                logger.info("form 1");
                originalSignature = sf.getSignatureByID(xsecProvider, input.getSignatureReference());
                if (originalSignature == null) {
                    throw new OperationFailedException("exception.signatures.not_valid", new Exception("Original signature could not be found"));
                }
                String digestAlgorithm = originalSignature.getDigestAlgorithmFromFile();

                String hashAlgo;
                // Only "SHA-256" or the XML Encryption sha256 URI, in any case, selects SHA-256.
                // Anything else, including null, selects SHA-1. Both branches override the
                // algorithm name set above and delegate the matching RSA signature to the token's
                // provider.
                if ("SHA-256".equalsIgnoreCase(digestAlgorithm) || "http://www.w3.org/2001/04/xmlenc#sha256".equalsIgnoreCase(digestAlgorithm)) {
                    hashAlgo = "SHA-256";
                    signature.setSignAlgorithmName("SHA-256");
                    XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
                } else {
                    hashAlgo = "SHA-1";
                    signature.setSignAlgorithmName("SHA-1");
                    XSecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
                }
                // The counter-signature digests the original signature's SignatureValue bytes with
                // the hash picked above.
                si = signature.prepareSignInfo(originalSignature.getSignature(), secProvider.calculateDigest(originalSignature.getSignature().getSignatureValue().getValue(), hashAlgo));

            } else if (!signatureInstances.isEmpty() && input.getFilesToSign().size() == 1 && input.getFilesToSign().contains(input.getSignatureFile())) {
                //SigFilePath = filesToSign[0]
                logger.info("form 2");
                String encodedData = null;
                String fileObjectId = null;
                // Only the first top-level signature is asked for the object ID of the signed
                // data.
                Iterator<SignatureInstance> iterator = signatureInstances.iterator();
                if (iterator.hasNext()) {
                    SignatureInstance sigInstance = iterator.next();
                    fileObjectId = sigInstance.getObjectIDFromSignedFile();
                }
                if (fileObjectId != null) {
                    encodedData = sf.getDataForId(fileObjectId);
                }
                // A missing object ID and missing data for that ID both end here.
                if (encodedData == null) {
                    throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("File with null data"));
                }

                Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
                for (String fileName : input.getFilesToSign()) {
                    if (null == fileName) {
                        throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
                    }
                    File f = new File(fileName);
                    // The stored data, Base64-decoded, is the map value for the file, where form 3
                    // puts a computed digest.
                    filesAndHashes.put(f, Base64.getDecoder().decode(encodedData));
                }
                si = signature.prepareSignInfoEnveloping(filesAndHashes);

                for (File file : filesAndHashes.keySet()) {
                    XMLStructure obj = signature.addFileObject(sf, file);
                    xmlObjects.add(obj);
                }

                for (String fileName : input.getFilesToSign()) {
                    DataObjectFormat dof = signature.prepareDataObjectProperties(fileName);
                    ldof.add(dof);
                }

            } else {
                logger.info("form 3");
                // Keyed by File, so a name listed twice gives one map entry, while the loop over
                // the input list below still adds one DataObjectFormat per listed name.
                Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
                for (String fileName : input.getFilesToSign()) {
                    if (null == fileName) {
                        throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
                    }
                    // The digest uses the requested sign algorithm name; each digest is logged as
                    // hex.
                    byte[] hash = secProvider.calculateDigest(fileName, input.getSignAlgorithm());
                    File f = new File(fileName);
                    filesAndHashes.put(f, hash);
                    logger.info("hash={}", HexFormat.of().formatHex(hash));
                }
                // A null type or "Detached" in any case gives a detached signature. Any other
                // value envelops the files as objects inside the signature file.
                if (null == input.getType() || "Detached".equalsIgnoreCase(input.getType())) {
                    si = signature.prepareSignInfo(filesAndHashes);
                } else {
                    si = signature.prepareSignInfoEnveloping(filesAndHashes);
                    // File objects are added in HashMap key order, which need not match the input
                    // list.
                    for (File file : filesAndHashes.keySet()) {
                        XMLStructure obj = signature.addFileObject(sf, file);
                        xmlObjects.add(obj);
                    }
                }

                for (String fileName : input.getFilesToSign()) {
                    DataObjectFormat dof = signature.prepareDataObjectProperties(fileName);
                    ldof.add(dof);
                }
            }

            logger.info("register RFC");
            // Registered before key info and qualifying properties are built from the certificate.
            RFC2253NameParser.register("organizationIdentifier", ObjectID.organizationIdentifier);

            logger.info("prepareKeyInfo");
            X509Certificate x509Certificate = input.getCertificate().getCertificate();
            KeyInfo ki = signature.prepareKeyInfo(x509Certificate);

            logger.info("prepareQualifyingProperties");
            QualifyingProperties qp = signature.prepareQualifyingProperties(x509Certificate, ldof);

            logger.info("prepareSignature");
            signature.prepareSignature(qp, xmlObjects, si, ki);

            logger.info("Signing the data");
            PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());
            // A null key fails here with a NullPointerException, which the generic catch wraps as
            // an unknown problem.
            logger.info("key algorithm={} format={}", key.getAlgorithm(), key.getFormat());
            DOMSignContext signatureContext;
            // Same test as the form-1 branch: a counter-signature is attached under the node
            // holding the referenced signature, while any other signature goes into the container
            // node.
            if ((input.getSignatureReference() != null) && (!input.getSignatureReference().trim().isEmpty())) {
                if (originalSignature == null) {
                    throw new Exception("originalSignature is null");
                }
                signatureContext = originalSignature.addCounterSignature(key, signature.getSignature(), sf.getSignatureContainingNode(input.getSignatureReference()));

            } else {
                signatureContext = signature.sign(key, sf.getContainerNode());
            }

            logger.info("Data successfully signed");

            // Format names match case-sensitively. XAdES-C gets the time-stamp first, then
            // complete references added to the same sign context.
            if ("XAdES-T".equals(input.getSignFormat()) || "XAdES-C".equals(input.getSignFormat())) {
                logger.info("Attempting to contact time-stamp server");
                signature.addTimeStamp(signatureContext, x509Certificate);
                logger.info("Time-stamp added to signature.");
            }
            if ("XAdES-C".equals(input.getSignFormat())) {
                signature.addCompleteReferences(signatureContext, input.getCertificate());
                logger.info("Added complete references to signature.(XAdES-C)");
            }

            logger.info("Saving the file to the destination file");
            File output;
            // With no destination the signature file is overwritten. If both paths are null, new
            // File throws and the error is wrapped as an unknown problem.
            if (input.getDestinationFile() == null) {
                output = new File(input.getSignatureFile());
            } else {
                output = new File(input.getDestinationFile());
            }
            sf.writeToFile(output);
            logger.info("Destination file successfully saved");

            // Re-read from sf after writing, so the models describe the file as saved.
            List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xsecProvider);
            List<XAdESSignatureModel> sigModels = new ArrayList<>(sigInstances.size());
            for (SignatureInstance sigInstance : sigInstances) {
                sigModels.add(sigInstance.getSignatureInformation());
            }

            XadesSignatureModelContainer mc = new XadesSignatureModelContainer(sigModels);
            mc.setFileLocation(output.getPath());

            return mc;
        } catch (OperationFailedException ofex) {
            throw ofex;
        } catch (Exception ex) {
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } finally {
            try {
                // Token sessions are closed on both success and failure; an error while closing is
                // only logged as a warning.
                if (provider instanceof IAIKPkcs11 iaikProvider) {
                    logger.info("drop session");
                    iaikProvider.getTokenManager().closeSessions();
                }
            } catch (Exception ex) {
                logger.warn("", ex);
            }
            logger.info("Signing operation finished.");
        }
    }
}
