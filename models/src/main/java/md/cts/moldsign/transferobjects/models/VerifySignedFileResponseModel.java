/*
 * Reports one signature check as a work result; valid is false unless it is set.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Whether the signature is valid.
 */
public final class VerifySignedFileResponseModel implements WorkResult {

    private boolean valid;

    public VerifySignedFileResponseModel() {
    }

    public VerifySignedFileResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
