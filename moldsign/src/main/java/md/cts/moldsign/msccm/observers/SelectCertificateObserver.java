package md.cts.moldsign.msccm.observers;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * Told which certificate the user chose.
 */
public interface SelectCertificateObserver {

    /**
     * @param cm the chosen certificate
     */
    void onCertificateSelected(CertificateModel cm);
}
