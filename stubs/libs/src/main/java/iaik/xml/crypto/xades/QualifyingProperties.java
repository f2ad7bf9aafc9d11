// Stand-in for the IAIK class iaik.xml.crypto.xades.QualifyingProperties: the XAdES qualifying properties.
package iaik.xml.crypto.xades;

/** The XAdES QualifyingProperties of a signature. */
public class QualifyingProperties {
}
