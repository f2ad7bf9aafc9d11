package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.WorkResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A job the service runs, with the PIN session id the service gives it.
 *
 * @param <T> the result
 */
public abstract class AbstractWork<T extends WorkResult> implements Callable<T> {

    private String sessionId;

    @Override
    public abstract T call() throws OperationFailedException, InvalidPinException;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
