package md.cts.pkcs11.providers.workers.signatures;

import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.File;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.w3c.dom.Node;

/**
 * Shell: filled by the issue "XAdES signatures".
 */
public final class SignatureInstance {

    public SignatureInstance(XSecProvider xSecProvider, SignatureFile signatureFile) {
    }

    public SignatureInstance(XSecProvider xSecProvider, Node signatureNode, SignatureFile signatureFile) throws OperationFailedException {
    }

    public void setSignAlgorithmName(String signAlgorithmName) {
    }

    public String getDigestAlgorithmFromFile() throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public SignedInfo prepareSignInfo(Map<File, byte[]> filesAndHashes) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public SignedInfo prepareSignInfo(XMLSignature counterSignedSignature, byte[] signatureValueDigest) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public SignedInfo prepareSignInfoEnveloping(Map<File, byte[]> filesAndHashes) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public XMLStructure addFileObject(SignatureFile signatureFile, File file) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public DataObjectFormat prepareDataObjectProperties(String fileName) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public KeyInfo prepareKeyInfo(X509Certificate certificate) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public QualifyingProperties prepareQualifyingProperties(X509Certificate certificate, List<DataObjectFormat> dataObjectFormats) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public void prepareSignature(QualifyingProperties qualifyingProperties, List<XMLStructure> objects, SignedInfo signedInfo, KeyInfo keyInfo) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public DOMSignContext sign(PrivateKey key, Node parent) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public DOMSignContext addCounterSignature(PrivateKey key, XMLSignature counterSignature, Node signatureNode) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public void addTimeStamp(DOMSignContext signContext, X509Certificate certificate) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public void addCompleteReferences(DOMSignContext signContext, CertificateModel certificate) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public XMLSignature getSignature() {
        return null;
    }

    public String getObjectIDFromSignedFile() throws OperationFailedException {
        return null;
    }

    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public boolean validate(Map<String, byte[]> hashes) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }
}
