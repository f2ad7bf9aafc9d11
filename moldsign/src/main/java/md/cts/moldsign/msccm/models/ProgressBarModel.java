package md.cts.moldsign.msccm.models;

/**
 * The outcome of a background operation: its message and status (1 ok, 0 failed).
 */
public final class ProgressBarModel {

    private final String message;
    private final int status;

    public ProgressBarModel(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
