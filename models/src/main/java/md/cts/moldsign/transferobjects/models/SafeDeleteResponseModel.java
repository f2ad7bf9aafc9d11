/*
 * Reports a deletion as a work result; the no-argument constructor leaves deleted false.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Whether the file is gone.
 */
public final class SafeDeleteResponseModel implements WorkResult {

    private boolean deleted;

    public SafeDeleteResponseModel() {
    }

    public SafeDeleteResponseModel(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
