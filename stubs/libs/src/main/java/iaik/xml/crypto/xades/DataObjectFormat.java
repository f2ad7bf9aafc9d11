// Stand-in for the IAIK class iaik.xml.crypto.xades.DataObjectFormat: the XAdES DataObjectFormat property.
package iaik.xml.crypto.xades;

/** The XAdES DataObjectFormat property of a signed data object. */
public class DataObjectFormat {

    private final String objectReference;
    private final String mimeType;

    /**
     * @param objectReference "#" and the Id of the Reference to the data
     * @param mimeType        the data's MIME type
     */
    public DataObjectFormat(String objectReference, String mimeType) {
        this.objectReference = objectReference;
        this.mimeType = mimeType;
    }

    public String getObjectReference() {
        return objectReference;
    }

    public String getMimeType() {
        return mimeType;
    }
}
