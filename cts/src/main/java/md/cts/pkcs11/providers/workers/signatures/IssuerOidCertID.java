package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;

import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CertID that rewrites "organizationIdentifier=" in the issuer name to its OID form "2.5.4.97=".
 */
public final class IssuerOidCertID extends CertIDImpl {
  
  private static final Logger logger=LoggerFactory.getLogger(IssuerOidCertID.class);


  public IssuerOidCertID(X509Certificate x509Certificate, DigestMethodImpl digestMethod) {
    super(null, x509Certificate, digestMethod);
  }

  @Override
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node certIdNode= super.marshal(context, parent, nextSibling);

    logger.info("marshal={}", certIdNode.getLocalName());
    NodeList childNodes=certIdNode.getChildNodes();
    // Only direct children of the CertID, and of each IssuerSerial, are searched. They are matched
    // by local name, so any namespace prefix matches.
    for (int i=0; i<childNodes.getLength(); i++){
      Node childNode=childNodes.item(i);
      if ("IssuerSerial".equals(childNode.getLocalName())){
        NodeList issuerChildNodes=childNode.getChildNodes();
        for (int j=0; j<issuerChildNodes.getLength(); j++){
          Node issuerChildNode=issuerChildNodes.item(j);
          if ("X509IssuerName".equals(issuerChildNode.getLocalName())){
            String issuerName=issuerChildNode.getTextContent();
            logger.info("issuerName={}", issuerName);
            issuerName=issuerName.replace("organizationIdentifier=", "2.5.4.97=");
            logger.info("issuerName={}", issuerName);
            issuerChildNode.setTextContent(issuerName);
          }
        }
      }
    }
    return certIdNode;
  }
  
}
