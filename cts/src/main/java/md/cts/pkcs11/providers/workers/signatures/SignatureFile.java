/*
 * Wraps one XML signature document held as a DOM tree. The tree is parsed once from the given
 * file, or created empty when the file is null, and then cached. Every attribute named Id is
 * registered as a DOM ID so that elements can be fetched with getElementById. Lookups find xmldsig
 * Signature elements by namespace and local name, and SignatureInstance objects are bound back to
 * this instance. Edits made through them, and deletions made here, therefore change the shared
 * tree that writeToFile serialises.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SignatureFile{
  private static final Logger logger=LoggerFactory.getLogger(SignatureFile.class);
  
  /**
   * Source file; null means the document starts out empty.
   */
  private final File signatureFile;
  /**
   * Cached DOM tree shared by all lookups and by every SignatureInstance built from this object.
   */
  private Document doc;

  /**
   * Parsing happens eagerly here, so an unreadable or malformed file makes construction fail with
   * OperationFailedException.
   */
  public SignatureFile(File signatureFile) throws OperationFailedException {
	this.signatureFile = signatureFile;
    getDocument();
  }

  /**
   * Builds a signature file around a new, empty document with no root element.
   */
  public SignatureFile() throws OperationFailedException {
    this(null);
  }

  public Document getDocument() throws OperationFailedException {
    if (this.doc != null) {
      return this.doc;
    }
    logger.info("build Document");
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required because signatures are found with getElementsByTagNameNS.
    dbf.setNamespaceAware(true);
    dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
    FileInputStream fis = null;
    try {
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      if (this.signatureFile != null) {
        fis = new FileInputStream(this.signatureFile);
        this.doc = dbf.newDocumentBuilder().parse(fis);
        fis.close();
      } else {
        // With no file an empty Document is created; it has no document element, so the Id
        // registration below is skipped.
        this.doc = dbf.newDocumentBuilder().newDocument();
      }
    } catch (SAXException ex) {
      // Each failure type is logged and converted to OperationFailedException with its own message
      // key; malformed XML keeps only the parser exception.
      logger.error("Error reading file. Problem with XML data{}", this.signatureFile, ex);
      throw new OperationFailedException(ex);
    } catch (FileNotFoundException ex) {
      logger.error("Error reading file. The file doesn't seem to exist{}",  this.signatureFile, ex);
      throw new OperationFailedException("exception.general.file_not_found", ex);
    } catch (IOException ex) {
      logger.error("Error reading file.{}", this.signatureFile, ex);
      throw new OperationFailedException("exception.general.io_exception", ex);
    } catch (ParserConfigurationException ex) {
      logger.error("Error in XAdES parser configuration", ex);
      throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (Exception ex) {
        logger.error("", ex);
      }
    }
    // Id attributes are registered after every parse because, without a DTD or schema, a DOM
    // parser does not treat them as ID attributes and getElementById would find nothing.
    if ( this.doc != null && this.doc.getDocumentElement() != null ){
      recursiveSetId(doc.getDocumentElement(), "Id");
    }
    return this.doc;
  }

  /**
   * Walks the element tree depth first, marking the named attribute as an ID on each element that
   * has it; only Element children are followed, so text and comments are skipped.
   */
  private void recursiveSetId(Element el, String idString) {
      if (el.hasAttribute(idString)) {
        el.setIdAttribute(idString, true);
      }
      
      NodeList nodeList = el.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node n = nodeList.item(i);
        if (n instanceof Element) {
          recursiveSetId((Element)n, idString);
        }
      }
  }

  /**
   * The signature can be within a ContainerNode - an empty element that contains
   * all the other nodes, or it can directly be under the document's node.
   */
  public Node getContainerNode() throws OperationFailedException {
    // Ensures the document exists before its root is read.
    getDocument();
    Element docElement = this.doc.getDocumentElement();
    // An empty document has no root, so the document node itself serves as the container.
    if ( docElement == null ){
      return this.doc;
    }
    NodeList nl=this.doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature"); 
    for ( int i=0; i<nl.getLength(); i++){
      Node node=nl.item(i);
      if (node instanceof Element){
        Element signatureElement=(Element)node;
        // A signature that is a direct child of the root means the root itself is the container.
        if ( signatureElement.getParentNode().equals(docElement)){
        	return docElement;
        }
        // A signature whose parent is the document is itself the root; it is moved into a new
        // SignatureHolder element that becomes the root, and that holder is returned.
        if ( signatureElement.getParentNode().equals(this.doc)){
        	Element newElement = this.doc.createElement("SignatureHolder");
        	this.doc.removeChild(signatureElement);
        	newElement.appendChild(signatureElement);
        	this.doc.appendChild(newElement);
        	return newElement;
        }
      }
    }
    // Reached when no signature lies directly under the root or the document, including when the
    // file has no signature at all.
    return null;
  }

  
  /**
   * Writes this instance of SignatureFile to a file.
   *
   * @param f the file to which to write.
   * @throws OperationFailedException
   */
  public void writeToFile(File f) throws OperationFailedException {
    OutputStream os;
    try {
      // The output stream is opened before transforming, so a target that cannot be opened fails
      // before any serialisation.
      os = new FileOutputStream(f);
    } catch (FileNotFoundException ex) {
      logger.error("", ex);
      throw new OperationFailedException("exception.general.io_exception_write", ex);
    }
    TransformerFactory tf = TransformerFactory.newInstance();
      try {
        Transformer trans;
        // A transformer created without a stylesheet copies the DOM tree unchanged to the stream.
        trans = tf.newTransformer();
        trans.transform(new DOMSource(getDocument()), new StreamResult(os));
      } catch (TransformerException ex) {
        logger.error("", ex);
        throw new OperationFailedException(ex);
      }finally{
          try {
              // Flushing and closing run on success and on failure; a close error is only logged.
              os.flush();
              os.close();
          } catch (IOException ex) {
            logger.error("", ex);
          }
      }
  }


  /**
   * Creates a new signature bound to this file.
   *
   * @param xSecProvider the XSec provider used for the signature.
   * @return a newly created SignatureInstance.
   */
  public SignatureInstance createNewSignature(XSecProvider xSecProvider) {
	  // The new instance receives this object so it can build its signature into the shared
	  // document.
	  return new SignatureInstance( xSecProvider, this );
  }
  
  /**
   * Returns the first Signature element in document order, at any depth, whose Id attribute equals
   * id, or null if none matches; it reads the cached tree directly.
   */
  public Node getSignatureContainingNode(String id){
    NodeList nl=this.doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature"); 
    Element signatureElement;
    for ( int i=0; i<nl.getLength(); i++){
      Node node=nl.item(i);
      if (node instanceof Element){
        signatureElement=(Element)node;
        if ( !signatureElement.getAttribute("Id").equals(id) ) {
          continue;
        }
        return signatureElement;
      }
    }
    logger.info("SignatureContainingNode not found");
    return null;
  }


  /**
   * Returns the signature having the specified id. If the id is not found, null
   * is returned.
   *
   * @param id of a signature.
   * @return a SignatureInstance of the signature with the specified id, or null
   * @throws OperationFailedException 
   */
  public SignatureInstance getSignatureByID(XSecProvider xSecProvider, String id) throws OperationFailedException {
    Node node=getSignatureContainingNode(id);
    if (node == null ){
      return null;
    }
    // The SignatureInstance wraps the found element together with this file.
    return new SignatureInstance( xSecProvider, node, this);
  }

  /**
   * Returns a List of SignatureInstance objects. Each SignatureInstance 
   * represents a top-level signature in the XAdES File.
   *
   * @return a List of SignatureInstance that are not inside other signatures
   * @throws OperationFailedException 
   */
  public List<SignatureInstance> getTopLevelSignatures(XSecProvider xSecProvider) throws OperationFailedException {
    List<SignatureInstance> topLevelSignatures = new ArrayList<SignatureInstance>();
    Element docElement = this.doc.getDocumentElement();

    // Signature elements at every depth are scanned, but only those whose parent is the document
    // or the root element are kept, so signatures nested deeper in the tree are excluded.
    NodeList nl=this.doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature"); 
    Element signatureElement;
    for ( int i=0; i<nl.getLength(); i++){
      Node node=nl.item(i);
      if (node instanceof Element){
        signatureElement=(Element)node;
        if ( signatureElement.getParentNode().equals(this.doc) || signatureElement.getParentNode().equals(docElement)){
          topLevelSignatures.add(new SignatureInstance( xSecProvider, signatureElement, this));
        }
      }
    }
    return topLevelSignatures;
  }

  /**
   * Deletes the signature with the specified ID from the file.
   *
   * @param signatureReference
   * @throws OperationFailedException 
   */
  public void deleteSignature(String signatureReference) throws OperationFailedException {
    Node node=getSignatureContainingNode(signatureReference);
    if (node == null){
      // An unknown reference leaves the document unchanged.
      return;
    }
    Node parent = node.getParentNode();
    // When the signature sits in an element whose name ends with CounterSignature, that wrapper is
    // removed from its own parent instead, so no empty wrapper is left behind.
    if ( (parent instanceof Element) && parent.getNodeName().endsWith("CounterSignature") ){
      node=parent;
      parent=parent.getParentNode();
    }
    try{
      // The removal is only in memory; writeToFile must be called to persist it.
      parent.removeChild(node);
    } catch ( DOMException ex ){
      throw new OperationFailedException(ex);
    }
  }

  /**
   * Example: for an element with Id o1 whose first child is the text abc, the result is abc. A
   * missing element or an element without children yields null, and so does an element whose first
   * child is another element, since an element node has a null node value.
   */
  public String getDataForId(String id){
    Element el = this.doc.getElementById(id);
    return (el == null || el.getFirstChild() == null) ? null : el.getFirstChild().getNodeValue();
  }
}
