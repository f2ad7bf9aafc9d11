package md.cts.moldsign.msccm.exceptions;

/**
 * The local service reported a failure; the message is its error text.
 */
public final class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
