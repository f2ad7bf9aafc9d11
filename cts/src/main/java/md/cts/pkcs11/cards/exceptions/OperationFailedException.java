package md.cts.pkcs11.cards.exceptions;

/**
 * A failed operation. Its message is the translation key of the failure.
 */
public class OperationFailedException extends Exception {

    /**
     * @param messageKey translation key of the failure
     * @param cause      what failed, may be null
     */
    public OperationFailedException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    /**
     * A failure with the general key.
     *
     * @param cause what failed
     */
    public OperationFailedException(Throwable cause) {
        this("exception.general.unknown_problem", cause);
    }
}
