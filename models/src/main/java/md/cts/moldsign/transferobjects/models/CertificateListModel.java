/*
 * Wraps a list of certificate models so that the list can travel as one object.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The certificates the service lists.
 */
public final class CertificateListModel {

    /**
     * Starts as an empty list, so the getter returns null only if null is set; the setter keeps
     * the caller's list itself, and later changes to it show through.
     */
    private List<CertificateModel> certificateModel = new ArrayList<>();

    public CertificateListModel() {
    }

    public List<CertificateModel> getCertificateModel() {
        return certificateModel;
    }

    public void setCertificateModel(List<CertificateModel> certificateModel) {
        this.certificateModel = certificateModel;
    }
}
