package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One XAdES 1.3.2 signature (BES, T, C) of a {@link SignatureFile}, on the JDK's XML signature API.
 */
public final class SignatureInstance {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInstance.class);
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";
    private static final String COUNTERSIGNED = "http://uri.etsi.org/01903#CountersignedSignature";
    private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    private final XSecProvider xSecProvider;
    private final SignatureFile signatureFile;
    private final String id = UUID.randomUUID().toString();
    private final Map<String, Integer> indexes = new HashMap<>();
    private final Map<String, byte[]> values = new HashMap<>();
    private String digestMethod = DigestMethod.SHA256;
    private String signatureMethod = SignatureMethod.RSA_SHA256;
    private XMLSignature signature;
    private Element element;
    private Element qualifyingProperties;

    /** A new signature, to be placed in {@code signatureFile}. */
    public SignatureInstance(XSecProvider xSecProvider, SignatureFile signatureFile) {
        this.xSecProvider = xSecProvider;
        this.signatureFile = signatureFile;
    }

    /** The existing ds:Signature element {@code signatureNode} of {@code signatureFile}. */
    public SignatureInstance(XSecProvider xSecProvider, Node signatureNode, SignatureFile signatureFile) throws OperationFailedException {
        this(xSecProvider, signatureFile);
        element = (Element) signatureNode;
        qualifyingProperties = first(element, "QualifyingProperties");
        try {
            signature = factory.unmarshalXMLSignature(new DOMStructure(signatureNode));
        } catch (Exception ex) {
            throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
        }
    }

    /** @param signAlgorithmName "SHA-1", or "SHA-256" (also for null): the digest of RSA signing */
    public void setSignAlgorithmName(String signAlgorithmName) {
        boolean sha1 = "SHA-1".equalsIgnoreCase(signAlgorithmName) || DigestMethod.SHA1.equals(signAlgorithmName);
        digestMethod = sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256;
        signatureMethod = sha1 ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256;
    }

    /** @return the digest method URI of the signature's first reference */
    public String getDigestAlgorithmFromFile() throws OperationFailedException {
        return signature.getSignedInfo().getReferences().get(0).getDigestMethod().getAlgorithm();
    }

    /** Detached references to the files (URI = file name) with their given digests. */
    public SignedInfo prepareSignInfo(Map<File, byte[]> filesAndHashes) throws OperationFailedException {
        return run(() -> {
            List<Reference> references = new ArrayList<>();
            for (Map.Entry<File, byte[]> entry : filesAndHashes.entrySet()) {
                indexes.put(entry.getKey().getPath(), references.size());
                String uri = URLEncoder.encode(entry.getKey().getName(), StandardCharsets.UTF_8).replace("+", "%20");
                references.add(factory.newReference(uri, digest(), null, null, "Reference-" + id + "-" + references.size(), entry.getValue()));
            }
            return signedInfo(references);
        });
    }

    /**
     * A counter-signature's references: to the SignatureValue of {@code counterSignedSignature}; its digest is computed
     * over that element, as XAdES has it, so {@code signatureValueDigest} is not used.
     */
    public SignedInfo prepareSignInfo(XMLSignature counterSignedSignature, byte[] signatureValueDigest) throws OperationFailedException {
        return run(() -> signedInfo(new ArrayList<>(List.of(factory.newReference("#" + counterSignedSignature.getSignatureValue().getId(),
                digest(), c14n(), COUNTERSIGNED, null)))));
    }

    /** References to the ds:Objects that {@link #addFileObject} adds for these files. */
    public SignedInfo prepareSignInfoEnveloping(Map<File, byte[]> filesAndHashes) throws OperationFailedException {
        return run(() -> {
            List<Reference> references = new ArrayList<>();
            for (Map.Entry<File, byte[]> entry : filesAndHashes.entrySet()) {
                int index = references.size();
                indexes.put(entry.getKey().getPath(), index);
                values.put(entry.getKey().getPath(), entry.getValue());
                references.add(factory.newReference("#Object-" + id + "-" + index, digest(), c14n(), null, "Reference-" + id + "-" + index));
            }
            return signedInfo(references);
        });
    }

    /**
     * A ds:Object holding the file's content in base64; where the value given for the file is not its digest, that
     * value is the content (an enveloping file signed again).
     */
    public XMLStructure addFileObject(SignatureFile signatureFile, File file) throws OperationFailedException {
        return run(() -> {
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] value = values.get(file.getPath());
            if (value != null && !MessageDigest.isEqual(value, MessageDigest.getInstance(value.length == 20 ? "SHA-1" : "SHA-256").digest(data))) {
                data = value;
            }
            Node text = signatureFile.getDocument().createTextNode(Base64.getEncoder().encodeToString(data));
            return factory.newXMLObject(List.of(new DOMStructure(text)), "Object-" + id + "-" + indexes.get(file.getPath()), null,
                    "http://www.w3.org/2000/09/xmldsig#base64");
        });
    }

    /** @return the format (reference, MIME type) of a file prepared for signing */
    public DataObjectFormat prepareDataObjectProperties(String fileName) throws OperationFailedException {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return new DataObjectFormat("#Reference-" + id + "-" + indexes.get(new File(fileName).getPath()),
                mimeType == null ? "application/octet-stream" : mimeType);
    }

    /** @return a KeyInfo with the certificate as X509Data */
    public KeyInfo prepareKeyInfo(X509Certificate certificate) throws OperationFailedException {
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        return keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));
    }

    /** @return QualifyingProperties with SigningTime, SigningCertificate and the DataObjectFormats */
    public QualifyingProperties prepareQualifyingProperties(X509Certificate certificate, List<DataObjectFormat> dataObjectFormats)
            throws OperationFailedException {
        return run(() -> {
            Element properties = signatureFile.getDocument().createElementNS(XADES, "xades:QualifyingProperties");
            properties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
            properties.setAttributeNS(null, "Target", "#Signature-" + id);
            Element signed = add(properties, "SignedProperties");
            signed.setAttributeNS(null, "Id", "SignedProperties-" + id);
            signed.setIdAttributeNS(null, "Id", true);
            Element signatureProperties = add(signed, "SignedSignatureProperties");
            add(signatureProperties, "SigningTime").setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            new SigWrapHack(certificate, new DigestMethodImpl(digestMethod)).marshal(new DOMCryptoContext() {
            }, add(signatureProperties, "SigningCertificate"), null);
            if (!dataObjectFormats.isEmpty()) {
                Element objectProperties = add(signed, "SignedDataObjectProperties");
                for (DataObjectFormat format : dataObjectFormats) {
                    Element formatElement = add(objectProperties, "DataObjectFormat");
                    formatElement.setAttributeNS(null, "ObjectReference", format.getObjectReference());
                    add(formatElement, "MimeType").setTextContent(format.getMimeType());
                }
            }
            qualifyingProperties = properties;
            return new QualifyingProperties(properties);
        });
    }

    /** Builds the signature from its parts; the qualifying properties go into a ds:Object of their own. */
    public void prepareSignature(QualifyingProperties qualifyingProperties, List<XMLStructure> objects, SignedInfo signedInfo, KeyInfo keyInfo)
            throws OperationFailedException {
        List<XMLObject> all = new ArrayList<>();
        objects.forEach(object -> all.add((XMLObject) object));
        all.add(factory.newXMLObject(List.of(qualifyingProperties), null, null, null));
        signature = factory.newXMLSignature(signedInfo, keyInfo, all, "Signature-" + id, "SignatureValue-" + id);
    }

    /** Signs with the key (through the provider XSecProvider delegates to) and appends the signature to {@code parent}. */
    public DOMSignContext sign(PrivateKey key, Node parent) throws OperationFailedException {
        return run(() -> sign(key, signature, parent));
    }

    /** Signs {@code counterSignature} into xades:CounterSignature of this signature ({@code signatureNode}). */
    public DOMSignContext addCounterSignature(PrivateKey key, XMLSignature counterSignature, Node signatureNode) throws OperationFailedException {
        return run(() -> sign(key, counterSignature, add(unsigned(first((Element) signatureNode, "QualifyingProperties")), "CounterSignature")));
    }

    /** XAdES-T: an RFC 3161 time-stamp (from {@code moldsign.tsa.url}) over the canonical SignatureValue. */
    public void addTimeStamp(DOMSignContext signContext, X509Certificate certificate) throws OperationFailedException {
        run(() -> {
            Element signatureValue = (Element) element().getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatureValue);
            context.setIdAttributeNS(signatureValue, null, "Id");
            Reference reference = factory.newReference("#" + signatureValue.getAttribute("Id"),
                    factory.newDigestMethod(DigestMethod.SHA256, null), c14n(), null, null, new byte[0]);
            reference.validate(context);
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, reference.getCalculatedDigestValue(),
                    BigInteger.valueOf(System.nanoTime()));
            String url = System.getProperty("moldsign.tsa.url", "http://localhost.signing-service.example:18480/tsa");
            logger.info("time-stamp from {}", url);
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            Element timeStamp = add(unsigned(qualifyingProperties), "SignatureTimeStamp");
            ds(timeStamp, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", CanonicalizationMethod.EXCLUSIVE);
            add(timeStamp, "EncapsulatedTimeStamp").setTextContent(Base64.getEncoder().encodeToString(response.getTimeStampToken().getEncoded()));
            return null;
        });
    }

    /** XAdES-C: references to the certificates of the chain (signer excluded) and to their CRLs. */
    public void addCompleteReferences(DOMSignContext signContext, CertificateModel certificate) throws OperationFailedException {
        run(() -> {
            DigestMethodImpl digest = new DigestMethodImpl(digestMethod);
            Element unsigned = unsigned(qualifyingProperties);
            Element certificateReferences = add(add(unsigned, "CompleteCertificateRefs"), "CertRefs");
            Element revocationReferences = add(unsigned, "CompleteRevocationRefs");
            Element crlReferences = null;
            List<CertificateModel> chain = GlobalCertificateProvider.get().getCertificateChain(certificate);
            for (CertificateModel model : chain) {
                if (model != chain.get(0)) {
                    new SigWrapHack(model.getCertificate(), digest).marshal(signContext, certificateReferences, null);
                }
                CRLWrapper wrapper = GlobalCertificateProvider.get().getCRLInfo(model);
                if (wrapper == null) {
                    continue;
                }
                byte[] encoded = wrapper.getCrl().getEncoded();
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
                crlReferences = crlReferences == null ? add(revocationReferences, "CRLRefs") : crlReferences;
                Element crlReference = add(crlReferences, "CRLRef");
                Element digestValue = add(crlReference, "DigestAlgAndValue");
                ds(digestValue, "DigestMethod").setAttributeNS(null, "Algorithm", digestMethod);
                ds(digestValue, "DigestValue").setTextContent(Base64.getEncoder().encodeToString(digest.getMessageDigest().digest(encoded)));
                Element identifier = add(crlReference, "CRLIdentifier");
                identifier.setAttributeNS(null, "URI", wrapper.getUri());
                add(identifier, "Issuer").setTextContent(crl.getIssuerX500Principal().getName());
                add(identifier, "IssueTime").setTextContent(crl.getThisUpdate().toInstant().toString());
            }
            return null;
        });
    }

    public XMLSignature getSignature() {
        return signature;
    }

    /** @return the Id of the ds:Object holding the signed data of an enveloping signature, or null */
    public String getObjectIDFromSignedFile() throws OperationFailedException {
        for (Reference reference : signature.getSignedInfo().getReferences()) {
            if (reference.getType() == null && reference.getURI() != null && reference.getURI().startsWith("#")) {
                return reference.getURI().substring(1);
            }
        }
        return null;
    }

    /** @return id, signer, signing time, signed files, certificate details and counter-signatures (nested) */
    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        java.security.cert.X509Certificate certificate = certificate();
        XAdESSignatureModel model = new XAdESSignatureModel();
        model.setId(signature.getId());
        model.setSigner(new Name(certificate.getSubjectX500Principal()).getRDN(ObjectID.commonName));
        Element signingTime = first(qualifyingProperties, "SigningTime");
        model.setSigningTime(signingTime == null ? null : signingTime.getTextContent());
        for (Reference reference : signature.getSignedInfo().getReferences()) {
            if (reference.getType() == null) {
                model.getSignedFiles().add(name(reference.getURI()).replaceFirst("^#", ""));
            }
        }
        model.getCertificateDetails().addAll(List.of(
                new CertificateDetailsModel("Subject", certificate.getSubjectX500Principal().getName()),
                new CertificateDetailsModel("Issuer", certificate.getIssuerX500Principal().getName()),
                new CertificateDetailsModel("Serial number", certificate.getSerialNumber().toString(16)),
                new CertificateDetailsModel("Valid from", certificate.getNotBefore().toString()),
                new CertificateDetailsModel("Valid to", certificate.getNotAfter().toString())));
        Element unsigned = first(qualifyingProperties, "UnsignedSignatureProperties");
        for (Node node = unsigned == null ? null : unsigned.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("CounterSignature".equals(node.getLocalName())) {
                Node counterSignature = ((Element) node).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
                model.getCounterSignatures().add(new SignatureInstance(xSecProvider, counterSignature, signatureFile).getSignatureInformation());
            }
        }
        return model;
    }

    /**
     * @param hashes digests of the detached files, by path; a reference matches the file of its name
     * @return whether the signature value and every reference are valid
     */
    public boolean validate(Map<String, byte[]> hashes) throws OperationFailedException {
        return run(() -> {
            DOMValidateContext context = new DOMValidateContext(certificate().getPublicKey(), element());
            boolean valid = signature.getSignatureValue().validate(context);
            for (Reference reference : signature.getSignedInfo().getReferences()) {
                if (reference.getURI().startsWith("#")) {
                    valid &= reference.validate(context);
                } else {
                    byte[] hash = null;
                    for (Map.Entry<String, byte[]> entry : hashes.entrySet()) {
                        hash = new File(entry.getKey()).getName().equals(name(reference.getURI())) ? entry.getValue() : hash;
                    }
                    valid &= hash != null && MessageDigest.isEqual(hash, reference.getDigestValue());
                }
            }
            return valid;
        });
    }

    private DOMSignContext sign(Key key, XMLSignature xmlSignature, Node parent) throws Exception {
        DOMSignContext context = new DOMSignContext(key, parent);
        context.setDefaultNamespacePrefix("ds");
        boolean sha1 = SignatureMethod.RSA_SHA1.equals(xmlSignature.getSignedInfo().getSignatureMethod().getAlgorithm());
        String providerName = XSecProvider.getDelegationProvider(sha1 ? "Signature.SHA1withRSA" : "Signature.SHA256withRSA");
        Provider provider = providerName == null ? null : Security.getProvider(providerName);
        if (provider != null) {
            context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
        }
        xmlSignature.sign(context);
        return context;
    }

    private SignedInfo signedInfo(List<Reference> references) throws Exception {
        references.add(factory.newReference("#SignedProperties-" + id, digest(), c14n(), SIGNED_PROPERTIES, null));
        return factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(signatureMethod, null), references);
    }

    private DigestMethod digest() throws Exception {
        return factory.newDigestMethod(digestMethod, null);
    }

    private List<Transform> c14n() throws Exception {
        return List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
    }

    private Element element() {
        return element != null ? element : (Element) qualifyingProperties.getParentNode().getParentNode();
    }

    private java.security.cert.X509Certificate certificate() throws OperationFailedException {
        for (Object data : signature.getKeyInfo().getContent()) {
            for (Object content : data instanceof X509Data x509Data ? x509Data.getContent() : List.of()) {
                if (content instanceof java.security.cert.X509Certificate certificate) {
                    return certificate;
                }
            }
        }
        throw new OperationFailedException("exception.signatures.not_valid", new Exception("No certificate in KeyInfo"));
    }

    private static String name(String uri) {
        return URLDecoder.decode(uri, StandardCharsets.UTF_8);
    }

    private static Element first(Element parent, String localName) {
        return parent == null ? null : (Element) parent.getElementsByTagNameNS(XADES, localName).item(0);
    }

    private static Element unsigned(Element properties) {
        Element unsigned = first(properties, "UnsignedProperties");
        unsigned = unsigned == null ? add(properties, "UnsignedProperties") : unsigned;
        Element signatureProperties = first(unsigned, "UnsignedSignatureProperties");
        return signatureProperties == null ? add(unsigned, "UnsignedSignatureProperties") : signatureProperties;
    }

    private static Element add(Element parent, String localName) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XADES, "xades:" + localName));
    }

    private static Element ds(Element parent, String localName) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XMLSignature.XMLNS, "ds:" + localName));
    }

    private interface Step<T> {
        T run() throws Exception;
    }

    private static <T> T run(Step<T> step) throws OperationFailedException {
        try {
            return step.run();
        } catch (OperationFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationFailedException(ex);
        }
    }
}
