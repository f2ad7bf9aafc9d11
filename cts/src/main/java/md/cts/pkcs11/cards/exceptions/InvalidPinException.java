package md.cts.pkcs11.cards.exceptions;

/**
 * The card refused the PIN.
 */
public final class InvalidPinException extends OperationFailedException {

    public InvalidPinException(Throwable cause) {
        super("exception.pin.invalid", cause);
    }
}
