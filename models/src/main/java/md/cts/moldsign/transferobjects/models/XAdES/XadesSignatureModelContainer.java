/*
 * Returns the signatures read from one signature file as a work result, with the file's location
 * and its enveloped data.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;

import md.cts.moldsign.transferobjects.models.WorkResult;

/**
 * The signatures of a signature file, with its location and enveloped data.
 */
public final class XadesSignatureModelContainer implements WorkResult {

    /**
     * Unlike the lists in XAdESSignatureModel, this one has no default and is null unless it is
     * set.
     */
    private List<XAdESSignatureModel> signatures;
    private String fileLocation;
    /**
     * Held as an opaque string; this class does not decode or check it.
     */
    private String encodedData;

    public XadesSignatureModelContainer() {
    }

    /**
     * Sets only the signatures, so fileLocation and encodedData stay null until their setters run.
     */
    public XadesSignatureModelContainer(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    public List<XAdESSignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }
}
