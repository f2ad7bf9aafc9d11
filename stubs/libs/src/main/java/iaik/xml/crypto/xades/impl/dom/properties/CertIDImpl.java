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

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The XAdES 1.3.2 CertID (Cert element) of a certificate. */
public class CertIDImpl {

    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String DS = XMLSignature.XMLNS;
    private final X509Certificate certificate;
    private final DigestMethodImpl digestMethod;

    /** The first argument (the properties' factory) is not used. */
    public CertIDImpl(Object factory, X509Certificate certificate, DigestMethodImpl digestMethod) {
        this.certificate = certificate;
        this.digestMethod = digestMethod;
    }

    /** Writes Cert (CertDigest, IssuerSerial) into {@code parent} before {@code nextSibling}; returns it. */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element cert = add(context, XADES, "Cert", parent, nextSibling, null);
        Element certDigest = add(context, XADES, "CertDigest", cert, null, null);
        add(context, DS, "DigestMethod", certDigest, null, null).setAttributeNS(null, "Algorithm", digestMethod.getAlgorithm());
        try {
            byte[] digest = digestMethod.getMessageDigest().digest(certificate.getEncoded());
            add(context, DS, "DigestValue", certDigest, null, Base64.getEncoder().encodeToString(digest));
        } catch (GeneralSecurityException ex) {
            throw new MarshalException(ex);
        }
        Element issuerSerial = add(context, XADES, "IssuerSerial", cert, null, null);
        add(context, DS, "X509IssuerName", issuerSerial, null, new Name(certificate.getIssuerX500Principal()).getName());
        add(context, DS, "X509SerialNumber", issuerSerial, null, certificate.getSerialNumber().toString());
        return cert;
    }

    private static Element add(DOMCryptoContext context, String ns, String name, Node parent, Node next, String text) {
        String prefix = context.getNamespacePrefix(ns, ns.equals(XADES) ? "xades" : "ds");
        Element e = parent.getOwnerDocument().createElementNS(ns, prefix == null || prefix.isEmpty() ? name : prefix + ":" + name);
        e.setTextContent(text);
        parent.insertBefore(e, next);
        return e;
    }
}
