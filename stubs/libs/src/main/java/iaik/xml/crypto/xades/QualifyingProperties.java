// Stand-in for the IAIK class iaik.xml.crypto.xades.QualifyingProperties: the XAdES qualifying properties.
package iaik.xml.crypto.xades;

import javax.xml.crypto.dom.DOMStructure;

import org.w3c.dom.Element;

/** The XAdES QualifyingProperties of a signature: its DOM element, to be put into a ds:Object. */
public class QualifyingProperties extends DOMStructure {

    public QualifyingProperties(Element element) {
        super(element);
    }
}
