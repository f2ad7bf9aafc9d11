// Stand-in for the IAIK class iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl: writes the XAdES Cert element.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.xml.crypto.dsig.DigestMethodImpl;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The XAdES 1.3.2 CertID (Cert element) of a certificate. */
public class CertIDImpl {

    /** The XAdES 1.3.2 namespace. */
    public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private final X509Certificate certificate;
    private final DigestMethodImpl digestMethod;

    /** The first argument (the properties' factory) is not used. */
    public CertIDImpl(Object factory, X509Certificate certificate, DigestMethodImpl digestMethod) {
        this.certificate = certificate;
        this.digestMethod = digestMethod;
    }

    /** Writes Cert (CertDigest, IssuerSerial) into {@code parent} before {@code nextSibling}; returns it. */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        String xades = context.getNamespacePrefix(XADES, "xades");
        String ds = context.getNamespacePrefix(XMLSignature.XMLNS, "ds");
        Element cert = element(doc, XADES, xades, "Cert", parent, nextSibling);
        Element certDigest = element(doc, XADES, xades, "CertDigest", cert, null);
        element(doc, XMLSignature.XMLNS, ds, "DigestMethod", certDigest, null).setAttributeNS(null, "Algorithm", digestMethod.getAlgorithm());
        try {
            byte[] digest = digestMethod.getMessageDigest().digest(certificate.getEncoded());
            element(doc, XMLSignature.XMLNS, ds, "DigestValue", certDigest, null).setTextContent(Base64.getEncoder().encodeToString(digest));
        } catch (GeneralSecurityException ex) {
            throw new MarshalException(ex);
        }
        Element issuerSerial = element(doc, XADES, xades, "IssuerSerial", cert, null);
        element(doc, XMLSignature.XMLNS, ds, "X509IssuerName", issuerSerial, null)
                .setTextContent(new Name(certificate.getIssuerX500Principal()).getName());
        element(doc, XMLSignature.XMLNS, ds, "X509SerialNumber", issuerSerial, null).setTextContent(certificate.getSerialNumber().toString());
        return cert;
    }

    private static Element element(Document doc, String ns, String prefix, String name, Node parent, Node nextSibling) {
        Element e = doc.createElementNS(ns, prefix == null || prefix.isEmpty() ? name : prefix + ":" + name);
        parent.insertBefore(e, nextSibling);
        return e;
    }
}
