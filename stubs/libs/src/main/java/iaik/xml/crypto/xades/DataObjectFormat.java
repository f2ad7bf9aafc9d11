// Stand-in for the IAIK class iaik.xml.crypto.xades.DataObjectFormat: the XAdES DataObjectFormat property.
package iaik.xml.crypto.xades;

/** The XAdES DataObjectFormat property of a signed data object. */
public class DataObjectFormat {
}
