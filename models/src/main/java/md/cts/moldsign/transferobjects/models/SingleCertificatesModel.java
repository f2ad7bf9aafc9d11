package md.cts.moldsign.transferobjects.models;

/**
 * One certificate, as the service may answer the certificate list.
 */
public final class SingleCertificatesModel {

    private CertificateModel certificateModel;

    public SingleCertificatesModel() {
    }

    public CertificateModel getCertificateModel() {
        return certificateModel;
    }

    public void setCertificateModel(CertificateModel certificateModel) {
        this.certificateModel = certificateModel;
    }
}
