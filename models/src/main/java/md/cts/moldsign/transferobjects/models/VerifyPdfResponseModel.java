/*
 * Reports a PDF check as a work result; the no-argument constructor leaves valid false.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Whether every signature of the PDF is valid.
 */
public final class VerifyPdfResponseModel implements WorkResult {

    private boolean valid;

    public VerifyPdfResponseModel() {
    }

    public VerifyPdfResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
