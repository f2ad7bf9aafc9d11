/*
 * Builds, signs, extends, reads and validates one XAdES signature in the DOM document of a
 * SignatureFile. The ds parts come from the JDK XMLSignatureFactory and the xades elements are
 * built by hand. A new signature needs its calls in order: setSignAlgorithmName, then a
 * prepareSignInfo variant, which records each file's reference index and given value that
 * addFileObject and prepareDataObjectProperties read later. After that come prepareKeyInfo,
 * prepareQualifyingProperties, prepareSignature and sign, then addTimeStamp for T and
 * addCompleteReferences for C, which append to the unsigned properties. All ids share one random
 * UUID, so "#SignedProperties-<id>" and the others resolve inside the same signature. run turns
 * checked failures into OperationFailedException.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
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
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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
    /**
     * add creates every xades element in this namespace and first looks elements up only in it, so
     * elements in another XAdES namespace are not found.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    private final XSecProvider xSecProvider;
    private final SignatureFile signatureFile;
    /**
     * Suffixes the Signature-, SignatureValue-, SignedProperties-, Reference- and Object- ids,
     * which keeps them apart when a document holds several signatures.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Both maps are keyed by File.getPath() and filled by signedInfo(Map, boolean). indexes gives
     * a file's reference position n, used to rebuild "Reference-<id>-<n>" and "Object-<id>-<n>".
     * values gives the bytes passed with the file, which addFileObject compares with the file's
     * digest.
     */
    private final Map<String, Integer> indexes = new HashMap<>();
    private final Map<String, byte[]> values = new HashMap<>();
    /**
     * Drives the reference digests, the CertID and CRL digests, and the choice between RSA-SHA1
     * and RSA-SHA256.
     */
    private String digestMethod = DigestMethod.SHA256;
    private XMLSignature signature;
    /**
     * Set only when an existing signature is read; for a new one, element() reaches the
     * ds:Signature through qualifyingProperties instead.
     */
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
        // getElementsByTagNameNS walks in document order. This signature's own
        // QualifyingProperties therefore comes before those of counter-signatures nested inside
        // it.
        qualifyingProperties = first(element, "QualifyingProperties");
        signature = run(() -> factory.unmarshalXMLSignature(new DOMStructure(signatureNode)));
    }

    /** @param signAlgorithmName "SHA-1", else SHA-256: the digest of the references and of RSA signing */
    public void setSignAlgorithmName(String signAlgorithmName) {
        // The comparison ignores case, and any other value, null included, selects SHA-256.
        digestMethod = "SHA-1".equalsIgnoreCase(signAlgorithmName) ? DigestMethod.SHA1 : DigestMethod.SHA256;
    }

    /** @return the digest method URI of the first reference */
    public String getDigestAlgorithmFromFile() throws OperationFailedException {
        // Needs signature to be set, which happens when an existing signature is read or after
        // prepareSignature; only the first reference is read.
        return signature.getSignedInfo().getReferences().get(0).getDigestMethod().getAlgorithm();
    }

    /** Detached references (URI: the file's name) with the files' given digests. */
    public SignedInfo prepareSignInfo(Map<File, byte[]> filesAndHashes) throws OperationFailedException {
        // The map's iteration order fixes the reference numbers 0, 1, 2 and so on.
        return signedInfo(filesAndHashes, false);
    }

    /** A counter-signature's reference to the SignatureValue of {@code counterSignedSignature}, digested as XAdES has it (not the given digest). */
    public SignedInfo prepareSignInfo(XMLSignature counterSignedSignature, byte[] signatureValueDigest) throws OperationFailedException {
        // The reference is typed as a XAdES CountersignedSignature, with exclusive C14N. Its
        // digest is computed at signing time from the referenced SignatureValue element, and
        // signedInfo(Reference...) appends the SignedProperties reference after it.
        return run(() -> signedInfo(factory.newReference("#" + counterSignedSignature.getSignatureValue().getId(), digest(), c14n(),
                "http://uri.etsi.org/01903#CountersignedSignature", null)));
    }

    /** References to the ds:Objects that {@link #addFileObject} adds for these files. */
    public SignedInfo prepareSignInfoEnveloping(Map<File, byte[]> filesAndHashes) throws OperationFailedException {
        return signedInfo(filesAndHashes, true);
    }

    /** A ds:Object with the file's content in base64, or with the value given for it where that is not its digest. */
    public XMLStructure addFileObject(SignatureFile signatureFile, File file) throws OperationFailedException {
        return run(() -> {
            // values must already hold this path, so prepareSignInfoEnveloping has to run first
            // with the same File path.
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] value = values.get(file.getPath());
            // The stored value's length picks the digest: 20 bytes means SHA-1, anything else
            // SHA-256. If the value equals that digest of the file, the file's own bytes are
            // embedded; otherwise the stored value itself is embedded.
            if (!MessageDigest.isEqual(value, MessageDigest.getInstance(value.length == 20 ? "SHA-1" : "SHA-256").digest(data))) {
                data = value;
            }
            Node text = signatureFile.getDocument().createTextNode(Base64.getEncoder().encodeToString(data));
            // The Id "Object-<id>-<n>" matches the "#Object-<id>-<n>" reference made for the same
            // path. MIME type is left null and the encoding is set to the base64 URI.
            return factory.newXMLObject(List.of(new DOMStructure(text)), "Object-" + id + "-" + indexes.get(file.getPath()), null,
                    "http://www.w3.org/2000/09/xmldsig#base64");
        });
    }

    /** @return the format (reference, MIME type) of a file prepared for signing */
    public DataObjectFormat prepareDataObjectProperties(String fileName) throws OperationFailedException {
        // The guess comes only from the name's extension; an unknown or missing extension gives
        // application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        // The lookup key is new File(fileName).getPath(), so fileName must name the file as it was
        // keyed in prepareSignInfo. Otherwise the index is null and the reference reads
        // "#Reference-<id>-null".
        return new DataObjectFormat("#Reference-" + id + "-" + indexes.get(new File(fileName).getPath()),
                mimeType == null ? "application/octet-stream" : mimeType);
    }

    /** @return a KeyInfo with the certificate as X509Data */
    public KeyInfo prepareKeyInfo(X509Certificate certificate) throws OperationFailedException {
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        // Only the signing certificate goes into KeyInfo, with no chain; certificate() later reads
        // it back from this first X509Data.
        return keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));
    }

    /** @return QualifyingProperties with SigningTime, SigningCertificate and the DataObjectFormats */
    public QualifyingProperties prepareQualifyingProperties(X509Certificate certificate, List<DataObjectFormat> dataObjectFormats)
            throws OperationFailedException {
        Element properties = signatureFile.getDocument().createElementNS(XADES, "xades:QualifyingProperties");
        properties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
        // Target points at the Id "Signature-<id>" that prepareSignature gives the ds:Signature.
        properties.setAttributeNS(null, "Target", "#Signature-" + id);
        Element signed = add(properties, "SignedProperties");
        signed.setAttributeNS(null, "Id", "SignedProperties-" + id);
        // Registers Id as a DOM ID attribute so the "#SignedProperties-<id>" reference can be
        // dereferenced when signing.
        signed.setIdAttributeNS(null, "Id", true);
        Element signatureProperties = add(signed, "SignedSignatureProperties");
        // Instant.toString gives ISO-8601 UTC ending in Z; truncation drops the fractional
        // seconds.
        add(signatureProperties, "SigningTime").setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // The CertID is marshalled under a new SigningCertificate element, with its digest in the
        // chosen method and its issuer name rewritten by IssuerOidCertID; an empty
        // DOMCryptoContext is enough here.
        run(() -> new IssuerOidCertID(certificate, new DigestMethodImpl(digestMethod)).marshal(new DOMCryptoContext() {
        }, add(signatureProperties, "SigningCertificate"), null));
        // An empty list adds no SignedDataObjectProperties element, and the loop then never runs,
        // so the null is never used.
        Element objectProperties = dataObjectFormats.isEmpty() ? null : add(signed, "SignedDataObjectProperties");
        for (DataObjectFormat format : dataObjectFormats) {
            Element formatElement = add(objectProperties, "DataObjectFormat");
            formatElement.setAttributeNS(null, "ObjectReference", format.getObjectReference());
            add(formatElement, "MimeType").setTextContent(format.getMimeType());
        }
        // Kept so that element(), addTimeStamp and addCompleteReferences can reach these
        // properties after signing.
        qualifyingProperties = properties;
        return new QualifyingProperties(properties);
    }

    /** Builds the signature; the qualifying properties go into a ds:Object of their own. */
    public void prepareSignature(QualifyingProperties qualifyingProperties, List<XMLStructure> objects, SignedInfo signedInfo, KeyInfo keyInfo)
            throws OperationFailedException {
        List<XMLObject> all = new ArrayList<>();
        // Each object must be an XMLObject, such as those from addFileObject, or the cast throws.
        objects.forEach(object -> all.add((XMLObject) object));
        // The qualifying properties go into their own ds:Object, added after the file objects.
        all.add(factory.newXMLObject(List.of(qualifyingProperties), null, null, null));
        // "SignatureValue-<id>" is the Id that a later counter-signature references.
        signature = factory.newXMLSignature(signedInfo, keyInfo, all, "Signature-" + id, "SignatureValue-" + id);
    }

    /** Signs with the key on the provider XSecProvider delegates to; appends the signature to {@code parent}. */
    public DOMSignContext sign(PrivateKey key, Node parent) throws OperationFailedException {
        // The signature is appended under parent. The returned context is what addTimeStamp and
        // addCompleteReferences take.
        return run(() -> sign(key, signature, parent));
    }

    /** Signs {@code counterSignature} into a xades:CounterSignature of this signature ({@code signatureNode}). */
    public DOMSignContext addCounterSignature(PrivateKey key, XMLSignature counterSignature, Node signatureNode) throws OperationFailedException {
        // The counter-signature goes into a new xades:CounterSignature under the
        // UnsignedSignatureProperties of signatureNode's own QualifyingProperties, which unsigned
        // creates if missing.
        return run(() -> sign(key, counterSignature, add(unsigned(first((Element) signatureNode, "QualifyingProperties")), "CounterSignature")));
    }

    /** XAdES-T: an RFC 3161 time-stamp, from the URL {@code moldsign.tsa.url}, over the canonical SignatureValue. */
    public void addTimeStamp(DOMSignContext signContext, X509Certificate certificate) throws OperationFailedException {
        run(() -> {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            // Serialises this signature's first ds:SignatureValue with an identity transformer,
            // then canonicalises those bytes with exclusive C14N. The SHA-256 of the result is the
            // time-stamp's message imprint.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element().getElementsByTagNameNS(XMLSignature.XMLNS,
                    "SignatureValue").item(0)), new StreamResult(xml));
            Data canonical = c14n().get(0).transform(new OctetStreamData(new ByteArrayInputStream(xml.toByteArray())), signContext);
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the time-stamp authority to include its certificate in the token;
            // System.nanoTime serves as the nonce.
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
                    MessageDigest.getInstance("SHA-256").digest(((OctetStreamData) canonical).getOctetStream().readAllBytes()),
                    BigInteger.valueOf(System.nanoTime()));
            // The system property overrides the built-in default URL.
            String url = System.getProperty("moldsign.tsa.url", "http://localhost.signing-service.example:18480/tsa");
            logger.info("time-stamp from {}", url);
            // POSTs the DER request as application/timestamp-query and parses the response body as
            // an RFC 3161 response.
            TimeStampResponse response = new TimeStampResponse(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/timestamp-query").POST(BodyPublishers.ofByteArray(request.getEncoded())).build(),
                    BodyHandlers.ofByteArray()).body());
            // BouncyCastle throws if the response does not match the request, for example a
            // different imprint or nonce; run wraps that failure.
            response.validate(request);
            Element timeStamp = add(unsigned(qualifyingProperties), "SignatureTimeStamp");
            // The ds:CanonicalizationMethod records the exclusive C14N used for the imprint, and
            // the token is stored in base64.
            ds(timeStamp, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", CanonicalizationMethod.EXCLUSIVE);
            return add(timeStamp, "EncapsulatedTimeStamp").appendChild(text(timeStamp, response.getTimeStampToken().getEncoded()));
        });
    }

    /** XAdES-C: references to the certificates of the chain (the signer's excluded) and to their CRLs (by digest). */
    public void addCompleteReferences(DOMSignContext signContext, CertificateModel certificate) throws OperationFailedException {
        run(() -> {
            DigestMethodImpl digest = new DigestMethodImpl(digestMethod);
            Element unsigned = unsigned(qualifyingProperties);
            Element certificateReferences = add(add(unsigned, "CompleteCertificateRefs"), "CertRefs");
            Element revocationReferences = add(unsigned, "CompleteRevocationRefs");
            List<CertificateModel> chain = GlobalCertificateProvider.get().getCertificateChain(certificate);
            for (CertificateModel model : chain) {
                // Skips the chain's first element by reference identity. For a chain of signer,
                // intermediate and root, only the last two get CertIDs.
                if (model != chain.get(0)) {
                    new IssuerOidCertID(model.getCertificate(), digest).marshal(signContext, certificateReferences, null);
                }
                CRLWrapper wrapper = GlobalCertificateProvider.get().getCRLInfo(model);
                if (wrapper != null) {
                    // Reuses the first CRLRefs once it exists, so every CRLRef of this call ends
                    // up under one CRLRefs element.
                    Element crlReferences = first(revocationReferences, "CRLRefs");
                    Element digestValue = add(add(crlReferences == null ? add(revocationReferences, "CRLRefs") : crlReferences, "CRLRef"),
                            "DigestAlgAndValue");
                    ds(digestValue, "DigestMethod").setAttributeNS(null, "Algorithm", digestMethod);
                    // The digest covers the CRL's DER encoding, with the same method recorded in
                    // ds:DigestMethod.
                    ds(digestValue, "DigestValue").appendChild(text(digestValue, digest.getMessageDigest().digest(wrapper.getCrl().getEncoded())));
                }
            }
            // Returns null only because run needs a Callable.
            return null;
        });
    }

    public XMLSignature getSignature() {
        return signature;
    }

    /** @return the Id of the ds:Object holding the data of an enveloping signature, or null */
    public String getObjectIDFromSignedFile() throws OperationFailedException {
        for (Reference reference : signature.getSignedInfo().getReferences()) {
            // Only the enveloping data reference has no type and a local URI; the SignedProperties
            // and counter-signature references carry a type, so they are skipped. The Id is
            // returned without its "#".
            if (reference.getType() == null && reference.getURI().startsWith("#")) {
                return reference.getURI().substring(1);
            }
        }
        return null;
    }

    /** @return id, signer, signing time, signed files, certificate details and the counter-signatures, nested */
    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        // The certificate is the first entry of the first KeyInfo item, which must be X509Data.
        var certificate = certificate();
        XAdESSignatureModel model = new XAdESSignatureModel();
        model.setId(signature.getId());
        // The signer is the common-name RDN of the subject, read through the IAIK Name.
        model.setSigner(new Name(certificate.getSubjectX500Principal()).getRDN(ObjectID.commonName));
        Element signingTime = first(qualifyingProperties, "SigningTime");
        model.setSigningTime(signingTime == null ? null : signingTime.getTextContent());
        for (Reference reference : signature.getSignedInfo().getReferences()) {
            if (reference.getType() == null) {
                // Detached URIs are percent-decoded to file names, and enveloping ones become
                // object ids without the "#".
                model.getSignedFiles().add(name(reference.getURI()).replaceFirst("^#", ""));
            }
        }
        model.getCertificateDetails().addAll(List.of(
                new CertificateDetailsModel("Subject", certificate.getSubjectX500Principal().getName()),
                new CertificateDetailsModel("Issuer", certificate.getIssuerX500Principal().getName()),
                new CertificateDetailsModel("Serial number", certificate.getSerialNumber().toString(16)),
                new CertificateDetailsModel("Validity", certificate.getNotBefore() + " - " + certificate.getNotAfter())));
        Element unsigned = first(qualifyingProperties, "UnsignedSignatureProperties");
        // Walks the direct children of UnsignedSignatureProperties. Each CounterSignature's first
        // ds:Signature is read as a new SignatureInstance, so nested counter-signatures come out
        // nested in the model.
        for (Node node = unsigned == null ? null : unsigned.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("CounterSignature".equals(node.getLocalName())) {
                Node counterSignature = ((Element) node).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
                model.getCounterSignatures().add(new SignatureInstance(xSecProvider, counterSignature, signatureFile).getSignatureInformation());
            }
        }
        return model;
    }

    /**
     * @param hashes digests of the detached files, by path; a detached reference takes the file of its name
     * @return whether the signature value and every reference are valid
     */
    public boolean validate(Map<String, byte[]> hashes) throws OperationFailedException {
        return run(() -> {
            // The key is taken from the signature's own certificate, so this checks the signature
            // against its embedded certificate, not whether that certificate is trusted.
            DOMValidateContext context = new DOMValidateContext(certificate().getPublicKey(), element());
            boolean valid = signature.getSignatureValue().validate(context);
            for (Reference reference : signature.getSignedInfo().getReferences()) {
                byte[] hash = null;
                for (Map.Entry<String, byte[]> entry : hashes.entrySet()) {
                    // A map entry matches when the file-name part of its key equals the decoded
                    // reference URI, and the last match wins. For example, key "/tmp/a b.pdf"
                    // matches URI "a%20b.pdf".
                    hash = new File(entry.getKey()).getName().equals(name(reference.getURI())) ? entry.getValue() : hash;
                }
                // Local references are dereferenced and recomputed in the DOM, while detached ones
                // are only compared with the given hash; a missing hash makes the result false. &=
                // does not short-circuit, so every reference is still checked.
                valid &= reference.getURI().startsWith("#") ? reference.validate(context)
                        : hash != null && MessageDigest.isEqual(hash, reference.getDigestValue());
            }
            return valid;
        });
    }

    private DOMSignContext sign(Key key, XMLSignature xmlSignature, Node parent) throws Exception {
        DOMSignContext context = new DOMSignContext(key, parent);
        // Sets "ds" as the prefix of the signature's own elements.
        context.setDefaultNamespacePrefix("ds");
        // A method URI ending in "sha1" selects SHA1withRSA; every other method uses
        // SHA256withRSA.
        String sha = xmlSignature.getSignedInfo().getSignatureMethod().getAlgorithm().endsWith("sha1") ? "SHA1" : "SHA256";
        // The JDK XML signature implementation reads this context property and uses that provider
        // for the Signature engine. Here it is the provider XSecProvider delegates that RSA
        // algorithm to.
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider",
                Security.getProvider(String.valueOf(XSecProvider.getDelegationProvider("Signature." + sha + "withRSA"))));
        xmlSignature.sign(context);
        return context;
    }

    private SignedInfo signedInfo(Map<File, byte[]> filesAndHashes, boolean enveloping) throws OperationFailedException {
        return run(() -> {
            List<Reference> references = new ArrayList<>();
            for (Map.Entry<File, byte[]> entry : filesAndHashes.entrySet()) {
                // n is the count before adding, so the first file gets "Reference-<id>-0" and,
                // when enveloping, "#Object-<id>-0".
                String index = "-" + id + "-" + references.size();
                indexes.put(entry.getKey().getPath(), references.size());
                values.put(entry.getKey().getPath(), entry.getValue());
                // URLEncoder writes a space as "+", which becomes "%20" so the URI is
                // percent-encoded: "a b.pdf" becomes "a%20b.pdf", and name() decodes it back.
                String name = URLEncoder.encode(entry.getKey().getName(), StandardCharsets.UTF_8).replace("+", "%20");
                // An enveloping reference is digested at signing time with C14N. A detached
                // reference has no transforms and takes the given bytes as its ready digest value.
                references.add(enveloping ? factory.newReference("#Object" + index, digest(), c14n(), null, "Reference" + index)
                        : factory.newReference(name, digest(), null, null, "Reference" + index, entry.getValue()));
            }
            return signedInfo(references.toArray(Reference[]::new));
        });
    }

    private SignedInfo signedInfo(Reference... references) throws Exception {
        List<Reference> all = new ArrayList<>(List.of(references));
        // The SignedProperties reference is always last and typed, and its target exists only
        // after prepareQualifyingProperties.
        all.add(factory.newReference("#SignedProperties-" + id, digest(), c14n(), "http://uri.etsi.org/01903#SignedProperties", null));
        // Exclusive C14N for SignedInfo; RSA-SHA1 is chosen only when the digest is SHA-1.
        return factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(DigestMethod.SHA1.equals(digestMethod) ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256, null), all);
    }

    private DigestMethod digest() throws Exception {
        return factory.newDigestMethod(digestMethod, null);
    }

    private List<Transform> c14n() throws Exception {
        return List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
    }

    private Element element() {
        // For a new signature, the path runs from QualifyingProperties to its ds:Object to the
        // ds:Signature, and it holds only once sign has placed the signature in the document.
        return element != null ? element : (Element) qualifyingProperties.getParentNode().getParentNode();
    }

    private java.security.cert.X509Certificate certificate() {
        return (java.security.cert.X509Certificate) ((X509Data) signature.getKeyInfo().getContent().get(0)).getContent().get(0);
    }

    private static String name(String uri) {
        return URLDecoder.decode(uri, StandardCharsets.UTF_8);
    }

    private static Node text(Element parent, byte[] data) {
        return parent.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString(data));
    }

    private static Element first(Element parent, String localName) {
        // A null parent gives null, which lets unsigned and getSignatureInformation chain lookups
        // on missing elements.
        return parent == null ? null : (Element) parent.getElementsByTagNameNS(XADES, localName).item(0);
    }

    private static Element unsigned(Element properties) {
        Element unsigned = first(properties, "UnsignedProperties");
        // The UnsignedProperties and UnsignedSignatureProperties are created on first use and
        // reused afterwards, so repeated additions share one container.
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

    /**
     * OperationFailedException passes through with its own key. Any other exception is wrapped
     * under the general unknown-problem key.
     */
    private static <T> T run(Callable<T> step) throws OperationFailedException {
        try {
            return step.call();
        } catch (OperationFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationFailedException(ex);
        }
    }
}
